/*
 * Shows the saved word list as an expandable list of groups sorted ignoring case, speaks a tapped
 * word with TextToSpeech, shows its explanation, and keeps the last spoken word in
 * SharedPreferences so the next view starts on it. onCreateView loads the list data, picks the
 * starting group and child from the saved word, wires the list and the delete, clear and play-all
 * buttons, then creates the speech engine. Play-all builds a flat queue of every word; each
 * finished utterance posts to mHandler, which moves the index and schedules mPlayAllTimer to speak
 * the next one. The play-all flag, the queue index and the last-word fields are shared by the
 * click handlers, the speech callback and the timer. Delete and clear write to WordBankDAO, then
 * hand rebuilt or emptied lists to the adapter.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyWordsFragment extends Fragment {

    /**
     * One preferences file and two keys hold the last spoken word and its book; onCreateView reads
     * them and speakVocabulary, onPressDeleteButton and clearAllWords write them, so renaming any
     * of them loses the saved word.
     */
    private static final String FRAGMENT_TAG = "MyWordFragment";
    private static final String VOC_KEY = "Vocabulary";
    private static final String BOOK_ID_KEY = "BookID";

    private View mRootView;
    private Activity mActivity;

    private ExpandableListView mExpandableListView;
    private ExpandableWordListAdapter mExpandableListAdapter = null;
    /**
     * Group name to its word entries, paired with the sorted group names below;
     * genExpandableWordList replaces both, and the group and child positions used by the adapter,
     * the list view and the play-all queue index into them.
     */
    private HashMap<String, List<MyWordEntry>> mExpandableListDataMap = new HashMap<String, List<MyWordEntry>>();
    private List<String> mExpandableListGroups = new ArrayList<String>();

    private TextView mTextViewExplanation;

    /**
     * Restored from preferences and overwritten by every speakVocabulary call; null when nothing
     * is saved or after the saved word was deleted or cleared.
     */
    private String mLastVocbulary = null;
    private String mLastBookID = null;

    private ImageButton mBtnDelete;
    private ImageButton mBtnPlayAll;

    TextToSpeech mTTS = null;
    /**
     * Every utterance uses this one id and onDone does not look at it, so any finished utterance
     * can advance play-all while the flag is set.
     */
    private static String UTTERANCE_ID = "tts_id";

    /**
     * Play-all state: the flag says a queue is running, the index points into the queue of words
     * built by startPlayingAllVocs.
     */
    private boolean mIsPlayingAllVocs = false;
    private int mCrrPlayingVocIndex = 0;
    private ArrayList<SpeakVoc> mArrayOfSpeakVocs = new ArrayList<SpeakVoc>();

    private Handler mHandler = new Handler();
    /**
     * Runs after the 1000 ms delay set in onDone; it checks the flag, the index bound and mTTS
     * again because play-all may have been stopped or the view destroyed during that delay.
     */
    private Runnable mPlayAllTimer = new Runnable() {
        @Override
        public void run() {
            if( (mIsPlayingAllVocs) && (mCrrPlayingVocIndex < mArrayOfSpeakVocs.size()) && (mTTS != null) ) {
                SpeakVoc speakVoc = mArrayOfSpeakVocs.get(mCrrPlayingVocIndex);
                if( speakVoc != null ) {
                    speakVocabulary(speakVoc.vocabulary,speakVoc.vocBookID,speakVoc.vocExplanation,speakVoc.groupPos,speakVoc.childPos);
                }
            }
        }
    };

    public static MyWordsFragment newInstance() {
        return new MyWordsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my_words, container, false);
        mActivity = getActivity();

        // Read the last viewed word
        if( mActivity != null ) {
            // getString returns null for a key never written or removed, which leaves the first
            // child as the starting selection.
            SharedPreferences pref = mActivity.getSharedPreferences(FRAGMENT_TAG,Context.MODE_PRIVATE);
            mLastVocbulary = pref.getString(VOC_KEY,null);
            mLastBookID = pref.getString(BOOK_ID_KEY,null);
        }

        mTextViewExplanation = mRootView.findViewById(R.id.textview_explanation);
        if( mTextViewExplanation != null ) {
            // Lets a long explanation scroll inside the TextView; speakVocabulary puts the scroll
            // back to the top for each new word.
            mTextViewExplanation.setMovementMethod(new ScrollingMovementMethod());
        }

        // Init. the expandable
        genExpandableWordList();

        // Get the initial selection
        int groupPos = 0, childPos = 0;
        // Both positions default to 0, so with no saved word, or one that is not found, the first
        // child of the first group is selected.
        String selGroup = null;
        if( mLastVocbulary != null ) {
            String lastVoc = mLastVocbulary.toUpperCase();
            // Finds the first character that is A to Z after upper-casing and looks for a group
            // named by it ignoring case; e.g. a saved "3-day" yields key "D". The outer break
            // stops after that first letter whether or not a group matched, and a word with no
            // such letter leaves selGroup null.
            for(int i=0; i<lastVoc.length(); i++) {
                char c = lastVoc.charAt(i);
                if( (c >= 'A') &&  (c <= 'Z') ) {
                    String key = String.format("%c",c);
                    int index;
                    for(index=0; index<mExpandableListGroups.size(); index++) {
                        String grpName = mExpandableListGroups.get(index);
                        if( key.compareToIgnoreCase(grpName) == 0 ) {
                            selGroup = grpName;
                            groupPos = index;
                            break;
                        }
                    }
                    break;
                }
            }
            // The child is matched only inside the found group and only when a book ID was saved
            // too; with no match childPos stays 0, the group's first word.
            if( (selGroup != null) && (mLastBookID != null) ) {
                List<MyWordEntry> selWordList = mExpandableListDataMap.get(selGroup);
                if( (selWordList != null) && (selWordList.size() > 0) ) {
                    for(int i=0; i<selWordList.size(); i++) {
                        MyWordEntry wordEntry = selWordList.get(i);
                        if( wordEntry != null ) {
                            // Word text is compared with case kept here, unlike the group search,
                            // and the book must match as well.
                            if( (wordEntry.vocabulary.compareTo(mLastVocbulary) == 0) &&
                                    (wordEntry.bookID.compareTo(mLastBookID) == 0) ) {
                                childPos = i;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Create the adapter by passing your ArrayList data
        mExpandableListAdapter = new ExpandableWordListAdapter(mActivity, mExpandableListGroups, mExpandableListDataMap);

        // Attach the adapter to the list
        mExpandableListView = (ExpandableListView) mRootView.findViewById(R.id.expandableListView);
        // Every list setup and the starting selection are skipped when the layout has no
        // expandable list view.
        if( mExpandableListView != null ) {
            mExpandableListView.setAdapter(mExpandableListAdapter);
            // Set the single selection mode
            mExpandableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Set the empty view
            mExpandableListView.setEmptyView(mRootView.findViewById(R.id.emptyElement));
            // Listener for item traps
            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Returning false for a missing entry leaves the click to the list's default
                    // handling.
                    MyWordEntry entry = mExpandableListAdapter.getChild(groupPosition, childPosition);
                    if( entry == null ) {
                        return false;
                    }
                    // Check the "play all" status.
                    if( mIsPlayingAllVocs == true ) {
                        if( (mTTS != null) && (mTTS.isSpeaking()) ) {
                            mTTS.stop();
                        }
                        mIsPlayingAllVocs = false;
                        if( mBtnPlayAll != null ) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }
                    // Speak the selected vocabulary
                    speakVocabulary(entry.vocabulary,entry.bookID,entry.explanation,groupPosition,childPosition);
                    return true;
                }
            });
            // Ensure all groups are expanded
            for(int i=0; i<mExpandableListGroups.size(); i++) {
                // All groups are expanded because speakVocabulary checks a row only when its group
                // is expanded.
                mExpandableListView.expandGroup(i);
            }
            // Set the initial selection
            mExpandableListView.setSelectedChild(groupPos, childPos, true);
            // The group and child are turned into a flat list position, and performItemClick
            // routes through onChildClick. mTTS is created only further down this method, so this
            // click speaks nothing; it checks the row, saves the word again and fills the
            // explanation.
            long pos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
            int itemIndex = mExpandableListView.getFlatListPosition(pos);
            long itemID = mExpandableListAdapter.getChildId(groupPos, childPos);
            mExpandableListView.performItemClick(null,itemIndex,itemID);
        }

        // Listener for all check boxes' single trapping
        mExpandableListAdapter.setOnChildCheckedListener(new ExpandableWordListAdapter.OnChildCheckedListener() {
            // The delete button is enabled only while isAnyChildChecked reports at least one
            // checked box.
            @Override
            public void onChildChecked(ExpandableWordListAdapter adapter, int groupPosition, int childPosition, boolean check) {
                boolean enable = false;
                if( adapter != null ) {
                    if (adapter.isAnyChildChecked() == true) {
                        enable = true;
                    }
                }
                mBtnDelete.setEnabled(enable);
            }
        });

        // Set the button action: delete
        mBtnDelete = (ImageButton) mRootView.findViewById(R.id.btn_delete);
        if( mBtnDelete != null ) {
            // It starts disabled because no checkbox is checked yet.
            mBtnDelete.setEnabled(false);
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Speech and play-all stop before deleting, since the queue holds group and
                    // child positions that no longer match once the lists are rebuilt.
                    if( (mTTS != null) && (mTTS.isSpeaking()) ) {
                        mTTS.stop();
                    }
                    if( mIsPlayingAllVocs == true ) {
                        mIsPlayingAllVocs = false;
                        if( mBtnPlayAll != null ) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }
                    onPressDeleteButton();
                }
            });
        }

        // Set the button action: clear
        ImageButton btnClear = (ImageButton) mRootView.findViewById(R.id.btn_clear);
        if( btnClear != null ) {
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same stop as for delete, because clearing empties the lists the queue
                    // positions refer to.
                    if( (mTTS != null) && (mTTS.isSpeaking()) ) {
                        mTTS.stop();
                    }
                    if( mIsPlayingAllVocs == true ) {
                        mIsPlayingAllVocs = false;
                        if( mBtnPlayAll != null ) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }
                    onPressClearButton();
                }
            });
        }

        // Set the button action: play all
        mBtnPlayAll = (ImageButton) mRootView.findViewById(R.id.btn_playall);
        if( mBtnPlayAll != null ) {
            mBtnPlayAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles: speech stops either way, then a running play-all is
                    // ended, otherwise a new one starts.
                    if( (mTTS != null) && (mTTS.isSpeaking()) ) {
                        mTTS.stop();
                    }
                    if( mIsPlayingAllVocs == true ) {
                        mIsPlayingAllVocs = false;
                        if( mBtnPlayAll != null ) {
                            mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                        }
                        mHandler.removeCallbacks(mPlayAllTimer);
                    }
                    else {
                        startPlayingAllVocs();
                    }
                }
            });
        }

        // The engine starts asynchronously; onInit sets US English at normal rate unless setup
        // reported ERROR, so speak calls made before then may not be heard.
        mTTS = new TextToSpeech(mActivity,new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if( status != TextToSpeech.ERROR ) {
                    // mTTS is checked because onDestroyView may already have shut the engine down
                    // and set it to null before onInit arrives.
                    if( mTTS != null ) {
                        mTTS.setLanguage(Locale.US);
                        mTTS.setSpeechRate(1.0f);
                    }
                }
            }
        });
        // Set the start of speaking
        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // onStart does nothing; only onDone drives play-all.
            @Override
            public void onStart(String utteranceId) {
            }
            @Override
            public void onDone(String utteranceId) {
                // onDone only advances play-all. With 3 words the index goes 0, 1, 2; after the
                // word at index 2 finishes, play-all ends and the index returns to 0. The step runs
                // on mHandler, the thread that created the fragment and handles its clicks, and
                // the next word follows after a 1000 ms gap.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( mIsPlayingAllVocs == true ) {
                            if( mCrrPlayingVocIndex+1 < mArrayOfSpeakVocs.size() ) {
                                mCrrPlayingVocIndex++;
                                mHandler.postDelayed(mPlayAllTimer,1000);
                            }
                            else {
                                mIsPlayingAllVocs = false;
                                mCrrPlayingVocIndex = 0;
                                if( mBtnPlayAll != null ) {
                                    mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_play);
                                }
                            }
                        }
                    }
                });
            }
            // An error changes no play-all state, so the queue does not advance past a failed word
            // and the button keeps its stop image.
            @Override
            public void onError(String utteranceId) {
            }
        });

        return  mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stop to play
        mHandler.removeCallbacks(mPlayAllTimer);

        // Free up the TextToSpeech
        if (mTTS != null) {
            // stop and shutdown release the engine, and setting mTTS to null makes every later
            // mTTS check in the handlers and in speakVocabulary skip speech.
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
        }
    }

    /**
     *  @brief Lookup a given word from renberio word database and return the explanation.
     *
     *  @param vocabulary A given word.
     *
     *  @return Its explanation; otherwise, null.
     */
    private String lookupRenberioWord(String vocabulary) {
        // Null or empty input, a missing helper, or a missing or closed database each return null
        // without querying.
        if( (vocabulary == null) || (vocabulary.length() == 0) ) {
            return null;
        }
        RenberioWordDatabaseHelper helper = RenberioWordDatabaseHelper.getSharedInstance();
        if( helper == null ) {
            return null;
        }
        // Get the database
        SQLiteDatabase db = helper.getDataBase();
        if( (db == null) || (db.isOpen() == false) ) {
            return null;
        }

        String explain = null;
        String[] sqlParams = new String[1];
        // Both sides are lower-cased, so the match ignores case: "Apple" becomes "apple" and
        // matches an Entry of "APPLE" through LOWER(Entry).
        sqlParams[0] = vocabulary.toLowerCase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT [Explain] FROM Wordlist " +
                            "WHERE LOWER(Entry) = ? ", sqlParams);
            // Only the first matching row is used; no row leaves explain null.
            if( cursor.moveToFirst() ) {
                explain = cursor.getString(0);
            }
        }
        catch(Exception exp) {
            exp.printStackTrace();
        }
        finally {
            // The cursor is closed on both the success and the failure path.
            if( cursor != null ) {
                cursor.close();
            }
        }
        return explain;
    }
    /**
     *  @brief Generate all expandable words from the "My Words" list.
      */
    private void genExpandableWordList() {
        // Get the array of My Words.
        WordBankDAO wbDao = WordBankDAO.getSharedInstance();
        // A null result from the DAO becomes an empty list, so the grouping step always gets a
        // list.
        ArrayList<MyWordEntry> arrayOfWords = wbDao.getArrayOfVocabularies();
        if( arrayOfWords == null ) {
            arrayOfWords = new ArrayList<MyWordEntry>();
        }

        // Generate the expandable list's data map
        ExpandableWordListData listData = new ExpandableWordListData(arrayOfWords);
        // The map is replaced, not filled in place, so the adapter keeps its old map until
        // changeWordList is called.
        mExpandableListDataMap = listData.getData();
        if( mExpandableListDataMap != null ) {
            // Generate the group list
            mExpandableListGroups = new ArrayList(mExpandableListDataMap.keySet());
            // Sort the group list
            Collections.sort(mExpandableListGroups, new Comparator<String>() {
                @Override
                public int compare(String groupA, String groupB) {
                    // Ignoring case puts "b" before "C", whereas plain compareTo would put "C"
                    // first.
                    return groupA.compareToIgnoreCase(groupB);
                }
            });
        }
        else {
            // When getData returns null the group list is emptied, so no code walks groups for a
            // null map.
            mExpandableListGroups.clear();
        }
    }
    /**
     *  @brief Handles the delete button action.
     */
    private void onPressDeleteButton() {
        WordBankDAO wbDao = WordBankDAO.getSharedInstance();
        if( wbDao == null ) {
            return;
        }

        // The adapter supplies the entries whose checkboxes are checked; null means nothing to
        // delete.
        ArrayList<MyWordEntry> arrayOfCheckedWords = mExpandableListAdapter.getArrayOfCheckedWords();
        if( arrayOfCheckedWords == null ) {
            return;
        }

        boolean bLastVocDeleted = false;
        for(MyWordEntry entry: arrayOfCheckedWords) {
            // Each word is removed by book ID, track index and text together.
            wbDao.removeVocabulary(entry.bookID,entry.trackIndex,entry.vocabulary);
            // The saved last word is matched by text only, so deleting that word from any book
            // clears the saved selection.
            if( (mLastVocbulary != null) && (mLastVocbulary.compareTo(entry.vocabulary) == 0) ) {
                bLastVocDeleted = true;
            }
        }
        // Clean up the "Last vocabulary" in the App preferences if it was deleted
        if( bLastVocDeleted == true ) {
            mLastVocbulary = null;
            mLastBookID = null;
            SharedPreferences pref = mActivity.getSharedPreferences(FRAGMENT_TAG,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // putString with null removes the key, so the next onCreateView reads null and starts
            // on the first word.
            editor.putString(VOC_KEY,null);
            editor.putString(BOOK_ID_KEY,null);
            editor.apply();
            // Set the default selection
            if( mExpandableListView != null ) {
                // The selection moves to the first child because the saved row may have just been
                // removed.
                mExpandableListView.setSelectedChild(0, 0, true);
            }
            if( mTextViewExplanation != null ) {
                mTextViewExplanation.setText("");
                mTextViewExplanation.setScrollY(0);
            }
        }
        // Regenerate all lists with the latest data
        genExpandableWordList();
        // Resets the word list by the latest data
        mExpandableListAdapter.changeWordList(mExpandableListGroups,mExpandableListDataMap);
        // Regenerates the whole list view
        mExpandableListAdapter.notifyDataSetChanged();
        // Disable the delete button
        mBtnDelete.setEnabled(false);
    }
    /**
     *  @brief Handles the clear button action.
     */
    private void onPressClearButton() {
        WordBankDAO wbDao = WordBankDAO.getSharedInstance();
        if( wbDao == null ) {
            return;
        }

        // With nothing saved, a message is shown and no confirmation dialog opens.
        int total = wbDao.getCount();
        if( total == 0 ) {
            // Shows no MyWords message
            GlobalHelper.showMessage(mActivity,R.string.msg_no_my_words);
            return;
        }
        // Shows a confirm dialog of clear action
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Set the alert dialog message
        builder.setMessage(R.string.msg_confirm_to_clear_my_words);
        // Make this can not be cancelled
        builder.setCancelable(false);
        // Set the negative button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Just dismiss the dialog
                dialog.dismiss();
            }
        });
        // Set the positive button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismiss the dialog
                dialog.dismiss();
                // Clear all words
                clearAllWords();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     *  @brief Clears all words from the orginal list.
     */
    private void clearAllWords() {
        WordBankDAO wbDao = WordBankDAO.getSharedInstance();
        if( wbDao == null ) {
            return;
        }

        // Delete all My words from the database
        wbDao.removeAllVocabularies();
        // Clean up the "Last vocabulary" in the App preferences
        if( mLastVocbulary != null ) {
            mLastVocbulary = null;
            mLastBookID = null;
            SharedPreferences pref = mActivity.getSharedPreferences(FRAGMENT_TAG,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(VOC_KEY,null);
            editor.putString(BOOK_ID_KEY,null);
            editor.apply();
            // Set the default selection
            if( mExpandableListView != null ) {
                mExpandableListView.setSelectedChild(0, 0, true);
            }
            if( mTextViewExplanation != null ) {
                mTextViewExplanation.setText("");
                mTextViewExplanation.setScrollY(0);
            }
        }
        // Clean up the word list
        mExpandableListGroups.clear();
        mExpandableListDataMap.clear();
        // Resets the word list by the empty list
        mExpandableListAdapter.changeWordList(mExpandableListGroups,mExpandableListDataMap);
        // Regenerates the whole list view
        mExpandableListAdapter.notifyDataSetChanged();
        // Disable the delete button
        mBtnDelete.setEnabled(false);
    }
    /**
     *  @brief Starts to play all vocabularies, one by one.
     */
    private void startPlayingAllVocs() {
        // Without an engine, play-all does not start and the button keeps its play image.
        if( mTTS == null ) {
            return;
        }
        // Generate the arrays of speak vocabulary
        mArrayOfSpeakVocs.clear();
        for(int i=0; i<mExpandableListGroups.size(); i++) {
            String group = mExpandableListGroups.get(i);
            List<MyWordEntry> list = mExpandableListDataMap.get(group);
            if( list != null ) {
                for(int j=0; j<list.size(); j++) {
                    MyWordEntry wordEntry = list.get(j);
                    SpeakVoc speakVoc = new SpeakVoc(wordEntry.vocabulary,wordEntry.bookID,wordEntry.explanation,i,j);
                    mArrayOfSpeakVocs.add(speakVoc);
                }
            }
        }
        // An empty queue leaves the flag false and the button unchanged.
        if( mArrayOfSpeakVocs.size() > 0 ) {
            // Set the playing mode
            mIsPlayingAllVocs = true;
            mCrrPlayingVocIndex = 0;
            // The first word is spoken here; each later one comes from onDone scheduling
            // mPlayAllTimer.
            SpeakVoc speakVoc = mArrayOfSpeakVocs.get(mCrrPlayingVocIndex);
            if( speakVoc != null ) {
                // Speak the first one
                speakVocabulary(speakVoc.vocabulary,speakVoc.vocBookID,speakVoc.vocExplanation,speakVoc.groupPos,speakVoc.childPos);
            }
            if( (mBtnPlayAll != null) ) {
                mBtnPlayAll.setBackgroundResource(R.drawable.note_bt_stop);
            }
        }
    }
    /**
     *  @brief Speaks a given vocabulary.
     *
     *  @param vocabulary     A given vocabulary.
     *  @param bookID         Its book ID.
     *  @param explanation    Its explanation.
     *  @param groupPosition  Its group position.
     *  @param childPosition  Its child position of the expandable list.
     */
    private void speakVocabulary(String vocabulary, String bookID, String explanation, int groupPosition, int childPosition) {
        if( mTTS != null ) {
            // QUEUE_FLUSH drops any word still speaking or queued, so a tap or the next play-all
            // word replaces it.
            mTTS.speak(vocabulary, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        }
        // Check the selected item to be visible
        if( mExpandableListView != null ) {
            // The row is checked only when its group is expanded and its flat position is not
            // negative.
            boolean bExpanded = mExpandableListView.isGroupExpanded(groupPosition);
            if( bExpanded == true ) {
                long pos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                int itemIndex = mExpandableListView.getFlatListPosition(pos);
                if( itemIndex >= 0 ) {
                    mExpandableListView.setItemChecked(itemIndex,true);
                }
            }
        }
        // Save the latest viewed word
        mLastVocbulary = vocabulary;
        mLastBookID = bookID;
        if( mActivity != null ) {
            SharedPreferences pref = mActivity.getSharedPreferences(FRAGMENT_TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(VOC_KEY, vocabulary);
            editor.putString(BOOK_ID_KEY,bookID);
            editor.apply();
        }
        if( mTextViewExplanation != null ) {
            // For the book ID "mebookword" the explanation passed in is ignored and looked up in
            // the word database instead.
            if( mLastBookID.compareTo("mebookword") == 0 ) {
                explanation = lookupRenberioWord(vocabulary);
                if( (explanation != null) && (explanation.length() > 0) ) {
                    explanation = GlobalVocHelper.replaceWordTypeWithFormatText(mActivity,explanation);
                    if( (explanation != null) && (explanation.length() > 0) ) {
                        // After GlobalVocHelper formats it, CRLF pairs become <br> because HTML
                        // rendering collapses plain line breaks.
                        explanation = explanation.replace("\r\n", "<br>");
                    }
                }
                else {
                    // An empty lookup result becomes null, so only the word is shown.
                    explanation = null;
                }
                String text = null;
                if( explanation != null ) {
                    // The word and its explanation become two HTML lines, e.g. "apple<br>n. a
                    // fruit", rendered through Html.fromHtml.
                    text = String.format("%s<br>%s", vocabulary, explanation);
                    // Render the HTML text
                    SpannableString spanString = new SpannableString(Html.fromHtml(text));
                    // Set the explanation field
                    mTextViewExplanation.setText(spanString);
                }
                else {
                    // With no explanation the word is set as plain text, without HTML rendering.
                    text = vocabulary;
                    mTextViewExplanation.setText(text);
                }
            }
            else {
                // Other books show the explanation stored with the entry, in the same two-line
                // HTML form.
                String text = String.format("%s<br>%s", vocabulary, explanation);
                // Render the HTML text
                SpannableString spanString = new SpannableString(Html.fromHtml(text));
                // Set the explanation field
                mTextViewExplanation.setText(spanString);
            }
            // Scroll goes back to the top so a new explanation is not shown part-way down.
            mTextViewExplanation.setScrollY(0);
        }
    }
}
