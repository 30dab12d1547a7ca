/* Stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), whose renderer is native Android code that cannot load here: it draws nothing and reports load and page changes. */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
