/* Stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), whose renderer is native Android code that cannot load here: it draws nothing and reports load and page changes. */
package com.github.barteksc.pdfviewer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

/** A PDF view that shows no pages; load() counts the file's pages and tells the listeners. */
public class PDFView extends RelativeLayout {
    /**
     * Pages are counted as literal /Type /Page markers in the raw bytes, where the library parses
     * the file; the lookahead skips /Pages.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File mFile;
        private int mDefaultPage;
        private OnLoadCompleteListener mOnLoad;
        private OnPageChangeListener mOnPageChange;
        private ScrollHandle mScrollHandle;

        Configurator(File file) {
            mFile = file;
        }

        public Configurator defaultPage(int page) { mDefaultPage = page; return this; }
        public Configurator enableSwipe(boolean enable) { return this; }
        public Configurator enableDoubletap(boolean enable) { return this; }
        public Configurator swipeHorizontal(boolean horizontal) { return this; }
        public Configurator pageSnap(boolean snap) { return this; }
        public Configurator spacing(int spacing) { return this; }
        public Configurator onLoad(OnLoadCompleteListener listener) { mOnLoad = listener; return this; }
        public Configurator onTap(OnTapListener listener) { return this; }
        public Configurator onPageChange(OnPageChangeListener listener) { mOnPageChange = listener; return this; }
        public Configurator scrollHandle(ScrollHandle handle) { mScrollHandle = handle; return this; }
        public Configurator enableAnnotationRendering(boolean enable) { return this; }
        /**
         * The password is dropped here; the library uses it to open encrypted files.
         */
        public Configurator password(String password) { return this; }
        public Configurator pageFitPolicy(FitPolicy policy) { return this; }

        /** Reports the load and the first page on the main thread, as the library does. */
        public void load() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    try {
                        Matcher m = PAGE.matcher(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.ISO_8859_1));
                        while (m.find())
                            ++count;
                    } catch (IOException e) {
                        // A read failure only prints the trace and calls no listener; the library
                        // reports load errors to its error listener.
                        e.printStackTrace();
                        return;
                    }
                    int page = Math.max(0, Math.min(mDefaultPage, count - 1));
                    if (mOnLoad != null)
                        mOnLoad.loadComplete(count);
                    if (mScrollHandle != null) {
                        mScrollHandle.setupLayout(PDFView.this);
                        mScrollHandle.setPageNum(page + 1);
                    }
                    if (mOnPageChange != null)
                        mOnPageChange.onPageChanged(page, count);
                }
            });
        }
    }
}
