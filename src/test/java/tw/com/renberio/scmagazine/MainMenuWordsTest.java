/*
 * Drives MainActivity under Robolectric. Each test builds the activity fresh and lets the main
 * looper run. It then reaches a feature through a drawer row or a button and checks the intent,
 * dialog or activity that results. The menu helper clicks a drawer row by position and idles the
 * looper, so the click's work is finished before any assertion. The app helper builds a fake
 * resolver entry so the shadow package manager can say which app handles an intent. Started
 * intents leave the shadow activity's queue in order, so tests that ignore the first-start help
 * guide drain it first.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;


/** The help guide, sharing, rating, the study reminder and the word bank as MainActivity's menu and buttons reach them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuWordsTest {

    /**
     * Built anew for each test by startApp, so no state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so anything MainActivity starts while launching
        // is already queued on its shadow.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's main looper is paused, so this advances it by 200 ms and runs the launch
        // work posted or due in that time before a test looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Positions are drawer row indexes as the tests below use them: 2 shares, 3 rates, 5 sets the
     * reminder and 6 opens help.
     */
    private void menu(int position) {
        ListView drawer = (ListView) main.findViewById(R.id.listview1);
        // No row view is passed, so the click handler gets only the position, with the id
        // repeating it.
        drawer.performItemClick(null, position, position);
        // Runs what the click posted, so started intents and shown dialogs exist when the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a minimal resolver entry naming a package and an activity in it, which is enough for
     * the shadow package manager to report that some app answers an intent.
     */
    private static ResolveInfo app(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void helpGuideOnFirstStartAndFromTheMenu() {
        // MainActivity starts the guide for a result while launching, and this call both reads
        // that request and removes it from the queue.
        ShadowActivity.IntentForResult first = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), first.intent.getComponent().getClassName());
        // Pins the request code the guide is started with.
        assertEquals(1001, first.requestCode);
        // Builds the guide from the very intent MainActivity started, so it gets the same extras.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, first.intent).setup().get();
        assertEquals(help.getString(R.string.help_guide_text), ((TextView) help.findViewById(R.id.textview_help)).getText().toString());
        help.findViewById(R.id.btn_close).performClick();
        assertTrue(help.isFinishing());
        // Closing the guide reports RESULT_OK, and that result is then handed back to MainActivity
        // as a device would.
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        // The shadow matches the result to the pending request by its intent, so the started
        // intent must be passed rather than a new one.
        shadowOf(main).receiveResult(first.intent, shadowOf(help).getResultCode(), null);

        // With the first-start guide already taken off the queue, this help launch can only come
        // from the drawer row.
        menu(6);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheAppTextThroughTheChooser() {
        // Drains the first-start guide so the next started activity is the share chooser.
        shadowOf(main).getNextStartedActivityForResult();
        menu(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The actual send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The message is formatted from the app name and the package name, so the shared text
        // carries the app's own id.
        assertEquals(main.getString(R.string.share_app_message, main.getString(R.string.app_name), main.getPackageName()),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreOrItsWebPage() {
        shadowOf(main).getNextStartedActivityForResult();
        // Makes starting an activity fail when nothing resolves the intent, so which intent gets
        // started depends on the resolver entries registered below.
        shadowOf(main.getApplication()).checkActivities(true);
        // At first only a browser answers the web address, so the rate button has to fall back to
        // the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, app("com.example.browser"));

        menu(3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.btn_goto_rating).performClick();
        // Only the data URIs are compared; the web page is expected while no store app resolves.
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        // Once an app answers the market: scheme, the same button opens the store app instead.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName()));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, app("com.android.vending"));
        // Opens a second rating dialog, and getLatestDialog returns this one rather than the
        // first.
        menu(3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.btn_goto_rating).performClick();
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void reminderDialogFromTheMenu() {
        menu(5);
        // The dialog fragment is added by a transaction, which must run before findFragmentByTag
        // can see it.
        main.getFragmentManager().executePendingTransactions();
        // Looked up by the tag it is shown under.
        AlarmSettingDialogFragment dialog = (AlarmSettingDialogFragment) main.getFragmentManager().findFragmentByTag("alarm setting");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void wordsButtonOpensTheWordBankThatMainActivityOpened() {
        // As the reading screen adds a word.
        WordBankDAO.getSharedInstance().addVocabulary("SC202403", 1, "harbor", "港口");

        // The word screen has to read the same shared bank the word was written to above, or the
        // list would be empty.
        main.findViewById(R.id.btn_words_bookmarks).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WordsAndBookmarksActivity.class.getName(), intent.getComponent().getClassName());
        WordsAndBookmarksActivity words = Robolectric.buildActivity(WordsAndBookmarksActivity.class, intent).setup().get();
        ExpandableListView lv = (ExpandableListView) words.findViewById(R.id.expandableListView);
        // Words are grouped under their initial in upper case, so "harbor", the only word, is
        // child 0 of group "H".
        assertEquals("H", lv.getExpandableListAdapter().getGroup(0));
        assertEquals("harbor", ((MyWordEntry) lv.getExpandableListAdapter().getChild(0, 0)).vocabulary);
    }
}
