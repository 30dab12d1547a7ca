package tw.com.renberio.scmagazine;

// TEMP skeleton for data: only the members ReadingBookmarkDAO sets.
public class MyBookmarkEntry {
    public String bookID;
    public int trackIndex;
    public String bookmarks;
}
