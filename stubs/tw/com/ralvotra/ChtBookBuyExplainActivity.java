// TEMP skeleton for oldother (ChtBookBuyExplainActivity is theirs): drop this file when theirs is merged.
package tw.com.ralvotra;

import android.app.Activity;

public class ChtBookBuyExplainActivity extends Activity {
}
