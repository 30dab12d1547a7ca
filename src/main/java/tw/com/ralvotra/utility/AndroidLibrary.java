package tw.com.ralvotra.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import android.content.Context;

/**
 * Preferences and stream helpers of the bookcase screens.
 */
public class AndroidLibrary {

    /** The string kept under key in the preferences file prefName; "" when there is none. */
    public static String LoadPreferences(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "");
    }

    /** Reads a whole UTF-8 stream, one line after another. */
    public static String convertStreamToString(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
