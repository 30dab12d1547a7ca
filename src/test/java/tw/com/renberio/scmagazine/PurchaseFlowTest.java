/*
 * Drives the bookshelf screen through buying, subscribing, eShop login and logout, restoring,
 * product codes and the survey, then checks the purchase rows, cell indicators, toasts and dialogs
 * each flow leaves behind. Each test calls start with its own device ID, and every helper reads
 * the activity that start stores in main, so start must run first. Billing success is switched
 * with PaidForTest.setPaid, and tearDown sets it back to false after each test. Asynchronous
 * results are mostly awaited with waitFor on a condition, such as a toast text, a row appearing or
 * a dialog tag.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.PaidForTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.PurchaseTestHost.click;
import static tw.com.renberio.scmagazine.PurchaseTestHost.signIn;
import static tw.com.renberio.scmagazine.PurchaseTestHost.type;
import static tw.com.renberio.scmagazine.Shelf.waitFor;

/** The purchase and membership jobs as a user runs them from the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * Shelf activity of the current test; start sets it and every helper reads it.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Runs after every test, so a test that turned paying on does not leave it on for the next
        // one.
        PaidForTest.setPaid(false);
    }

    /** Starts the bookshelf of 2026 on a device with this ID. */
    private void start(String deviceID) throws Exception {
        main = Shelf.start(deviceID, 2026);
    }

    private ViewGroup cell(String title) {
        return Shelf.cell(main, title);
    }

    private int indicator(String title) {
        // Returns the resource ID that the indicator's background drawable was created from, so
        // tests can compare it with an R.drawable label such as label_book02 instead of with
        // drawable objects.
        return shadowOf(((ImageView) cell(title).findViewById(R.id.image_book_indicator)).getBackground()).getCreatedFromResId();
    }

    private static PurchasedItem row(String bid) {
        // Reads the shared purchase store; null means the book ID has no purchase row.
        return PurchasedDAO.getSharedInstance().getPurchasedItem(bid);
    }

    /**
     * Clicks the side-menu list item at this position; the tests expect 0 to open the unpublished
     * list, 1 to restore, 4 to open About and 7 to check membership.
     */
    private void menu(int position) {
        ((ListView) main.findViewById(R.id.listview1)).performItemClick(null, position, 0);
    }

    private Dialog dialog(String tag) {
        // Pending transactions are flushed first because a dialog fragment shown by a click is
        // only added when they run; without this, findFragmentByTag could return null.
        main.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void waitToast(int resID) throws Exception {
        String text = main.getString(resID);
        // Passes once the latest toast shows exactly the text of this string resource.
        assertTrue(waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Opens a book's panel and presses a purchase button once its price has come. */
    private void buy(String title, int buttonID) throws Exception {
        cell(title).findViewById(R.id.btn_book_cover).performClick();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        // A non-null tag on the button is taken as the sign that its price has loaded; the wait
        // keeps the click from racing the price query.
        assertTrue(waitFor(() -> panel.findViewById(buttonID).getTag() != null));
        panel.findViewById(buttonID).performClick();
    }

    private void login(String account, String password) throws Exception {
        main.findViewById(R.id.btn_member).performClick();
        Dialog d = dialog("Login Dialog");
        signIn(d, account, password);
    }

    @Test
    public void buyOneIssueOnlyWhenPaid() throws Exception {
        start("buy-device");
        // Trial folder of the January SKU: a failed purchase must leave it in place and a
        // successful one must delete it.
        File trial = new File(StorageHelper.getAppStoragePath(main), "sc20260101_50");
        assertTrue(trial.mkdirs());

        buy("Jan. 2026", R.id.btn_purchase_reading_explaining);
        // Unpaid case: the main looper is drained so the failed purchase has finished before the
        // test asserts that no row was written.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(row("SC202601"));
        assertTrue(trial.exists());

        PaidForTest.setPaid(true);
        buy("Jan. 2026", R.id.btn_purchase_reading_explaining);
        waitToast(R.string.msg_purchase_successfully);
        assertTrue(row("SC202601").isExplainingPurchased);
        // A Play purchase records the Google Play source flag on the row.
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, row("SC202601").sourceFlags);
        assertFalse(trial.exists());
        // An explaining purchase shows label_book02 and hides the trial badge; the reading-only
        // purchase below shows label_book03 instead.
        assertEquals(R.drawable.label_book02, indicator("Jan. 2026"));
        assertEquals(View.GONE, cell("Jan. 2026").findViewById(R.id.image_trial_wrapper).getVisibility());

        buy("Feb. 2026", R.id.btn_purchase_reading_only);
        // There is no toast wait here, so the row appearing is the signal that the purchase has
        // finished.
        assertTrue(waitFor(() -> row("SC202602") != null));
        assertFalse(row("SC202602").isExplainingPurchased);
        assertEquals(R.drawable.label_book03, indicator("Feb. 2026"));
    }

    private void subscribe() throws Exception {
        main.findViewById(R.id.btn_subscribe).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Subscription Dialog") != null));
        Dialog d = dialog("Subscription Dialog");
        assertEquals("訂閱一年：NT$990", ((TextView) d.findViewById(R.id.textview_price)).getText().toString());
        click(d, R.id.btn_subscribe);
    }

    @Test
    public void subscriptionGrantsTheIssuesTheServerChecks() throws Exception {
        start("subscribe-device");
        PaidForTest.setPaid(true);
        subscribe();
        waitToast(R.string.msg_subscribe_successfully);
        // Book IDs are built as SC2026 plus a two-digit month, so m = 3 gives SC202603; each of
        // the twelve 2026 issues must carry explaining, but January 2027 must not.
        for (int m = 1; m <= 12; m++)
            assertTrue(row(String.format("SC2026%02d", m)).isExplainingPurchased);
        assertNull(row("SC202701"));
        assertEquals(R.drawable.label_book02, indicator("Mar. 2026"));
    }

    @Test
    public void unpublishedListShowsOwnedIssuesAfterTheLatest() throws Exception {
        start("unpublished-device");
        // Three owned rows are seeded: March and May with explaining, and June without it.
        PurchasedDAO.getSharedInstance().addPurchasedItem("SC202603", true, 1);
        PurchasedDAO.getSharedInstance().addPurchasedItem("SC202605", true, 1);
        PurchasedDAO.getSharedInstance().addPurchasedItem("SC202606", false, 2);
        menu(0);
        ListView list = dialog("Unpublished subscriptions").findViewById(R.id.listview1);
        // Only two entries are expected, and the first is May, so March drops out while May and
        // June stay.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("SC Magazine 2026 年 5 月號", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
    }

    @Test
    public void eshopLoginGrantsOrdersAndLogoutRemovesOnlyThem() throws Exception {
        start("eshop-device");
        PurchasedDAO.getSharedInstance().addPurchasedItem("SC202601", false, 1);
        login("reader@example.com", "secret1");
        waitToast(R.string.msg_login_successfully);
        assertEquals("小明", ((TextView) main.findViewById(R.id.textview_member_name)).getText().toString());
        // One order of three issues from Nov. 2025; the cancelled order and the other magazine's are skipped.
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP, row("SC202511").sourceFlags);
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP, row("SC202512").sourceFlags);
        // A row owned both from Play (seeded with 1 above) and from the eShop order reports 3.
        assertEquals(3, row("SC202601").sourceFlags);
        assertNull(row("SC202401"));
        assertNull(row("SC202602"));

        main.findViewById(R.id.btn_member).performClick();
        // While signed in, the member button asks for confirmation; its positive button logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast(R.string.msg_logout_successfully);
        assertNull(row("SC202511"));
        assertNull(row("SC202512"));
        // Logout removes the eShop-only rows and strips the eShop part from the shared row,
        // leaving the Google Play flag.
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, row("SC202601").sourceFlags);
        assertEquals(main.getString(R.string.sign_in), ((TextView) main.findViewById(R.id.textview_member_name)).getText().toString());
    }

    @Test
    public void restoreFromMenuGetsPlaySubscriptionAndEshopItems() throws Exception {
        start("restore-device");
        PaidForTest.setPaid(true);
        Shelf.selectYear(main, 2025);
        assertTrue(waitFor(() -> Shelf.titles(main).contains("Jan. 2025")));
        buy("Jan. 2025", R.id.btn_purchase_reading_only);
        waitToast(R.string.msg_purchase_successfully);
        subscribe();
        waitToast(R.string.msg_subscribe_successfully);
        login("reader@example.com", "secret1");
        waitToast(R.string.msg_login_successfully);
        // Every row is wiped, so anything present afterwards can only have come from the restore.
        for (PurchasedItem item : PurchasedDAO.getSharedInstance().getArrayOfAscendingPurchasedItems())
            PurchasedDAO.getSharedInstance().removePurchasedItem(item.bookID);

        menu(1);
        String done = main.getString(R.string.msg_restore_play_store_successfully);
        // The null check comes first because no alert dialog may exist yet when the condition is
        // polled.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        // Accepting the Play result moves on to the eShop restore, which reports with a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast(R.string.msg_restore_eshop_successfully);
        assertFalse(row("SC202501").isExplainingPurchased);
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, row("SC202501").sourceFlags);
        assertEquals(3, row("SC202601").sourceFlags);
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP, row("SC202511").sourceFlags);
        // December 2026 can only come back through the subscription restored from Play.
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, row("SC202612").sourceFlags);
    }

    @Test
    public void aboutRestoresProductCodesAsPurchases() throws Exception {
        start("restore-test-device");
        menu(4);
        // About is started for result and must carry the device ID in its DeviceID extra.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("restore-test-device", started.intent.getStringExtra("DeviceID"));
        // Robolectric does not launch started activities, so the test builds AboutActivity itself
        // from the captured intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started.intent).setup().get();
        // The product-code restore is started by a long press, then confirmed with the positive
        // button.
        about.findViewById(R.id.btn_restore_pcode).performLongClick();
        about.getSupportFragmentManager().executePendingTransactions();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = about.getString(R.string.msg_restore_pcode_successfully);
        assertTrue(waitFor(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Hands About's result code and data back to main, as returning from About would.
        shadowOf(main).receiveResult(started.intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
        assertEquals(PurchasedItem.PURCHASE_FROM_PCODE, row("SC202401").sourceFlags);
        assertTrue(row("SC202402").isExplainingPurchased);
    }

    private void checkMember(String account, String password) {
        // Menu position 7 opens the login dialog for the member check rather than the member
        // button.
        menu(7);
        Dialog d = dialog("Login Dialog");
        signIn(d, account, password);
    }

    @Test
    public void productCodeMemberRegistersACode() throws Exception {
        start("survey-device");
        checkMember("reader@example.com", "secret1");
        // After a successful member check, the product-code dialog is expected to appear.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PCode Dialog") != null));
        Dialog d = dialog("PCode Dialog");
        type(d, R.id.edit_input_pcode, "sc-2512-bbbb");
        click(d, R.id.btn_register);
        waitToast(R.string.msg_register_pcode_successfully);
        assertEquals(PurchasedItem.PURCHASE_FROM_PCODE, row("SC202512").sourceFlags);
    }

    @Test
    public void surveyMemberGetsTheSurveyPage() throws Exception {
        start("survey-device-2");
        checkMember("fan@example.com", "c++lover");                          // '+' must reach the server as '+'
        // Rebuilt as GenericWebActivity from the intent main started, so the test can read the URL
        // its WebView loaded.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent intent = shadowOf(main).getNextStartedActivity();
        GenericWebActivity web = Robolectric.buildActivity(GenericWebActivity.class, intent).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webview_content)).getLastLoadedUrl();
        assertTrue(url, url.contains("/eshop/survey?member="));
    }
}
