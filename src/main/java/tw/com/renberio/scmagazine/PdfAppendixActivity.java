/*
 * Opens a horizontally paged viewer for a PDF whose path arrives in the launching Intent, along
 * with a back button that closes the screen. The file is loaded only when the path is present and
 * FileUtility.isFileExist accepts it; otherwise the viewer stays empty but the back button still
 * works. A PdfScrollHandle is created before loading, attached to the viewer and later given the
 * page count.
 */
package tw.com.renberio.scmagazine;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

public class PdfAppendixActivity extends AppCompatActivity {

    /**
     * Intent extra key; its value is used as a file-system path, since it is wrapped directly in a
     * File.
     */
    public static final String APPENDIX_FILENAME_KEY = "AppendixFilename";

    private String mAppendixFilename = null;
    private PdfScrollHandle mPdfScrollHandle = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_appendix);

        // Get the arguments
        Bundle bundle = getIntent().getExtras();
        if (null != bundle){
            mAppendixFilename = bundle.getString(APPENDIX_FILENAME_KEY, null);

            if ((null != mAppendixFilename) && (FileUtility.isFileExist(mAppendixFilename))) {
                PDFView pdfView = (PDFView)findViewById(R.id.pdfView);
                if (null != pdfView) {
                    // Created before loading so the same instance can be passed to scrollHandle
                    // and also reached from the load callback.
                    mPdfScrollHandle = new PdfScrollHandle(PdfAppendixActivity.this);
                    // Starts on the first page, swipes sideways and snaps to whole pages with
                    // spacing 2 between them, scales each page to the view width, renders
                    // annotations and opens without a password.
                    pdfView.fromFile(new File(mAppendixFilename))
                            .defaultPage(0)
                            .enableSwipe(true)
                            .enableDoubletap(true)
                            .swipeHorizontal(true)
                            .pageSnap(true)
                            .spacing(2)
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    // Runs once the document has loaded, handing the total page
                                    // count to the scroll handle.
                                    mPdfScrollHandle.setPageCount(nbPages);
                                }
                            })
                            .onTap(new OnTapListener(){
                                @Override
                                public boolean onTap(MotionEvent event) {
                                    // Returning true reports the tap as handled by this listener.
                                    return true;    // We consume the tap event here
                                }
                            })
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {
                                    // Do nothing
                                }
                            })
                            .scrollHandle(mPdfScrollHandle)
                            .enableAnnotationRendering(true)
                            .password(null)
                            .pageFitPolicy(FitPolicy.WIDTH)
                            .load();
                }
            }
        }

        // Exit button
        ImageButton exitBtn = (ImageButton)findViewById(R.id.btn_back);
        if (null != exitBtn) {
            exitBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    exitMe();
                }
            });
        }
    }

    private void exitMe(){
        // Closing the screen is all the back button does; no result is set for the caller.
        finish();
    }

}
