/*
 * Stores reading bookmarks in SQLite in two tables: one holds a bookmark string for each book and
 * track, the other holds a sentence's text for each book, track and sentence index. The
 * constructor builds the database helper and records itself as the shared instance, but open()
 * must be called before any read or write. Until then every method returns its failure value.
 * Lookups bind the book ID as a query parameter and format the integer keys into the SQL.
 * updateBookmarks finds an existing row and then updates or inserts it, while createBookmarkText
 * inserts only when no matching row exists.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class ReadingBookmarkDAO
{
    // Keys for Archiving Data
    private static final String KEY_ID = "_id";
    private static final String BOOK_ID_COLUMN = "bookid";
    private static final String TRACK_INDEX_COLUMN = "trackindex";
    private static final String BOOKMARK_COLUMN = "bookmarks";
    private static final String SENTENCE_INDEX_COLUMN = "sentenceindex";
    private static final String SENTENCE_TEXT_COLUMN = "bktext";
    private static final String RESERVED1_TEXT_COLUMN = "reserved1";
    public static final String BOOKMARK_INDEX_TABLE_NAME = "bookmarks";
    /**
     * The schema puts no unique constraint on bookid plus trackindex, so one row per pair is kept
     * only because inserts go through updateBookmarks, which looks the row up first.
     */
    public static final String CREATE_BOOKMARK_INDEX_TABLE =
        "CREATE TABLE " + BOOKMARK_INDEX_TABLE_NAME + " (" +
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        BOOK_ID_COLUMN + " TEXT NOT NULL, " +
        TRACK_INDEX_COLUMN + " INTEGER, " +
        BOOKMARK_COLUMN + " TEXT " +
        ") ";

    public static final String BOOKMARK_TEXT_TABLE_NAME = "bookmarktext";
    /**
     * Rows here are matched on bookid, trackindex and sentenceindex together; reserved1 is neither
     * read nor written by this class.
     */
    public static final String CREATE_BOOKMARK_TEXT_TABLE =
        "CREATE TABLE " + BOOKMARK_TEXT_TABLE_NAME + " (" +
        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        BOOK_ID_COLUMN + " TEXT NOT NULL, " +
        TRACK_INDEX_COLUMN + " INTEGER, " +
        SENTENCE_INDEX_COLUMN + " INTEGER, " +
        SENTENCE_TEXT_COLUMN + " TEXT, " +
        RESERVED1_TEXT_COLUMN + " TEXT " +
        ") ";

    // Most recently constructed instance
    private static ReadingBookmarkDAO _sharedInstance = null;

    private ReadingBookmarkDatabaseHelper mDbHelper = null;
    /**
     * Stays null until open() succeeds and is reset to null by close(); every method checks it
     * before touching the database.
     */
    private SQLiteDatabase mDatabase = null;

    // Interface
    public ReadingBookmarkDAO(Context context, String dbName)
    {
        mDbHelper = new ReadingBookmarkDatabaseHelper(context, dbName);
        _sharedInstance = this;
    }

    /**
     * Returns null if no instance has been constructed yet; each new construction replaces the
     * previous one.
     */
    public static ReadingBookmarkDAO getSharedInstance()
    {
        return _sharedInstance;
    }

    public void open()
    {
        // Reopens only when there is no handle or it was closed, so calling open() repeatedly
        // reuses the same connection.
        if (mDatabase == null || (mDatabase.isOpen() == false))
            mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close()
    {
        // Until open() is called again, every query or write here returns its failure value (-1,
        // null or false).
        if (mDbHelper != null)
        {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    // 取得某個音軌書籤記錄的RowID，無從則傳回-1
    public long getBookmarkRowID(String bookID, int track)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return -1;

        // The book ID goes in as a bound "?" argument, but the track is formatted into the SQL
        // with Locale.US so the digits stay ASCII; for example, track 3 becomes "trackindex = 3".
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                KEY_ID, BOOKMARK_INDEX_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track);

        Cursor cursor = null;
        long retID = -1;
        try
        {
            String args[] = {bookID};
            cursor = mDatabase.rawQuery(query, args);

            // Only the first matching row is read, so the result is the ID of one row even if
            // several match.
            if (cursor.moveToFirst())
            {
                // Columns of SELECT: 0
                retID = cursor.getInt(0);
            }
        }
        catch (Exception ex)
        {
            // A failed query is logged and swallowed, so the caller still gets -1 and cannot tell
            // an error from a missing row.
            ex.printStackTrace();
        }
        finally
        {
            // The null check covers the case where rawQuery threw before the cursor was assigned.
            if (cursor != null)
                cursor.close();
        }

        return retID;
    }

    public String getBookmarks(String bookID, int track)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return null;

        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                BOOKMARK_COLUMN, BOOKMARK_INDEX_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track);

        Cursor cursor = null;
        String bookmarks = null;
        try
        {
            String args[] = {bookID};
            cursor = mDatabase.rawQuery(query, args);

            // Returns null both when no row exists and when the stored column is NULL.
            if (cursor.moveToFirst())
            {
                // Columns of SELECT: 0
                bookmarks = cursor.getString(0);
            }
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

        return bookmarks;
    }

    // 更新某個音軌書籤記錄的書籤，無從則新增
    public boolean updateBookmarks(String bookID, int track, String bookmarks)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return false;

        // If no row exists yet, the bookmark string is inserted instead. The insert returns a
        // positive row ID on success or -1, which becomes true or false here.
        long rowID = getBookmarkRowID(bookID, track);
        if (rowID < 0)
            return (insertBookmarks(bookID, track, bookmarks) > 0);

        // rowID is a number read back from the table, so concatenating it into the WHERE clause is
        // enough to target that one row.
        String whereClause = KEY_ID + "=" + rowID;
        ContentValues args = new ContentValues();
        args.put(BOOKMARK_COLUMN, bookmarks);

        // update returns the count of changed rows, so true means the existing row was rewritten.
        // A null bookmarks value is stored as NULL on this path, while the insert path rejects it.
        return (mDatabase.update(BOOKMARK_INDEX_TABLE_NAME, args, whereClause, null) > 0);
    }

    private long insertBookmarks(String bookID, int track, String bookmarks)
    {
        // An empty book ID is not rejected here, because the only caller, updateBookmarks, has
        // already done so.
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookmarks == null)
            return -1;

        ContentValues args = new ContentValues();
        args.put(BOOK_ID_COLUMN, bookID);
        args.put(TRACK_INDEX_COLUMN, track);
        args.put(BOOKMARK_COLUMN, bookmarks);

        return mDatabase.insert(BOOKMARK_INDEX_TABLE_NAME, null, args);
    }

    public boolean removeAllBookmarks()
    {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;

        // A null WHERE clause deletes every row. The result is false when the table was already
        // empty, because zero rows were deleted.
        return mDatabase.delete(BOOKMARK_INDEX_TABLE_NAME, null, null) > 0;
    }

    public ArrayList<MyBookmarkEntry> getAllBookmarksOrderByBookID()
    {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;

        // No Locale is needed here because only %s is formatted. Books are sorted by ID as text in
        // descending order, and tracks ascend within each book, so "B" tracks 1 and 3 come before
        // "A" track 2.
        String query = String.format("SELECT %s, %s, %s FROM %s ORDER BY %s DESC, %s ASC",
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, BOOKMARK_COLUMN,
                BOOKMARK_INDEX_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN);

        Cursor cursor = null;
        // The list is empty when there are no rows and partial if reading fails midway; null is
        // returned only when the database is not open.
        ArrayList<MyBookmarkEntry> bookmarksList = new ArrayList<>();
        try
        {
            cursor = mDatabase.rawQuery(query, null);

            // moveToFirst is false on an empty result, which skips the do-while loop so no entry
            // is built from an empty cursor.
            if (cursor.moveToFirst())
            {
                do
                {
                    MyBookmarkEntry bookmarkEntry = new MyBookmarkEntry();

                    bookmarkEntry.bookID = cursor.getString(0);
                    bookmarkEntry.trackIndex = cursor.getInt(1);
                    bookmarkEntry.bookmarks = cursor.getString(2);

                    bookmarksList.add(bookmarkEntry);
                } while (cursor.moveToNext());
            }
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

        return bookmarksList;
    }

    public boolean createBookmarkText(String bookID, int track, int sn, String text)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return false;

        // An existing row counts as success and its text is left unchanged, so calling again with
        // different text does not overwrite it.
        long rowID = getBookmarkTextRowID(bookID, track, sn);
        if (rowID >= 0)
            return true;

        return (insertBookmarkText(bookID, track, sn, text) > 0);
    }

    public String getBookmarkText(String bookID, int track, int sn)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return null;

        // This builds the same kind of key match as getBookmarkTextRowID but selects the stored
        // sentence text; null means there is no row or the text is NULL.
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d AND %s = %d",
                SENTENCE_TEXT_COLUMN, BOOKMARK_TEXT_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track, SENTENCE_INDEX_COLUMN, sn);

        Cursor cursor = null;
        String sentenceText = null;
        try
        {
            String args[] = {bookID};
            cursor = mDatabase.rawQuery(query, args);

            if (cursor.moveToFirst())
            {
                // Columns of SELECT: 0
                sentenceText = cursor.getString(0);
            }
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

        return sentenceText;
    }

    // 取得某個音軌、行段記錄存在的RowID，無從則傳回-1
    private long getBookmarkTextRowID(String bookID, int track, int sn)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return -1;

        // sn is formatted like track, so sentence 12 of track 3 becomes "trackindex = 3 AND
        // sentenceindex = 12".
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d AND %s = %d",
                KEY_ID, BOOKMARK_TEXT_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track, SENTENCE_INDEX_COLUMN, sn);

        Cursor cursor = null;
        long retID = -1;
        try
        {
            String args[] = {bookID};
            cursor = mDatabase.rawQuery(query, args);

            if (cursor.moveToFirst())
            {
                // Columns of SELECT: 0
                retID = cursor.getInt(0);
            }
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

        return retID;
    }

    private long insertBookmarkText(String bookID, int track, int sn, String text)
    {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return -1;

        // Only null is rejected here; an empty book ID is screened out by createBookmarkText, the
        // only caller.
        if (bookID == null)
            return -1;

        ContentValues args = new ContentValues();
        args.put(BOOK_ID_COLUMN, bookID);
        args.put(TRACK_INDEX_COLUMN, track);
        args.put(SENTENCE_INDEX_COLUMN, sn);
        args.put(SENTENCE_TEXT_COLUMN, text);

        // Returns the new row ID, or -1 if SQLite refuses the insert; a null text is stored as
        // NULL.
        return mDatabase.insert(BOOKMARK_TEXT_TABLE_NAME, null, args);
    }
}
