/*
 * Drives the bookcase activity end to end under Robolectric against a local HTTP server that Shelf
 * starts, checking what each action writes to shared preferences and to files in the app's
 * external "renberio" folder. setUp starts the server and clears the owned-purchase list and the
 * server's static maps, so each test sees only what it seeds itself. Most tests call start(),
 * which pins the stored version name and year flag, builds the activity and waits for the start-up
 * sync toast before acting. Background network work is awaited by polling with Shelf.waitFor or by
 * idling the main looper, and dialogs are reached through the latest AlertDialog shadow.
 */
package tw.com.ralvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.android.trivialdrivesample.util.OwnedForTest;
import com.example.android.trivialdrivesample.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.OldBookcaseEndpoints;
import tw.com.ralvotra.utility.R;
import tw.com.renberio.scmagazine.Shelf;

/**
 * The Robolectric runner supplies the Android framework, shadows and a controllable main looper in
 * a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChtBookCaseActivityTest {

    /**
     * The app stores this value under a book key such as "SC210001_1" to mark the book owned, so
     * comparing pref() with it checks ownership.
     */
    private static final String BOUGHT = "已購買";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so the statistics tests can pause and resume the same activity after start()
     * returns.
     */
    private ActivityController<ChtBookCaseActivity> controller;

    /**
     * The lists and maps cleared here are static and outlive a single test, so without this one
     * test's purchases or uploads would leak into the next.
     */
    @Before
    public void setUp() throws Exception {
        Shelf.startServer();
        OwnedForTest.purchases().clear();
        OldBookcaseEndpoints.sDeviceSerials.clear();
        OldBookcaseEndpoints.sMemberDevices.clear();
        OldBookcaseEndpoints.sStats.clear();
        OldBookcaseEndpoints.sStatsDown = false;
    }

    /**
     * Polls until a toast with exactly this text has been shown; the assertion fails when waitFor
     * gives up.
     */
    static void waitForToast(final String text) throws Exception {
        assertTrue(Shelf.waitFor(() -> ShadowToast.showedToast(text)));
    }

    /** Starts the bookcase as this version last left it on 2026 (else it takes today's year) and waits for its start-up sync. */
    private ChtBookCaseActivity start() throws Exception {
        ChtBookCaseActivity.SpSetStirng(ctx, "myVerName", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        ChtBookCaseActivity.SpSetStirng(ctx, "yearsCheckFlg", "2026");
        controller = Robolectric.buildActivity(ChtBookCaseActivity.class).setup();
        ChtBookCaseActivity a = controller.get();
        // Advancing the looper's clock by 600 ms lets start-up work posted with a delay run before
        // the toast wait begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitForToast(a.getString(R.string.cht_syncbooklist_ok));
        return a;
    }

    /**
     * An absent key comes back as "", so assertEquals("", pref(...)) checks that a value was never
     * set or was removed.
     */
    private String pref(String key) {
        return ChtBookCaseActivity.SpGetStiring(ctx, key, "");
    }

    private File saveDir() {
        // Created up front so tests can write record.bin, ca.bin or a book file before the
        // activity has made the folder.
        File dir = new File(ctx.getExternalFilesDir(null), "renberio");
        dir.mkdirs();
        return dir;
    }

    /**
     * Each adapter item is a map; the list of its "bid" values in adapter order makes the shown
     * books easy to compare as one string.
     */
    private static List<String> bids(ListView lv) {
        List<String> bids = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            bids.add((String) ((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("bid"));
        return bids;
    }

    /**
     * Only the most recent AlertDialog is reachable, so each caller reads it right after the click
     * that opened it.
     */
    private static View dialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void startShowsTheServerListAndDownloadsAndOpensABook() throws Exception {
        final ChtBookCaseActivity a = start();
        // The server's book list has 10 entries, and the sync also saves it as booklist.xml.
        assertEquals(10, ChtBookCaseActivity._renberioList.size());
        assertTrue(new File(saveDir(), "booklist.xml").exists());
        // Nothing owned: the bookcase gives its first book (SC210001) as a trial.
        final ListView lv = (ListView) a.findViewById(R.id.cht_bookcase_lv);
        assertEquals("[SC210001]", bids(lv).toString());
        // The trial grant is stored like a purchase, under the bid with "_1" appended.
        assertEquals(BOUGHT, pref("SC210001_1"));

        // getView builds a fresh row from the adapter's current state, so calling it again after
        // the download shows the changed action label.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("SC Magazine 體驗版", ((TextView) row.findViewById(R.id.cht_bookcase_item_title)).getText());
        TextView action = (TextView) row.findViewById(R.id.cht_bookcase_item_action);
        assertEquals(a.getString(R.string.cht_bookcase_download), action.getText());
        action.performClick();
        final File book = new File(saveDir(), "SC210001.pdf");
        // Both the file and the "1" download flag must be in place, since the download finishes on
        // another thread.
        assertTrue(Shelf.waitFor(() -> book.exists() && pref("DLRecordSC210001").equals("1")));
        assertEquals("SC210001", pref("DLRecord"));

        row = lv.getAdapter().getView(0, null, lv);
        action = (TextView) row.findViewById(R.id.cht_bookcase_item_action);
        assertEquals(a.getString(R.string.cht_bookcase_open), action.getText());
        action.performClick();
        // Opening hands the PDF to another app through an ACTION_VIEW intent and records the open
        // under "OpenRecord" plus the bid.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("1", pref("OpenRecordSC210001"));
    }

    @Test
    public void longPressDeletesTheDownloadedBook() throws Exception {
        ChtBookCaseActivity a = start();
        File book = new File(saveDir(), "SC210001.pdf");
        // An empty SC210001.pdf gives the delete something to remove without running a download
        // first.
        new FileOutputStream(book).close();
        ListView lv = (ListView) a.findViewById(R.id.cht_bookcase_lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        // The first item of the long-press menu is chosen, then the confirmation's positive button
        // is pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion runs as posted work, so the looper is idled before checking that the file
        // is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!book.exists());
        TextView action = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cht_bookcase_item_action);
        assertEquals(a.getString(R.string.cht_bookcase_download), action.getText());
    }

    @Test
    public void yearFilterShowsTheOwnedBooksOfTheChosenYear() throws Exception {
        ChtBookCaseActivity.SpSetStirng(ctx, "SC202510", BOUGHT);          // bought, in the preferences
        ChtBookCaseActivity.SpSetStirng(ctx, "SC202601_50", BOUGHT);       // a free trial taken
        BookItem item = new BookItem();                                     // a Play purchase kept in ca.bin
        item.mBookID = "SC202511";
        ArrayList<BookItem> owned = new ArrayList<BookItem>();
        owned.add(item);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(saveDir(), "ca.bin")));
        out.writeObject(owned);
        out.close();

        // With the year pinned by start(), only the free trial of that year is listed, even though
        // two other issues are owned.
        ChtBookCaseActivity a = start();
        ListView lv = (ListView) a.findViewById(R.id.cht_bookcase_lv);
        assertEquals("[SC202601_50]", bids(lv).toString());

        a.findViewById(R.id.cht_bookcase_years).performClick();
        ListView years = (ListView) dialogView();
        assertEquals("2012", years.getAdapter().getItem(0));
        // The year list begins at the entry asserted at index 0, so index 13 lies 13 years later,
        // the year the title check expects.
        years.performItemClick(null, 13, 13);                               // 2025
        assertEquals("2025", ((TextView) a.findViewById(R.id.cht_bookcase_titlebar_txt)).getText().toString());
        // Both the preference-owned issue and the one read from ca.bin are listed in bid order,
        // and the count rules out extra rows.
        assertEquals("[SC202510, SC202511]", bids(lv).toString());
        assertEquals(2, lv.getAdapter().getCount());
    }

    @Test
    public void opensOnTheLatestYearHoldingTheMembersBooks() throws Exception {
        ChtBookCaseActivity.SpSetStirng(ctx, "SC202510_1", BOUGHT);        // a serial registered earlier
        ChtBookCaseActivity a = start();
        // The bookcase opens on the latest year holding a registered book instead of the pinned
        // year.
        assertEquals("2025", ((TextView) a.findViewById(R.id.cht_bookcase_titlebar_txt)).getText().toString());
        assertEquals("[SC202510]", bids((ListView) a.findViewById(R.id.cht_bookcase_lv)).toString());
    }

    @Test
    public void restoreBringsBackSerialsOfThisDeviceAndThePlaySubscription() throws Exception {
        ChtBookCaseActivity a = start();
        // This device registered a serial elsewhere (as the about screen does); Play holds a subscription.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/old/sn/register/SC").openConnection();
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(("mac=" + ChtBookCaseActivity.getMacAddress(ctx) + "&imei=&acc=google&os=android&sn=SC2025AUTUMN&geteid=y")
                .getBytes(StandardCharsets.UTF_8));
        os.close();
        assertEquals(200, c.getResponseCode());
        // A subscription purchase is added to the list the old billing helper reports as owned.
        OwnedForTest.purchases().add(new Purchase("sbsc0000", 1767225600000L, "gp-token-sub-0001"));

        // Clearing old toasts matters because start() already showed the sync toast; without the
        // reset the wait below would pass at once.
        ShadowToast.reset();
        a.findViewById(R.id.cht_bookcase_restore).performClick();
        dialogView().findViewById(R.id.btn_restore_ok).performClick();
        waitForToast(a.getString(R.string.cht_syncbooklist_ok));
        // The restored serial marks its issues, keeps the returned eid and serial list, and the
        // subscription marks issues and is listed under "subs_google".
        assertEquals(BOUGHT, pref("SC202511_1"));
        assertEquals("E25010", pref("eid"));
        assertTrue(pref("snreg").contains("SC202512"));
        assertEquals(BOUGHT, pref("SC202606_1"));
        assertTrue(pref("subs_google").contains("SC202612_1"));
    }

    @Test
    public void storeListsPricesAndBuysThroughTheOldBilling() throws Exception {
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_explain).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        // Robolectric records the started intent but does not launch it, so the store activity is
        // built from that intent by hand; detail screens below are built the same way.
        ChtBookBuyExplainActivity store = Robolectric.buildActivity(ChtBookBuyExplainActivity.class, it).setup().get();
        ListAdapter rows = ((ListView) store.findViewById(R.id.cht_bookbuyexplain_lv)).getAdapter();
        // Row 3 shows the price from the billing product, row 4 shows a free trial of the same
        // issue.
        assertEquals("NT$90.00", ((java.util.Map<?, ?>) rows.getItem(3)).get("price"));        // SC202601, Play's price
        assertEquals("免費", ((java.util.Map<?, ?>) rows.getItem(4)).get("price"));            // SC202601_50

        // A book: the purchase ends unpaid.
        ((ListView) store.findViewById(R.id.cht_bookbuyexplain_lv)).performItemClick(null, 3, 3);
        ChtBookWebDetailActivity detail = Robolectric.buildActivity(ChtBookWebDetailActivity.class,
                shadowOf(store).getNextStartedActivity()).setup().get();
        Button buy = (Button) detail.findViewById(R.id.cht_bookwebdetail_ButtonBuy);
        assertEquals("NT$90.00", buy.getText().toString());
        assertEquals("http://127.0.0.1:8765/old/store/pageview?statusFlg=&ID=SC202601",
                shadowOf((WebView) detail.findViewById(R.id.cht_bookwebdetail_webview)).getLastLoadedUrl());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The unpaid purchase shows error_purchasing, stores nothing under the bid and closes the
        // detail screen.
        assertEquals(a.getString(R.string.error_purchasing), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("SC202601"));
        assertTrue(detail.isFinishing());

        // Its free trial is granted at once.
        ((ListView) store.findViewById(R.id.cht_bookbuyexplain_lv)).performItemClick(null, 4, 4);
        detail = Robolectric.buildActivity(ChtBookWebDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.cht_bookwebdetail_ButtonBuy).performClick();
        // The trial is marked owned right after the click, with no looper idle or server wait.
        assertEquals(BOUGHT, pref("SC202601_50"));
        assertTrue(detail.isFinishing());

        // The subscription (last row) goes straight to the store's subscription flow, which ends unpaid.
        ShadowToast.reset();
        ((ListView) store.findViewById(R.id.cht_bookbuyexplain_lv)).performItemClick(null, 9, 9);
        detail = Robolectric.buildActivity(ChtBookWebDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_purchasing), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("subs_google"));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void serialRegistration() throws Exception {
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_years).performClick();
        ((ListView) dialogView()).performItemClick(null, 14, 14);           // 2026, on any day
        a.findViewById(R.id.cht_bookcase_order).performClick();
        View dlg = dialogView();
        EditText id = (EditText) dlg.findViewById(R.id.edt_id);
        TextView msg = (TextView) dlg.findViewById(R.id.tv_id);
        id.setText("LT2026SPRING");                                         // another magazine's serial
        dlg.findViewById(R.id.btn_regbook).performClick();
        // A serial for another magazine is refused at once, before any request, so the message is
        // checked without waiting.
        assertEquals(a.getString(R.string.input_reg_err_text), msg.getText().toString());
        id.setText("SC2026NONE");
        dlg.findViewById(R.id.btn_regbook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A well-formed but unknown serial goes to the server, whose error message arrives
        // asynchronously.
        assertTrue(Shelf.waitFor(() -> msg.getText().toString().startsWith("序號錯誤")));
        id.setText("SC2026SPRING");
        dlg.findViewById(R.id.btn_regbook).performClick();
        waitForToast(a.getString(R.string.input_reg_ok_text));
        assertEquals("[SC202601, SC202602, SC202603, SC210001]",                 // shown at once
                bids((ListView) a.findViewById(R.id.cht_bookcase_lv)).toString());
        // The accepted serial marks its issues owned, stores the serial number returned under "sn"
        // and writes csn.bin.
        assertEquals(BOUGHT, pref("SC202602_1"));
        assertEquals("SN26001", pref("sn"));
        assertTrue(new File(saveDir(), "csn.bin").length() > 0);
    }

    @Test
    public void aboutFromTheBookcase() throws Exception {
        final ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_about).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        final ChtBookCaseAboutActivity about = Robolectric.buildActivity(ChtBookCaseAboutActivity.class, it).setup().get();
        String version = ((TextView) about.findViewById(R.id.tv_aboutversion)).getText().toString();
        assertEquals("Version 5.1.5 Google Play", version);
        assertEquals("file:///android_asset/sc_about.html",
                shadowOf((WebView) about.findViewById(R.id.webView_about)).getLastLoadedUrl());
        // Opening the asset fails with an exception if the about page is absent from the assets.
        about.getAssets().open("sc_about.html").close();

        // reader01 may answer: the questionnaire page opens in the browser with the auth code.
        login(about, "reader01", "pass01");
        assertTrue(Shelf.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null));
        // The page opens in a browser through an intent whose URL carries the login id and an auth
        // code.
        String url = shadowOf(about).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/old/survey/questionnaire?rid=1&id=reader01&auth="));

        // reader03 has no survey access: the login error; a wrong password is refused by the server.
        final TextView msg = login(about, "reader03", "pass03");
        assertTrue(Shelf.waitFor(() -> msg.getText().toString().equals(about.getString(R.string.survey_login_result))));
        final TextView msg2 = login(about, "reader01", "wrong");
        // A wrong password gets the network error text, not the login-result message shown for a
        // user without survey access.
        assertTrue(Shelf.waitFor(() -> msg2.getText().toString().equals(about.getString(R.string.cht_network_connect))));

        // reader02 has to register a serial: the serial dialog.
        login(about, "reader02", "pass02");
        assertTrue(Shelf.waitFor(() -> about.dialog_sn.isShowing()));
        EditText sn = about.dialog_sn.findViewById(R.id.edt_id);
        TextView snMsg = about.dialog_sn.findViewById(R.id.tv_id);
        sn.setText("LT2026SPRING");
        about.dialog_sn.findViewById(R.id.btn_regbook).performClick();
        assertEquals(about.getString(R.string.input_reg_err_text), snMsg.getText().toString());
        sn.setText("SC2026SPRING");
        about.dialog_sn.findViewById(R.id.btn_regbook).performClick();
        assertTrue(Shelf.waitFor(() -> about.isFinishing()));
        // After a good serial the about screen finishes with RESULT_OK and marks the registered
        // issue owned.
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        assertEquals(about.getString(R.string.input_reg_ok_text), ShadowToast.getTextOfLatestToast());
        assertEquals("已購買", ChtBookCaseActivity.SpGetStiring(ctx, "SC202603_1", ""));
        assertTrue(new File(saveDir(), "csn.bin").length() > 0);

        // The bookcase takes the result; its months list reads the registration (issues all past here).
        shadowOf(a).receiveResult(it, Activity.RESULT_OK, null);
        a.findViewById(R.id.cht_bookcase_subscribe).performClick();
        // The subscription months list then reads the registration; with only past issues it shows
        // the cht_unsell3 toast.
        assertEquals(a.getString(R.string.cht_unsell3), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the survey (readme, then the login dialog) and logs in; returns the message view. */
    private static TextView login(ChtBookCaseAboutActivity about, String id, String pw) {
        about.findViewById(R.id.survey).performClick();
        // Pressing survey first shows the intro page in a dialog; the join button then opens the
        // login dialog.
        assertEquals("http://127.0.0.1:8765/old/survey/intro",
                shadowOf((WebView) about.dialog.findViewById(R.id.webview)).getLastLoadedUrl());
        about.dialog.findViewById(R.id.btn_survey_join).performClick();
        ((EditText) about.dialog_confirm.findViewById(R.id.editText_survey_id)).setText(id);
        ((EditText) about.dialog_confirm.findViewById(R.id.editText_survey_pw)).setText(pw);
        about.dialog_confirm.findViewById(R.id.btn_survey_login).performClick();
        // The message view is returned because the login answers asynchronously and each caller
        // waits on its text.
        return about.dialog_confirm.findViewById(R.id.textView_survey_msg);
    }

    @Test
    public void eShopLoginWithOrdersThenLogout() throws Exception {
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_eshoplogin).performClick();
        View dlg = dialogView();
        ((EditText) dlg.findViewById(R.id.editText_survey_id)).setText("reader01");
        ((EditText) dlg.findViewById(R.id.editText_survey_pw)).setText("wrong");
        dlg.findViewById(R.id.btn_survey_login).performClick();
        waitForToast(a.getString(R.string.eshop_login_failure_pw));
        ((EditText) dlg.findViewById(R.id.editText_survey_pw)).setText("pass01");
        dlg.findViewById(R.id.btn_survey_login).performClick();
        final TextView nickname = (TextView) a.findViewById(R.id.eshop_login_name);
        assertTrue(Shelf.waitFor(() -> nickname.getText().toString().equals("小明")));
        // The login flag lives in the separate ESHOP_PREF file, read through the four-argument
        // overload.
        assertEquals("1", ChtBookCaseActivity.SpGetStiring(ctx, "LOGIN", "", "ESHOP_PREF"));
        assertEquals("SC202511,SC202512,SC202601,SC202603", pref("eshop"));
        assertEquals("SC202511,SC202512,SC202601", pref("eshop_real"));      // SC202603 is a gift
        assertEquals(BOUGHT, pref("SC202512_1"));
        assertEquals("", pref("LT202601_1"));                                 // other magazine's order not listed

        // While logged in, the same button asks to log out, and the positive button confirms it.
        a.findViewById(R.id.cht_bookcase_eshoplogin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(a.getString(R.string.eshop_logout_success));
        assertEquals("0", ChtBookCaseActivity.SpGetStiring(ctx, "LOGIN", "", "ESHOP_PREF"));
        // Logging out removes the owned marks the orders had granted and clears the nickname.
        assertEquals("", pref("SC202512_1"));
        assertEquals("", nickname.getText().toString());
    }

    @Test
    public void eShopLogoutWithoutAUsernameReachesTheServer() throws Exception {
        ChtBookCaseActivity.SpSetStirng(ctx, "LOGIN", "1", "ESHOP_PREF");      // logged in, no username kept
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_eshoplogin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(a.getString(R.string.eshop_login_failure_id));           // the server's answer: no such member
    }

    @Test
    public void subscribedMonthsListsOnlyIssuesStillToCome() throws Exception {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the year, so from a November add(MONTH, 3) gives February of the next
        // year; MONTH is zero-based, hence the +1.
        c.add(Calendar.MONTH, 3);
        String next = String.format("SC%04d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        c.add(Calendar.MONTH, 1);
        String later = String.format("SC%04d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        // The stored list mixes the later issue, a past one and the next one, in that order.
        ChtBookCaseActivity.SpSetStirng(ctx, "eshop", later + ",SC202001," + next);
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_subscribe).performClick();
        ListAdapter months = ((ListView) dialogView()).getAdapter();
        // Only the two future issues are listed, and the first row is the earlier one, so the list
        // comes out in month order.
        assertEquals(2, months.getCount());
        // substring(2, 6) takes the year digits, and parseInt drops the month's leading zero, for
        // example "02" becomes 2.
        assertEquals("SC Magazine " + next.substring(2, 6) + "年" + Integer.parseInt(next.substring(6)) + "月號",
                months.getItem(0));
    }

    @Test
    public void remindersAreAddedListedAndDeleted() throws Exception {
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_alarm).performClick();
        View dlg = dialogView();
        ((RadioGroup) dlg.findViewById(R.id.rdg1)).check(R.id.rdo_tue);
        dlg.findViewById(R.id.tv_time).performClick();
        // The time field opens a TimePickerDialog, which is not an AlertDialog, so it is fetched
        // through ShadowDialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(a.getString(R.string.alarm_setting_complete));

        ListView list = (ListView) dlg.findViewById(R.id.lv_alarm);
        assertEquals("07:30（星期二）", list.getAdapter().getItem(0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The asserted request code is 2 × 1440 + 7 × 60 + 30 = 3330: the day index times minutes
        // per day plus the minutes of the chosen time.
        assertEquals(2 * 1440 + 7 * 60 + 30, shadowOf(alarm.operation).getRequestCode());
        // The alarm repeats weekly and its first trigger falls on the next Tuesday 07:30 still
        // ahead.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // The first row is long-pressed with a null view, and the positive button confirms the
        // delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, list.getAdapter().getCount());
        // After the delete, chtBookAlarm.bin holds an empty list rather than being removed.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(saveDir(), "chtBookAlarm.bin")));
        assertEquals(0, ((ArrayList<?>) in.readObject()).size());
        in.close();
    }

    @Test
    public void helpOpensTheHelpGuide() throws Exception {
        ChtBookCaseActivity a = start();
        a.findViewById(R.id.cht_bookcase_help).performClick();
        assertEquals(tw.com.renberio.scmagazine.HelpActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeUploadsTheStatistics() throws Exception {
        RecordItem r = new RecordItem();
        r.book_id = "SC202601";
        r.mode = "1";
        r.lesson = "3";
        r.func_2 = 4;
        // The begin time is a yyyyMMddHHmmss number; the upload sends it split as yyyy-MM-dd
        // HH:mm:ss, as asserted below.
        r.begin_time = 20260105083000L;
        r.entry_time = 20260105084500L;
        r.total_read_time = 900;
        saveRecord(r);
        ChtBookCaseActivity.SpSetStirng(ctx, "DLRecord", "SC202601");
        ChtBookCaseActivity.SpSetStirng(ctx, "DLRecordSC202601", "1");
        ChtBookCaseActivity.SpSetStirng(ctx, "DLTimeSC202601", "2026-01-05 08:20:00");

        start();
        // The first resume comes before the start-up has read the device's details; coming back
        // to the bookcase (here from a paused state) uploads.
        controller.pause().resume();
        // the stand-in server records the upload before the bookcase has its reply and clears record.bin
        assertTrue(Shelf.waitFor(() -> pref("DLRecord").equals("") && OldBookcaseEndpoints.sStats.containsKey("reading")
                && savedRecords() == 0));
        JSONObject read = OldBookcaseEndpoints.sStats.get("reading").get(0);
        assertEquals("SC202601", read.getString("book_id"));
        assertEquals("2026-01-05 08:30:00", read.getString("begin_time"));
        assertEquals(4, read.getInt("func_2"));
        JSONObject dl = OldBookcaseEndpoints.sStats.get("download").get(0);
        assertEquals(1, dl.getInt("bookid_download"));
        // The year sent for the download matches the four digits after "SC" in the bid.
        assertEquals(2026, dl.getInt("bookid_year"));
        // After the upload the per-book download flag is set to "0", not removed.
        assertEquals("0", pref("DLRecordSC202601"));
    }

    @Test
    public void statisticsKeptWhenTheUploadFailsGoOnTheNextResume() throws Exception {
        RecordItem r = new RecordItem();
        r.book_id = "SC202601";
        r.mode = "2";
        saveRecord(r);
        OldBookcaseEndpoints.sStatsDown = true;                             // the connection drops on the upload
        start();
        controller.pause().resume();
        // The server logs the dropped upload under its own key, which the test waits for.
        assertTrue(Shelf.waitFor(() -> OldBookcaseEndpoints.sStats.containsKey("reading dropped")));
        OldBookcaseEndpoints.sStatsDown = false;
        // The failed upload left record.bin in place, so the next resume sends the same record
        // again.
        controller.pause().resume();
        assertTrue(Shelf.waitFor(() -> OldBookcaseEndpoints.sStats.containsKey("reading")));
        assertEquals("SC202601", OldBookcaseEndpoints.sStats.get("reading").get(0).getString("book_id"));
    }

    /** record.bin holding the one record, as the reading screens leave it. */
    private void saveRecord(RecordItem r) throws Exception {
        ArrayList<RecordItem> records = new ArrayList<RecordItem>();
        records.add(r);
        // Overwrites any record.bin left by an earlier test with a list holding just this record.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(saveDir(), "record.bin")))) {
            out.writeObject(records);
        }
    }

    private int savedRecords() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(saveDir(), "record.bin")))) {
            return ((ArrayList<?>) in.readObject()).size();
        } catch (Exception e) {
            // -1 for a missing or unreadable file, so the wait for 0 needs record.bin present with
            // an empty list.
            return -1;
        }
    }
}
