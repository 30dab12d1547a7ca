/*
 * Keeps one integer progress value per teaching ID in a SQLite table, reached through a database
 * helper made in the constructor. The constructor also makes the new object the one that
 * getSharedInstance returns. Callers must call open() before reading with getTeachingProgress or
 * writing with updateTeachingProgress; until then, and after close(), these return 0 or false
 * without touching the database. A null or empty ID gets the same defaults. A write looks up the
 * row id for the teaching ID first, then updates that row or inserts a new one when none exists.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class TeachingProgressDAO {
    
    public static final String TABLE_NAME = "teachingprogress";
    
    public static final String KEY_ID = "_id";
    public static final String TEACHING_ID_COLUMN = "teachingid";
    public static final String TEACHING_PROGRESS_COLUMN = "progress";
    
    /**
     * The table has an autoincrement row id, a required text teaching ID and a nullable integer
     * progress. Nothing makes the teaching ID unique, so only the lookup before insert in
     * updateTeachingProgress keeps one row per ID. If several rows match, reads and updates use
     * whichever row the query returns first.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                                                TEACHING_ID_COLUMN + " TEXT NOT NULL, " + 
                                                TEACHING_PROGRESS_COLUMN + " INTEGER " + 
                                                ") "; 

    private TeachingProgressDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Holds the most recently built instance. It is null until a constructor runs and is replaced
     * by each later construction.
     */
    private static TeachingProgressDAO _sharedInstance = null;
    
    /**
     * May return null, or an instance whose database has not been opened yet.
     */
    public static TeachingProgressDAO getSharedInstance() {
        
        return _sharedInstance;
    
    }
    
    public TeachingProgressDAO(Context context, String databaseName) {
    
        mDbHelper = new TeachingProgressDatabaseHelper(context, databaseName);
        _sharedInstance = this;
    
    }
    
    /**
     * Gets a writable database and reopens it after close(); does nothing while a handle is
     * already open.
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
            // Cleared so open() fetches a fresh handle, and so the guard in every other method
            // returns its default meanwhile.
            mDatabase = null;
            
        }
    
    }
    
    /**
     * Returns the _id of the first row matching the teaching ID, or -1 when no row matches, the
     * database is closed, the ID is null or empty, or the query throws. updateTeachingProgress
     * treats any negative result as a signal to insert.
     */
    private long getTeachingProgressRowID(String teachingID) {
    
        long rowID = -1;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
        
            return rowID;
        
        }
        
        String[] selectionArgs = { teachingID };
        Cursor cursor = null;
        // The teaching ID goes in through the ? placeholder and selectionArgs, not into the SQL
        // text.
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
     * Returns the stored progress, or 0 when the database is closed, the ID is null or empty, no
     * row matches, or the query throws. A caller therefore gets the same 0 for a missing row and
     * for a stored 0.
     */
    public int getTeachingProgress(String teachingID) {
        
        int progress = 0;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
            
            return progress;
            
        }
        
        String[] selectionArgs = { teachingID };
        Cursor cursor = null;
        String cmdText = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ", TEACHING_PROGRESS_COLUMN,
            TABLE_NAME, TEACHING_ID_COLUMN);
        
        try {
            
            cursor = mDatabase.rawQuery(cmdText, selectionArgs);
            
            if (cursor.moveToFirst()) {
                
                progress = cursor.getInt(0);
                
            }
            
        } catch (Exception e) {
            
            e.printStackTrace();
            
        } finally {
            
            if (cursor != null) {
                
                cursor.close();
                
            }
            
        }
        
        return progress;
    
    }
    
    /**
     * Example: the first call with ID "A" and 40 finds no row (-1) and inserts, returning true
     * because the new row id is positive. A later call with 75 finds that row and overwrites only
     * its progress, returning true when one row changed.
     */
    public boolean updateTeachingProgress(String teachingID, int progress) {
        
        boolean result = false;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
            
            return result;
            
        }
        
        long rowID = getTeachingProgressRowID(teachingID);

        if (rowID < 0) {
            
            return (insertTeachingProgress(teachingID, progress) > 0);
            
        }
        
        // rowID is a number read back from the table, so it is appended straight into the WHERE
        // clause.
        String where = KEY_ID + "=" + rowID;
        ContentValues values = new ContentValues();

        values.put(TEACHING_PROGRESS_COLUMN, progress);
        
        result = (mDatabase.update(TABLE_NAME, values, where, null) > 0);
        
        return result;
    
    }
    
    /**
     * Returns the new row's id, or -1 when the database is closed, the ID is null or empty, or
     * SQLiteDatabase.insert reports failure with -1.
     */
    private long insertTeachingProgress(String teachingID, int progress) {
        
        long rowID = -1;
        
        if (mDatabase == null || !mDatabase.isOpen() || teachingID == null || teachingID.length() == 0) {
            
            return rowID;
            
        }
        
        ContentValues values = new ContentValues();

        values.put(TEACHING_ID_COLUMN, teachingID);
        values.put(TEACHING_PROGRESS_COLUMN, progress);
        
        rowID = mDatabase.insert(TABLE_NAME, null, values);
        
        return rowID;

    }
    
}
