/*
 * Keeps one integer "recent time" per teaching ID in its own SQLite table, reached through a
 * database helper made in the constructor. The constructor also makes the new object the one
 * getSharedInstance returns. Callers must call open() before getTeachingRecentTime or
 * updateTeachingRecentTime; until then, and after close(), these return 0 or false without a
 * query. A null or empty ID gets the same defaults. A write looks up the row id for the teaching
 * ID and either updates that row or inserts a new one. The two reserve columns are created in the
 * schema but never written or read here.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class TeachingRecentDAO {
    
    public static final String TABLE_NAME = "teachingrecent";
    
    public static final String KEY_ID = "_id";
    public static final String TEACHING_ID_COLUMN = "teachingid";
    public static final String TEACHING_RECENT_TIME_COLUMN = "recenttime";
    public static final String TEACHING_RESERVE1_COLUMN = "reserve1";
    public static final String TEACHING_RESERVE2_COLUMN = "reserve2";
    
    /**
     * Nothing makes the teaching ID unique, so only the lookup before insert in
     * updateTeachingRecentTime keeps one row per ID. When several rows match, the first one
     * returned is the one read or updated.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                                                TEACHING_ID_COLUMN + " TEXT NOT NULL, " + 
                                                TEACHING_RECENT_TIME_COLUMN + " INTEGER, " + 
                                                TEACHING_RESERVE1_COLUMN + " TEXT, " + 
                                                TEACHING_RESERVE2_COLUMN + " INTEGER " + 
                                                ") "; 

    private TeachingRecentDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * The most recently built instance; null before any construction, and replaced by each new
     * one.
     */
    private static TeachingRecentDAO _sharedInstance = null;
    
    public static TeachingRecentDAO getSharedInstance() {
        
        return _sharedInstance;
    
    }
    
    public TeachingRecentDAO(Context context, String databaseName) {
    
        mDbHelper = new TeachingRecentDatabaseHelper(context, databaseName);
        _sharedInstance = this;
    
    }
    
    /**
     * Must run before any read or write. It reopens after close() and does nothing while a handle
     * is open.
     */
    public void open() {
    
        if (mDatabase == null || !mDatabase.isOpen()) {
            
            mDatabase = mDbHelper.getWritableDatabase();
    
        }
    
    }
    
    /**
     * The helper is kept, so open() can reopen the database.
     */
    public void close() {
        
        if (mDbHelper != null) {

            mDbHelper.close();
            // Nulling the handle makes open() fetch a new one, and makes every other method return
            // its default until then.
            mDatabase = null;
            
        }
    
    }
    
    /**
     * Returns the _id of the first matching row, or -1 for no match, a closed database, a null or
     * empty ID, or a query exception. updateTeachingRecentTime inserts whenever this is negative.
     */
    private long getTeachingRecentRowID(String teachingID) {
    
        long rowID = -1;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
        
            return rowID;
        
        }
        
        String[] selectionArgs = { teachingID };
        Cursor cursor = null;
        String cmdText = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ", KEY_ID, TABLE_NAME,
            TEACHING_ID_COLUMN);
        
        try {
            
            cursor = mDatabase.rawQuery(cmdText, selectionArgs);
            
            if (cursor.moveToFirst()) {
                
                rowID = cursor.getInt(0);
                
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
            
        } finally {
            
            if (cursor != null) {
                
                cursor.close();
                
            }
            
        }
    
        return rowID;
    
    }
    
    /**
     * Returns the stored time, or 0 when the database is closed, the ID is null or empty, no row
     * matches, or the query throws. A missing record and a stored 0 look the same to the caller.
     */
    public int getTeachingRecentTime(String teachingID) {
        
        int time = 0;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
            
            return time;
            
        }
        
        String[] selectionArgs = { teachingID };
        Cursor cursor = null;
        String cmdText = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ", TEACHING_RECENT_TIME_COLUMN,
            TABLE_NAME, TEACHING_ID_COLUMN);
        
        try {
            
            cursor = mDatabase.rawQuery(cmdText, selectionArgs);
            
            if (cursor.moveToFirst()) {
                
                time = cursor.getInt(0);
                
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
            
        } finally {
            
            if (cursor != null) {
                
                cursor.close();
                
            }
            
        }
        
        return time;
    
    }
    
    /**
     * Example: the first call for ID "B" with 120 finds no row and inserts, so the result is true
     * when the new row id is above 0. The next call with 300 finds that row and replaces only its
     * recent time; the reserve columns are untouched.
     */
    public boolean updateTeachingRecentTime(String teachingID, int recentTime) {
        
        boolean result = false;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
            
            return result;
            
        }
        
        long rowID = getTeachingRecentRowID(teachingID);

        if (rowID < 0) {
            
            return (insertTeachingRecentRecord(teachingID, recentTime) > 0);
            
        }
        
        // rowID is a number taken from the table, so it is concatenated into the WHERE clause
        // rather than bound.
        String where = KEY_ID + "=" + rowID;
        ContentValues values = new ContentValues();

        values.put(TEACHING_RECENT_TIME_COLUMN, recentTime);
        
        // True only when at least one row was changed.
        result = (mDatabase.update(TABLE_NAME, values, where, null) > 0);
        
        return result;
    
    }
    
    /**
     * Writes only the ID and time, so the reserve columns start as NULL. Returns the new row id,
     * or -1 on a guard failure or when insert reports an error.
     */
    private long insertTeachingRecentRecord(String teachingID, int recentTime) {
        
        long rowID = -1;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
            
            return rowID;
            
        }
        
        ContentValues values = new ContentValues();

        values.put(TEACHING_ID_COLUMN, teachingID);
        values.put(TEACHING_RECENT_TIME_COLUMN, recentTime);
        
        rowID = mDatabase.insert(TABLE_NAME, null, values);
        
        return rowID;

    }
    
}
