package tw.com.renberio.scmagazine;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {
}
