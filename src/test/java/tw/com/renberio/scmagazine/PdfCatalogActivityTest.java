/*
 * Exercises PdfCatalogActivity on the content that ReadingFixtures installs for sc20260101. Taps
 * on the contents strip open articles in ReadingContentActivity. The buttons continue at the
 * latest article or open the appendix, help and share, and resumes upload reports. Taps are given
 * in bitmap pixels and scaled to the view, so the article areas from the contents XML can be hit
 * directly. Several tests rewrite that XML before building the activity, because the activity
 * reads it while setting up. Started activities are taken from the shadow's queue one at a time,
 * so each check sees only what the last action started.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PdfCatalogActivityTest {
    /**
     * The application context, used to install content, build intents and open the same databases
     * and preferences the activity uses.
     */
    private Context mContext;
    /**
     * Folder the issue's files are installed in; tests edit its XML and compare the appendix path
     * against it.
     */
    private String mBookFolder;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mBookFolder = ReadingFixtures.installContent(mContext, "sc20260101");
    }

    /** The extras MainActivity sets for a bought PDF issue. */
    private Intent catalogIntent() {
        // A bought issue with the explaining part purchased, which is why articles open as
        // non-trial.
        Bundle b = new Bundle();
        b.putString("DeviceID", "dev-1");
        b.putString("BookID", "SC202601");
        b.putString("BookSkuID", "sc20260101");
        b.putBoolean("IsExplainingPurchased", true);
        return ReadingFixtures.intent(mContext, PdfCatalogActivity.class, b);
    }

    /** A tap on the contents image at a point of the contents strip bitmap. */
    private static void tap(ScaleHeightImageView image, int x, int y) {
        // The same height ratio scales both x and y. For example, a 480-high bitmap shown 240 high
        // gives a scale of 0.5, so the point (240,350) is touched at (120,175).
        float scale = (float) image.getHeight() / image.getDrawable().getIntrinsicHeight();
        // A down and an up at the same point, 10 ms apart, make a tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x * scale, y * scale, 0));
    }

    private static Intent nextReading(PdfCatalogActivity a) {
        // Articles are started for a result; this takes the next request and fails if it is not
        // the reading screen.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReadingContentActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void articleTapContinueAppendixAndShare() {
        PdfCatalogActivity a = Robolectric.buildActivity(PdfCatalogActivity.class, catalogIntent()).setup().get();

        // Article 2's area on the contents page (40,280)-(440,420) opens it in PDF mode and is the latest.
        tap((ScaleHeightImageView) a.findViewById(R.id.imagePdfContents), 240, 350);
        Intent i = nextReading(a);
        assertTrue(i.getBooleanExtra("BookIsPdfMode", false));
        assertFalse(i.getBooleanExtra("BookIsTrial", true));
        // Index 2 is the article whose area was tapped.
        assertEquals(2, i.getIntExtra("TrackIndex", 0));
        assertEquals(2, i.getIntExtra("TrackCount", 0));
        assertEquals("2", i.getStringExtra("TrackDays"));
        assertTrue(i.getStringExtra("TeachingXml").startsWith("<all>"));
        // Opening an article also records it as the issue's latest track.
        assertEquals(2, ReadingProgressDAO.getSharedInstance().getLatestTrack("SC202601"));

        // The interaction button reopens the latest article, this time outside PDF mode.
        a.findViewById(R.id.btn_latest_interaction).performClick();
        i = nextReading(a);
        assertFalse(i.getBooleanExtra("BookIsPdfMode", true));
        assertEquals(2, i.getIntExtra("TrackIndex", 0));

        a.findViewById(R.id.btn_appendix).performClick();
        Intent appendix = shadowOf(a).getNextStartedActivity();
        // The appendix path is the issue folder plus the sku with the -01-998.pdf suffix.
        assertEquals(mBookFolder + "/sc20260101-01-998.pdf", appendix.getStringExtra("AppendixFilename"));
        PdfAppendixActivity p = Robolectric.buildActivity(PdfAppendixActivity.class, appendix).setup().get();
        // The PDF view renders through posted work, which must run before the scroll handle shows
        // a page.
        shadowOf(Looper.getMainLooper()).idle();
        // The handle reads current page over total, so the appendix has two pages and opens on the
        // first.
        assertEquals("1 / 2", ReadingFixtures.find(p.findViewById(R.id.pdfView), PdfScrollHandle.class).getText().toString());

        a.findViewById(R.id.btn_help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(help.getString(R.string.help_guide_pdf_text), ((TextView) help.findViewById(R.id.textview_help)).getText().toString());

        a.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text names the issue by its year and month.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("SC Magazine 2026 年 1 月號"));
    }

    @Test
    public void areasOfLaterContentsPagesAreShiftedByThePageWidth() throws Exception {
        // Two contents pages side by side: page 2's article 2 area comes after page 1's width (480).
        File pdfXml = new File(mBookFolder, "sc20260101-01-71.xml");
        // Moving article 2 into a new contents block with its own media id splits the contents
        // into two pages.
        String xml = new String(Files.readAllBytes(pdfXml.toPath()), StandardCharsets.UTF_8);
        xml = xml.replace("    <lecture><index>2</index><coordinate>40,280,440,420</coordinate></lecture>\n",
                "  </contents>\n  <contents>\n    <mediaid>sc20260101-01-72</mediaid>\n"
                + "    <lecture><index>2</index><coordinate>40,120,440,260</coordinate></lecture>\n");
        Files.write(pdfXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        PdfCatalogActivity a = Robolectric.buildActivity(PdfCatalogActivity.class, catalogIntent()).setup().get();
        ScaleHeightImageView image = a.findViewById(R.id.imagePdfContents);
        // Two 480-wide pages side by side make a 960-wide strip.
        assertEquals(960, image.getDrawable().getIntrinsicWidth());

        // x 720 lies on page 2, and minus the 480 offset it is 240. The point (240,190) is inside
        // article 2's new area, which spans 40 to 440 across and 120 to 260 down.
        tap(image, 480 + 240, 190);
        assertEquals(2, nextReading(a).getIntExtra("TrackIndex", 0));
        // The same point on page 1 is no longer article 2's area after the move and opens article
        // 1.
        tap(image, 240, 190);
        assertEquals(1, nextReading(a).getIntExtra("TrackIndex", 0));
        // y 600 is outside every area, so nothing starts and the queue stays empty.
        tap(image, 240, 600);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void latestTrackOutsideTheArticlesContinuesAtTheFirst() {
        PdfCatalogActivity a = Robolectric.buildActivity(PdfCatalogActivity.class, catalogIntent()).setup().get();
        // 3 is not an article of this issue, so continuing falls back to the first one.
        ReadingProgressDAO.getSharedInstance().updateLatestTrack("SC202601", 3);
        a.findViewById(R.id.btn_latest_pdf).performClick();
        assertEquals(1, nextReading(a).getIntExtra("TrackIndex", 0));
        // A latest track that is an article is used as it is.
        ReadingProgressDAO.getSharedInstance().updateLatestTrack("SC202601", 2);
        a.findViewById(R.id.btn_latest_pdf).performClick();
        assertEquals(2, nextReading(a).getIntExtra("TrackIndex", 0));
    }

    /**
     * Returns the last line of the named .jsonl file under target/stubserver-reports, where the
     * tests expect the latest upload of that report.
     */
    private static String lastLine(String report) throws Exception {
        List<String> lines = Files.readAllLines(new File("target/stubserver-reports", report + ".jsonl").toPath());
        return lines.get(lines.size() - 1);
    }

    @Test
    public void reportsAreUploadedOnResumeAndTheirRowsReset() throws Exception {
        // The reports need a server to upload to.
        Shelf.startServer();
        // The shared DAOs that MainActivity opens; the issue came with a product code (source 4).
        PurchasedDAO purchased = new PurchasedDAO(mContext, "purchased.sqlite");
        purchased.open();
        // The explaining part is bought.
        purchased.addPurchasedItem("SC202601", true, 4);
        final MagAccessDAO access = new MagAccessDAO(mContext, "magaccess.sqlite");
        access.open();
        // One opening, which the report must carry as bookid_open 1.
        access.increaseOpeningCount("SC202601");
        final MagFuncUsageDAO usage = new MagFuncUsageDAO(mContext, "magusage.sqlite");
        usage.open();
        // One usage row for lesson 2 with a read time of 30 and a play time of 20, the values
        // checked in the usage report below.
        usage.insertUsageItem("SC202601", 2, 1, 2, Calendar.getInstance(), Calendar.getInstance(), 30, 20);

        // The first resume sends the access report.
        ActivityController<PdfCatalogActivity> c = Robolectric.buildActivity(PdfCatalogActivity.class, catalogIntent()).setup();
        // waitFor's result is not used here, because the assertion that follows fails if the rows
        // never empty.
        Shelf.waitFor(() -> access.getArrayOfUpdateAccessItems().isEmpty());
        assertTrue(access.getArrayOfUpdateAccessItems().isEmpty());
        String json = lastLine("access");
        // Each listed field must appear in the access JSON exactly as written, including the
        // device id as uid and the year and month split out of the book id.
        for (String part : new String[] {"\"user_type\":6", "\"uid\":\"dev-1\"", "\"book_id\":\"SC202601\"", "\"order_type\":2",
                "\"bookid_type\":2", "\"bookid_year\":2026", "\"bookid_month\":1", "\"bookid_open\":1"})
            assertTrue(json, json.contains(part));
        // The open time has the form yyyy-MM-dd HH:mm:ss and is checked by shape only, since its
        // value depends on the clock.
        assertTrue(json, json.matches(".*\"app_open_time\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\".*"));
        // That resume sent only the access report, so the usage row is still there.
        assertEquals(1, usage.getArrayOfUsageItems().size());

        // Every fifth resume sends the usage report instead, and its rows are removed.
        mContext.getSharedPreferences("PdfCatalogActivity", 0).edit().putInt("OnResumeCount", 3).commit();
        // With the saved count set to 3, this one pause and resume is the resume that sends the
        // usage report.
        c.pause().resume();
        Shelf.waitFor(() -> usage.getArrayOfUsageItems().isEmpty());
        assertTrue(usage.getArrayOfUsageItems().isEmpty());
        json = lastLine("usage");
        // The usage JSON carries the lesson and both times from the row inserted above.
        assertTrue(json, json.contains("\"lesson\":2") && json.contains("\"total_read_time\":30") && json.contains("\"total_play_time\":20"));
    }

    @Test
    public void withoutArticlesOrContentsTheLatestButtonsOpenNothing() throws Exception {
        // An empty album has neither articles nor contents pages.
        Files.write(new File(mBookFolder, "sc20260101-01-71.xml").toPath(), "<album></album>".getBytes(StandardCharsets.UTF_8));
        PdfCatalogActivity a = Robolectric.buildActivity(PdfCatalogActivity.class, catalogIntent()).setup().get();
        a.findViewById(R.id.btn_latest_pdf).performClick();
        a.findViewById(R.id.btn_latest_interaction).performClick();
        // Neither latest button started anything.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
