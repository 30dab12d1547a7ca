/*
 * Shows a device-management web page in a WebView. onCreate reads an access token and a member
 * account from the intent extras, fills a URL pattern from a string resource with the encoded
 * account, a numeric store type and the token, and loads the result with JavaScript on and file
 * access off. Without a token nothing is loaded. The close button finishes the activity.
 */
package tw.com.renberio.scmagazine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ManageDevicesActivity extends AppCompatActivity {

    public static final String ACCESS_TOKEN_KEY = "AccessToken";
    public static final String MEMBER_ACCOUNT_KEY = "MemberAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_devices);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String viewAccessToken = null;
        String memberAccount = "";
        if (bundle != null) {
            // A missing token stays null, which skips loading the page below.
            viewAccessToken = bundle.getString(ACCESS_TOKEN_KEY, null);
            memberAccount = bundle.getString(MEMBER_ACCOUNT_KEY, "");
        }

        if (viewAccessToken != null) {
            WebView webView = (WebView)findViewById(R.id.webview_content);
            if (webView != null) {
                int appBookType = getAppBookType();
                String urlStore = getString(R.string.url_sc_manage_devices);
                // The arguments must match the specifiers in the resource pattern in this order:
                // account, store type, token; Locale.US keeps the number in ASCII digits.
                String viewUrl = String.format(
                    java.util.Locale.US,
                    urlStore,
                    android.net.Uri.encode(memberAccount), appBookType, viewAccessToken
                );

                WebSettings webSettings = webView.getSettings();
                webSettings.setAllowFileAccess(false);
                webSettings.setJavaScriptEnabled(true);

                webView.loadUrl(viewUrl);
            }
        }

        ImageButton btnEnd = (ImageButton)findViewById(R.id.btn_close);
        if (btnEnd != null) {
            btnEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only finishes this activity and returns to the previous screen.
                    finish();
                }
            });
        }
    }   // onCreate()

    private int getAppBookType()
    {
        int appBookType = 0;

        String storeID = getString(R.string.store_id);
        // Maps the store ID resource to a number: "LT" gives 1, "SC" gives 2, "AD" gives 3, and
        // any other ID gives 0.
        if (storeID.compareTo("LT") == 0) {
            appBookType = 1;
        } else if (storeID.compareTo("SC") == 0) {
            appBookType = 2;
        } else if (storeID.compareTo("AD") == 0) {
            appBookType = 3;
        }

        return appBookType;
    }

}   // class ManageDevicesActivity
