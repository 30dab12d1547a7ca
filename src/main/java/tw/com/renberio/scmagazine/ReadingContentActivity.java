/*
 * Loads one track at a time: loadTrack reads the sentence file into parallel lists of start times
 * and texts, restores bookmarks and prepares the track's MP3 and, in PDF mode, its PDF. Before
 * changeTrack or onDestroy moves on, leaveTrack saves the PDF playback position and a usage row.
 * The sentence list drives per-sentence playback, bookmarks, word saving, hidden words and speech
 * practice, all keyed on mCurrentSentence. Played time is summed in mPlayedMillis between
 * startAudio and a pause or completion. Explaining audio plays through a second player whose
 * position stopExplaining saves, and only stopExplaining releases that player.
 */
package tw.com.renberio.scmagazine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.AndroidLibrary;
import tw.com.ralvotra.utility.FileUtility;

/**
 * The reading screen of one article: its text (interaction mode) or its PDF (PDF mode) with its
 * audio. Files of track TT live in &lt;storage&gt;/&lt;sku&gt;/: &lt;sku&gt;-TT.txt (one sentence a line,
 * "m:ss", a tab, then the sentence), &lt;sku&gt;-TT.mp3, and the optional &lt;sku&gt;-TT-grammar.txt and
 * &lt;sku&gt;-TT-remark.txt. Bookmarks are the sentence numbers, comma-separated.
 * The progress, flag and teaching DAOs are the ones the catalog below this screen opened.
 */
public class ReadingContentActivity extends AppCompatActivity implements
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingExplainListAdapter.ExplainListListener {

    /**
     * Minutes handed to the sleep playing dialog.
     */
    private static final int SLEEP_MINUTES = 15;
    /**
     * Passed to AudioRecorder as the recording limit; when it is reached, the listener stops the
     * recording and plays it back.
     */
    private static final int RECORD_MAX_DURATION = 15000;
    /**
     * Both values are passed unchanged to GlobalUtility.hideCertainWords for every sentence.
     */
    private static final int HIDE_WORDS_PERCENT = 30;
    private static final int HIDE_WORDS_LENGTH_BOUND = 4;

    private String mBookID;
    private String mSkuID;
    private String mContentID;
    private boolean mIsPdfMode;
    private boolean mIsTrial;
    private boolean mIsExplainingPurchased;
    private String mTeachingXml;
    /**
     * 1-based; changeTrack keeps it within 1 to mTrackCount.
     */
    private int mTrackIndex;
    private int mTrackCount;
    private String mTrackDays;

    private ReadingBookmarkDAO mBookmarkDAO = null;
    private ReadingNoteDAO mNoteDAO = null;
    private AudioRecorder mAudioRecorder = null;

    /**
     * Start of each sentence in milliseconds, index for index with mSentences.
     */
    private final ArrayList<Integer> mSentenceTimes = new ArrayList<>();
    private final ArrayList<String> mSentences = new ArrayList<>();
    /**
     * 1-based sentence numbers, kept sorted so the saved list comes out in ascending order.
     */
    private final TreeSet<Integer> mBookmarks = new TreeSet<>();
    /**
     * Null while the full text shows; otherwise one hidden version per sentence, at the same
     * indices as mSentences.
     */
    private String[] mHiddenSentences = null;
    /**
     * 0-based index into mSentences; it is 0 after every load even for a track with no sentences,
     * which is why playSentence, toggleBookmark and the word and speech actions test it against
     * the size first.
     */
    private int mCurrentSentence = 0;

    private MediaPlayer mPlayer = null;
    /**
     * A second player for explaining audio, apart from the article's; null when none plays.
     */
    private MediaPlayer mExplainPlayer = null;
    /**
     * File name of the explaining audio, used as its key in TeachingProgressDAO.
     */
    private String mExplainTeachingID = null;
    private final Handler mHandler = new Handler();
    /**
     * Posted by playSentence to pause at the next sentence's start; pauseAudio removes it, so an
     * old stop cannot cut later playback short.
     */
    private final Runnable mStopSentence = new Runnable() {
        @Override
        public void run() {
            pauseAudio();
        }
    };

    /**
     * Set by each loadTrack; leaveTrack measures reading time from it.
     */
    private Calendar mTrackBeginTime;
    /**
     * Wall-clock start of the current play run; onAudioStopped adds the run's length to
     * mPlayedMillis.
     */
    private long mPlayStartMillis = 0;
    private long mPlayedMillis = 0;

    private TextView mTextTitle;
    private PDFView mPdfView;
    private ListView mListSentences;
    private ArrayAdapter<String> mSentenceAdapter;
    private ImageButton mBtnPlay;
    private ImageButton mBtnBookmark;
    private ImageButton mBtnHideWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_content);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mBookID = bundle.getString("BookID", null);
            mSkuID = bundle.getString("BookSkuID", null);
            mIsPdfMode = bundle.getBoolean("BookIsPdfMode", false);
            mIsTrial = bundle.getBoolean("BookIsTrial", false);
            mIsExplainingPurchased = bundle.getBoolean(PdfCatalogActivity.BOOK_IS_EXPLAINING_PURCHASED, false);
            mTeachingXml = bundle.getString("TeachingXml", null);
            // Track 1 and a count of 1 when the extras lack them, which leaves previous and next
            // nowhere to go.
            mTrackIndex = bundle.getInt("TrackIndex", 1);
            mTrackCount = bundle.getInt("TrackCount", 1);
            mTrackDays = bundle.getString("TrackDays", null);
        }
        // Progress of a trial is kept apart from the bought issue, as the trial catalog does.
        mContentID = mIsTrial ? mBookID + "_50" : mBookID;

        // The bookmark and note DAOs belong to this screen: opened here and closed at the end of
        // onDestroy.
        mBookmarkDAO = new ReadingBookmarkDAO(this, getString(R.string.reading_bookmark_db));
        mBookmarkDAO.open();
        mNoteDAO = new ReadingNoteDAO(this, "readingnote.sqlite");
        mNoteDAO.open();
        mAudioRecorder = new AudioRecorder(this);

        mTextTitle = (TextView) findViewById(R.id.textview_title);
        mPdfView = (PDFView) findViewById(R.id.pdfView);
        mListSentences = (ListView) findViewById(R.id.listview_sentences);
        mPdfView.setVisibility(mIsPdfMode ? View.VISIBLE : View.GONE);
        mListSentences.setVisibility(mIsPdfMode ? View.GONE : View.VISIBLE);

        // Starts empty; refreshSentences fills in the row texts.
        mSentenceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList<String>());
        mListSentences.setAdapter(mSentenceAdapter);
        mListSentences.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap makes the row current and plays just that sentence.
                selectSentence(position);
                playSentence();
            }
        });
        mListSentences.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press makes the row current and offers its words for saving.
                selectSentence(position);
                chooseWordToAdd();
                return true;
            }
        });

        mBtnPlay = (ImageButton) findViewById(R.id.btn_play);
        mBtnBookmark = (ImageButton) findViewById(R.id.btn_bookmark);
        mBtnHideWords = (ImageButton) findViewById(R.id.btn_hide_words);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The catalog's result callback finishes on this code, so both screens close
                // together.
                setResult(Activity.RESULT_FIRST_USER + 1);
                finish();
            }
        });
        findViewById(R.id.btn_prev_track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeTrack ignores indices out of range, so the first and last tracks need no
                // checks here.
                changeTrack(mTrackIndex - 1);
            }
        });
        findViewById(R.id.btn_next_track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTrack(mTrackIndex + 1);
            }
        });
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pauseAudio();
                } else {
                    startAudio();
                }
            }
        });
        mBtnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        findViewById(R.id.btn_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNote();
            }
        });
        mBtnHideWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHiddenWords();
            }
        });
        findViewById(R.id.btn_speech).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeechRecognition();
            }
        });
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        findViewById(R.id.btn_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSleepLearning();
            }
        });
        findViewById(R.id.btn_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherContent();
            }
        });
        findViewById(R.id.btn_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExplainingList();
            }
        });
        // Needs both a bought explaining part and at least one day on the article.
        findViewById(R.id.btn_explain).setEnabled(mIsExplainingPurchased && getTrackDays().length > 0);
        // Bookmarks and hidden words act on the sentence list, which PDF mode does not show.
        mBtnBookmark.setEnabled(!mIsPdfMode);
        mBtnHideWords.setEnabled(!mIsPdfMode);
        // A trial opens its one article only.
        findViewById(R.id.btn_prev_track).setEnabled(!mIsTrial);
        findViewById(R.id.btn_next_track).setEnabled(!mIsTrial);

        loadTrack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the explaining position, then the PDF position and usage while mPlayer still
        // exists; only after that is the article player released.
        stopExplaining();
        leaveTrack();
        // Drops any pending sentence stop so that it cannot run against the released player.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mAudioRecorder.isRecording()) {
            mAudioRecorder.stopRecording();
        }
        mAudioRecorder.stopPlaying();
        mBookmarkDAO.close();
        mNoteDAO.close();
    }

    private String getTrackFilePath(String suffix) {
        // SKU "ABC", track 3 and ".mp3" give <storage>/ABC/ABC-03.mp3; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%s/%s/%s-%02d%s", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID, mTrackIndex, suffix);
    }

    /**
     * Null for a missing or unreadable file, which callers treat as absent.
     */
    private static String readText(String path) {
        try {
            return FileUtility.isFileExist(path) ? AndroidLibrary.convertStreamToString(new FileInputStream(path)) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the current track: its title, PDF or sentences, bookmarks and audio, and records it as
     * the latest track read and as read.
     */
    private void loadTrack() {
        // Timing and played time restart for each track, so each usage row covers one track only.
        mTrackBeginTime = Calendar.getInstance();
        mPlayedMillis = 0;

        ReadingProgressDAO progressDAO = ReadingProgressDAO.getSharedInstance();
        if (progressDAO != null) {
            progressDAO.updateLatestTrack(mContentID, mTrackIndex);
        }
        ReadingFlagsDAO flagsDAO = ReadingFlagsDAO.getSharedInstance();
        if (flagsDAO != null) {
            flagsDAO.updateReadingFlags(mContentID, mTrackIndex, "1");
        }

        GlobalBookHelper book = GlobalBookHelper.getSharedInstance();
        String title = null;
        if (book != null && book.mArrayOfTrackItems != null) {
            // No break: if two items share the index, the later title wins; with no match the
            // title is null.
            for (MetaXmlTrackItem item : book.mArrayOfTrackItems) {
                if (item.mTrackIndex == mTrackIndex) {
                    title = item.mTitleName;
                }
            }
        }
        mTextTitle.setText(title);

        // Each matching PDF that exists is handed to the view; the scroll handle learns the page
        // count from the load callback.
        if (mIsPdfMode && book != null && book.mArrayOfPdfTrackItems != null) {
            for (PdfXmlTrackItem item : book.mArrayOfPdfTrackItems) {
                String pdfPath = String.format("%s/%s/%s.pdf", StorageHelper.getAppStoragePath(this), mSkuID, item.mPdfName);
                if (item.mTrackIndex == mTrackIndex && FileUtility.isFileExist(pdfPath)) {
                    final PdfScrollHandle scrollHandle = new PdfScrollHandle(this);
                    mPdfView.fromFile(new File(pdfPath))
                            .defaultPage(0)
                            .swipeHorizontal(true)
                            .pageSnap(true)
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    scrollHandle.setPageCount(nbPages);
                                }
                            })
                            .scrollHandle(scrollHandle)
                            .load();
                }
            }
        }

        mSentenceTimes.clear();
        mSentences.clear();
        String text = readText(getTrackFilePath(".txt"));
        if (text != null) {
            // Each line is "m:ss", a tab, then the text: "1:05\tHello" gives 65000 ms and "Hello".
            // Lines with no tab, or with other than exactly one colon in the time, are skipped.
            for (String line : text.split("\n")) {
                String[] parts = line.trim().split("\t", 2);
                String[] time = parts[0].split(":");
                if (parts.length == 2 && time.length == 2) {
                    mSentenceTimes.add((Integer.parseInt(time[0].trim()) * 60 + Integer.parseInt(time[1].trim())) * 1000);
                    mSentences.add(parts[1].trim());
                }
            }
        }
        // PDF mode needs no sentence file, so this message is for text mode only.
        if (!mIsPdfMode && mSentences.size() == 0) {
            GlobalHelper.showMessage(this, R.string.msg_article_not_found);
        }

        mBookmarks.clear();
        String bookmarks = mBookmarkDAO.getBookmarks(mContentID, mTrackIndex);
        if (bookmarks != null) {
            // Empty pieces are skipped: "2,,5" gives {2, 5}.
            for (String sn : bookmarks.split(",")) {
                if (sn.trim().length() > 0) {
                    mBookmarks.add(Integer.valueOf(sn.trim()));
                }
            }
        }
        // Hidden words and the selection reset with the track, since both index the old sentences.
        mHiddenSentences = null;
        mBtnHideWords.setSelected(false);
        mCurrentSentence = 0;
        refreshSentences();
        findViewById(R.id.btn_other).setEnabled(FileUtility.isFileExist(getTrackFilePath("-grammar.txt"))
                || FileUtility.isFileExist(getTrackFilePath("-remark.txt")));

        // The previous track's player is released before the new one is prepared.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(getTrackFilePath(".mp3"));
            // Prepared synchronously; a failure before the assignment below leaves mPlayer null,
            // and the play button is then disabled.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onAudioStopped();
                }
            });
            mPlayer = player;
            PdfProgressDAO pdfProgressDAO = PdfProgressDAO.getSharedInstance();
            // In PDF mode playback resumes from this track's saved time.
            if (mIsPdfMode && pdfProgressDAO != null) {
                mPlayer.seekTo(pdfProgressDAO.getLatestPdfPlaybackTime(mContentID, mTrackIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBtnPlay.setEnabled(mPlayer != null);
    }

    /**
     * Keeps the PDF playback position and the usage of the track being left.
     */
    private void leaveTrack() {
        // Pausing first adds the running play time to mPlayedMillis before it is reported.
        pauseAudio();
        PdfProgressDAO pdfProgressDAO = PdfProgressDAO.getSharedInstance();
        if (mIsPdfMode && mPlayer != null && pdfProgressDAO != null) {
            pdfProgressDAO.updateLatestPdfPlaybackTime(mContentID, mTrackIndex, mPlayer.getCurrentPosition());
        }

        MagFuncUsageDAO usageDAO = MagFuncUsageDAO.getSharedInstance();
        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && usageDAO != null) {
            // Order type as the access report gives it: 1 trial, 2 e-shop or product code, 3 other.
            int orderType = 3;
            PurchasedDAO purchasedDAO = PurchasedDAO.getSharedInstance();
            PurchasedItem purchasedItem = purchasedDAO == null ? null : purchasedDAO.getPurchasedItem(mBookID);
            if (mIsTrial) {
                orderType = 1;
            } else if (purchasedItem != null && (purchasedItem.sourceFlags & 6) != 0) {
                orderType = 2;
            }
            Calendar now = Calendar.getInstance();
            // Mode 1 is PDF and 2 is text. Beginning at 10:00:00 and leaving at 10:02:30 gives 150
            // reading seconds; 95400 played ms gives 95 seconds, truncated.
            usageDAO.insertUsageItem(mContentID, mTrackIndex, mIsPdfMode ? 1 : 2, orderType, mTrackBeginTime, now,
                    (int) ((now.getTimeInMillis() - mTrackBeginTime.getTimeInMillis()) / 1000), (int) (mPlayedMillis / 1000));
        }
    }

    private void changeTrack(int trackIndex) {
        if (trackIndex < 1 || trackIndex > mTrackCount) {
            return;
        }
        // Leaving before the index changes files the records under the old track.
        leaveTrack();
        mTrackIndex = trackIndex;
        loadTrack();
    }

    private void refreshSentences() {
        mSentenceAdapter.clear();
        for (int i = 0; i < mSentences.size(); ++i) {
            String text = mHiddenSentences != null ? mHiddenSentences[i] : mSentences.get(i);
            // Bookmarks are 1-based, so row i gets the star when i + 1 is bookmarked.
            mSentenceAdapter.add(mBookmarks.contains(i + 1) ? "★ " + text : text);
        }
        mSentenceAdapter.notifyDataSetChanged();
        // Skipped when there are no sentences, where index 0 would be out of range.
        if (mCurrentSentence < mSentences.size()) {
            mListSentences.setItemChecked(mCurrentSentence, true);
        }
        mBtnBookmark.setSelected(mBookmarks.contains(mCurrentSentence + 1));
    }

    private void selectSentence(int position) {
        mCurrentSentence = position;
        mListSentences.setItemChecked(position, true);
        mBtnBookmark.setSelected(mBookmarks.contains(position + 1));
    }

    private boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    private void startAudio() {
        // Starting only when paused keeps mPlayStartMillis from resetting in the middle of a run,
        // which would lose played time.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            mPlayStartMillis = System.currentTimeMillis();
            mBtnPlay.setSelected(true);
        }
    }

    private void pauseAudio() {
        // The pending stop is removed even when nothing is playing.
        mHandler.removeCallbacks(mStopSentence);
        if (isPlaying()) {
            mPlayer.pause();
            onAudioStopped();
        }
    }

    private void onAudioStopped() {
        // Also reached from the completion listener, so a track played to its end is counted too.
        mPlayedMillis += System.currentTimeMillis() - mPlayStartMillis;
        mBtnPlay.setSelected(false);
    }

    /**
     * Plays the current sentence from its time up to the next sentence's.
     */
    private void playSentence() {
        if (mPlayer == null || mCurrentSentence >= mSentences.size()) {
            return;
        }
        pauseAudio();
        // Times [0, 4000, 9500] with sentence 1 current seek to 4000 and pause 5500 ms later; the
        // last sentence plays to the end of the file.
        int begin = mSentenceTimes.get(mCurrentSentence);
        mPlayer.seekTo(begin);
        startAudio();
        if (mCurrentSentence + 1 < mSentenceTimes.size()) {
            mHandler.postDelayed(mStopSentence, mSentenceTimes.get(mCurrentSentence + 1) - begin);
        }
    }

    private void toggleBookmark() {
        if (mCurrentSentence >= mSentences.size()) {
            return;
        }
        int sn = mCurrentSentence + 1;
        // remove returns true for an existing bookmark, which is then gone; otherwise the number
        // is added and its sentence text stored.
        if (!mBookmarks.remove(sn)) {
            mBookmarks.add(sn);
            mBookmarkDAO.createBookmarkText(mContentID, mTrackIndex, sn, mSentences.get(mCurrentSentence));
        }
        // Rewrites the whole list: {2, 5} plus sentence 3 saves "2,3,5".
        StringBuilder sb = new StringBuilder();
        for (int n : mBookmarks) {
            sb.append(sb.length() > 0 ? "," : "").append(n);
        }
        mBookmarkDAO.updateBookmarks(mContentID, mTrackIndex, sb.toString());
        refreshSentences();
    }

    private void editNote() {
        final EditText editText = new EditText(this);
        editText.setHint(R.string.reading_note_hint);
        editText.setText(mNoteDAO.getNoteText(mContentID, mTrackIndex));
        new AlertDialog.Builder(this)
                .setTitle(R.string.reading_label_note)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note = editText.getText().toString();
                        // A blank note removes the record instead of saving whitespace.
                        if (note.trim().length() > 0) {
                            mNoteDAO.updateNote(mContentID, mTrackIndex, note);
                        } else {
                            mNoteDAO.removeNote(mContentID, mTrackIndex);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lists the English words of the current sentence; the one chosen goes to My Words with the
     * sentence as its explanation, or, when the dictionary has it, as a dictionary word (book ID
     * "mebookword"), which My Words explains from the dictionary.
     */
    private void chooseWordToAdd() {
        final WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        if (wordBankDAO == null || mCurrentSentence >= mSentences.size()) {
            return;
        }
        final String sentence = mSentences.get(mCurrentSentence);
        // Content inside braces is stripped before words are taken, so its words are not offered.
        final String[] words = GlobalHelper.extractEnglishWords(GlobalHelper.stripBraceContent(sentence), false).toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_choose_word)
                .setItems(words, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RenberioWordDatabaseHelper dictionary = RenberioWordDatabaseHelper.getSharedInstance();
                        boolean isDictionaryWord = dictionary != null && dictionary.getBriefDataOfWord(words[which]) != null;
                        // The confirmation shows only when addVocabulary returns true.
                        if (wordBankDAO.addVocabulary(isDictionaryWord ? "mebookword" : mBookID, mTrackIndex, words[which], sentence)) {
                            GlobalHelper.showMessageString(ReadingContentActivity.this, getString(R.string.msg_word_added, words[which]));
                        }
                    }
                })
                .show();
    }

    private void toggleHiddenWords() {
        // Hidden versions are built when the mode turns on and dropped when it turns off.
        if (mHiddenSentences == null) {
            mHiddenSentences = new String[mSentences.size()];
            for (int i = 0; i < mSentences.size(); ++i) {
                mHiddenSentences[i] = GlobalUtility.hideCertainWords(mSentences.get(i), HIDE_WORDS_PERCENT, HIDE_WORDS_LENGTH_BOUND);
            }
        } else {
            mHiddenSentences = null;
        }
        mBtnHideWords.setSelected(mHiddenSentences != null);
        refreshSentences();
    }

    private void showOtherContent() {
        // Either file may be missing; its text is then passed as null.
        OtherContentDialog.newInstance(readText(getTrackFilePath("-grammar.txt")), readText(getTrackFilePath("-remark.txt")))
                .show(getSupportFragmentManager(), "Other Content");
    }

    private void showSpeechRecognition() {
        if (mCurrentSentence >= mSentences.size()) {
            return;
        }
        // The permission request is not awaited; the dialog opens at once.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 1);
        ReadingSpeechRecognitionDialog dialog = new ReadingSpeechRecognitionDialog();
        dialog.setSentenceText(mSentences.get(mCurrentSentence));
        dialog.setVocPhraseMode(false);
        dialog.setActionButtonListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "Speech Recognition");
    }

    @Override
    public void onPressSpeechRecognitionSpeakButton() {
        // Plays the current sentence as the model to repeat.
        playSentence();
    }

    @Override
    public String onPressSpeechRecognitionPrevSentenceButton() {
        // Null at the first sentence tells the dialog that there is no previous one.
        if (mCurrentSentence <= 0) {
            return null;
        }
        selectSentence(mCurrentSentence - 1);
        return mSentences.get(mCurrentSentence);
    }

    @Override
    public String onPressSpeechRecognitionNextSentenceButton() {
        // Null at the last sentence tells the dialog that there is no next one.
        if (mCurrentSentence + 1 >= mSentences.size()) {
            return null;
        }
        selectSentence(mCurrentSentence + 1);
        return mSentences.get(mCurrentSentence);
    }

    @Override
    public void onDismissSpeechRecognitionDialog() {
        // Stops the article audio and any pending sentence stop when the dialog closes.
        pauseAudio();
    }

    @Override
    public void onSpeechRecognitionStarted() {
        // The article audio is paused while the reader speaks.
        pauseAudio();
    }

    /**
     * Records the reader's voice; pressing again, or reaching the longest time, stops and plays it
     * back.
     */
    private void toggleRecording() {
        if (mAudioRecorder.isRecording()) {
            stopRecordingAndPlay();
            return;
        }
        // The article audio and any playback of an earlier recording stop before a new recording
        // starts.
        pauseAudio();
        mAudioRecorder.stopPlaying();
        mAudioRecorder.startRecording(RECORD_MAX_DURATION, new AudioRecorder.AudioRecorderRecordingListener() {
            @Override
            public void onRecordingStarted() {
                GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_recording);
            }

            @Override
            public void onRecordingReachMaxDuration() {
                stopRecordingAndPlay();
            }

            @Override
            public void onRecordingFailed() {
                GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_recording_failed);
            }
        });
    }

    private void stopRecordingAndPlay() {
        mAudioRecorder.stopRecording();
        mAudioRecorder.startPlaying(null);
    }

    private void startSleepLearning() {
        if (mPlayer == null) {
            return;
        }
        // Looping stays on through pause and resume; only cancelSleepLearning turns it off.
        mPlayer.setLooping(true);
        startAudio();
        ReadingSleepPlayingDialog dialog = ReadingSleepPlayingDialog.newInstance(SLEEP_MINUTES, false, 0);
        dialog.setDelegate(this);
        dialog.show(getSupportFragmentManager(), "Sleep Playing");
    }

    @Override
    public void cancelSleepLearning() {
        pauseAudio();
        if (mPlayer != null) {
            mPlayer.setLooping(false);
        }
    }

    @Override
    public void pauseSleepLearning() {
        pauseAudio();
    }

    @Override
    public void resumeSleepLearning() {
        startAudio();
    }

    private int[] getTrackDays() {
        // "2,4" gives [2, 4]; no days gives an empty array.
        ArrayList<Integer> days = ReadingCatalogActivity.parseDays(mTrackDays);
        int[] result = new int[days.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = days.get(i);
        }
        return result;
    }

    /**
     * The explaining audio of the article's days, to download, play or delete.
     */
    private void showExplainingList() {
        ListView listView = new ListView(this);
        // A new adapter for each dialog; its onExit runs when the dialog is dismissed.
        final ReadingExplainListAdapter adapter = new ReadingExplainListAdapter(this, mBookID, mSkuID, getTrackDays(), this);
        listView.setAdapter(adapter);
        new AlertDialog.Builder(this)
                .setTitle(R.string.reading_label_explaining)
                .setView(listView)
                .setNegativeButton(R.string.reading_label_close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adapter.onExit();
                    }
                })
                .show();
    }

    /**
     * Plays a day's explaining audio from where it was left, listing the day's teaching units;
     * a unit jumps to its time.
     */
    @Override
    public void onStartExplainingItem(String dialogTitle, int day, String filePath) {
        // The article audio pauses, and any earlier explaining audio is saved and released before
        // this one starts.
        pauseAudio();
        stopExplaining();

        final ArrayList<TeachingUnit> units = new ArrayList<>();
        if (mTeachingXml != null) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader xmlReader = factory.newSAXParser().getXMLReader();
                TeachingXmlHandler handler = new TeachingXmlHandler();
                xmlReader.setContentHandler(handler);
                xmlReader.parse(new InputSource(new StringReader(mTeachingXml)));
                // Units of every teaching track whose day matches are merged in order.
                for (TeachingTrackItem item : handler.getArrayOfTrackItems()) {
                    if (item.mTrackDay == day) {
                        units.addAll(item.mArrayOfUnits);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String[] titles = new String[units.size()];
        for (int i = 0; i < titles.length; ++i) {
            // unitTime is in milliseconds: 83500 shows as "1:23"; a negative time shows as 0:00.
            int seconds = Math.max(units.get(i).unitTime, 0) / 1000;
            titles[i] = String.format(Locale.US, "%d:%02d  %s", seconds / 60, seconds % 60, units.get(i).unitTitle);
        }

        try {
            mExplainPlayer = new MediaPlayer();
            mExplainPlayer.setDataSource(filePath);
            mExplainPlayer.prepare();
            // The file name keys the saved position, so the same day's audio resumes where it was
            // left.
            mExplainTeachingID = new File(filePath).getName();
            TeachingProgressDAO teachingDAO = TeachingProgressDAO.getSharedInstance();
            if (teachingDAO != null) {
                // A negative saved position plays from the start.
                mExplainPlayer.seekTo(Math.max(teachingDAO.getTeachingProgress(mExplainTeachingID), 0));
            }
            mExplainPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the partly made player is released and no dialog opens.
            stopExplaining();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Units with a negative time are listed but do not seek.
                        if (mExplainPlayer != null && units.get(which).unitTime >= 0) {
                            mExplainPlayer.seekTo(units.get(which).unitTime);
                            mExplainPlayer.start();
                        }
                    }
                })
                .setNegativeButton(R.string.reading_label_stop, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing, by the Stop button or otherwise, saves the position and
                        // releases the player.
                        stopExplaining();
                    }
                })
                .show();
    }

    /**
     * Keeps where the explaining audio was left and releases its player.
     */
    private void stopExplaining() {
        // Returns at once when nothing plays, so repeated calls, such as the one in onDestroy, do
        // no harm.
        if (mExplainPlayer == null) {
            return;
        }
        TeachingProgressDAO teachingDAO = TeachingProgressDAO.getSharedInstance();
        // Without a teaching ID the position is not saved, but the player is still released.
        if (teachingDAO != null && mExplainTeachingID != null) {
            teachingDAO.updateTeachingProgress(mExplainTeachingID, mExplainPlayer.getCurrentPosition());
        }
        mExplainPlayer.release();
        mExplainPlayer = null;
    }
}
