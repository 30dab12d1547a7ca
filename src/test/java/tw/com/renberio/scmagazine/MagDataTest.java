package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cached book list, the access and usage logs, and the per-book reading state. */
@RunWith(RobolectricTestRunner.class)
public class MagDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookListIsCachedPerYear() {
        MagListDAO dao = new MagListDAO(context, "maglist.sqlite");
        dao.open();
        String today = GlobalHelper.getNowDate();
        assertTrue(dao.updateMagList("SC2024", today, "<mebooks>2024</mebooks>", false));
        assertTrue(dao.updateMagList("SC2023", "20230105", "<mebooks>2023</mebooks>", true));
        assertTrue(dao.updateMagList("SC2024", today, "<mebooks>2024b</mebooks>", false));

        MagListRecord rec = dao.getMagListRecord("SC2024");
        assertEquals(today, rec.obtainDate);
        assertEquals("<mebooks>2024b</mebooks>", rec.magList);
        assertFalse(rec.isFinished);
        assertTrue(dao.getMagListRecord("SC2023").isFinished);
        assertNull(dao.getMagListRecord("SC2022"));

        assertTrue(dao.removeMagList("SC2024"));
        assertNull(dao.getMagListRecord("SC2024"));
        assertFalse(dao.removeMagList("SC2024"));
        assertNotNull(dao.getMagListRecord("SC2023"));
        dao.close();
        assertNull(dao.getMagListRecord("SC2023"));
        assertFalse(dao.updateMagList("SC2023", today, "x", false));
    }

    @Test
    public void accessCountersAreFlaggedUntilReset() {
        MagAccessDAO dao = new MagAccessDAO(context, "magaccess.sqlite");
        dao.open();
        MagAccessDAO shared = MagAccessDAO.getSharedInstance();
        assertTrue(shared.updateDownloadTime("SC202403"));            // first download: not flagged
        assertEquals(0, shared.getArrayOfUpdateAccessItems().size());
        assertTrue(shared.increaseOpeningCount("SC202403"));
        assertTrue(shared.increaseOpeningCount("sc202403"));
        assertTrue(shared.increaseOpeningCount("SC202404_50"));       // trial, opened unpurchased

        ArrayList<MagAccessItem> items = shared.getArrayOfUpdateAccessItems();
        assertEquals(2, items.size());
        MagAccessItem item = items.get(0);
        assertEquals("SC202403", item.bookID);
        assertEquals(2, item.openCount);
        assertTrue(item.latestOpenTime.matches("\\d{14}"));
        assertTrue(item.downloadedTime.matches("\\d{14}"));
        assertEquals(1, items.get(1).openCount);

        assertTrue(shared.resetAllUpdateFlag());
        assertEquals(0, shared.getArrayOfUpdateAccessItems().size());
        assertFalse(shared.resetAllUpdateFlag());
        assertTrue(shared.updateDownloadTime("SC202403"));            // download again: flagged
        items = shared.getArrayOfUpdateAccessItems();
        assertEquals(1, items.size());
        assertEquals(2, items.get(0).openCount);

        dao.close();
        assertNull(dao.getArrayOfUpdateAccessItems());
        assertFalse(dao.increaseOpeningCount("SC202403"));
        assertFalse(dao.updateDownloadTime("SC202403"));
    }

    @Test
    public void usageRowsAreListedAndRemovedAfterUpload() {
        MagFuncUsageDAO dao = new MagFuncUsageDAO(context, "magusage.sqlite");
        dao.open();
        Calendar begin = Calendar.getInstance();
        begin.set(2024, Calendar.MARCH, 5, 8, 9, 10);
        Calendar entry = (Calendar) begin.clone();
        entry.add(Calendar.MINUTE, 2);
        assertTrue(dao.insertUsageItem("SC202403", 3, 1, 2, begin, entry, 120, 60) > 0);
        assertTrue(dao.insertUsageItem("SC202401", 1, 0, 1, begin, entry, 5, 0) > 0);
        assertEquals(-1, dao.insertUsageItem("", 1, 0, 1, begin, entry, 5, 0));

        ArrayList<MagFuncUsageItem> items = MagFuncUsageDAO.getSharedInstance().getArrayOfUsageItems();
        assertEquals(2, items.size());
        MagFuncUsageItem item = items.get(1);                         // ordered by bid
        assertEquals("SC202403", item.bookID);
        assertEquals(3, item.magLesson);
        assertEquals(1, item.magMode);
        assertEquals(2, item.magOrderType);
        assertEquals("2024-03-05 08:09:10", item.beginTimeText);
        assertEquals("2024-03-05 08:11:10", item.entryTimeText);
        assertEquals(120, item.readingSeconds);
        assertEquals(60, item.playingSeconds);

        assertTrue(dao.removeAllUsageItems());
        assertEquals(0, dao.getArrayOfUsageItems().size());
        assertFalse(dao.removeAllUsageItems());
        dao.close();
        assertNull(dao.getArrayOfUsageItems());
        assertEquals(-1, dao.insertUsageItem("SC202403", 3, 1, 2, begin, entry, 1, 1));
    }

    @Test
    public void readingProgressFlagsAndTeachingStateKeepOneRowPerKey() {
        // The reading screens open these side by side, each in the file its string names
        PdfProgressDAO pdf = new PdfProgressDAO(context, context.getString(R.string.pdf_progress_db));
        ReadingFlagsDAO flags = new ReadingFlagsDAO(context, context.getString(R.string.reading_flags_db));
        TeachingProgressDAO teaching = new TeachingProgressDAO(context, context.getString(R.string.teaching_progress_db));
        TeachingRecentDAO recent = new TeachingRecentDAO(context, "teachingrecent.sqlite");
        pdf.open();
        flags.open();
        teaching.open();
        recent.open();

        assertTrue(pdf.updateLatestPdfPlaybackTime("sc20240301", 2, 1500));
        assertTrue(pdf.updateLatestPdfPlaybackTime("sc20240301", 2, 3000));
        assertEquals(3000, pdf.getLatestPdfPlaybackTime("sc20240301", 2));
        assertEquals(0, pdf.getLatestPdfPlaybackTime("sc20240301", 3));

        assertFalse(flags.updateReadingFlags("sc20240301", 1, null));  // no row and nothing to insert
        assertTrue(flags.updateReadingFlags("sc20240301", 1, "0110"));
        assertTrue(flags.updateReadingFlags("sc20240301", 1, "1110"));
        assertEquals("1110", flags.getReadingFlags("sc20240301", 1));
        assertNull(flags.getReadingFlags("sc20240301", 2));

        assertTrue(teaching.updateTeachingProgress("T1", 40));
        assertTrue(teaching.updateTeachingProgress("T1", 75));
        assertEquals(75, teaching.getTeachingProgress("T1"));
        assertTrue(recent.updateTeachingRecentTime("T1", 65000));
        assertTrue(recent.updateTeachingRecentTime("T1", 90000));
        assertEquals(90000, recent.getTeachingRecentTime("T1"));
        assertEquals(0, recent.getTeachingRecentTime("T2"));

        pdf.close();
        flags.close();
        teaching.close();
        recent.close();
        assertEquals(0, pdf.getLatestPdfPlaybackTime("sc20240301", 2));
        assertFalse(flags.updateReadingFlags("sc20240301", 1, "1"));
        assertEquals(0, teaching.getTeachingProgress("T1"));
        assertFalse(recent.updateTeachingRecentTime("T1", 1));
    }

    @Test
    public void bookmarksAndNotesPerTrack() {
        ReadingBookmarkDAO bookmarks = new ReadingBookmarkDAO(context, "bookmarks.sqlite");
        ReadingNoteDAO notes = new ReadingNoteDAO(context, "notes.sqlite");
        bookmarks.open();
        notes.open();

        assertTrue(bookmarks.updateBookmarks("sc20240301", 2, "3,7"));
        assertTrue(bookmarks.updateBookmarks("sc20240301", 2, "3,7,9"));
        assertTrue(bookmarks.updateBookmarks("sc20240301", 1, "1"));
        assertTrue(bookmarks.updateBookmarks("sc20240201", 5, "2"));
        assertFalse(bookmarks.updateBookmarks("sc20240201", 6, null));
        assertEquals("3,7,9", bookmarks.getBookmarks("sc20240301", 2));
        ArrayList<MyBookmarkEntry> all = bookmarks.getAllBookmarksOrderByBookID();
        assertEquals(3, all.size());
        assertEquals(1, all.get(0).trackIndex);                       // newest book first, tracks ascending
        assertEquals(2, all.get(1).trackIndex);
        assertEquals("sc20240201", all.get(2).bookID);

        assertTrue(bookmarks.createBookmarkText("sc20240301", 2, 7, "First sentence."));
        assertTrue(bookmarks.createBookmarkText("sc20240301", 2, 7, "Changed."));
        assertEquals("First sentence.", bookmarks.getBookmarkText("sc20240301", 2, 7));
        assertTrue(bookmarks.removeAllBookmarks());
        assertNull(bookmarks.getBookmarks("sc20240301", 2));
        assertEquals("First sentence.", bookmarks.getBookmarkText("sc20240301", 2, 7));

        assertTrue(notes.updateNote("sc20240301", 2, null));
        assertEquals("", notes.getNoteText("sc20240301", 2));
        assertTrue(notes.updateNote("sc20240301", 2, "note"));
        assertEquals("note", notes.getNoteText("sc20240301", 2));
        assertTrue(notes.removeNote("sc20240301", 2));
        assertNull(notes.getNoteText("sc20240301", 2));
        assertFalse(notes.removeNote("sc20240301", 2));

        bookmarks.close();
        notes.close();
        assertNull(bookmarks.getAllBookmarksOrderByBookID());
        assertFalse(notes.updateNote("sc20240301", 2, "x"));
    }
}
