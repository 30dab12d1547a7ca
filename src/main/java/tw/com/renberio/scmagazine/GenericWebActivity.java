package tw.com.renberio.scmagazine;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page whose address comes in the extra "UrlAddress" (e.g. the product survey).
 */
public class GenericWebActivity extends AppCompatActivity {

    public static final String URL_ADDRESS_KEY = "UrlAddress";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_web);

        String szUrlAddress = getIntent().getStringExtra(URL_ADDRESS_KEY);

        WebView webView = findViewById(R.id.webview_content);
        if (szUrlAddress != null) {
            // Links and form posts of the page stay in this view.
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(szUrlAddress);
        }

        ImageButton btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
