/*
 * Shows the app's about screen: a bundled HTML page, the installing store, the version name and
 * build number, and the device ID passed in through the launching intent's extras. Its buttons let
 * the user email feedback or go back, and a long press opens RestorePCodeDialog with that device
 * ID. The activity registers itself as the dialog's listener. A successful restore with a
 * non-empty book list ends the activity with RESULT_OK and the list in the PCODE_BOOK_LIST extra,
 * while a failure only shows a message.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity implements RestorePCodeDialog.RestorePCodeListener {

    /**
     * Extra key the caller uses to pass the device ID; without it the device ID row keeps its
     * layout text and the restore dialog receives null.
     */
    public static final String DEVICE_ID_KEY = "DeviceID";
    /**
     * Result-intent extra key under which the restored book list string is returned to the caller.
     */
    public static final String PCODE_BOOK_LIST = "PCodeBookList";

    /**
     * Set once in onCreate from the extras; stays null when the extra is absent.
     */
    private String mDeviceID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mDeviceID = bundle.getString(DEVICE_ID_KEY, null);
        }

        final WebView webview = (WebView)this.findViewById(R.id.webview_about_app);
        if (webview != null) {
            webview.loadUrl("file:///android_asset/n_about.html");
            //transparent background, with hardware acceleration disabled
            webview.setBackgroundColor(Color.TRANSPARENT);
            webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        TextView installer = this.findViewById(R.id.text_installer);
        if (installer != null) {
            // The installer package name is compared case-insensitively with the configured store
            // package name; a null name, from an unknown installer or a failed lookup, falls
            // through to "Unknown".
            String info = this.getAppInstaller(this);
            if (info != null && info.compareToIgnoreCase(getString(R.string.google_play_package_name)) == 0) {
                installer.setText("Installer: Google Play");
            }
            else {
                installer.setText("Installer: Unknown");
            }
        }

        TextView tv = (TextView)this.findViewById(R.id.textview_version_name);
        if (tv != null) {
            String appVersion = String.format(Locale.getDefault(), this.getString(R.string.app_version), GlobalHelper.getAppVersion(this));
            // The build number is appended after the formatted version name; for example, version
            // code 34 adds " (Build 34)".
            appVersion += String.format(Locale.getDefault(), " (Build %d)", GlobalHelper.getAppVersionCode(this));
            tv.setText(appVersion);
        }

        tv = (TextView) this.findViewById(R.id.textview_device_id);
        // The device ID row is filled only when an ID was passed in.
        if (tv != null && mDeviceID != null) {
            String deviceID = String.format(Locale.getDefault(), this.getString(R.string.device_id), mDeviceID);
            tv.setText(deviceID);
        }

        final ImageButton btSend = (ImageButton)this.findViewById(R.id.bt_send);
        if (btSend != null) {
            btSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String subject = String.format(getString(R.string.msg_app_suggestion_subject), getString(R.string.app_name));
                    String version = GlobalHelper.getAppVersion(AboutActivity.this);
                    // A null version name would otherwise be formatted as the text "null" in the
                    // mail body.
                    if (version == null) {
                        version = "";
                    }
                    // Body fields in order are app name, version name, OS release, manufacturer
                    // and model, filling the template resource's placeholders in that order.
                    String body = String.format(getString(R.string.msg_app_suggestion_text_template), getString(R.string.app_name), version, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
                    String feedback = getString(R.string.feedback_email);
                    String to[] = {feedback};
                    composeEmail(to, subject, body);
                }
            });
        }

        final ImageButton btnRestore = (ImageButton)this.findViewById(R.id.btn_restore_pcode);
        if (btnRestore != null) {
            // Restore is reachable only by a long press; returning true consumes the event so no
            // ordinary click follows.
            btnRestore.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    restorePCode();
                    return true;
                }
            });
        }

        final ImageButton btnBack = (ImageButton)this.findViewById(R.id.bt_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void composeEmail(String[] addresses, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // When no email app can handle the mailto intent, nothing is started and the user gets no
        // feedback.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Returns the package name of the app that installed this one, or null. Below Android R it
     * uses getInstallerPackageName; from R on it reads InstallSourceInfo, and a
     * NameNotFoundException is printed and null returned.
     */
    public String getAppInstaller(Context c) {
        PackageManager manager = c.getPackageManager();
        if (manager == null)
            return null;

        String appId = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            appId = manager.getInstallerPackageName(c.getPackageName());
        }
        else {
            try {
                InstallSourceInfo info = manager.getInstallSourceInfo(c.getPackageName());
                if (info != null) {
                    appId = info.getInstallingPackageName();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appId;
    }

    /**
     * Opens the store page through the market: scheme; if no app handles that, it falls back to
     * the web details page, whose start has no catch of its own.
     */
    private void gotoPlayStore(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            startActivity(webIntent);
        }
    }

    /**
     * The dialog gets the device ID, which may be null, and reports back through
     * onRestorePCodeSuccessfully or onRestorePCodeFailed on this activity.
     */
    private void restorePCode() {
        RestorePCodeDialog dialog = RestorePCodeDialog.newInstance(mDeviceID);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "Restore PCode Dialog");
    }

    @Override
    public void onRestorePCodeSuccessfully(final String bookList) {
        // A null or empty book list is ignored: no message is shown and the activity stays open.
        if (bookList != null && bookList.length() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_restore_pcode_successfully);
            // Not cancelable, so the only way out is OK, which is where the result is set and the
            // activity finished.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra(PCODE_BOOK_LIST, bookList);
                    // The caller receives the book list through its activity result under
                    // PCODE_BOOK_LIST.
                    AboutActivity.this.setResult(Activity.RESULT_OK, intent);
                    AboutActivity.this.finish();
                }
            });
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    @Override
    public void onRestorePCodeFailed(String szAlertMsg) {
        // A null message or the server's "0" shows no message.
        if (szAlertMsg != null && szAlertMsg.compareTo("0") != 0) {
            GlobalHelper.showMessageString(this, szAlertMsg);
        }
    }
}
