package tw.com.renberio.scmagazine;

/**
 * One article of a book's meta XML (&lt;track&gt;).
 */
public class MetaXmlTrackItem {
    int mTrackIndex;
    String mTitleName;
    String mSubTitleName;
    String mDays;
    int mContentLevel;
}
