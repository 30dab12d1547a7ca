// TEMP skeleton for oldother (ChtBookCaseAboutActivity is theirs): drop this file when theirs is merged.
package tw.com.ralvotra;

import android.app.Activity;

public class ChtBookCaseAboutActivity extends Activity {
}
