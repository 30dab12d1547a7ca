package tw.com.renberio.scmagazine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The help guide. MainActivity starts it for a result on the first start, and any result lets
 * the start-up go on; the menu starts it plainly, and the PDF catalog for its PDF part only.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The PDF catalog asks for the part on reading in PDF mode only.
        if (getIntent().getBooleanExtra("ShowPdfOnly", false))
            ((TextView)findViewById(R.id.textview_help)).setText(R.string.help_guide_pdf_text);

        Button btnClose = (Button)findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
