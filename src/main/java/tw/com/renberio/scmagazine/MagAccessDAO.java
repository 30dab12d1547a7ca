/*
 * Keeps one SQLite row per book ID that records when the book was downloaded, how often and when
 * it was last opened, and whether the row is flagged for a later update. The constructor creates
 * the helper and registers the instance as the shared one, and open() must run before the database
 * is used. Writers look the book up first and insert a row when it is missing. The update flag is
 * set to 1 by each open-count increase and by a download-time update of an existing row. It is
 * cleared per book or for all rows, and getArrayOfUpdateAccessItems lists the flagged rows.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MagAccessDAO {
    // define table name and columns
    public static final String ACCESS_TABLE_NAME = "MagAccess";
    public static final String KEY_ID = "_id";
    /**
     * The book ID column is UNIQUE and COLLATE NOCASE, so "abc" and "ABC" name the same row. This
     * holds both for the WHERE lookups below and for inserts, where a second row differing only in
     * case is rejected.
     */
    public static final String BOOK_ID_COLUMN = "bid";
    public static final String DOWNLOADED_TIME_COLUMN = "downloadtime";
    public static final String OPEN_COUNT_COLUMN = "opencount";
    public static final String LATEST_OPEN_TIME_COLUMN = "latesttime";
    public static final String UPDATE_FLAG_COLUMN = "updateflag";
    public static final String BOOK_RESERVE1_COLUMN = "reserve1";
    public static final String BOOK_RESERVE2_COLUMN = "reserve2";
    public static final String BOOK_RESERVE3_COLUMN = "reserve3";

    // create table command
    public static final String CREATE_ACCESS_TABLE =
            "CREATE TABLE " + ACCESS_TABLE_NAME
                    + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, "
                    + DOWNLOADED_TIME_COLUMN + " TEXT, "
                    + OPEN_COUNT_COLUMN + " INTEGER, "
                    + LATEST_OPEN_TIME_COLUMN + " TEXT, "
                    + UPDATE_FLAG_COLUMN + " INTEGER, "
                    + BOOK_RESERVE1_COLUMN + " TEXT, "
                    + BOOK_RESERVE2_COLUMN + " INTEGER, "
                    + BOOK_RESERVE3_COLUMN + " TEXT "
                    + ") ";

    private MagAccessDBHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Holds the most recently constructed instance; getSharedInstance returns null until a
     * constructor has run, and each later construction replaces it.
     */
    private static MagAccessDAO _sharedInstance = null;
    public static MagAccessDAO getSharedInstance() {
        return _sharedInstance;
    }

    // 建構子
    public MagAccessDAO(Context context, String databaseName) {
        this.mDbHelper = new MagAccessDBHelper(context, databaseName);

        _sharedInstance = this;
    }

    // open db
    public void open() {
        // Gets a new handle only when there is none or it has been closed, so repeated calls reuse
        // the same writable database.
        if (null == mDatabase || !mDatabase.isOpen()) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    // close db
    public void close() {
        // Close drops the database handle; the guarded reads then return -1 or null until open().
        if (null != mDbHelper) {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    /**
     * Returns the _id for the book, or -1 when the database is not open, the ID is null or empty,
     * no row matches, or the query throws.
     */
    public long getRowID(final String szBookID) {
        // make sure the database is ready for use
        if ((null == mDatabase) || (!mDatabase.isOpen())) return -1;
        if (null == szBookID) return -1;
        if (szBookID.length() == 0) return -1;

        // create the SQL statement
        final String[] args = { szBookID };
        final String szQueryAccessData = String.format(
                "SELECT %s, %s FROM %s WHERE %s = ?",
                KEY_ID,
                BOOK_ID_COLUMN,
                ACCESS_TABLE_NAME,
                BOOK_ID_COLUMN);

        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(szQueryAccessData, args);
            long lRowID = -1;
            if (cursor.moveToFirst()) {
                lRowID = cursor.getInt(0);
            }

            return lRowID;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Returns an item for the matching row, or null for a closed database, an empty ID, no match
     * or a query error. The column order in the SELECT fixes the cursor indexes 0 to 5 read below.
     */
    public MagAccessItem getAccessItem(final String szBookID) {
        // make sure the database is ready for use
        if ((null == mDatabase) || (!mDatabase.isOpen())) return null;
        if (null == szBookID) return null;
        if (szBookID.length() == 0) return null;

        // create the SQL statement
        final String[] args = { szBookID };
        final String szQueryAccessData = String.format(
                "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
                BOOK_ID_COLUMN,
                DOWNLOADED_TIME_COLUMN,
                OPEN_COUNT_COLUMN,
                LATEST_OPEN_TIME_COLUMN,
                KEY_ID,
                UPDATE_FLAG_COLUMN,
                ACCESS_TABLE_NAME,
                BOOK_ID_COLUMN);

        Cursor cursor = null;
        MagAccessItem accessItem = null;
        try {
            cursor = mDatabase.rawQuery(szQueryAccessData, args);
            if (cursor.moveToFirst()) {
                accessItem = new MagAccessItem();
                accessItem.bookID = cursor.getString(0);
                accessItem.downloadedTime = cursor.getString(1);
                accessItem.openCount = cursor.getInt(2);
                accessItem.latestOpenTime = cursor.getString(3);
                accessItem.rowID = cursor.getInt(4);
                accessItem.updateFlag = cursor.getInt(5);
            }

            return accessItem;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return accessItem;
    }

    /**
     * Returns every row whose update flag is nonzero: null when the database is not open, and an
     * empty list when no rows match.
     */
    public ArrayList<MagAccessItem> getArrayOfUpdateAccessItems() {
        // make sure the database is ready for use
        if ((null == mDatabase) || (!mDatabase.isOpen())) return null;

        // create the SQL statement
        final String szUpdateWhere = String.format("%s <> 0", UPDATE_FLAG_COLUMN);
        final String szQuerySQL = String.format(
                "SELECT %s, %s, %s, %s, %s FROM %s WHERE %s",
                BOOK_ID_COLUMN,
                DOWNLOADED_TIME_COLUMN,
                OPEN_COUNT_COLUMN,
                LATEST_OPEN_TIME_COLUMN,
                KEY_ID,
                ACCESS_TABLE_NAME,
                szUpdateWhere);

        Cursor cursor = null;
        ArrayList<MagAccessItem> arrayList = new ArrayList<>();
        try {
            cursor = mDatabase.rawQuery(szQuerySQL, null);
            if (cursor.moveToFirst()) {
                do {
                    final MagAccessItem accessItem = new MagAccessItem();
                    accessItem.bookID = cursor.getString(0);
                    accessItem.downloadedTime = cursor.getString(1);
                    accessItem.openCount = cursor.getInt(2);
                    accessItem.latestOpenTime = cursor.getString(3);
                    accessItem.rowID = cursor.getInt(4);
                    // The WHERE clause already keeps only nonzero flags, so each item is marked 1
                    // rather than read from the cursor.
                    accessItem.updateFlag = 1;

                    arrayList.add(accessItem);
                } while (cursor.moveToNext());
            }

            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return arrayList;
    }

    /**
     * Clears every set flag in one UPDATE; true means at least one row changed, so false also
     * results when nothing was flagged.
     */
    public boolean resetAllUpdateFlag() {
        final String szUpdateWhere = String.format("%s <> 0", UPDATE_FLAG_COLUMN);
        final ContentValues cv = new ContentValues();
        cv.put(UPDATE_FLAG_COLUMN, 0);
        final int nEffect = mDatabase.update(ACCESS_TABLE_NAME, cv, szUpdateWhere, null);
        return (nEffect > 0);
    }

    /**
     * Resolves the row ID first and then updates by _id; returns false for an unknown book or when
     * no row changed.
     */
    public boolean resetUpdateFlag(final String szBookID) {
        if ((null == szBookID) || (szBookID.length() == 0)) return false;

        // get rowID from this bookID
        final long lRowID = getRowID(szBookID);
        if (lRowID < 0) return false;

        final String szUpdateWhere = KEY_ID + "=" + lRowID;
        final ContentValues cv = new ContentValues();
        cv.put(UPDATE_FLAG_COLUMN, 0);
        final int nEffect = mDatabase.update(ACCESS_TABLE_NAME, cv, szUpdateWhere, null);
        return (nEffect > 0);
    }

    /**
     * For a known book, stamps the current time and sets the update flag. For an unknown book it
     * only inserts a new row, whose flag stays 0, and succeeds when the insert returns a positive
     * row ID.
     */
    public boolean updateDownloadTime(final String szBookID) {
        if ((null == szBookID) || (szBookID.length() == 0)) return false;

        final MagAccessItem accessItem = getAccessItem(szBookID);
        if (null == accessItem) {
            final long lRowID = insertAccessItem(szBookID);
            if (lRowID > 0) return true;

            return false;
        }

        // update downloaded time
        final String szUpdateWhere = KEY_ID + "=" + accessItem.rowID;
        final ContentValues cv = new ContentValues();
        cv.put(DOWNLOADED_TIME_COLUMN, GlobalHelper.getNowDateTime());
        cv.put(UPDATE_FLAG_COLUMN, 1); // need to update
        final int nEffect = mDatabase.update(ACCESS_TABLE_NAME, cv, szUpdateWhere, null);

        return (nEffect > 0);
    }

    /**
     * A new row starts with the current time as its download time, zero opens, an empty
     * latest-open time and a cleared flag. Returns the new row ID, or -1 when the database is
     * closed, the ID is empty or the insert fails.
     */
    private long insertAccessItem(final String szBookID) {
        // make sure the database is ready for use
        if ((null == mDatabase) || (!mDatabase.isOpen())) return -1;
        if (null == szBookID) return -1;
        if (szBookID.length() == 0) return -1;

        // create a ContentValues object
        final ContentValues cv = new ContentValues();
        cv.put(BOOK_ID_COLUMN, szBookID);
        cv.put(DOWNLOADED_TIME_COLUMN, GlobalHelper.getNowDateTime());
        cv.put(OPEN_COUNT_COLUMN, 0);
        cv.put(LATEST_OPEN_TIME_COLUMN, "");
        cv.put(UPDATE_FLAG_COLUMN, 0);

        // insert the ContentValues object
        return mDatabase.insert(ACCESS_TABLE_NAME, null, cv);
    }

    /**
     * Reads the current count and writes count plus one, together with the current time and a set
     * flag. A book seen for the first time is inserted with count 0 and then updated, so its first
     * open gives 1; an existing row at 4 becomes 5.
     */
    public boolean increaseOpeningCount(final String szBookID) {
        if ((null == szBookID) || (szBookID.length() == 0)) return false;

        long lRowID = -1;
        int nOpenCount = 0;

        final MagAccessItem accessItem = getAccessItem(szBookID);
        if (null == accessItem) {
            lRowID = insertAccessItem(szBookID);
            if (lRowID < 0) return false;
        } else {
            lRowID = accessItem.rowID;
            nOpenCount = accessItem.openCount;
        }

        final String szUpdateWhere = KEY_ID + "=" + lRowID;
        final ContentValues cv = new ContentValues();
        cv.put(OPEN_COUNT_COLUMN, nOpenCount + 1);
        cv.put(LATEST_OPEN_TIME_COLUMN, GlobalHelper.getNowDateTime());
        cv.put(UPDATE_FLAG_COLUMN, 1); // need to update
        final int nEffect = mDatabase.update(ACCESS_TABLE_NAME, cv, szUpdateWhere, null);

        return (nEffect > 0);
    }
}
