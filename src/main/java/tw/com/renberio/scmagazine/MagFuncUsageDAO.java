/*
 * Records reading sessions (book ID, lesson, mode, order type, two timestamps, reading and playing
 * seconds) as rows of a SQLite table and reads them back as a list. The constructor builds the
 * helper and publishes itself as the shared instance. open() must run before insert, delete or
 * query; each of those returns a failure value (-1, false or null) while no open handle exists.
 * close() drops the handle but keeps the helper, so open() can fetch a new one. The table declares
 * many counter columns, but the insert fills none of them and the query reads only the first nine
 * columns.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MagFuncUsageDAO {

    // 資料庫物件
    private MagFuncUsageDBHelper mDbHelper  = null;
    /**
     * Null until open() runs and set back to null by close(); every data method checks it before
     * touching the table.
     */
    private SQLiteDatabase mDatabase        = null;

    // For single instance
    private static MagFuncUsageDAO _sharedInstance;

    /**
     * Returns the most recently constructed instance, or null if none has been built yet.
     */
    public static MagFuncUsageDAO getSharedInstance() {
        return _sharedInstance;
    }

    // 表格名稱
    public static final String FUNC_USAGE_TABLE_NAME    = "FuncUsage";

    // 使用表格的欄位名稱
    public static final String KEY_ID                   = "_id";
    /**
     * Declared COLLATE NOCASE, so comparisons and the ORDER BY on this column ignore letter case.
     */
    public static final String BOOK_ID_COLUMN           = "bid";

    public static final String MAG_LESSON               = "maglesson";
    public static final String MAG_MODE                 = "magmode";
    public static final String MAG_ORDER_TYPE           = "ordertype";

    public static final String BEGIN_TIME               = "begintime";
    public static final String ENTRY_TIME               = "entrytime";
    public static final String READING_TIME             = "readingtime";
    public static final String PLAYING_TIME             = "playingtime";

    public static final String SOURCE_TYPE              = "sourcetype";

    /**
     * These FUNC_n and SPEED_n names only define table columns; no method here writes or reads
     * them, so inserted rows leave them NULL.
     */
    public static final String FUNC_1_COUNT             = "func_repeaton";
    public static final String FUNC_2_COUNT             = "func_repeatoff";
    public static final String FUNC_3_COUNT             = "func_ab";
    public static final String FUNC_4_COUNT             = "func_bookmark";
    public static final String FUNC_5_COUNT             = "func_search";

    public static final String FUNC_6_COUNT             = "setting_repeaton";
    public static final String FUNC_7_COUNT             = "setting_repeatoff";
    public static final String FUNC_8_COUNT             = "setting_intervalon";
    public static final String FUNC_9_COUNT             = "setting_intervaloff";
    public static final String FUNC_10_COUNT            = "setting_clozeon";

    public static final String FUNC_11_COUNT            = "setting_clozeoff";
    public static final String FUNC_12_COUNT            = "func_oral_count";
    public static final String FUNC_13_COUNT            = "setting_loopingon";
    public static final String FUNC_14_COUNT            = "setting_loopingoff";
    public static final String FUNC_15_COUNT            = "setting_auto_fson";

    public static final String FUNC_16_COUNT            = "setting_auto_fsoff";
    public static final String FUNC_17_COUNT            = "setting_bkgnd_playon";
    public static final String FUNC_18_COUNT            = "setting_bkgnd_playoff";
    public static final String FUNC_19_COUNT            = "func_range_all";
    public static final String SPEED_0_COUNT            = "speed_0";

    public static final String SPEED_1_COUNT            = "speed_1";
    public static final String SPEED_2_COUNT            = "speed_2";
    public static final String SPEED_3_COUNT            = "speed_3";
    public static final String SPEED_4_COUNT            = "speed_4";
    public static final String SPEED_5_COUNT            = "speed_5";
    public static final String SPEED_6_COUNT            = "speed_6";

    // 建立資料庫表格的 SQL 敘述
    public static final String CREATE_USAGE_TABLE       =
        "CREATE TABLE " + FUNC_USAGE_TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            BOOK_ID_COLUMN + " TEXT NOT NULL COLLATE NOCASE, " +
            MAG_MODE + " INTEGER, " +
            MAG_LESSON + " INTEGER, " +
            MAG_ORDER_TYPE + " INTEGER, " +
            BEGIN_TIME + " TEXT, " +
            ENTRY_TIME + " TEXT, " +
            READING_TIME + " INTEGER, " +
            PLAYING_TIME + " INTEGER, " +
            SOURCE_TYPE + " INTEGER, " +
            FUNC_1_COUNT + " INTEGER, " +
            FUNC_2_COUNT + " INTEGER, " +
            FUNC_3_COUNT + " INTEGER, " +
            FUNC_4_COUNT + " INTEGER, " +
            FUNC_5_COUNT + " INTEGER, " +
            FUNC_6_COUNT + " INTEGER, " +
            FUNC_7_COUNT + " INTEGER, " +
            FUNC_8_COUNT + " INTEGER, " +
            FUNC_9_COUNT + " INTEGER, " +
            FUNC_10_COUNT + " INTEGER, " +
            FUNC_11_COUNT + " INTEGER, " +
            FUNC_12_COUNT + " INTEGER, " +
            FUNC_13_COUNT + " INTEGER, " +
            FUNC_14_COUNT + " INTEGER, " +
            FUNC_15_COUNT + " INTEGER, " +
            FUNC_16_COUNT + " INTEGER, " +
            FUNC_17_COUNT + " INTEGER, " +
            FUNC_18_COUNT + " INTEGER, " +
            FUNC_19_COUNT + " INTEGER, " +
            SPEED_0_COUNT + " INTEGER, " +
            SPEED_1_COUNT + " INTEGER, " +
            SPEED_2_COUNT + " INTEGER, " +
            SPEED_3_COUNT + " INTEGER, " +
            SPEED_4_COUNT + " INTEGER, " +
            SPEED_5_COUNT + " INTEGER, " +
            SPEED_6_COUNT + " INTEGER " +
        ") ";

    // 建構子
    public MagFuncUsageDAO(Context context, String databaseName)
    {
        // 建立 MagFuncUsageDBHelper 物件
        mDbHelper = new MagFuncUsageDBHelper(context, databaseName);
        // Each construction overwrites the static field, so a later instance replaces an earlier
        // one as the shared instance.
        _sharedInstance = this;
    }

    // 開啟資料庫
    public void open() {
        // Fetches a handle only when there is none or it was closed, so repeated calls reuse the
        // same open handle.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            // 資料庫物件
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    // 關閉資料庫
    public void close() {
        // Keeps the helper, so open() can reopen this instance.
        if (mDbHelper != null) {
            // Clearing the field after closing the helper makes the guards in the other methods
            // see a closed state until open() runs again.
            mDbHelper.close();
            mDatabase = null;
        }
    }

    // 新增資料
    public long insertUsageItem(
        String bookID,
        int magLesson,
        int magMode,
        int magOrderType,
        Calendar beginTime,
        Calendar entryTime,
        int readingSeconds,
        int playingSeconds)
    {
        if (mDatabase == null || !mDatabase.isOpen()) {
            // Same value SQLiteDatabase.insert returns on failure, so callers can treat a closed
            // database and a failed insert alike.
            return -1;
        }
        // Rejects empty IDs as well as null ones, since the column is NOT NULL but would accept an
        // empty string.
        if (bookID == null || bookID.length() == 0) {
            return -1;
        }

        // 建立準備新增資料的 ContentValues 物件
        ContentValues newRowValues = new ContentValues();
        newRowValues.put(BOOK_ID_COLUMN, bookID);
        newRowValues.put(MAG_LESSON, magLesson);
        newRowValues.put(MAG_MODE, magMode);
        newRowValues.put(MAG_ORDER_TYPE, magOrderType);
        // formatCalendarTime reads fields from the Calendar, so beginTime and entryTime must not
        // be null.
        newRowValues.put(BEGIN_TIME, formatCalendarTime(beginTime));
        newRowValues.put(ENTRY_TIME, formatCalendarTime(entryTime));
        newRowValues.put(READING_TIME, readingSeconds);
        newRowValues.put(PLAYING_TIME, playingSeconds);
        // Rows inserted through this method always carry source type 0.
        newRowValues.put(SOURCE_TYPE, 0);

        return mDatabase.insert(FUNC_USAGE_TABLE_NAME, null, newRowValues);
    }

    // 刪除資料
    public boolean removeAllUsageItems() {
        boolean bOK = false;

        if (mDatabase != null && mDatabase.isOpen()) {
            int deleted = mDatabase.delete(
                FUNC_USAGE_TABLE_NAME,
                null,
                null
            );
            // True only when at least one row was removed, so clearing an already empty table
            // reports false.
            bOK = deleted > 0;
        }

        return bOK;
    }

    // 輔助輸出
    private String formatCalendarTime(Calendar client) {
        int year = client.get(Calendar.YEAR);
        // Calendar months count from 0, so month index 2 becomes 3 and is written as "03".
        int month = client.get(Calendar.MONTH) + 1;
        int day = client.get(Calendar.DAY_OF_MONTH);

        int hour = client.get(Calendar.HOUR_OF_DAY);
        int minute = client.get(Calendar.MINUTE);
        int second = client.get(Calendar.SECOND);

        // Locale.US keeps the digits ASCII on any device locale, and the fixed-width zero-padded
        // fields make the text sort in time order.
        return String.format(
            java.util.Locale.US,
            "%04d-%02d-%02d %02d:%02d:%02d",
            year, month, day,
            hour, minute, second
        );
    }

    public ArrayList<MagFuncUsageItem> getArrayOfUsageItems()
    {
        // Null means the database is not open, while an empty list means the table has no rows.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            return null;
        }

        // The nine selected columns appear in the order that the index-based getters below read, 0
        // through 8; changing one list requires changing the other.
        String queryStat = String.format(
            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s " +
            "FROM %s " +
            "ORDER BY %s ",
            KEY_ID, BOOK_ID_COLUMN,
            MAG_LESSON, MAG_MODE, MAG_ORDER_TYPE,
            BEGIN_TIME, ENTRY_TIME,
            READING_TIME, PLAYING_TIME,
            FUNC_USAGE_TABLE_NAME, BOOK_ID_COLUMN
        );

        ArrayList<MagFuncUsageItem> arrUsageItems =
            new ArrayList<MagFuncUsageItem>();
        Cursor result = null;

        try {
            // Any exception is printed and the rows collected so far are still returned.
            result = mDatabase.rawQuery(queryStat, null);

            if (result.moveToFirst()) {
                do {
                    MagFuncUsageItem rec = new MagFuncUsageItem();

                    rec.rowID           = result.getInt(0);
                    rec.bookID          = result.getString(1);

                    rec.magLesson       = result.getInt(2);
                    rec.magMode         = result.getInt(3);
                    rec.magOrderType    = result.getInt(4);

                    rec.beginTimeText   = result.getString(5);
                    rec.entryTimeText   = result.getString(6);

                    rec.readingSeconds  = result.getInt(7);
                    rec.playingSeconds  = result.getInt(8);

                    arrUsageItems.add(rec);

                } while (result.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (result != null)
                result.close();
        }

        return arrUsageItems;
    }   // getArrayOfUsageItems()

}   // class MagFuncUsageDAO
