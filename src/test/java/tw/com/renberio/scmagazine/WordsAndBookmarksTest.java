/*
 * Drives WordsAndBookmarksActivity on a screen tall enough that getChildAt reaches every row the
 * tests use. setUp writes a one-word dictionary file where the asset copy would go, opens the word
 * bank and dictionary as MainActivity does, and inserts six words into wordbank.sqlite; tearDown
 * closes both. Tests read the expandable list through its adapter and tap child rows by flat
 * position. They check speech, explanations, deletion, clearing, the restored last word and the
 * bookmarks page.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The word bank and bookmarks screen, with the shared DAOs opened as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class WordsAndBookmarksTest {

    private Context ctx;
    private WordBankDAO wordBank;
    private RenberioWordDatabaseHelper dictionary;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The dictionary file as the asset copy leaves it in the data folder.
        SQLiteDatabase dict = SQLiteDatabase.openOrCreateDatabase(ctx.getApplicationInfo().dataDir + "/RenberioWord.sqlite", null);
        dict.execSQL("CREATE TABLE Wordlist (Entry TEXT, [Explain] TEXT)");
        dict.execSQL("INSERT INTO Wordlist VALUES ('Zebra', '#n#斑馬\r\n#C##S#')");
        dict.close();

        // Opened before the rows go in. The rows are written through a separate helper connection
        // to the same file.
        wordBank = new WordBankDAO(ctx, "wordbank.sqlite");
        wordBank.open();
        dictionary = new RenberioWordDatabaseHelper(ctx);
        dictionary.createDataBase();
        dictionary.openDataBase();

        SQLiteDatabase db = new WordBankDatabaseHelper(ctx, "wordbank.sqlite").getWritableDatabase();
        // Each row is bookid, trackindex, vocabulary, explanation. The two "apple" rows differ
        // only by book and track, which the delete test depends on. The stored explanation of
        // "zebra" is expected not to appear, because the screen shows the dictionary's entry for
        // it.
        String[][] words = {{"SC202403", "2", "banana", "香蕉"}, {"SC202403", "1", "apple", "蘋果"},
                {"mebookword", "0", "zebra", "ignored"}, {"SC202402", "3", "Avocado", "酪梨"},
                {"SC202402", "3", "3D printer", "3D印表機"}, {"SC202402", "4", "apple", "蘋果"}};
        for (String[] w : words)
            db.execSQL("INSERT INTO wordbank (bookid, trackindex, vocabulary, explanation) VALUES (?,?,?,?)", w);
        db.close();
    }

    @After
    public void tearDown() {
        wordBank.close();
        dictionary.close();
    }

    private ExpandableListView listOf(WordsAndBookmarksActivity a) {
        return (ExpandableListView) a.findViewById(R.id.expandableListView);
    }

    /**
     * Flattens the adapter into "letter:" headers, each followed by its words. This lets a whole
     * list be compared in one assertion.
     */
    private List<String> shownWords(ExpandableListView lv) {
        ExpandableWordListAdapter ad = (ExpandableWordListAdapter) lv.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            out.add(ad.getGroup(g) + ":");
            for (int c = 0; c < ad.getChildrenCount(g); c++)
                out.add(ad.getChild(g, c).vocabulary);
        }
        return out;
    }

    /**
     * Converts (group, child) to a flat position and subtracts the first visible position to find
     * the row view. It clicks with the child index as id, then idles so speech and the explanation
     * update.
     */
    private void tap(ExpandableListView lv, int group, int child) {
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        lv.performItemClick(lv.getChildAt(flat - lv.getFirstVisiblePosition()), flat, child);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wordsAreGroupedByLetterAndATapSpeaksAndExplains() {
        ActivityController<WordsAndBookmarksActivity> c = Robolectric.buildActivity(WordsAndBookmarksActivity.class).setup();
        ExpandableListView lv = listOf(c.get());
        // Groups sorted, words sorted without case; "3D printer" files under D.
        assertEquals(Arrays.asList("A:", "apple", "apple", "Avocado", "B:", "banana", "D:", "3D printer", "Z:", "zebra"), shownWords(lv));

        // Group 3 is Z, whose only child is zebra.
        tap(lv, 3, 0);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("zebra", tts.getLastSpokenText());
        String shown = ((TextView) c.get().findViewById(R.id.textview_explanation)).getText().toString();
        // A dictionary word is explained from RenberioWord.sqlite with its word types.
        assertTrue(shown, shown.startsWith("zebra\n") && shown.contains("名詞") && shown.contains("斑馬") && shown.contains("可數") && shown.contains("單數"));

        // "banana" is not in the dictionary, so its stored explanation is shown on the line after
        // the word.
        tap(lv, 1, 0);
        assertEquals("banana", tts.getLastSpokenText());
        assertEquals("banana\n香蕉", ((TextView) c.get().findViewById(R.id.textview_explanation)).getText().toString());
        // Destroying the activity fully before relaunching shows the last tapped word being
        // restored.
        c.pause().stop().destroy();

        // The last word comes back checked and explained on the next visit, without speech.
        c = Robolectric.buildActivity(WordsAndBookmarksActivity.class).setup();
        lv = listOf(c.get());
        assertEquals("banana\n香蕉", ((TextView) c.get().findViewById(R.id.textview_explanation)).getText().toString());
        // With every group expanded, the flat rows run A, apple, apple, Avocado, B, banana. So
        // group 1, child 0 is flat position 5.
        assertEquals(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), lv.getCheckedItemPosition());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void playAllSpeaksEveryWordInTurn() {
        WordsAndBookmarksActivity a = Robolectric.buildActivity(WordsAndBookmarksActivity.class).setup().get();
        // While playing, the button shows the stop image; when the last word ends, it shows the
        // play image again.
        View playAll = a.findViewById(R.id.btn_playall);
        playAll.performClick();
        assertEquals(R.drawable.note_bt_stop, shadowOf(playAll.getBackground()).getCreatedFromResId());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Each word's end (onDone, posted by the engine) queues the next one a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(5, tts.getSpokenTextList().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("apple", "apple", "Avocado", "banana", "3D printer", "zebra"), tts.getSpokenTextList());
        assertEquals(R.drawable.note_bt_play, shadowOf(playAll.getBackground()).getCreatedFromResId());
    }

    @Test
    public void deleteRemovesTheCheckedWordsAndClearRemovesAllAfterConfirmation() {
        WordsAndBookmarksActivity a = Robolectric.buildActivity(WordsAndBookmarksActivity.class).setup().get();
        ExpandableListView lv = listOf(a);
        // Idling lays out the rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        View delete = a.findViewById(R.id.btn_delete);
        // Delete stays disabled until a box is checked, and becomes disabled again after deleting.
        assertFalse(delete.isEnabled());
        // Check the second "apple" and "banana": rows 2 and 5, counting the group rows.
        MyWordEntry checked = ((ExpandableWordListAdapter) lv.getExpandableListAdapter()).getChild(0, 1);
        ((CheckBox) lv.getChildAt(2).findViewById(R.id.checkbox_word)).performClick();
        ((CheckBox) lv.getChildAt(5).findViewById(R.id.checkbox_word)).performClick();
        // The remembered child lets the test confirm afterwards that the right book and track were
        // removed.
        assertTrue(delete.isEnabled());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(delete.isEnabled());
        // The B group disappears once its only word is gone.
        assertEquals(Arrays.asList("A:", "apple", "Avocado", "D:", "3D printer", "Z:", "zebra"), shownWords(lv));
        // Six stored rows minus the two checked ones leaves 4.
        assertEquals(4, wordBank.getCount());
        // Only the checked "apple" (by book, track and word) is gone from wordbank.sqlite.
        List<String> left = new ArrayList<>();
        for (MyWordEntry w : wordBank.getArrayOfVocabularies())
            left.add(w.bookID + "/" + w.trackIndex + "/" + w.vocabulary);
        assertFalse(left.contains(checked.bookID + "/" + checked.trackIndex + "/apple"));
        assertEquals(1, left.stream().filter(x -> x.endsWith("/apple")).count());

        a.findViewById(R.id.btn_clear).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining the confirmation keeps every word.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(4, wordBank.getCount());
        a.findViewById(R.id.btn_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the list refresh after the confirmed clear. The table, the adapter's groups
        // and the screen then all show empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, wordBank.getCount());
        assertEquals(0, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyElement).getVisibility());

        // With the bank already empty, pressing clear is expected to show the no-words toast.
        a.findViewById(R.id.btn_clear).performClick();
        assertEquals(a.getString(R.string.msg_no_my_words), ShadowToast.getTextOfLatestToast());
        // An empty word bank opens again with its empty view.
        a = Robolectric.buildActivity(WordsAndBookmarksActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void bookmarksPageListsTheBookmarksOfAllBooks() {
        // The database name comes from a string resource. updateBookmarks takes a book id, an
        // article index and a comma-separated page list.
        ReadingBookmarkDAO bookmarks = new ReadingBookmarkDAO(ctx, ctx.getString(R.string.reading_bookmark_db));
        bookmarks.open();
        bookmarks.updateBookmarks("SC202402", 1, "3,7");
        bookmarks.updateBookmarks("SC202403", 2, "5");
        // An article whose last bookmark the reading screen removed is not listed.
        bookmarks.updateBookmarks("SC202404", 1, "");
        bookmarks.close();

        WordsAndBookmarksActivity a = Robolectric.buildActivity(WordsAndBookmarksActivity.class).setup().get();
        a.findViewById(R.id.btn_bookmarks).performClick();
        ListView lv = (ListView) a.findViewById(R.id.listview_bookmarks);
        // Showing bookmarks hides the word list container, and the words button reverses that.
        assertEquals(View.GONE, a.findViewById(R.id.layout_fragment_container).getVisibility());
        assertEquals(2, lv.getAdapter().getCount());
        // Each row reads book id, lesson number and page list, with SC202403 expected before
        // SC202402.
        assertEquals("SC202403 第2課：5", lv.getAdapter().getItem(0));
        assertEquals("SC202402 第1課：3,7", lv.getAdapter().getItem(1));
        a.findViewById(R.id.btn_words).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_fragment_container).getVisibility());
        assertEquals(View.GONE, lv.getVisibility());
    }
}
