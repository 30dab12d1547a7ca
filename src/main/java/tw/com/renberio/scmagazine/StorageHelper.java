/*
 * Stores the chosen storage index in private SharedPreferences and turns it into a folder path.
 * Index 1 uses the second entry of getExternalFilesDirs while it is mounted. Every other case
 * falls back to the primary app storage.
 */
package tw.com.renberio.scmagazine;

import java.io.File;

import android.content.Context;
import android.os.Environment;

/**
 * Where the books are kept: the device's storage (index 0) or the SD card (index 1).
 */
public class StorageHelper {
    private static final String PREFS_NAME = "StorageHelper";
    private static final String APP_STORAGE_INDEX = "AppStorageIndex";

    public static int getAppStorageIndex(Context context) {
        // Returns 0, device storage, when nothing has been saved yet.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(APP_STORAGE_INDEX, 0);
    }

    public static void setAppStorageIndex(Context context, int index) {
        // apply writes to disk in the background, but a following getAppStorageIndex already reads
        // the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(APP_STORAGE_INDEX, index).apply();
    }

    private static File getSecondaryStorage(Context context) {
        File[] folders = context.getExternalFilesDirs(null);
        // The second entry is taken as the SD card; it can be null while the card is removed.
        if (folders == null || folders.length < 2 || folders[1] == null)
            return null;
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folders[1])) ? folders[1] : null;
    }

    public static boolean isSecondaryStorageAvailable(Context context) {
        return getSecondaryStorage(context) != null;
    }

    /** The folder of the books, without a trailing separator. */
    public static String getAppStoragePath(Context context) {
        // Fallback order is SD card, then primary external files dir, then internal files dir. So
        // index 1 with no card mounted quietly gives device storage.
        File folder = getAppStorageIndex(context) == 1 ? getSecondaryStorage(context) : null;
        if (folder == null)
            folder = context.getExternalFilesDir(null);
        if (folder == null)
            folder = context.getFilesDir();
        if (!folder.exists())
            folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
