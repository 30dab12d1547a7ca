package tw.com.renberio.scmagazine;

import androidx.appcompat.app.AppCompatActivity;

/** TEMP skeleton for reading. */
public class PdfTrialCatalogActivity extends AppCompatActivity {
}
