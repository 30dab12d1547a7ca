/*
 * Keeps the last playback time for each pair of book id and track index in an SQLite table. The
 * constructor builds the database helper and makes the new object the shared instance, replacing
 * any earlier one. open must be called before the query and update methods, which otherwise return
 * their defaults of -1, 0 or false. updateLatestPdfPlaybackTime looks up the row id for the pair,
 * inserts a row if there is none, and otherwise rewrites that row's playback time.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

// 這個 class 為專門處理 pdf 電子書單元閱讀進度.
public class PdfProgressDAO {
    public static final String KEY_ID = "_id";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String TRACK_INDEX_COLUMN = "trackindex";			// 單元索引
    public static final String PLAYBACK_TIME_COLUMN = "playbacktime";		// 播放時間
    public static final String PROGRESS_TABLE_NAME = "pdfprogress";
    /**
     * The schema does not make book id plus track index unique; one row per pair holds only
     * because updates go through the looked-up row id.
     */
    public static final String CREATE_PROGRESS_TABLE = "CREATE TABLE " 
	    + PROGRESS_TABLE_NAME + " (" + KEY_ID
	    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + BOOK_ID_COLUMN + " TEXT NOT NULL, "
	    + TRACK_INDEX_COLUMN + " INTEGER, "
	    + PLAYBACK_TIME_COLUMN + " INTEGER ) ";
	private PdfProgressDatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDatabase = null;
	
	private static PdfProgressDAO _sharedInstance = null;
	/**
	 * Null until the first constructor call.
	 */
	public static PdfProgressDAO getSharedInstance() {
		return _sharedInstance;
	}
	
	public PdfProgressDAO(Context context, String databaseName) {
		mDbHelper = new PdfProgressDatabaseHelper(context, databaseName);

		_sharedInstance = this;
	}

	public void open()
	{
		// Reopens only when there is no handle or it was closed, so repeated calls reuse one
		// database.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mDbHelper.getWritableDatabase();
		}
	}
	
	public void close()
	{
		if (mDbHelper != null) {
			mDbHelper.close();
			// Clearing the handle makes every query fail its guard until open is called again.
			mDatabase = null;
		}
	}
	
    // 依照 book id + track index 取出存放在資料庫的數值
    private long getPdfProgressRowID(String bookID, int trackIndex) {
        long rowIndex = -1;
        
        if (mDatabase == null || !mDatabase.isOpen() || (bookID == null) || (bookID.length() == 0)) {
            return rowIndex;
        }
        
        String[] selectionArgs = { bookID };
        // The book id is bound as an argument while the integer track index is formatted in with
        // Locale.US, which keeps its digits ASCII. The result is -1 when the guard fails, no row
        // matches or the query throws, and the cursor is closed in every case.
        String queryStatement = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d"
                , KEY_ID, PROGRESS_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
        Cursor cr = null;

        try {
            cr = mDatabase.rawQuery(queryStatement, selectionArgs);
            
            boolean hasRecord = cr.moveToFirst();
            if (hasRecord) {
            	rowIndex = cr.getInt(0);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return rowIndex;
    }
    
    public int getLatestPdfPlaybackTime(String bookID, int trackIndex) {
        // No row and a stored time of 0 both return 0, so callers cannot tell them apart.
        int latestPlaybackTime = 0;
        
        if (mDatabase == null || !mDatabase.isOpen() || (bookID == null) || (bookID.length() == 0)) {
            return latestPlaybackTime;
        }
        
        String[] selectionArgs = { bookID };
        String queryStatement = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d"
                , PLAYBACK_TIME_COLUMN, PROGRESS_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
        Cursor cr = null;
        
        try {
            cr = mDatabase.rawQuery(queryStatement, selectionArgs);
            
            boolean hasRecord = cr.moveToFirst();
            if (hasRecord) {
            	latestPlaybackTime = cr.getInt(0);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return latestPlaybackTime;
    }
    
    public boolean updateLatestPdfPlaybackTime(String bookID, int trackIndex, int playbackTime) {
        boolean retValue = false;
        
        if (mDatabase == null || !mDatabase.isOpen() || (bookID == null) || (bookID.length() == 0)) {
            return retValue;
        }
        
        long latestRowID = getPdfProgressRowID(bookID, trackIndex);
        
        if (latestRowID < 0) {
            // 傳回 < 0 代表沒有已存放的, 那就新增吧
            long result = insertLatestPlaybackTime(bookID, trackIndex, playbackTime);
            // insert returns the new row id or -1 on failure; only a positive id counts as
            // success.
            if (result > 0) {
                retValue = true;
            }
        } else {
            // 這時要更新 playbackTime 值
            String whereArgs = PdfProgressDAO.KEY_ID + "=" + latestRowID;
            ContentValues args = new ContentValues();
            // Only the playback time changes, since book id and track index already match the
            // found row.
            args.put(PdfProgressDAO.PLAYBACK_TIME_COLUMN, playbackTime);
            
            if (mDatabase.update(PdfProgressDAO.PROGRESS_TABLE_NAME, args, whereArgs, null) > 0) {
                retValue = true;
            }
        }
        
        return retValue;
    }
    
    private long insertLatestPlaybackTime(String bookID, int trackIndex, int latestPlaybackTime) {
        if (mDatabase == null || !mDatabase.isOpen() || (bookID == null) || (bookID.length() == 0)) {
            return -1;
        }
        
        ContentValues args = new ContentValues();
        args.put(PdfProgressDAO.BOOK_ID_COLUMN, bookID);
        args.put(PdfProgressDAO.TRACK_INDEX_COLUMN, trackIndex);
        args.put(PdfProgressDAO.PLAYBACK_TIME_COLUMN, latestPlaybackTime);
        
        return mDatabase.insert(PdfProgressDAO.PROGRESS_TABLE_NAME, null, args);
    }
}
