/*
 * Stores one note text per book ID and track index in an SQLite table, with reading, upserting and
 * removal. The constructor builds the helper and makes the instance the one getSharedInstance
 * returns, replacing any earlier one. open must run first; until then, and after close, every
 * method returns null, -1 or false without a query. updateNote finds the row ID for the pair and
 * updates it, or inserts a row when none exists.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * <h1>ReadingNoteDAO Class</h1>
 * <p>
 * The ReadingNoteDAO class implements the database access methods for
 * reading note table.
 * </p>
 */

public class ReadingNoteDAO {
    public static final String TABLE_NAME = "notes";
    public static final String KEY_ID = "_id";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String TRACK_INDEX_COLUMN = "trackindex";
    public static final String NOTE_TEXT_COLUMN = "notetext";

    /**
     * Same layout as the reading flags table with note text in place of flags; nothing in the
     * schema prevents two rows for one pair.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_ID_COLUMN + " TEXT NOT NULL, " +
            TRACK_INDEX_COLUMN + " INTEGER, " +
            NOTE_TEXT_COLUMN + " TEXT ) ";

    private ReadingNoteDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    /**
     * Set by the latest constructor call; null before any.
     */
    private static ReadingNoteDAO _sharedInstance = null;

    public static ReadingNoteDAO getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * A constructor for ReadingNoteDAO.
     *
     * @param context is the context of application.
     * @param databaseName is name of database which will be accessed later.
     */
    public ReadingNoteDAO(Context context, String databaseName) {
        mDbHelper = new ReadingNoteDatabaseHelper(context, databaseName);
        _sharedInstance = this;
    }

    /**
     * Opens the connection to the reading note database.
     */
    public void open() {
        // Reuses the held connection unless it is missing or closed.
        if ((mDatabase == null) || (!mDatabase.isOpen())) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Closes the connection to the reading note database.
     */
    public void close() {
        // The helper is kept, so open() can reopen this instance.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    /**
     * Row ID of the first match, or -1 when nothing matches, the database is closed, the book ID
     * is empty or the query fails; updateNote uses -1 to choose insert.
     */
    private long getNoteRowID(String bid, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }

        if (bid == null || bid.length() == 0) {
            return -1;
        }

        String[] whereArgs = {bid};
        // The book ID is bound as a parameter; the track index is written into the SQL as an
        // integer formatted with Locale.US.
        String statement = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                                         KEY_ID, TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
        Cursor c = null;
        long result = -1;
        try {
            c = mDatabase.rawQuery(statement, whereArgs);
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * null covers both a missing note and an unavailable database, so callers cannot tell them
     * apart.
     */
    public String getNoteText(String bid, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }

        if (bid == null || bid.length() == 0) {
            return null;
        }

        String[] whereArgs = {bid};
        String statement = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                                         NOTE_TEXT_COLUMN, TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
        Cursor c = null;
        String result = null;
        try {
            c = mDatabase.rawQuery(statement, whereArgs);
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public boolean updateNote(String bid, int trackIndex, String noteText) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }

        if (bid == null || bid.length() == 0) {
            return false;
        }

        long row_id = getNoteRowID(bid, trackIndex);
        // A new row gets an empty string for a null note, while an existing row is updated with
        // the given value, null included.
        if (row_id < 0) {
            return (insertNote(bid, trackIndex, noteText) > 0);
        }

        String whereClause = KEY_ID + "=" + row_id;
        ContentValues value = new ContentValues();
        value.put(NOTE_TEXT_COLUMN, noteText);

        int affected_rows = mDatabase.update(TABLE_NAME, value, whereClause, null);
        return (affected_rows > 0);
    }

    /**
     * Deletes every row for the pair, not only the first; true when at least one row went.
     */
    public boolean removeNote(String bid, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }

        if (bid == null || bid.length() == 0) {
            return false;
        }

        String[] whereArgs = {bid};
        String whereClause = String.format(
                    Locale.US,
                    "%s = ? AND %s = %d ",
                    BOOK_ID_COLUMN,
                    TRACK_INDEX_COLUMN,
                    trackIndex);
        int affected_rows = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
        return (affected_rows > 0);
    }

    private long insertNote(String bid, int trackIndex, String noteText) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }

        if (bid == null || bid.length() == 0) {
            return -1;
        }

        String noteString = noteText;
        if (noteString == null) {
            noteString = "";
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bid);
        values.put(TRACK_INDEX_COLUMN, trackIndex);
        values.put(NOTE_TEXT_COLUMN, noteString);

        // insert returns the new row ID or -1 on failure, which updateNote turns into false.
        return mDatabase.insert(TABLE_NAME, null, values);
    }

}
