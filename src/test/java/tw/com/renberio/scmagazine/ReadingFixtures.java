/*
 * Sets up book content for the reading tests by copying a SKU's folder from the stub server data
 * into app storage, where an unzipped download would leave it. installContent also registers each
 * copied mp3 with ShadowMediaPlayer so those files can be prepared for playback. The other two
 * helpers build an activity intent with extras and find the first view of a given type in a view
 * tree.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Book content put where the app unzips it, for the reading tests. */
class ReadingFixtures {
    /** Copies the server's content folder of a SKU into the app's storage, as an unzipped download leaves it. */
    static String installContent(Context context, String sku) throws Exception {
        File target = new File(StorageHelper.getAppStoragePath(context), sku);
        target.mkdirs();
        // The stub folder must exist: listFiles returns null otherwise, and the loop throws.
        for (File f : new File("stubs/server-data/content", sku).listFiles()) {
            File dest = new File(target, f.getName());
            // REPLACE_EXISTING lets a test install the same SKU again after setUp has already
            // installed it.
            Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Each mp3 gets a 10000 ms duration under its copied path, which the media player
            // shadow needs before it can prepare the file.
            if (f.getName().endsWith(".mp3"))
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dest.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        return target.getAbsolutePath();
    }

    static Intent intent(Context context, Class<?> cls, Bundle extras) {
        return new Intent(context, cls).putExtras(extras);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, checking a view before its children, so the first match in child
        // order wins; returns null when nothing in the tree matches.
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }
}
