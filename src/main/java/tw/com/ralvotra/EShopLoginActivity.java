// TEMP skeleton for oldother (EShopLoginActivity is theirs): drop this file when theirs is merged.
package tw.com.ralvotra;

import android.app.Activity;

public class EShopLoginActivity extends Activity {
}
