package tw.com.renberio.scmagazine;

/**
 * One row of the book access log (MagAccessDAO).
 */
public class MagAccessItem {
    String bookID;
    String downloadedTime;
    int openCount;
    String latestOpenTime;
    long rowID;
    int updateFlag;
}
