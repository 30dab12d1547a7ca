/*
 * The first test opens four DAOs, closes them, reopens them and writes a row through each, showing
 * that a closed DAO can be opened again. The second switches the default locale to Arabic (Egypt)
 * and runs writes followed by reads through the bookmark, reading-flag and magazine-list DAOs. It
 * restores the previous locale in a finally block.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local databases across a close and open, and on a device whose locale writes other digits. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    /**
     * Shared application context; every DAO is built on it with its own database file name.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void daosOpenAgainAfterClose() {
        MagListDAO magList = new MagListDAO(ctx, "maglist.sqlite");
        MagAccessDAO access = new MagAccessDAO(ctx, "magaccess.sqlite");
        ReadingBookmarkDAO bookmarks = new ReadingBookmarkDAO(ctx, "bookmarks.sqlite");
        ReadingNoteDAO notes = new ReadingNoteDAO(ctx, "readingnote.sqlite");
        magList.open();
        access.open();
        bookmarks.open();
        notes.open();
        magList.close();
        access.close();
        bookmarks.close();
        notes.close();

        // The second open follows a close on the same objects, which is what this test is about.
        magList.open();
        access.open();
        bookmarks.open();
        notes.open();
        // Each write returns true on success.
        assertTrue(magList.updateMagList("SC2026", "20260101", "<list/>", false));
        assertTrue(access.increaseOpeningCount("SC202601"));
        assertTrue(bookmarks.updateBookmarks("SC202602", 1, "2"));
        assertTrue(notes.updateNote("SC202602", 1, "Remember the rose."));
    }

    @Test
    public void rowsAreFoundUnderALocaleWithOtherDigits() {
        Locale before = Locale.getDefault();
        // The default locale is global to the JVM, so the finally block restores it even when an
        // assertion fails.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            usingOtherDigits();
        } finally {
            Locale.setDefault(before);
        }
    }

    private void usingOtherDigits() {
        ReadingBookmarkDAO bookmarks = new ReadingBookmarkDAO(ctx, "bookmarks.sqlite");
        bookmarks.open();
        bookmarks.updateBookmarks("SC202602", 1, "2");
        // The second update must find the row written by the first; reading back "2,3" shows it
        // was replaced and not missed.
        bookmarks.updateBookmarks("SC202602", 1, "2,3");
        assertEquals("2,3", bookmarks.getBookmarks("SC202602", 1));
        // Bookmark text is keyed by book, page and index, here index 2 of page 1.
        bookmarks.createBookmarkText("SC202602", 1, 2, "He brought a red rose for Amy.");
        assertEquals("He brought a red rose for Amy.", bookmarks.getBookmarkText("SC202602", 1, 2));

        ReadingFlagsDAO flags = new ReadingFlagsDAO(ctx, "readingflags.sqlite");
        flags.open();
        flags.updateReadingFlags("SC202602", 1, "1");
        flags.updateReadingFlags("SC202602", 1, "1,2");
        assertEquals("1,2", flags.getReadingFlags("SC202602", 1));

        MagListDAO magList = new MagListDAO(ctx, "maglist.sqlite");
        magList.open();
        magList.updateMagList("SC2026", "20260101", "<list/>", false);
        // Removal reports true, and reading the key afterwards gives null.
        assertTrue(magList.removeMagList("SC2026"));
        assertNull(magList.getMagListRecord("SC2026"));
    }
}
