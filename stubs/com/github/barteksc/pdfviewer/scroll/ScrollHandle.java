/* Stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), whose renderer is native Android code that cannot load here: it draws nothing and reports load and page changes. */
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {
    void setupLayout(PDFView pdfView);

    void setPageNum(int pageNum);
}
