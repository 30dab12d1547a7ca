// TEMP skeleton for words (HelpActivity is theirs): drop this file when theirs is merged.
package tw.com.renberio.scmagazine;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {
}
