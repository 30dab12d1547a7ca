package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * System helpers: bitmaps loaded from the storage.
 */
public class SystemUtility {

    /** Decodes an image file; null when it is missing or unreadable. */
    public static Bitmap loadBitmap(String filename) {
        if (!FileUtility.isFileExist(filename))
            return null;
        return BitmapFactory.decodeFile(filename);
    }
}
