/*
 * Gathers standalone static helpers: package and version facts from the PackageManager with
 * BuildConfig fallbacks, local date strings, the Wi-Fi MAC address, network state, long toasts,
 * and text clean-up for the reading practice. No helper keeps state between calls, so they can be
 * called in any order.
 */
package tw.com.renberio.scmagazine;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * App-wide helpers: version, dates, network, messages and text of the reading practice.
 */
public class GlobalHelper {
    /** Access and usage reports are kept and uploaded. */
    public static final boolean MAG_ACCESS_DATA_ENABLED = true;

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppInstallerPackageName(Context context) {
        try {
            // A package the manager does not know raises IllegalArgumentException, reported as
            // null; null also comes back when no installer is recorded.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Falls back to the values compiled into the build when the package lookup fails or has no
        // version name.
        return info == null || info.versionName == null ? BuildConfig.VERSION_NAME : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? BuildConfig.VERSION_CODE : info.versionCode;
    }

    /** Today as yyyyMMdd. */
    public static String getNowDate() {
        Calendar c = Calendar.getInstance();
        // Calendar counts months from 0, hence the +1: March is month 2 and prints as 03;
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                             c.get(Calendar.DAY_OF_MONTH));
    }

    /** Now as yyyyMMddHHmmss. */
    public static String getNowDateTime() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%s%02d%02d%02d", getNowDate(), c.get(Calendar.HOUR_OF_DAY),
                             c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** The hardware address of the Wi-Fi interface, as aa:bb:cc:dd:ee:ff; "" when there is none. */
    public static String getWifiMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0, in any letter case, is used, and the first match
                // ends the search whether or not it has an address.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null)
                    return "";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02x:", b));
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service and no active network both mean offline.
        return info != null && info.isConnected();
    }

    public static void showMessage(Context context, int resID) {
        showMessageString(context, context.getString(resID));
    }

    public static void showMessageString(Context context, String message) {
        if (context != null && message != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** The text with each part between '{' and '}' taken out. */
    public static String stripBraceContent(String text) {
        // Each brace pair is cut out with its content, leaving the spaces around it: "a {b} c"
        // gives "a  c"; a '{' with no closing '}' stays.
        return text.replaceAll("\\{[^}]*\\}", "");
    }

    /**
     * The English words of a sentence, in order, that the reader is expected to speak out. In
     * vocabulary-phrase mode the phrase is one item.
     */
    public static ArrayList<String> extractEnglishWords(String text, boolean isVocPhraseMode) {
        ArrayList<String> words = new ArrayList<String>();
        if (isVocPhraseMode) {
            // Other characters become spaces, then runs of spaces collapse: "well-known, isn't
            // it?" gives "well-known isn't it".
            String phrase = text.replaceAll("[^A-Za-z0-9' \\-]", " ").trim().replaceAll("\\s+", " ");
            if (phrase.length() > 0)
                words.add(phrase);
            return words;
        }
        // Hyphens split words here, so "well-known" gives well and known; the empty piece from a
        // leading separator is skipped.
        for (String word : text.split("[^A-Za-z0-9']+")) {
            if (word.length() > 0)
                words.add(word);
        }
        return words;
    }
}
