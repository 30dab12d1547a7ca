/*
 * Shows the e-shop login dialog and the product survey dialog on a PurchaseTestHost and fills them
 * in with signIn against the server that Shelf starts. It checks the toasts, whether the dialog
 * stays open, the listener calls the host records and the device page that opens. Server replies
 * arrive asynchronously, so each check after a submit polls with waitFor. An empty host.calls
 * means nothing reached the listener.
 */
package tw.com.renberio.scmagazine;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.PurchaseTestHost.signIn;
import static tw.com.renberio.scmagazine.Shelf.waitFor;

/** Error paths and limits of the e-shop login and the product survey's member check. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * Fresh for each test, and the listener for every dialog shown here.
     */
    private PurchaseTestHost host;

    @Before
    public void setUp() throws Exception {
        // Started before the host so the dialogs have a server to reach.
        Shelf.startServer();
        host = Robolectric.buildActivity(PurchaseTestHost.class).setup().get();
    }

    /**
     * Each call shows a new dialog for the given device id, with the host as listener, and submits
     * the account and password.
     */
    private Dialog login(String device, String account, String password) {
        LoginDialog dialog = LoginDialog.newInstance(device);
        dialog.setListener(host);
        Dialog d = host.show(dialog);
        signIn(d, account, password);
        return d;
    }

    @Test
    public void loginRejectsEmptyAccountAndWrongPassword() throws Exception {
        Dialog d = login("login-test-device", "", "secret1");
        // An empty account is refused by a toast right away, with no polling, so no request is
        // made.
        assertEquals(host.getString(R.string.login_please_input_account_name), ShadowToast.getTextOfLatestToast());
        // Reuses the same dialog, which stays open after a refusal.
        signIn(d, "reader@example.com", "wrong");
        String msg = host.getString(R.string.msg_sc_login_password_error);
        assertTrue(waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(d.isShowing());
        // Neither attempt reached the listener.
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void loginSendsThePasswordAsTyped() throws Exception {
        login("fan-phone", "fan@example.com", "c++lover");                  // '+' must reach the server as '+'
        // Waits until the host records a listener call, which is the sign that this password was
        // accepted.
        assertTrue(waitFor(() -> !host.calls.isEmpty()));
    }

    @Test
    public void deviceLimitOpensDevicePage() throws Exception {
        // The test expects this account to hit the device limit, so the dialog opens the device
        // page instead of reporting a login.
        login("third-phone", "busy@example.com", "secret2");
        // peek leaves the intent in the queue so the next line can take it.
        assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ManageDevicesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("busy@example.com", intent.getStringExtra("MemberAccount"));

        ManageDevicesActivity page = Robolectric.buildActivity(ManageDevicesActivity.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl();
        // The account is URL-encoded in the page's query, with '@' sent as %40, and the '&' after
        // it shows another parameter follows.
        assertTrue(url, url.contains("username=busy%40example.com&"));
    }

    /**
     * Same flow as login, but for the survey's member check, which takes no device id.
     */
    private Dialog checkMember(String account, String password) {
        ProductSurveyDialog dialog = ProductSurveyDialog.newInstance();
        dialog.setListener(host);
        Dialog d = host.show(dialog);
        signIn(d, account, password);
        return d;
    }

    @Test
    public void productSurveyRejectsWrongPassword() throws Exception {
        Dialog d = checkMember("reader@example.com", "bad");
        String msg = host.getString(R.string.msg_sc_login_password_error);
        assertTrue(waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(d.isShowing());
        assertTrue(host.calls.isEmpty());
    }
}
