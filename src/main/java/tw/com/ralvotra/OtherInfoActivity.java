/*
 * Renders a text file as HTML in a transparent WebView. The file's path comes in the
 * INFO_TEXT_FILE extra, and the file is read as Big5 line by line. A line that is exactly "[GRM]"
 * or "[REM]" becomes an asset image; any other line becomes a styled span. The back button returns
 * RESULT_OK and finishes.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.com.ralvotra.utility.R;

/**
 * Activity that shows information about the other data.
 */
public class OtherInfoActivity extends Activity {

    /**
     * Intent parameter to select which info text to display.
     */
    public static final String INFO_TEXT_FILE = "info_text_file";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_info);

        ImageButton btnBack = (ImageButton)findViewById(R.id.imageButton_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                exit();
            }

        });

        WebView webView = (WebView)findViewById(R.id.webview_content);
        if(null != webView) {
        	WebSettings webSettings = webView.getSettings();
            if(null != webSettings) {
            	webSettings.setAllowFileAccess(false);
            }

        	String text = formatContent();
        	// With the asset base URL, the relative image names in the markup resolve against the
        	// app's asset folder.
        	webView.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", "");
        	webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void exit() {
        setResult(RESULT_OK);
        finish();
    }


    private String formatContent() {
        Bundle extras = getIntent().getExtras();
		// Without extras the page loads an empty string, so nothing is shown.
		if(null == extras) return "";
        String infoTextFile = extras.getString(INFO_TEXT_FILE);

		String style = "<style type='text/css'> body{ font:22px/150% Arial, sans-serif; color:423d27;}img{width:100%;}.VOC{color:#007579;}</style>";
		StringBuilder processedText = new StringBuilder();
		processedText.append(String.format("<html><head>%s</head><body>", style));

		// try-with-resources closes the reader. After an IOException, the lines read so far are
		// still wrapped by the closing tags below.
		try (BufferedReader reader = new BufferedReader(
        			new InputStreamReader(new FileInputStream(infoTextFile), "BIG5"))) {
        	String line = null;
        	while ( (line = reader.readLine()) != null ) {
        		
        		// contentEquals needs an exact match, so a marker with extra spaces is shown as
        		// text.
        		if ( line.contentEquals("[GRM]") ) {
            		processedText.append("<img src='lt_others_tag02.png'/><br/>");
        		} else if (line.contentEquals("[REM]") ) {
        			processedText.append("<img src='lt_others_tag01.png'/><br/>");
        		} else {
                	// Ordinary lines get the VOC class, which the style block colours.
                	processedText.append(String.format("<span class='VOC'>%s</span>", line));
        		}
        		// Each output line, image or text, is followed by a break.
        		processedText.append("<br \\>");         		
        	}
		} catch (IOException e) {
        	e.printStackTrace();
        }

        processedText.append("</body></html>");

        return processedText.toString();

    }
}
