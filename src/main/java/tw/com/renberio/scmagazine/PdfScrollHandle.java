/*
 * A text view that the PDF viewer takes as its scroll handle: setupLayout pins it bottom-centre
 * over the view with white text on a translucent black background, and the viewer calls setPageNum
 * as pages change, shown against a count that setPageCount stores once the document has loaded.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.util.Locale;

/**
 * Shows "page / pages" at the bottom of the PDF view. The page count arrives from the view's load
 * listener through setPageCount.
 */
public class PdfScrollHandle extends TextView implements ScrollHandle {
    private int mPageCount = 0;

    public PdfScrollHandle(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x80000000);
        setGravity(Gravity.CENTER);
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pdfView.addView(this, lp);
    }

    @Override
    public void setPageNum(int pageNum) {
        // Before the load listener has reported, mPageCount is still 0, so page 3 shows as "3 /
        // 0".
        setText(String.format(Locale.getDefault(), "%d / %d", pageNum, mPageCount));
    }
}
