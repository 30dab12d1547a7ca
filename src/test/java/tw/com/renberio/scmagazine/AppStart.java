/*
 * Without a screen property, or with MainActivity named, Shelf.start opens the launcher and the
 * year bar and each book cell are printed, noting whether the cell has a cover. Any other class
 * name is loaded by reflection and built directly after the server starts, and the texts it shows
 * are printed. In both cases the decor view is then drawn at its laid-out size into a bitmap and
 * saved as a PNG under target.
 */
package tw.com.renberio.scmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: mvn -q test -Dtest=AppStart [-Dscreen=fully.qualified.ActivityClass].
 * Starts the stand-in server and the launcher (or the named screen) under Robolectric, lets it
 * load, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        // An empty default picks the launcher path.
        String screen = System.getProperty("screen", "");
        Activity a;
        if (screen.isEmpty() || screen.equals(MainActivity.class.getName())) {
            a = Shelf.start(Shelf.DEVICE_ID, 0);
            System.out.println("Year bar: " + Shelf.yearBar(a));
            for (ViewGroup cell : Shelf.cells(a))
                System.out.println("Book: " + ((TextView) cell.findViewById(R.id.tv_date_title)).getText()
                        + (Shelf.hasCover(cell) ? " (cover)" : " (no cover)"));
        } else {
            Shelf.startServer();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(screen);
            a = Robolectric.buildActivity(cls).setup().get();
            // 3000 / 50 gives 60 rounds; each round advances the looper clock 50 ms and sleeps 50
            // ms of real time so background threads can post results. The loop stops early if the
            // screen finishes.
            for (int i = 0; i < 3000 / 50 && !a.isFinishing(); i++) {   // lets its loading run for 3 s
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            printTexts(a.getWindow().getDecorView(), "");
        }
        View v = a.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, and createBitmap rejects a zero width
        // or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("Screen " + a.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
                + " written to target/screen.png");
    }

    private static void printTexts(View v, String indent) {
        // An invisible view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Buttons and other TextView subclasses are printed too, but only when their text is
        // non-empty; the indent is passed on unchanged, so every line gets the same prefix.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), indent);
    }
}
