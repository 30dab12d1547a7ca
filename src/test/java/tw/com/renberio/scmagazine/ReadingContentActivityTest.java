/*
 * Runs the reading screen on one installed article and checks the sentence list, per-sentence
 * playback, bookmarks, notes, saving words, sleep playing, teaching audio, speech practice and the
 * usage record left on exit. setUp copies the SKU's content, opens the progress, flags, PDF,
 * teaching, usage and word-bank stores and the dictionary, and registers the book's single track
 * with GlobalBookHelper. start then builds the activity with the extras the catalog passes for the
 * first article. Time-based behaviour is driven by advancing the main looper rather than by
 * waiting.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReadingContentActivityTest {
    private Context mContext;
    private ReadingProgressDAO mProgressDAO;
    private ReadingFlagsDAO mFlagsDAO;
    private MagFuncUsageDAO mUsageDAO;
    private WordBankDAO mWordBankDAO;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        ReadingFixtures.installContent(mContext, "sc20260201");
        // What the catalog below the reading screen (and MainActivity below it) have opened.
        mProgressDAO = new ReadingProgressDAO(mContext, mContext.getString(R.string.reading_progress_db));
        mProgressDAO.open();
        mFlagsDAO = new ReadingFlagsDAO(mContext, mContext.getString(R.string.reading_flags_db));
        mFlagsDAO.open();
        new PdfProgressDAO(mContext, mContext.getString(R.string.pdf_progress_db)).open();
        new TeachingProgressDAO(mContext, mContext.getString(R.string.teaching_progress_db)).open();
        mUsageDAO = new MagFuncUsageDAO(mContext, "magusage.sqlite");
        mUsageDAO.open();
        mWordBankDAO = new WordBankDAO(mContext, "wordbank.sqlite");
        mWordBankDAO.open();
        // The dictionary is created and opened so a long-pressed word can be found in it later.
        RenberioWordDatabaseHelper dictionary = new RenberioWordDatabaseHelper(mContext);
        dictionary.createDataBase();
        dictionary.openDataBase();
        MetaXmlTrackItem track = new MetaXmlTrackItem();
        track.mTrackIndex = 1;
        track.mTitleName = "A Valentine's Dinner";
        ArrayList<MetaXmlTrackItem> tracks = new ArrayList<MetaXmlTrackItem>();
        tracks.add(track);
        // One track is registered, titled as the screen is expected to show it, with no PDF
        // tracks.
        GlobalBookHelper.getSharedInstance().setBookInfo("SC202602", "SC202602", "sc20260201", tracks, new ArrayList<PdfXmlTrackItem>());
    }

    /** Started as ReadingCatalogActivity starts it for the first article. */
    private ActivityController<ReadingContentActivity> start() {
        Bundle b = new Bundle();
        b.putString("BookID", "SC202602");
        b.putString("BookSkuID", "sc20260201");
        b.putBoolean("BookIsPdfMode", false);
        b.putBoolean("BookIsTrial", false);
        b.putBoolean("IsExplainingPurchased", true);
        // One teaching lecture for day 1, starting at 00:00, in the XML shape the screen receives.
        b.putString("TeachingXml", "<all><lecture><day>1</day><title>Warm-up</title><time>00:00</time></lecture></all>");
        b.putInt("TrackIndex", 1);
        b.putInt("TrackCount", 2);
        b.putString("TrackDays", "1");
        return Robolectric.buildActivity(ReadingContentActivity.class,
                ReadingFixtures.intent(mContext, ReadingContentActivity.class, b)).setup();
    }

    @Test
    public void textAudioBookmarkNoteWordAndSleepPlaying() {
        ActivityController<ReadingContentActivity> c = start();
        ReadingContentActivity a = c.get();
        ListView list = a.findViewById(R.id.listview_sentences);
        assertEquals("A Valentine's Dinner", ((TextView) a.findViewById(R.id.textview_title)).getText().toString());
        // Three sentences are expected; each item holds the English text followed by its Chinese
        // translation in braces.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("He brought a red rose for Amy. {他帶了一朵紅玫瑰給艾咪。}", list.getAdapter().getItem(1));
        // Just opening the article records it as the latest track and sets its reading flag to
        // "1".
        assertEquals(1, mProgressDAO.getLatestTrack("SC202602"));
        assertEquals("1", mFlagsDAO.getReadingFlags("SC202602", 1));

        // A sentence plays from its time (0:03) until the next one's (0:06).
        shadowOf(list).performItemClick(1);
        assertTrue(a.findViewById(R.id.btn_play).isSelected());
        // Advancing 3 s, the gap from 0:03 to 0:06, must be enough for the sentence to finish and
        // the play button to clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(a.findViewById(R.id.btn_play).isSelected());

        a.findViewById(R.id.btn_bookmark).performClick();
        // List position 1 is stored as bookmark "2", one past the position, and the sentence text
        // is kept under that number.
        assertEquals("2", ReadingBookmarkDAO.getSharedInstance().getBookmarks("SC202602", 1));
        assertEquals("He brought a red rose for Amy. {他帶了一朵紅玫瑰給艾咪。}", ReadingBookmarkDAO.getSharedInstance().getBookmarkText("SC202602", 1, 2));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith("★ "));

        a.findViewById(R.id.btn_note).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        // The note's text field is found by searching the dialog's view tree for the first
        // EditText.
        ReadingFixtures.find(note.getWindow().getDecorView(), EditText.class).setText("Remember the rose.");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save after the positive button finish before the note is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remember the rose.", ReadingNoteDAO.getSharedInstance().getNoteText("SC202602", 1));

        // A long press lists the sentence's words; the one chosen goes to My Words.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Index 0 is expected to be the newest word, as the second check below also reads get(0).
        MyWordEntry word = mWordBankDAO.getArrayOfVocabularies().get(0);
        assertEquals("Tom", word.vocabulary);
        assertEquals("SC202602", word.bookID);
        assertEquals("Tom booked a table by the window. {湯姆訂了靠窗的位子。}", word.explanation);
        // A word the dictionary has goes to My Words as a dictionary word.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // Item 4 of sentence 2's word list is expected to be a dictionary word, saved under the
        // book ID mebookword.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("mebookword", mWordBankDAO.getArrayOfVocabularies().get(0).bookID);

        // Sleep playing loops the article until it is stopped.
        a.findViewById(R.id.btn_sleep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting sleep playing also starts playback.
        assertTrue(a.findViewById(R.id.btn_play).isSelected());
        ReadingSleepPlayingDialog sleep = (ReadingSleepPlayingDialog) a.getSupportFragmentManager().findFragmentByTag("Sleep Playing");
        // Cancel in the sleep dialog must stop playback.
        sleep.getDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(a.findViewById(R.id.btn_play).isSelected());

        // Leaving records the article's usage for the usage report.
        c.pause().stop().destroy();
        assertEquals(1, mUsageDAO.getArrayOfUsageItems().size());
        // The usage record for this text-mode article is expected to carry mode 2.
        assertEquals(2, mUsageDAO.getArrayOfUsageItems().get(0).magMode);
    }

    @Test
    public void theChosenTeachingUnitPlaysOnUntilStop() throws Exception {
        // Day 1's explaining audio, downloaded beside the book.
        String folder = ReadingFixtures.installContent(mContext, "sc20260201");
        Path mp3 = new File(folder, "SC260201.mp3").toPath();
        Files.copy(new File(folder, "sc20260201-01.mp3").toPath(), mp3);
        // This file is created after installContent has run, so it must be given its own 10000 ms
        // duration for the media player shadow to prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.toString()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ReadingContentActivity a = start().get();
        a.findViewById(R.id.btn_explain).performClick();
        // The days list inside the explaining dialog is found by searching its view tree by type.
        ListView days = ReadingFixtures.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        days.getAdapter().getView(0, null, days).findViewById(R.id.btn_action).performClick();

        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(units).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s the unit dialog must still be showing, because the unit keeps playing.
        assertTrue(units.isShowing());
        // The negative button stops the unit; by now 2 s, that is 2000 ms, have been played.
        units.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop keeps where the unit had played to.
        assertEquals(2000, TeachingProgressDAO.getSharedInstance().getTeachingProgress("SC260201.mp3"));
    }

    @Test
    public void sleepPlayingStopsTheAudioWhenItsTimeIsUp() {
        ReadingContentActivity a = start().get();
        a.findViewById(R.id.btn_play).performClick();
        assertTrue(a.findViewById(R.id.btn_play).isSelected());
        // Built with all-zero arguments, the sleep time is expected to run out within 200 ms of
        // looper time.
        ReadingSleepPlayingDialog sleep = ReadingSleepPlayingDialog.newInstance(0, false, 0);
        // The activity is set as the delegate so the dialog can stop its playback when the time is
        // up.
        sleep.setDelegate(a);
        sleep.show(a.getSupportFragmentManager(), "Sleep Playing");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("Sleep Playing"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(a.findViewById(R.id.btn_play).isSelected());
        // When the time is up, playback stops and the dialog is dismissed and removed.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Sleep Playing"));
    }

    @Test
    public void sleepTimerStopsWithItsScreen() {
        ActivityController<ReadingContentActivity> c = start();
        ReadingSleepPlayingDialog sleep = ReadingSleepPlayingDialog.newInstance(0, false, 0);
        sleep.setDelegate(c.get());
        sleep.show(c.get().getSupportFragmentManager(), "Sleep Playing");
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while the sleep timer is still pending; the test passes as long
        // as the later tick does not throw.
        c.pause().stop().destroy();
        // The tick that would have ended the sleep time finds no dialog to dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void speechPracticeDestroysEachRecognizerItIsDoneWith() {
        ReadingContentActivity a = start().get();
        // The record-audio permission is granted so the speech dialog can start recognizers.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.btn_speech).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ((ReadingSpeechRecognitionDialog) a.getSupportFragmentManager().findFragmentByTag("Speech Recognition")).getDialog();
        d.findViewById(R.id.content_btn_microphone).performClick();
        ShadowSpeechRecognizer first = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // An error ends the first recognition session without the dialog closing.
        first.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        d.findViewById(R.id.content_btn_microphone).performClick();
        // A second press must destroy the old recognizer before a new one is created.
        assertTrue(first.isDestroyed());
        ShadowSpeechRecognizer second = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Back closes the dialog and must destroy the recognizer still in use.
        d.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isDestroyed());
    }
}
