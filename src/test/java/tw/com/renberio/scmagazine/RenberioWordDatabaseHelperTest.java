/*
 * Checks the dictionary helper under Robolectric. createDataBase copies the bundled word database
 * into the app's data folder, openDataBase opens it, and lookups then return entries, short and
 * full explanations and exam levels. The first test follows the order MainActivity uses: create,
 * open, query through the shared instance, close. The second shows that before a copy is opened
 * every lookup gives null, zero or false, and that a second create keeps the copy already there.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Words looked up in the dictionary copied from the asset. */
@RunWith(RobolectricTestRunner.class)
public class RenberioWordDatabaseHelperTest {
    /**
     * The second test relies on this app's data folder holding no dictionary copy when it starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wordIsLookedUpAfterCreateAndOpen() throws Exception {
        // as MainActivity starts it
        RenberioWordDatabaseHelper helper = new RenberioWordDatabaseHelper(context);
        assertTrue(helper.createDataBase());
        assertNotNull(helper.openDataBase());
        assertTrue(new File(context.getApplicationInfo().dataDir, "RenberioWord.sqlite").exists());

        // as MyWordsFragment looks a word up
        SQLiteDatabase db = RenberioWordDatabaseHelper.getSharedInstance().getDataBase();
        Cursor cursor = db.rawQuery("SELECT [Explain] FROM Wordlist WHERE LOWER(Entry) = ? ", new String[] {"magazine"});
        assertTrue(cursor.moveToFirst());
        assertEquals("n. 雜誌，期刊", cursor.getString(0));
        cursor.close();

        // The lookup ignores case, so "Magazine" finds the row "magazine". A plural that has no
        // row of its own gives null rather than a fallback.
        RenberioWordBriefEntry brief = helper.getBriefDataOfWord("Magazine");
        assertEquals("magazine", brief.entryWord);
        assertEquals("雜誌", brief.sExplain);
        assertEquals("n. 雜誌，期刊", brief.fExplain);
        assertNull(helper.getBriefDataOfWord("magazines"));

        // The complete explanation joins the headword, the two pronunciation lines and the meaning
        // with CRLF breaks, with a blank line before the meaning.
        assertEquals("apple\r\nKK [ˋæpḷ]\r\nIPA [ˈæpəl]\r\n\r\nn. 蘋果", helper.getCompleteExplainOfWord("Apple"));
        // Inflected forms are mapped to their base word through the Form table. "walked" has no
        // Form row, so it gives null.
        assertEquals("跑", helper.getSExplainOfWord("Running"));     // through the Form table
        assertEquals("星期一", helper.getSExplainOfWord("mondays"));   // Form.Original is "Monday"
        assertNull(helper.getSExplainOfWord("walked"));

        // An exam that doesn't list the word reads 0, as toeic does here.
        RenberioWordLevelEntry level = helper.getWordLevelEntry("VOCABULARY");
        assertEquals(3, level.gept);
        assertEquals(4, level.ceec);
        assertEquals(0, level.toeic);
        assertTrue(helper.isGeptWordOfLevel("Book", 1));
        assertFalse(helper.isCeecWordOfLevel("book", 2));
        // After close, isDataBaseOpened reports false.
        helper.close();
        assertFalse(helper.isDataBaseOpened());
    }

    @Test
    public void lookupsWaitForTheCopyToBeOpened() throws Exception {
        RenberioWordDatabaseHelper helper = new RenberioWordDatabaseHelper(context);
        assertNull(helper.openDataBase());                            // nothing copied yet
        assertNull(helper.getBriefDataOfWord("apple"));
        assertNull(helper.getCompleteExplainOfWord("apple"));
        assertNull(helper.getSExplainOfWord("apple"));
        assertEquals(0, helper.getNumberOfToeicWords());
        assertFalse(helper.isGeptWordOfLevel("apple", 1));

        assertTrue(helper.createDataBase());
        assertTrue(helper.createDataBase());                          // an existing copy is kept
        helper.openDataBase();
        assertEquals("蘋果", helper.getSExplainOfWord("apples"));
        helper.close();
    }
}
