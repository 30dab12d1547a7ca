package tw.com.renberio.scmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Test support: starts the bookshelf as a user does and reads what it shows. */
public class Shelf {
    static final String DEVICE_ID = "5f2b8c1d9e4a7306";
    static final int[] CELLS = { R.id.layout_bookshelf_cell0, R.id.layout_bookshelf_cell1,
            R.id.layout_bookshelf_cell2, R.id.layout_bookshelf_cell3 };

    /** Idles the main looper (its clock going on with the real one), letting background tasks finish, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts the stand-in server, waiting while another test run on this machine holds its port. */
    public static void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                StubServer.start();
                return;
            } catch (java.net.BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Starts MainActivity with the server on a device with this ID, closes the first-run help guide, shows
     * the shelf of the year given (0: the year that the start chose by the date) and waits for its covers.
     */
    static MainActivity start(String deviceID, int year) throws Exception {
        startServer();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceID);   // a device has one; Robolectric's has none
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> { closeHelpGuide(a); return !titles(a).isEmpty(); });
        if (year != 0 && !yearBar(a).contains("[" + year + "]")) {     // from Dec 20 the start opens the next year
            selectYear(a, year);
            waitFor(() -> titles(a).contains("Jan. " + year));
        }
        waitFor(() -> coverCount(a) == titles(a).size());
        return a;
    }

    /** Finishes the help guide that the first start opens, as the user closing it. */
    static void closeHelpGuide(Activity a) {
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult next = sa.peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null
                && next.intent.getComponent().getClassName().equals(HelpActivity.class.getName())) {
            sa.getNextStartedActivityForResult();
            sa.getNextStartedActivity();
            sa.receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        }
    }

    /** The shelf's cells that show a book, in order. */
    static List<ViewGroup> cells(Activity a) {
        List<ViewGroup> list = new ArrayList<>();
        LinearLayout holder = a.findViewById(R.id.ll_bookshelf_holder);
        for (int r = 0; holder != null && r < holder.getChildCount(); r++) {
            for (int id : CELLS) {
                ViewGroup cell = holder.getChildAt(r).findViewById(id);
                if (cell != null && ((TextView) cell.findViewById(R.id.tv_date_title)).getText().length() > 0)
                    list.add(cell);
            }
        }
        return list;
    }

    static List<String> titles(Activity a) {
        List<String> list = new ArrayList<>();
        for (ViewGroup cell : cells(a))
            list.add(((TextView) cell.findViewById(R.id.tv_date_title)).getText().toString());
        return list;
    }

    /** The cell whose title is given (e.g. "Jan. 2026"). */
    static ViewGroup cell(Activity a, String title) {
        for (ViewGroup cell : cells(a)) {
            if (((TextView) cell.findViewById(R.id.tv_date_title)).getText().toString().equals(title))
                return cell;
        }
        throw new AssertionError("no book " + title + " on the shelf: " + titles(a));
    }

    /** A cover that came from the server (not the default placeholder). */
    static boolean hasCover(ViewGroup cell) {
        Drawable d = cell.findViewById(R.id.btn_book_cover).getBackground();
        return d != null && shadowOf(d).getCreatedFromResId() != R.drawable.bookcover_default;
    }

    static int coverCount(Activity a) {
        int n = 0;
        for (ViewGroup cell : cells(a))
            n += hasCover(cell) ? 1 : 0;
        return n;
    }

    static void click(ViewGroup cell, int id) {
        cell.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the year bar's cell of a year. */
    static void selectYear(Activity a, int year) {
        LinearLayout bar = a.findViewById(R.id.ll_year_buttons_holder);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i).findViewById(R.id.btn_year);
            if (Integer.valueOf(year).equals(button.getTag()))
                button.performClick();
        }
    }

    /** The year bar as text, the selected year in brackets. */
    static String yearBar(Activity a) {
        StringBuilder sb = new StringBuilder();
        LinearLayout bar = a.findViewById(R.id.ll_year_buttons_holder);
        for (int i = 0; i < bar.getChildCount(); i++) {
            ImageButton button = bar.getChildAt(i).findViewById(R.id.btn_year);
            String year = ((TextView) bar.getChildAt(i).findViewById(R.id.tv_year)).getText().toString();
            boolean selected = shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.h_bt_yearb;
            sb.append(selected ? "[" + year + "]" : year).append(' ');
        }
        return sb.toString().trim();
    }

    static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
