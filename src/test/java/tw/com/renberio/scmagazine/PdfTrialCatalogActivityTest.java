/*
 * Runs the trial catalog of a PDF issue from start to close. It opens its only article at once.
 * When that article returns, an ad-finished alert appears, and its positive button finishes the
 * activity. The test delivers the article's result by hand and idles the main looper after each
 * step, so posted dialogs and the finish take effect.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PdfTrialCatalogActivityTest {

    @Test
    public void firstArticleThenTheInterstitialThenTheAlertThenCloses() throws Exception {
        // Installs the trial sku's files before the activity reads them.
        ReadingFixtures.installContent(RuntimeEnvironment.getApplication(), "sc20260101_50");
        // The extras MainActivity sets for a trial with PDF pages.
        Bundle b = new Bundle();
        b.putString("BookID", "SC202601");
        b.putString("BookSkuID", "sc20260101_50");
        PdfTrialCatalogActivity a = Robolectric.buildActivity(PdfTrialCatalogActivity.class,
                ReadingFixtures.intent(RuntimeEnvironment.getApplication(), PdfTrialCatalogActivity.class, b)).setup().get();
        // Lets the posted start-up work run before the started queue is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReadingContentActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("BookIsTrial", false));
        assertTrue(i.getBooleanExtra("BookIsPdfMode", false));
        // The bundle above never set this flag, yet the intent carries it as false, not missing.
        assertFalse(i.getBooleanExtra("IsExplainingPurchased", true));
        assertEquals(1, i.getIntExtra("TrackIndex", 0));
        // The trial opens a single article: index 1 with a count of 1.
        assertEquals(1, i.getIntExtra("TrackCount", 0));

        // Back from the article: the interstitial shows and, once it is dismissed, the alert.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_ad_finished), shadowOf(alert).getMessage().toString());
        // The activity waits for the alert to be answered before finishing.
        assertFalse(a.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert's positive button is what closes the catalog.
        assertTrue(a.isFinishing());
    }
}
