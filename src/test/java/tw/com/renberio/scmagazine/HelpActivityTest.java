package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** M16: the help guide shows and its button closes it with a result for the start-up. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void guideShowsAndClosesWithAResult() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help_guide_text), ((TextView) help.findViewById(R.id.textview_help)).getText().toString());
        help.findViewById(R.id.btn_close).performClick();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }
}
