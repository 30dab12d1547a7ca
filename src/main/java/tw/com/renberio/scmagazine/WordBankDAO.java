/*
 * Keeps a reader's saved words in one SQLite table, each row tied to a book id and a track index.
 * The constructor creates the open helper and also makes the new object the static shared
 * instance, so later callers reach the last one built. Callers must call open() before any query:
 * each read or write first checks that the database is open and otherwise returns null, false or 0
 * without touching the file. close() releases the helper's connection and drops the handle, so
 * open() must be called again before further use.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The words a reader keeps ("My Words"). MainActivity builds and opens the shared instance, and
 * MyWordsFragment reads and removes words through getSharedInstance().
 */
public class WordBankDAO
{
    /**
     * Column names shared by the CREATE statement and every query below, so renaming one here
     * changes the schema and all queries together.
     */
    private static final String KEY_ID = "_id";
    private static final String BOOK_ID_COLUMN = "bookid";
    private static final String TRACK_INDEX_COLUMN = "trackindex";
    private static final String VOCABULARY_COLUMN = "vocabulary";
    private static final String EXPLANATION_COLUMN = "explanation";
    public static final String WORDBANK_TABLE_NAME = "wordbank";
    /**
     * bookid and vocabulary are NOT NULL, which is why add and remove refuse null for those two;
     * trackindex and explanation may be null.
     */
    public static final String CREATE_WORDBANK_TABLE =
        "CREATE TABLE " + WORDBANK_TABLE_NAME + " (" +
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        BOOK_ID_COLUMN + " TEXT NOT NULL, " +
        TRACK_INDEX_COLUMN + " INTEGER, " +
        VOCABULARY_COLUMN + " TEXT NOT NULL, " +
        EXPLANATION_COLUMN + " TEXT " +
        ") ";

    // Most recently constructed instance
    private static WordBankDAO _sharedInstance = null;

    /**
     * mDatabase stays null until open() and is set back to null by close(); every query tests it
     * first.
     */
    private WordBankDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    public WordBankDAO(Context context, String dbName)
    {
        mDbHelper = new WordBankDatabaseHelper(context, dbName);
        // Each construction replaces the shared instance, so getSharedInstance() returns null
        // before the first one and the newest one afterwards.
        _sharedInstance = this;
    }

    public static WordBankDAO getSharedInstance()
    {
        return _sharedInstance;
    }

    public void open()
    {
        // A second open() on an already open handle does nothing, so repeated calls are harmless.
        if (mDatabase == null || (mDatabase.isOpen() == false))
            mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close()
    {
        if (mDbHelper != null)
        {
            mDbHelper.close();
            // Nulling the handle makes the guards in the query methods fail until open() runs
            // again.
            mDatabase = null;
        }
    }

    // 取得所有單字，依單字排序（不分大小寫），資料庫未開啟則傳回null
    public ArrayList<MyWordEntry> getArrayOfVocabularies()
    {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;

        // The column order here fixes the cursor indexes 0 to 3 read in the loop below.
        String query = String.format("SELECT %s, %s, %s, %s FROM %s ORDER BY %s COLLATE NOCASE ASC",
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, VOCABULARY_COLUMN, EXPLANATION_COLUMN,
                WORDBANK_TABLE_NAME, VOCABULARY_COLUMN);

        Cursor cursor = null;
        ArrayList<MyWordEntry> wordList = new ArrayList<>();
        try
        {
            cursor = mDatabase.rawQuery(query, null);

            // An empty table makes moveToFirst() false, so the method returns an empty list, not
            // null.
            if (cursor.moveToFirst())
            {
                do
                {
                    MyWordEntry wordEntry = new MyWordEntry();

                    wordEntry.bookID = cursor.getString(0);
                    wordEntry.trackIndex = cursor.getInt(1);
                    wordEntry.vocabulary = cursor.getString(2);
                    wordEntry.explanation = cursor.getString(3);

                    wordList.add(wordEntry);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex)
        {
            // A failure part way through returns the rows read up to that point.
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return wordList;
    }

    // 加入單字；同一本書、同一音軌已有此單字則不重複加入
    public boolean addVocabulary(String bookID, int trackIndex, String vocabulary, String explanation)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || vocabulary == null)
            return false;

        String whereClause = BOOK_ID_COLUMN + " = ? AND " + TRACK_INDEX_COLUMN + " = ? AND " + VOCABULARY_COLUMN + " = ?";
        // trackIndex is bound as text; SQLite applies the INTEGER column's affinity when
        // comparing, so track 3 matches the stored 3.
        String args[] = {bookID, String.valueOf(trackIndex), vocabulary};
        Cursor cursor = mDatabase.query(WORDBANK_TABLE_NAME, new String[] {KEY_ID}, whereClause, args, null, null, null);
        boolean isExisting = cursor.moveToFirst();
        cursor.close();
        // An existing word counts as success, so callers get true for both a new and an already
        // stored word.
        if (isExisting)
            return true;

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bookID);
        values.put(TRACK_INDEX_COLUMN, trackIndex);
        values.put(VOCABULARY_COLUMN, vocabulary);
        values.put(EXPLANATION_COLUMN, explanation);
        // insert() returns the new row id, or -1 on failure, so the comparison turns that into
        // true or false.
        return (mDatabase.insert(WORDBANK_TABLE_NAME, null, values) > 0);
    }

    public boolean removeVocabulary(String bookID, int trackIndex, String vocabulary)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || vocabulary == null)
            return false;

        String whereClause = BOOK_ID_COLUMN + " = ? AND " + TRACK_INDEX_COLUMN + " = ? AND " + VOCABULARY_COLUMN + " = ?";
        String args[] = {bookID, String.valueOf(trackIndex), vocabulary};

        // False when no row matched the book, track and word, as well as when the database is
        // closed.
        return (mDatabase.delete(WORDBANK_TABLE_NAME, whereClause, args) > 0);
    }

    public int getCount()
    {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return 0;

        Cursor cursor = null;
        int count = 0;
        try
        {
            // COUNT(*) always yields one row, so moveToFirst() fails only on an error; errors
            // leave the count at 0.
            cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + WORDBANK_TABLE_NAME, null);

            if (cursor.moveToFirst())
                count = cursor.getInt(0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    public boolean removeAllVocabularies()
    {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;

        // Deleting from an already empty table affects 0 rows and so returns false.
        return mDatabase.delete(WORDBANK_TABLE_NAME, null, null) > 0;
    }
}
