/*
 * Records each login and member-check callback it receives as one text line in calls, so a test
 * can show a dialog through show and compare what was heard. The static helpers type, signIn and
 * click fill in and press views in any dialog by ID, and PurchaseFlowTest imports them to drive
 * the dialogs MainActivity shows.
 */
package tw.com.renberio.scmagazine;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/** Test host that shows the purchase dialogs and records what their listeners hear. */
public class PurchaseTestHost extends AppCompatActivity implements LoginDialog.OnLoginListener,
        ProductSurveyDialog.OnCheckMemberListener {

    final List<String> calls = new ArrayList<String>();

    public void onLoginSuccessfully(String account, String nickname, String encodedToken) {
        calls.add("login " + account + " " + nickname + " " + encodedToken);
    }

    public void onCheckMemberSucceeded(int member, String accountId, String token) {
        calls.add("member " + member + " " + accountId + " " + token);
    }

    Dialog show(DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "test");
        // Pending transactions must run before getDialog, or the fragment has not built its dialog
        // yet and null comes back.
        getSupportFragmentManager().executePendingTransactions();
        return fragment.getDialog();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Types the account and password into a login dialog and presses its login button. */
    static void signIn(Dialog dialog, String account, String password) {
        type(dialog, R.id.edit_input_account, account);
        type(dialog, R.id.edit_input_password, password);
        click(dialog, R.id.btn_login);
    }

    static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
    }
}
