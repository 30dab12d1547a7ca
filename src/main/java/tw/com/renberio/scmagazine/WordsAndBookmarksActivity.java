/*
 * Switches one screen between the saved-words fragment and a list of reading bookmarks from every
 * book, with two buttons choosing the page. It opens its own ReadingBookmarkDAO in onCreate and
 * closes it in onDestroy, and rebuilds the bookmark list from the database each time that page is
 * chosen. showBookmarks keeps exactly one of three views visible: the words container, the
 * bookmark list, or the empty-bookmarks message.
 */
package tw.com.renberio.scmagazine;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * "My Words" (MyWordsFragment) and the reading bookmarks of all books, one page at a time.
 * MainActivity starts it and keeps the shared WordBankDAO open meanwhile.
 */
public class WordsAndBookmarksActivity extends AppCompatActivity {

    /**
     * Open from onCreate to onDestroy; showBookmarks relies on it being open whenever the bookmark
     * page is chosen.
     */
    private ReadingBookmarkDAO mBookmarkDAO = null;

    private View mLayoutWords;
    private ListView mListViewBookmarks;
    private View mEmptyBookmarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words_and_bookmarks);

        // On re-creation the FragmentManager restores the earlier fragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment_container, MyWordsFragment.newInstance())
                    .commit();
        }

        mBookmarkDAO = new ReadingBookmarkDAO(this, getString(R.string.reading_bookmark_db));
        mBookmarkDAO.open();

        mLayoutWords = findViewById(R.id.layout_fragment_container);
        mListViewBookmarks = (ListView)findViewById(R.id.listview_bookmarks);
        mEmptyBookmarks = findViewById(R.id.emptyBookmarks);

        Button btnWords = (Button)findViewById(R.id.btn_words);
        btnWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookmarks(false);
            }
        });

        Button btnBookmarks = (Button)findViewById(R.id.btn_bookmarks);
        btnBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookmarks(true);
            }
        });

        // The screen starts on the words page; bookmarks are read only when the bookmark button is
        // pressed.
        showBookmarks(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBookmarkDAO != null) {
            mBookmarkDAO.close();
            mBookmarkDAO = null;
        }
    }

    /**
     * Each call with true queries the database again, so bookmarks added elsewhere show up on the
     * next press.
     */
    private void showBookmarks(boolean bShow) {
        boolean bEmpty = true;
        if (bShow) {
            ArrayList<String> arrayOfBookmarks = new ArrayList<>();
            ArrayList<MyBookmarkEntry> entries = mBookmarkDAO.getAllBookmarksOrderByBookID();
            if (entries != null) {
                for (MyBookmarkEntry entry : entries) {
                    // Entries whose bookmark text is empty are left out, so a book with no marks
                    // adds no row.
                    if (entry.bookmarks.length() > 0) {
                        arrayOfBookmarks.add(String.format(Locale.getDefault(), getString(R.string.bookmark_entry_format),
                                entry.bookID, entry.trackIndex, entry.bookmarks));
                    }
                }
            }
            mListViewBookmarks.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayOfBookmarks));
            // bEmpty stays true when the words page is chosen, but the two conditions below also
            // test bShow, so the empty message is not shown there.
            bEmpty = arrayOfBookmarks.isEmpty();
        }
        // For example, bookmark page with no rows shows only the empty message; with rows it shows
        // only the list; words page shows only the fragment container.
        mLayoutWords.setVisibility(bShow ? View.GONE : View.VISIBLE);
        mListViewBookmarks.setVisibility((bShow && !bEmpty) ? View.VISIBLE : View.GONE);
        mEmptyBookmarks.setVisibility((bShow && bEmpty) ? View.VISIBLE : View.GONE);
    }
}
