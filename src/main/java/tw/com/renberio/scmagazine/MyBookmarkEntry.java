package tw.com.renberio.scmagazine;

/**
 * The bookmarks of one track of a book (ReadingBookmarkDAO).
 */
public class MyBookmarkEntry {
    String bookID;
    int trackIndex;
    String bookmarks;
}
