package tw.com.renberio.scmagazine;

/**
 * One row of the reading usage log (MagFuncUsageDAO).
 */
public class MagFuncUsageItem {
    long rowID;
    String bookID;
    int magLesson;
    int magMode;
    int magOrderType;
    String beginTimeText;
    String entryTimeText;
    int readingSeconds;
    int playingSeconds;
}
