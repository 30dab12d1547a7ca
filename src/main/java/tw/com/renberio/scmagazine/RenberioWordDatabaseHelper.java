/*
 * Delivers a prebuilt read-only SQLite word list from the app's assets and answers word lookups
 * against it. The constructor records the data directory path and publishes itself as the shared
 * instance; createDataBase then copies the asset file there unless an openable copy already
 * exists, and openDataBase opens it read-only into the field every query checks. Until that open
 * succeeds, the query methods return null, 0 or false. Queries read the Wordlist table, and
 * getSExplainOfWord also consults the Form table to map a derived word to its original.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class RenberioWordDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Holds the most recently constructed helper; it is null until the constructor has run once.
	 */
	private static RenberioWordDatabaseHelper _sharedInstance; 
	
	private SQLiteDatabase mDatabase;
	private final Context mContext;
	private static String DB_NAME = "RenberioWord.sqlite";
	/**
	 * Set by the constructor to the app data directory plus a slash, so the copy and open paths
	 * depend on an instance having been built first.
	 */
	private static String DB_PATH;
	private static String WORD_TABLE_NAME = "Wordlist";
	private static String FORM_TABLE_NAME = "Form";
	
	public static RenberioWordDatabaseHelper getSharedInstance() {
		return _sharedInstance;
	}
	
	public RenberioWordDatabaseHelper(Context context)
	{
		// Version 1 and empty onCreate/onUpgrade: the schema and data come entirely from the
		// copied asset file.
		super(context, DB_NAME, null, 1);
		this.mContext = context;
		
		DB_PATH = context.getApplicationInfo().dataDir + "/";
		
		_sharedInstance = this;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}
	
	/**
	 * Returns true when a usable copy already exists or the copy finished, and false when the
	 * asset or the output file could not be opened; read or write failures during the copy surface
	 * as IOException.
	 */
	public boolean createDataBase() throws IOException {
		boolean bRet = true;
		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		}
		else {
			// make empty database
			this.getReadableDatabase();
			
			try {
				bRet = copyDataBase();
			}
			catch (IOException e) {
				throw new IOException("Error occurs when copying database to system folder");
			}
		}
		
		return bRet;
	}
	 
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		String dbFilePath = DB_PATH + DB_NAME;
		// A file that exists but throws SQLiteException when opened is treated as absent, so
		// createDataBase copies over it.
		boolean bExists = FileUtility.isFileExist(dbFilePath);
		if (!bExists) {
			return false;
		}
		
		SQLiteDatabase checkDB = null;
 
		try {
			checkDB = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (SQLiteException e) {
			//database does't exist yet.
		}
 
		if(checkDB != null){
			// The probe connection is closed at once so the check leaves no open handle on the
			// file.
			checkDB.close();
		}
 
		return checkDB != null ? true : false;
	}
 
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 * */
	private boolean copyDataBase() throws IOException {
		//Open your local db as the input stream
		InputStream myInput;
		try {
			// A missing asset is reported as false rather than thrown.
			myInput = mContext.getAssets().open(DB_NAME);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
 
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
 
		//Open the empty db as the output stream
		OutputStream myOutput;
		try {
			// FileOutputStream truncates any existing file, so a failed earlier copy is fully
			// overwritten.
			myOutput = new FileOutputStream(outFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (myInput != null) {
				myInput.close();
			}
			return false;
		} catch (SecurityException se) {
			se.printStackTrace();
			if (myInput != null) {
				myInput.close();
			}
			return false;
		}
 
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		try {
			// read returns -1 at end of stream, which stops the loop; for example a 2500-byte
			// asset is written as chunks of 1024, 1024 and 452 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
 
			myOutput.flush();
		} finally {
			//Close the streams
			myOutput.close();
			myInput.close();
		}
		
		return true;
	}

	/**
	 * Returns null and leaves mDatabase unchanged when the file is missing; otherwise opens
	 * read-only without localized collators, so the file need not carry Android's locale metadata
	 * table.
	 */
	public SQLiteDatabase openDataBase() throws SQLException {
		String dbFilePath = DB_PATH + DB_NAME;
		boolean bExists = FileUtility.isFileExist(dbFilePath);
		if (!bExists) {
			return null;
		}
 
		mDatabase = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return mDatabase;
	}
	
	public boolean isDataBaseOpened() {
		return (mDatabase != null) && mDatabase.isOpen();
	}
	
	public SQLiteDatabase getDataBase() {
		return mDatabase;
	}
 
	/**
	 * Closes the word database opened here before letting the base helper close its own
	 * connection.
	 */
	@Override
	public synchronized void close() {
		if (mDatabase != null) {
			mDatabase.close();
		}
		super.close();
	}
	
	public RenberioWordBriefEntry getBriefDataOfWord(String entryWord) {
		if (mDatabase == null) {
			return null;
		}
		
		String queryCommand = "SELECT Entry, [Explain], SExplain, TestMode FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
		// Matching is case-insensitive by lowering both the column and the argument; entryWord
		// must be non-null, since this line runs outside the try and would throw.
		String[] strings = {entryWord.toLowerCase()};
		Cursor cursor = null;
		RenberioWordBriefEntry theBriefData = null;
		
		 try {
			 cursor = mDatabase.rawQuery(queryCommand, strings);
			 // Only the first matching row is used; no match yields null.
			 if (cursor.moveToFirst()) {
				 theBriefData = new RenberioWordBriefEntry();
				 theBriefData.entryWord = cursor.getString(0);
				 theBriefData.fExplain = cursor.getString(1);
				 theBriefData.sExplain = cursor.getString(2);
				 theBriefData.testMode = cursor.getInt(3);
			 }
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
		 finally {
			 if (cursor != null) {
				cursor.close();
				cursor = null;
			 }
		 }
		
		return theBriefData;
	}
	
	/**
	 * Looks up the short explanation directly, and if the word is not an entry, looks it up in
	 * Form as a derivative and retries with its original; for example "went" mapped to "go"
	 * returns the explanation of "go". Returns null when neither path finds a row or a query
	 * fails.
	 */
	public String getSExplainOfWord(String entryWord) {
		if (mDatabase == null) {
			return null;
		}
		
		String queryCommand = "SELECT SExplain FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
		String[] strings = {entryWord.toLowerCase()};
		Cursor cursor = null;
		String briefExplain = null;
		
		try {
			cursor = mDatabase.rawQuery(queryCommand, strings);
			if (cursor.moveToFirst()) {
				briefExplain = cursor.getString(0);
			}
			else {
				// check the Form table, see if parameter word is str-changed from original word
				queryCommand = "SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative";
				// Each cursor is closed before the variable is reused, because the finally block
				// can close only the last one.
				cursor.close();
				cursor = mDatabase.rawQuery(queryCommand, strings);
				if (cursor.moveToFirst()) {
					String origWord = cursor.getString(1);
					if ((origWord != null) && (origWord.length() > 0)) {
						String[] parms = {origWord.toLowerCase()};
						queryCommand = "SELECT SExplain FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
						cursor.close();
						cursor = mDatabase.rawQuery(queryCommand, parms);
						if (cursor.moveToFirst()) {
							briefExplain = cursor.getString(0);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return briefExplain;
	}
	
	/**
	 * Builds the entry, then optional "KK [..]" and "IPA [..]" lines and a blank line before the
	 * explanation, each only when non-empty; for example Entry "cat", KK "k1", empty IPA and
	 * Explain "n. x" give "cat\r\nKK [k1]\r\n\r\nn. x". Returns null on no match or error.
	 */
	public String getCompleteExplainOfWord(String entryWord) {
		if (mDatabase == null) {
			return null;
		}
		
		String queryCommand = "SELECT Entry, KK, [Explain], IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
		String[] strings = {entryWord.toLowerCase()};
		Cursor cursor = null;
		
		try {
			cursor = mDatabase.rawQuery(queryCommand, strings);
			if (cursor.moveToFirst()) {
				String entryWord_ = cursor.getString(0);
				String KK = cursor.getString(1);
				String explain = cursor.getString(2);
				String IPA = cursor.getString(3);
				int gept = cursor.getInt(4);
				int ceec = cursor.getInt(5);
				int toeic = cursor.getInt(6);
				int wordfrequency = cursor.getInt(7);
				
				String wholeExplain = entryWord_;
				if (KK != null && KK.length() > 0) {
					wholeExplain += String.format("\r\nKK [%s]", KK);
				}
				if (IPA != null && IPA.length() > 0) {
					wholeExplain += String.format("\r\nIPA [%s]", IPA);
				}
				if (explain != null && explain.length() > 0) {
					wholeExplain += String.format("\r\n\r\n%s", explain);
				}
				
				// Returning from inside the try still runs the finally block, so the cursor is
				// closed.
				return wholeExplain;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        finally {
        	if (cursor != null) {
        		cursor.close();
        		cursor = null;
        	}
        }
		
		return null;
	}
	
	/**
	 * Returns the three level columns of the first matching entry, or null when there is no match
	 * or the database is not open.
	 */
	public RenberioWordLevelEntry getWordLevelEntry(String entryWord) {
		if (mDatabase == null) {
			return null;
		}
		
		String queryCommand = "SELECT GEPT, CEEC, TOEIC FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
		String[] strings = {entryWord.toLowerCase()};
		Cursor cursor = null;
		RenberioWordLevelEntry theLevelData = null;
		
	    try {
	    	cursor = mDatabase.rawQuery(queryCommand, strings);
	    	if (cursor.moveToFirst()) {
	    		theLevelData = new RenberioWordLevelEntry();
	    		theLevelData.gept = cursor.getInt(0);
	    		theLevelData.ceec = cursor.getInt(1);
	    		theLevelData.toeic = cursor.getInt(2);
	    	}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
		 finally {
			 if (cursor != null) {
				cursor.close();
				cursor = null;
			 }
		 }
	    
		return theLevelData;
	}
	
	public int getNumberOfGeptWords(int grade) {
		if (mDatabase == null) {
			return 0;
		}
		
		// The grade is formatted with Locale.US so the number is written with ASCII digits inside
		// the SQL text; it is not a bound parameter.
		String queryCommand = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE GEPT = %d", WORD_TABLE_NAME, grade);
		
		int geptCount = 0;
		Cursor cursor = null;
        try {
        	cursor = mDatabase.rawQuery(queryCommand, null);
        	if (cursor.moveToNext()) {
        		// COUNT(*) always yields one row, so the count is 0 only when no word has that
        		// grade, the query fails or the database is not open.
        		geptCount = cursor.getInt(0);
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	if (cursor != null) {
        		cursor.close();
        		cursor = null;
        	}
        }
        
		return geptCount;
	}
	
	public int getNumberOfCeecWords(int grade) {
		if (mDatabase == null) {
			return 0;
		}
		
		String queryCommand = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE CEEC = %d", WORD_TABLE_NAME, grade);
		
		int ceecCount = 0;
		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery(queryCommand, null);
			if (cursor.moveToNext()) {
				ceecCount = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return ceecCount;
	}
	
	public int getNumberOfToeicWords() {
		if (mDatabase == null) {
			return 0;
		}
		
		// Counts every word whose TOEIC value is nonzero, without regard to grade.
		String queryCommand = String.format("SELECT COUNT(*) FROM %s WHERE TOEIC <> 0", WORD_TABLE_NAME);
		
		int toeicCount = 0;
		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery(queryCommand, null);
			if (cursor.moveToNext()) {
				toeicCount = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return toeicCount;
	}
	
	/**
	 * True when at least one row has both the given GEPT grade and a case-insensitive match on the
	 * word; false on no match, on error or when the database is not open.
	 */
	public boolean isGeptWordOfLevel(String entryWord, int grade) {
		if (mDatabase == null) {
			return false;
		}
		
		String[] strings = {entryWord.toLowerCase()};
		String queryCommand = String.format(Locale.US, "SELECT Entry FROM Wordlist WHERE GEPT = %d AND LOWER(Entry) = ? ", grade);
		
		boolean bFound = false;
		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery(queryCommand, strings);
			bFound = cursor.moveToFirst();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return bFound;
	}
    
    /**
     * Same test as isGeptWordOfLevel, applied to the CEEC column.
     */
    public boolean isCeecWordOfLevel(String entryWord, int grade) {
    	if (mDatabase == null) {
    		return false;
    	}
    	
    	String[] strings = {entryWord.toLowerCase()};
    	String queryCommand = String.format(Locale.US, "SELECT Entry FROM Wordlist WHERE CEEC = %d AND LOWER(Entry) = ? ", grade);
    	
    	boolean bFound = false;
    	Cursor cursor = null;
    	try {
    		cursor = mDatabase.rawQuery(queryCommand, strings);
    		bFound = cursor.moveToFirst();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally {
    		if (cursor != null) {
    			cursor.close();
    			cursor = null;
    		}
    	}
    	
    	return bFound;
    }
}
