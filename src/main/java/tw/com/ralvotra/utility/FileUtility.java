package tw.com.ralvotra.utility;

import java.io.File;

import android.content.Context;

/**
 * File and folder helpers shared by the bookshelf, the catalogs and the reminders.
 */
public class FileUtility {

    /** The app's folder on the external storage (falls back to the internal files folder). */
    public static String getExternalStoragePath(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null)
            folder = context.getFilesDir();
        if (!folder.exists())
            folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectoryExist(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Deletes a folder with all that it holds. */
    public static boolean deleteDirectory(String path) {
        return path != null && deleteTree(new File(path));
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteTree(child);
        }
        return file.delete();
    }

    /** The folder of a file, without a trailing separator. */
    public static String getPath(String file) {
        String parent = new File(file).getParent();
        return parent == null ? "" : parent;
    }

    /** The name of a file without its folder and extension: /a/SC000000.zip gives SC000000. */
    public static String getPureFilename(String file) {
        String name = new File(file).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
