package tw.com.renberio.scmagazine;

/**
 * One article of a book's PDF XML (&lt;track&gt;) with the PDF file that holds it.
 */
public class PdfXmlTrackItem {
    int mTrackIndex;
    String mTitleName;
    String mSubTitleName;
    String mDays;
    int mContentLevel;
    String mPdfName;
}
