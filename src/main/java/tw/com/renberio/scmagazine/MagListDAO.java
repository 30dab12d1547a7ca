/*
 * Keeps one row per magazine year in SQLite, holding an obtain date, a finished flag and the list
 * text. Callers call open() first; each method checks the handle and the year and returns -1, null
 * or false when either is unusable. Lookups by year go through getMagListRowID, which
 * updateMagList uses to choose between insert and update and removeMagList uses to find the row to
 * delete. close() keeps the helper, so open() can fetch a handle again.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class MagListDAO
{
    // 表格名稱
    public static final String MAG_LIST_TABLE_NAME  = "magazinelistdata";

    // 使用表格的欄位名稱
    public static final String KEY_ID               = "_id";
    /**
     * UNIQUE limits the table to one row per year, so inserting a year that already exists fails
     * and insertMagList returns -1.
     */
    public static final String MAG_YEAR_COLUMN      = "magyear";

    public static final String OBTAIN_DATE_COLUMN   = "obtaindate";
    public static final String MAG_LIST_COLUMN      = "maglist";
    public static final String IS_FINISHED_COLUMN   = "isfinished";

    // 建立資料庫表格的 SQL 敘述
    public static final String CREATE_MAG_LIST_TABLE    =
        "CREATE TABLE " + MAG_LIST_TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            MAG_YEAR_COLUMN + " TEXT UNIQUE NOT NULL, " +
            OBTAIN_DATE_COLUMN + " TEXT NOT NULL, " +
            IS_FINISHED_COLUMN + " INTEGER, " +
            MAG_LIST_COLUMN + " TEXT " +
        ") ";

    // 資料庫物件
    private MagListDatabaseHelper mDbHelper    = null;
    /**
     * Null until open() and reset by close(); the data methods test it before use.
     */
    private SQLiteDatabase mDatabase    = null;

    // 建構子
    public MagListDAO(Context context, String databaseName)
    {
        // 建立 MagListDatabaseHelper 物件
        mDbHelper = new MagListDatabaseHelper(context, databaseName);
    }

    // 開啟資料庫
    public void open() {
        // Reuses the current handle unless there is none or it has been closed.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            // 資料庫物件
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    // 關閉資料庫
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
        }
    }

    // Search row ID by magazine year
    public long getMagListRowID(String magYear)
    {
        if (mDatabase == null || !mDatabase.isOpen())
            return -1L;

        if (magYear == null || magYear.length() == 0)
            return -1L;

        String[] selectionArgs = {magYear};

        String queryStat = String.format(
            "SELECT %s FROM %s WHERE %s = ?",
            KEY_ID, MAG_LIST_TABLE_NAME, MAG_YEAR_COLUMN
        );

        Cursor result = null;
        long rowID = -1;

        try {
            result = mDatabase.rawQuery(queryStat, selectionArgs);
            // The year is unique, so at most one row matches. getInt reads the ID as an int before
            // it widens to long.
            if (result.moveToFirst()) {
                // result.getInt(column index start from 0)
                rowID = result.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result != null) {
                result.close();
            }
        }

        // Stays -1 when no row matches, when the query throws, or when the guards above fail.
        return rowID;
    }   // getMagListRowID()

    // Get MagListRecord by magazine year
    public MagListRecord getMagListRecord(String magYear)
    {
        if (mDatabase == null || !mDatabase.isOpen())
            return null;

        if (magYear == null || magYear.length() == 0)
            return null;

        String[] selectionArgs = {magYear};

        // Only %s specifiers are used, so the default locale does not change the query text.
        String queryStat = String.format(
            java.util.Locale.getDefault(),
            "SELECT %s, %s, %s " +
            "FROM %s " +
            "WHERE %s = ?",
            MAG_LIST_COLUMN, OBTAIN_DATE_COLUMN,
            IS_FINISHED_COLUMN,
            MAG_LIST_TABLE_NAME,
            MAG_YEAR_COLUMN
        );

        Cursor result = null;
        MagListRecord rec = null;

        try {
            result = mDatabase.rawQuery(queryStat, selectionArgs);
            if (result.moveToFirst()) {
                // result.getInt(column index start from 0)
                rec = new MagListRecord();

                rec.magYear = magYear;
                rec.magList = result.getString(0);
                rec.obtainDate = result.getString(1);
                // Any positive stored value counts as finished; 0 or NULL gives false.
                rec.isFinished = (result.getInt(2) > 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return rec;
    }   // getMagListRecord()

    // 新增資料
    public long insertMagList(MagListRecord rec)
    {
        if (mDatabase == null || !mDatabase.isOpen())
            return -1L;

        if (rec == null)
            return -1L;

        // 建立準備新增資料的 ContentValues 物件
        ContentValues newRowValues = new ContentValues();

        // 使用 ContentValues 物件的 put 方法新增資料
        newRowValues.put(MAG_YEAR_COLUMN, rec.magYear);
        newRowValues.put(MAG_LIST_COLUMN, rec.magList);
        newRowValues.put(OBTAIN_DATE_COLUMN, rec.obtainDate);
        // Put as a Boolean here, while updateMagList writes an explicit 1 or 0 for the same
        // column.
        newRowValues.put(IS_FINISHED_COLUMN, rec.isFinished);

        // Returns the new row ID, or -1 if the insert fails, for example on a duplicate year.
        return mDatabase.insert(MAG_LIST_TABLE_NAME, null, newRowValues);
    }

    // Update magazine list, inserting it if not present
    public boolean updateMagList(
        String magYear,
        String obtainDate,
        String magList,
        boolean isFinished)
    {
        boolean isOK = false;

        // The do/while(false) block lets each failed check break out to the single return below.
        do {
            if (mDatabase == null || !mDatabase.isOpen())
                break;
            if (magYear == null || magYear.length() == 0)
                break;

            long rowID = getMagListRowID(magYear);
            // A missing year is inserted instead; autoincrement IDs start at 1, so success needs a
            // positive row ID.
            if (rowID < 0) {
                MagListRecord rec = new MagListRecord();
                rec.magYear = magYear;
                rec.magList = magList;
                rec.obtainDate = obtainDate;
                rec.isFinished = isFinished;

                long newRowID = insertMagList(rec);
                isOK = (newRowID > 0);

            } else {
                // 設定修改資料的條件為資料編號
                String whereClause = KEY_ID + "=" + rowID;

                // 建立準備修改資料的 ContentValues 物件
                ContentValues updateRowValues = new ContentValues();
                // 加入 ContentValues 物件包裝的修改資料
                // 第一個參數是欄位名稱,
                // 第二個參數是欄位的資料
                updateRowValues.put(MAG_LIST_COLUMN, magList);
                // The year column is not rewritten, because the row was found by that year.
                updateRowValues.put(OBTAIN_DATE_COLUMN, obtainDate);
                updateRowValues.put(
                    IS_FINISHED_COLUMN, (isFinished ? 1 : 0)
                );

                // 執行修改資料並回傳修改的資料數量是否成功
                int mod = mDatabase.update(
                    MAG_LIST_TABLE_NAME, updateRowValues,
                    whereClause, null
                );
                // True only if the update touched a row.
                isOK = (mod > 0);
            }
        } while (false);

        return isOK;
    }   // updateMagList()

    // 刪除資料
    public boolean removeMagList(String magYear)
    {
        boolean bOK = false;

        do {
            if (mDatabase == null || !mDatabase.isOpen())
                break;
            if (magYear == null || magYear.length() == 0)
                break;

            long rowID = getMagListRowID(magYear);
            if (rowID < 0)
                break;

            // Locale.US keeps the row number in ASCII digits inside the SQL text.
            String whereClause = String.format(
                java.util.Locale.US,
                "%s = %d",
                KEY_ID, rowID
            );
            int deleted = mDatabase.delete(
                MAG_LIST_TABLE_NAME,
                whereClause,
                null
            );
            // False when no row was deleted, which also covers a year that was not present.
            bOK = (deleted > 0);
        } while (false);

        return bOK;
    }

}   // class MagListDAO
