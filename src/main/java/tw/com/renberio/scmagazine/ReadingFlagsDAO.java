/*
 * Stores one flags string per book ID and track index in an SQLite table and reads it back. The
 * constructor creates the database helper and registers the instance as the shared one, replacing
 * any earlier instance. open must be called before the other methods, which otherwise return null,
 * -1 or false without touching the database. updateReadingFlags upserts: it looks up the row ID
 * for the pair, inserts when there is none and otherwise updates that row's flags.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * <h1>ReadingFlagsDAO Class</h1>
 * <p>
 * The ReadingFlagsDAO class implements the database access methods for
 * reading flags table.
 * </p>
 */

public class ReadingFlagsDAO {
    public static final String TABLE_NAME = "readingflags";
    public static final String KEY_ID = "_id";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String TRACK_INDEX_COLUMN = "trackindex";
    public static final String FLAGS_COLUMN = "flags";

    /**
     * The schema puts no unique constraint on book ID and track index; updateReadingFlags updating
     * the found row is what keeps new pairs from getting a second row.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_ID_COLUMN + " TEXT NOT NULL, " +
            TRACK_INDEX_COLUMN + " INTEGER, " +
            FLAGS_COLUMN + " TEXT ) ";

    private ReadingFlagsDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    /**
     * Set by the most recent constructor call; null until one has run.
     */
    private static ReadingFlagsDAO _sharedInstance = null;

    public static ReadingFlagsDAO getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * A constructor for ReadingFlagsDAO.
     *
     * @param context is the context of application.
     * @param databaseName is name of database which will be accessed later.
     */
    public ReadingFlagsDAO(Context context, String databaseName) {
        mDbHelper = new ReadingFlagsDatabaseHelper(context, databaseName);
        _sharedInstance = this;
    }

    /**
     * Opens the connection to the reading flags database.
     */
    public void open() {
        // Opens only when no database is held or the held one was closed, so repeated calls reuse
        // one connection.
        if ((mDatabase == null) || (!mDatabase.isOpen())) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Closes the connection to the reading flags database.
     */
    public void close() {
        // The helper is kept, so open() can reopen this instance.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    /**
     * Returns the flags of the first matching row, or null when the database is not open, the book
     * ID is null or empty, no row matches or the query throws.
     */
    public String getReadingFlags(String bid, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }

        if (bid == null || bid.length() == 0) {
            return null;
        }

        String[] whereArgs = {bid};
        // The book ID is bound as a parameter; the track index is an int formatted with Locale.US
        // so its digits stay ASCII.
        String statement = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                                         FLAGS_COLUMN, TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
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

    /**
     * -1 stands for both not found and unavailable; updateReadingFlags takes it as the signal to
     * insert.
     */
    private long getReadingFlagsRowID(String bid, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }

        if (bid == null || bid.length() == 0) {
            return -1;
        }

        String[] whereArgs = {bid};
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

    public boolean updateReadingFlags(String bid, int trackIndex, String flags) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }

        if (bid == null || bid.length() == 0) {
            return false;
        }

        // A missing row is inserted only for non-null flags, so null for a new pair returns false,
        // while for an existing row null is written as is.
        long reading_flags_row_id = getReadingFlagsRowID(bid, trackIndex);
        if (reading_flags_row_id < 0) {
            // insert returns the new row ID or -1 on failure, so a positive value means success.
            return (insertReadingFlags(bid, trackIndex, flags) > 0);
        }

        String whereClause = KEY_ID + "=" + reading_flags_row_id;
        ContentValues value = new ContentValues();
        value.put(FLAGS_COLUMN, flags);

        int affected_rows = mDatabase.update(TABLE_NAME, value, whereClause, null);
        return (affected_rows > 0);
    }

    /**
     * Returns -1 for a closed database, an empty book ID or null flags without attempting the
     * insert.
     */
    private long insertReadingFlags(String bid, int trackIndex, String flags) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }

        if (bid == null || bid.length() == 0) {
            return -1;
        }

        if (flags == null)
            return -1;

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bid);
        values.put(TRACK_INDEX_COLUMN, trackIndex);
        values.put(FLAGS_COLUMN, flags);

        return mDatabase.insert(TABLE_NAME, null, values);
    }

}
