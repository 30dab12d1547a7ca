package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * <h1>ReadingProgressDAO Class</h1>
 * <p>
 * The ReadingProgressDAO class keeps the latest track read of each book, one row per book ID.
 * </p>
 */
public class ReadingProgressDAO {
    public static final String TABLE_NAME = "readingprogress";
    public static final String KEY_ID = "_id";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String LATEST_TRACK_COLUMN = "latesttrack";

    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_ID_COLUMN + " TEXT NOT NULL, " +
            LATEST_TRACK_COLUMN + " INTEGER ) ";

    private ReadingProgressDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    /**
     * The most recently created DAO, for the reading screen above the catalog that opened it.
     */
    private static ReadingProgressDAO _sharedInstance = null;

    public static ReadingProgressDAO getSharedInstance() {
        return _sharedInstance;
    }

    public ReadingProgressDAO(Context context, String databaseName) {
        mDbHelper = new ReadingProgressDatabaseHelper(context, databaseName);
        _sharedInstance = this;
    }

    public void open() {
        if ((mDatabase == null) || (!mDatabase.isOpen())) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    /**
     * Returns the latest track index of the book, or 0 when none is recorded or the database is
     * not open.
     */
    public int getLatestTrack(String bid) {
        if (mDatabase == null || !mDatabase.isOpen() || bid == null || bid.length() == 0) {
            return 0;
        }

        Cursor c = null;
        int result = 0;
        try {
            c = mDatabase.rawQuery("SELECT " + LATEST_TRACK_COLUMN + " FROM " + TABLE_NAME + " WHERE " + BOOK_ID_COLUMN + " = ?",
                                   new String[] {bid});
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
     * Updates the book's row, or inserts one when there is none.
     */
    public boolean updateLatestTrack(String bid, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen() || bid == null || bid.length() == 0) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(LATEST_TRACK_COLUMN, trackIndex);
        if (mDatabase.update(TABLE_NAME, values, BOOK_ID_COLUMN + " = ?", new String[] {bid}) > 0) {
            return true;
        }

        values.put(BOOK_ID_COLUMN, bid);
        return (mDatabase.insert(TABLE_NAME, null, values) > 0);
    }
}
