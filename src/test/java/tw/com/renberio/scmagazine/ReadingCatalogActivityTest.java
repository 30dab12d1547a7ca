/*
 * Opens the reading catalog for an installed issue with the extras MainActivity gives a bought
 * issue without PDF pages, then checks the article list, the read marks, the download of
 * explaining audio and the intents the screen starts. The shelf server is started first, and
 * ReadingFixtures copies the SKU's content into app storage, so the catalog reads real files.
 * Robolectric does not launch the screens the catalog starts, so the test takes each intent that
 * was started for result and checks its extras.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class ReadingCatalogActivityTest {

    @Test
    public void articlesAndExplainingDaysOpenTheReadingScreen() throws Exception {
        Shelf.startServer();
        Context context = RuntimeEnvironment.getApplication();
        final String folder = ReadingFixtures.installContent(context, "sc20260201");
        // The extras MainActivity sets for a bought issue without PDF pages.
        Bundle b = new Bundle();
        b.putString("DeviceID", "dev-1");
        b.putString("BookID", "SC202602");
        b.putString("BookSkuID", "sc20260201");
        b.putBoolean("BookIsTrial", false);
        b.putBoolean("IsExplainingPurchased", true);
        ActivityController<ReadingCatalogActivity> c = Robolectric.buildActivity(ReadingCatalogActivity.class,
                ReadingFixtures.intent(context, ReadingCatalogActivity.class, b)).setup();
        ReadingCatalogActivity a = c.get();

        ListView articles = a.findViewById(R.id.listview_articles);
        assertEquals(2, articles.getAdapter().getCount());
        // An article the reading flags mark as read shows its mark.
        ReadingFlagsDAO.getSharedInstance().updateReadingFlags("SC202602", 1, "1");
        // Pausing and resuming makes the catalog pick up the new flag; the list view is fetched
        // again afterwards.
        c.pause().resume();
        articles = a.findViewById(R.id.listview_articles);
        // A read article's title is prefixed with a check mark and a space.
        assertEquals("✓ A Valentine's Dinner", ((TextView) articles.getAdapter().getView(0, null, articles)
                .findViewById(R.id.textview_title)).getText().toString());

        // Days 1 and 2 have explaining audio; day 2's is downloaded and unzipped beside the book.
        ListView explaining = a.findViewById(R.id.listview_explaining);
        assertEquals(2, explaining.getAdapter().getCount());
        View row = explaining.getAdapter().getView(1, null, explaining);
        assertEquals("February 2", ((TextView) row.findViewById(R.id.textview_day)).getText().toString());
        row.findViewById(R.id.btn_action).performClick();
        // The progress bar must be visible while the download is running.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_downloading).getVisibility());
        final File mp3 = new File(folder, "SC260202.mp3");
        // Done once the unzipped mp3 is present and the zip is gone; for day 2 of sc20260201 the
        // archive is SC20260202.zip and the audio is SC260202.mp3.
        Shelf.waitFor(() -> mp3.exists() && !new File(folder, "SC20260202.zip").exists());
        assertTrue(mp3.exists());
        assertFalse(new File(folder, "SC20260202.zip").exists());

        // Playing a downloaded day opens the article of that day.
        explaining.getAdapter().getView(1, null, explaining).findViewById(R.id.btn_action).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // Playing day 2 must pass track 2; the default of 0 would show that the extra was never
        // set.
        assertEquals(2, i.getIntExtra("TrackIndex", 0));

        // A tap on an article opens it in interaction mode and records it as the latest.
        shadowOf(articles).performItemClick(0);
        i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReadingContentActivity.class.getName(), i.getComponent().getClassName());
        // The test reads its extras with the opposite defaults, so each one must really be set to
        // pass.
        assertFalse(i.getBooleanExtra("BookIsPdfMode", true));
        assertTrue(i.getBooleanExtra("IsExplainingPurchased", false));
        assertEquals(1, i.getIntExtra("TrackIndex", 0));
        assertEquals(2, i.getIntExtra("TrackCount", 0));
        assertEquals("1", i.getStringExtra("TrackDays"));
        assertTrue(i.getStringExtra("TeachingXml").startsWith("<all>"));
        // The tapped article, track 1, is stored as the book's latest track.
        assertEquals(1, ReadingProgressDAO.getSharedInstance().getLatestTrack("SC202602"));
    }
}
