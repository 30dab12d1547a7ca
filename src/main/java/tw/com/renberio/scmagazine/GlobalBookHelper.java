/*
 * Holds one process-wide record of the open book, its IDs and both track lists, set together by
 * setBookInfo and read through the package-private fields.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

/**
 * The book that a catalog has opened, shared with the reading screen.
 */
public class GlobalBookHelper {
    /** Books with PDF pages open in the PDF catalog. */
    public static final boolean PDF_ENABLED = true;

    private static GlobalBookHelper _sharedInstance;

    String mBookRetailID;
    String mBookContentID;
    String mSkuID;
    ArrayList<MetaXmlTrackItem> mArrayOfTrackItems;
    ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems;

    /**
     * Synchronized so two threads asking at once still share one instance, created on first use.
     */
    public static synchronized GlobalBookHelper getSharedInstance() {
        if (_sharedInstance == null)
            _sharedInstance = new GlobalBookHelper();
        return _sharedInstance;
    }

    public void setBookInfo(String bookRetailID, String bookContentID, String skuID,
                            ArrayList<MetaXmlTrackItem> arrayOfTrackItems,
                            ArrayList<PdfXmlTrackItem> arrayOfPdfTrackItems) {
        // All five values are replaced, so a book opened later overwrites the earlier one; the
        // lists are stored as given.
        mBookRetailID = bookRetailID;
        mBookContentID = bookContentID;
        mSkuID = skuID;
        mArrayOfTrackItems = arrayOfTrackItems;
        mArrayOfPdfTrackItems = arrayOfPdfTrackItems;
    }
}
