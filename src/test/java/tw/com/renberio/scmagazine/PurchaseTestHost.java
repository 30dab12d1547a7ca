package tw.com.renberio.scmagazine;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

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
        getSupportFragmentManager().executePendingTransactions();
        return fragment.getDialog();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.performClick();
    }

    /** Starts the stand-in server, waiting while another test run on this machine holds its port. */
    static void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                stubserver.StubServer.start();
                return;
            } catch (java.net.BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
