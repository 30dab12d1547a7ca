package tw.com.renberio.scmagazine;

import androidx.appcompat.app.AppCompatActivity;

// TEMP skeleton for shelf: only the class the alarm notification opens.
public class MainActivity extends AppCompatActivity {
}
