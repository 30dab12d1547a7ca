/*
 * Robolectric tests for AboutActivity. The first checks the version, installer and device ID
 * texts, then registers a mail app so the feedback button can start a SENDTO intent. The second
 * long-presses restore with a device ID the server has never seen and waits for the server's error
 * toast. start passes the ID as the "DeviceID" extra and runs the full lifecycle through setup.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.Shelf.waitFor;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity start(String deviceID) {
        Intent intent = new Intent().putExtra("DeviceID", deviceID);
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    @Test
    public void showsInfoAndSendsFeedbackMail() {
        Intent mail = new Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "Compose";
        AboutActivity about = start("about-device");
        // Without a resolver for a mailto SENDTO intent the package manager finds no mail app; it
        // is registered before the click that needs it.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(mail, info);

        assertEquals("版本 5.1.5 (Build 76)", ((TextView) about.findViewById(R.id.textview_version_name)).getText().toString());
        assertEquals("Installer: Unknown", ((TextView) about.findViewById(R.id.text_installer)).getText().toString());
        assertEquals("裝置 ID：about-device", ((TextView) about.findViewById(R.id.textview_device_id)).getText().toString());

        about.findViewById(R.id.bt_send).performClick();
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The feedback address is the first entry of EXTRA_EMAIL, and the body carries the version
        // number.
        assertEquals("feedback@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("5.1.5"));
    }

    @Test
    public void restoreOnUnknownDeviceShowsServerError() throws Exception {
        // The restore request goes to this local server, so it must be running before the long
        // press.
        Shelf.startServer();
        AboutActivity about = start("never-registered");
        about.findViewById(R.id.btn_restore_pcode).performLongClick();
        // Shows the confirmation dialog fragment at once so getLatestAlertDialog can find it.
        about.getSupportFragmentManager().executePendingTransactions();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast arrives once the server answers, so the test waits for it rather than checking
        // right away.
        assertTrue(waitFor(() -> "這台裝置沒有登錄過的序號".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // A failed restore leaves the About screen open.
        assertTrue(!about.isFinishing());
    }
}
