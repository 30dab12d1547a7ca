/*
 * Robolectric tests for three screens that ChtBookCaseActivity leads to: the book detail screen's
 * handling of store purchases, the e-shop device page, and the info screen that renders a BIG5
 * text file. setUp starts the Shelf server and sets the static fields these screens read,
 * including the private save location through reflection. tearDown clears the shared
 * owned-purchase list and the billing statics so purchases from one test do not carry into the
 * next. Each test drives a screen by clicking views and idling the main looper, then checks shared
 * preferences, files and Robolectric shadows.
 */
package tw.com.ralvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.OwnedForTest;
import com.example.android.trivialdrivesample.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.R;
import tw.com.renberio.scmagazine.Shelf;

@RunWith(RobolectricTestRunner.class)
public class OldOtherScreensTest {
    /**
     * Application context used to build every intent and to read preferences; its files directory
     * is also the save location.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Shelf.startServer();
        // What ChtBookCaseActivity has set by the time it leads to these screens.
        ChtBookCaseActivity.bookType = "SC";
        ChtBookCaseActivity.bNetwork = true;
        // The field is private and static, so reflection sets it on a null target; it points at
        // the files directory where the subscription test later expects csg.bin.
        Field f = ChtBookCaseActivity.class.getDeclaredField("saveFilelocation");
        f.setAccessible(true);
        f.set(null, ctx.getFilesDir() + "/");
    }

    @After
    public void tearDown() {
        // The owned-purchase list outlives a single test, so it must be emptied here.
        OwnedForTest.purchases().clear();
        ChtBookCaseActivity.mHelper = null;
        ChtBookCaseActivity.googleSetupfinished = false;
    }

    @Test
    public void purchaseThatTheStoreReportsPaidIsKept() throws Exception {
        // A helper plus the finished-setup flag make the detail screen treat billing as ready. The
        // owned SKU is lower case while the screen gets the upper-case bid, and the assertions
        // expect preferences under the upper-case id.
        ChtBookCaseActivity.mHelper = new IabHelper(ctx, "key");
        ChtBookCaseActivity.googleSetupfinished = true;
        OwnedForTest.purchases().add(new Purchase("sc202602", 0L, "t1"));
        Intent it = new Intent(ctx, ChtBookWebDetailActivity.class).putExtra("bid", "SC202602").putExtra("CHTBookName", "2月號");
        ChtBookWebDetailActivity detail = Robolectric.buildActivity(ChtBookWebDetailActivity.class, it).setup().get();
        detail.findViewById(R.id.cht_bookwebdetail_ButtonBuy).performClick();
        // Runs the callbacks posted by the click before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已購買", ChtBookCaseActivity.SpGetStiring(ctx, "SC202602", ""));
        assertEquals("已購買", ChtBookCaseActivity.SpGetStiring(ctx, "SC202602_STATE", ""));
        assertTrue(detail.isFinishing());

        // A subscription starts at once; bought on the 20th (GMT+8) it begins with the next month.
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // Calendar months count from zero, so this is 20 March 12:00 in GMT+8; under the
        // next-month rule the expected issue is April, hence SC202604_1 below.
        c.set(2026, 2, 20, 12, 0);
        OwnedForTest.purchases().add(new Purchase("sbsc0000", c.getTimeInMillis(), "t2"));
        it = new Intent(ctx, ChtBookWebDetailActivity.class).putExtra("bid", "SBSC0000").putExtra("CHTBookName", "訂閱");
        // No click here: the owned subscription is handled while the screen is set up.
        Robolectric.buildActivity(ChtBookWebDetailActivity.class, it).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // subs_google holds issue keys, each followed by a comma, so one issue gives
        // "SC202604_1,".
        assertEquals("SC202604_1,", ChtBookCaseActivity.SpGetStiring(ctx, "subs_google", ""));
        assertEquals("已購買", ChtBookCaseActivity.SpGetStiring(ctx, "SC202604_1", ""));
        assertTrue(new File(ctx.getFilesDir(), "csg.bin").isFile());
    }

    @Test
    public void eshopDevicePageForTheTokenAndUserGiven() throws Exception {
        String token = "b1c2d3";
        Intent it = new Intent(ctx, EShopLoginActivity.class).putExtra("oauth_token", token)
                .putExtra("nickname", "小明").putExtra("username", "reader01");
        EShopLoginActivity shop = Robolectric.buildActivity(EShopLoginActivity.class, it).setup().get();
        assertEquals("小明", ((TextView) shop.findViewById(R.id.eshop_login_name)).getText().toString());
        String url = shadowOf((WebView) shop.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page URL joins the server base, the token and username from the intent, and a fixed
        // bookid_type.
        assertEquals("http://127.0.0.1:8765/old/eshop/checkdevice?oauth_token=" + token + "&username=reader01&bookid_type=2", url);

        // Quitting finishes the screen with RESULT_OK for its caller.
        shop.findViewById(R.id.eshop_login_quit).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
    }

    @Test
    public void otherInfoShowsBig5FileWithTagImages() throws Exception {
        File file = new File(ctx.getFilesDir(), "other.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            // Written as BIG5, so the screen has to decode that charset to match the Chinese text
            // asserted below.
            out.write("[GRM]\n現在完成式\n[REM]\n注意\n".getBytes("BIG5"));
        }
        Intent it = new Intent(ctx, OtherInfoActivity.class).putExtra(OtherInfoActivity.INFO_TEXT_FILE, file.getPath());
        OtherInfoActivity info = Robolectric.buildActivity(OtherInfoActivity.class, it).setup().get();
        WebView wv = info.findViewById(R.id.webview_content);
        String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // Assets serve as the base URL, so the relative img sources in the HTML resolve to asset
        // files.
        assertEquals("file:///android_asset/", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        // [GRM] maps to tag02 and [REM] to tag01; each tag becomes an image followed by the next
        // line wrapped in a VOC span.
        assertTrue(html, html.contains("<img src='lt_others_tag02.png'/><br/><br \\><span class='VOC'>現在完成式</span>"));
        assertTrue(html, html.contains("<img src='lt_others_tag01.png'/><br/><br \\><span class='VOC'>注意</span>"));
        // open throws when an asset is missing, so these lines prove both tag images ship with the
        // app.
        info.getAssets().open("lt_others_tag01.png").close();
        info.getAssets().open("lt_others_tag02.png").close();
        info.findViewById(R.id.imageButton_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertFalse(html.contains("[GRM]"));
    }
}
