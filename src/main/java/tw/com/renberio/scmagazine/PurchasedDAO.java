/*
 * Stores which books the user owns and maps each book ID to its store SKUs, in two SQLite tables
 * reached through one writable handle. A PurchasedDAO must be constructed and open() called before
 * any query or write. Until then, and after close(), every public method returns false, null or -1
 * instead of touching the database. Book IDs are unique and compared case-insensitively in both
 * tables, so "abc" and "ABC" name the same row. Recording a purchase merges with any existing row,
 * while updatePurchasedItem writes the values as given.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Locale;

public class PurchasedDAO {

    public static final String PURCHASED_TABLE_NAME = "purchased";
    public static final String KEY_ID = BaseColumns._ID;
    public static final String BOOK_ID_COLUMN = "bid";
    public static final String EXPLAINING_COLUMN = "explaining";
    public static final String SOURCE_FLAGS_COLUMN = "sourceflags";
    public static final String BOOK_RESERVE1_COLUMN = "reserve1";
    public static final String BOOK_RESERVE2_COLUMN = "reserve2";
    public static final String BOOK_RESERVE3_COLUMN = "reserve3";
    
    public static final String BOOKID2SKU_TABLE_NAME = "bookid2sku";
    public static final String SKU_COLUMN = "sku";   // the ID of Google Play
    public static final String TRIAL_SKU_COLUMN = "trialsku";
    
    /**
     * Set by the most recent constructor call, so getSharedInstance returns null until one
     * PurchasedDAO has been built, and afterwards returns the latest one.
     */
    private static PurchasedDAO _sharedInstance = null;
    public static PurchasedDAO getSharedInstance() {
        return _sharedInstance;
    }
    
    /**
     * The NOCASE collation on bid makes both the UNIQUE check and the "bid = ?" lookups below
     * ignore letter case. AUTOINCREMENT row IDs start at 1, which is why -1 works as a not-found
     * value.
     */
    public static final String CREATE_PURCHASED_TABLE = "CREATE TABLE " + PURCHASED_TABLE_NAME 
            + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, "
            + EXPLAINING_COLUMN + " INTEGER, "
            + SOURCE_FLAGS_COLUMN + " INTEGER, "
            + BOOK_RESERVE1_COLUMN + " TEXT, "
            + BOOK_RESERVE2_COLUMN + " INTEGER, "
            + BOOK_RESERVE3_COLUMN + " TEXT "
            + ") ";
    
    /**
     * One row per book, holding its paid SKU and an optional trial SKU; because bid is unique, a
     * second insert for the same book fails rather than adding a row.
     */
    public static final String CREATE_BOOKID2SKU_TABLE = "CREATE TABLE " + BOOKID2SKU_TABLE_NAME 
            + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, "
            + SKU_COLUMN + " TEXT, "
            + TRIAL_SKU_COLUMN + " TEXT "
            + ") ";
    
    private PurchasedDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    
    public PurchasedDAO(Context context, String dbName) {
        mDbHelper = new PurchasedDatabaseHelper(context, dbName);
        _sharedInstance = this;
    }
    
    public void open() {
        // Reuses an already open handle, so calling open() twice is harmless.
        if (mDatabase == null || mDatabase.isOpen() == false) {
           mDatabase = mDbHelper.getWritableDatabase();
        }
    }
    
    public void close() {
        // Drops the handle but keeps the helper, so open() can reopen this instance.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
        }
    }
    
    /**
     * Returns true when a purchased row matches the ID. A query failure is printed and reported as
     * false, which looks the same as a book that is not owned.
     */
    public boolean isBookExisting(String bookID) {
        
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;
        
        if( bookID == null || bookID.length()==0 )
            return false;
        
        boolean bRet = false;
        String query = String.format("SELECT %s, %s FROM %s WHERE %s = ?", 
                KEY_ID, BOOK_ID_COLUMN, PURCHASED_TABLE_NAME, BOOK_ID_COLUMN);
        
        String []selectionArgs = new String[1];
        selectionArgs[0] = bookID;
        
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, selectionArgs);
            if( cursor.moveToFirst() )
                bRet = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cursor != null )
                cursor.close();            
        }
        return bRet;
    }
    
    /**
     * Reads the single row for bookID into a new PurchasedItem that carries its row ID, so the
     * item can later be passed to updatePurchasedItem. Returns null when the database is closed,
     * the ID is empty, no row matches or the query throws.
     */
    public PurchasedItem getPurchasedItem(String bookID) {
        
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;
        
        if( bookID == null || bookID.length()==0 )
            return null;
        
        PurchasedItem itemRet = null;
        String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = ?", 
                BOOK_ID_COLUMN, EXPLAINING_COLUMN, SOURCE_FLAGS_COLUMN, KEY_ID,PURCHASED_TABLE_NAME, BOOK_ID_COLUMN);
        
        String []selectionArgs = new String[1];
        selectionArgs[0] = bookID;
        
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, selectionArgs);
            if( cursor.moveToFirst() )  {
                itemRet = new PurchasedItem();
                itemRet.bookID = cursor.getString(0);
                itemRet.isExplainingPurchased = (cursor.getInt(1) > 0)? true: false;
                itemRet.sourceFlags = cursor.getInt(2);
                itemRet.rowID = cursor.getInt(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cursor != null )
                cursor.close();            
        }
        return itemRet;
    }
    
    
    
    /**
     * Inserts a new row or merges into the existing one, so this path can add flags but never
     * clear them. Example: a stored row with sourceFlags 1 (Google Play) and explaining false,
     * followed by addPurchasedItem(id, true, 2), leaves sourceFlags 3 and explaining true.
     */
    public boolean addPurchasedItem(String bookID, boolean isExplainingPurchased, int sourceFlags) {
        
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;
        
        if( bookID == null || bookID.length()==0 )
            return false;
        
        // The lookup comes first because a plain insert would fail on the unique bid.
        PurchasedItem itemExisting = getPurchasedItem(bookID);
        if( itemExisting == null ) {
            // Book not existing, insert it
            long id = insertPurchasedItem(bookID, isExplainingPurchased, sourceFlags);
            if( id > 0 )
                return true;
            else
                return false;
        }
        else {
            // Book existing, update it
            boolean isUpdated = false;
            // Targets the row by the numeric ID found above, so no selection args are needed.
            String whereClause = KEY_ID+"=" + itemExisting.rowID;
            ContentValues cv=new ContentValues();
            // Explaining stays set once any purchase has set it, because the new value is OR'd
            // with the stored one.
            cv.put(EXPLAINING_COLUMN, (isExplainingPurchased | itemExisting.isExplainingPurchased)? 1: 0);
            cv.put(SOURCE_FLAGS_COLUMN, sourceFlags | itemExisting.sourceFlags ); // merge the source flags
            if( mDatabase.update(PURCHASED_TABLE_NAME, cv, whereClause, null) > 0 )
                isUpdated = true;
            
            return isUpdated;
        }
    }
    
    /**
     * Deletes by book ID using the same case-insensitive match. Returns true only when at least
     * one row was removed, so removing an absent book returns false.
     */
    public boolean removePurchasedItem(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;
        
        if( bookID == null || bookID.length()==0 )
            return false;

        String selection = String.format(Locale.getDefault(), "%s = ? ", BOOK_ID_COLUMN);
        String []selectionArgs = new String[1];
        selectionArgs[0] = bookID;
        boolean isDeleted=false;
        
        if( mDatabase.delete(PURCHASED_TABLE_NAME, selection, selectionArgs)>0 )
            isDeleted = true;
        
        return isDeleted;
    }
    
    /**
     * Overwrites both fields with the item's values, unlike addPurchasedItem, so this is the path
     * that can clear flags. The item's bookID is ignored and the row is found by rowID alone. A
     * negative rowID is rejected, and a rowID that matches no row yields false.
     */
    public boolean updatePurchasedItem(PurchasedItem item) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;

        if( item == null )
            return false;
        
        if( item.rowID < 0 )
            return false;
        
        boolean isUpdated = false;
        String whereClause = KEY_ID+"=" + item.rowID;
        ContentValues cv=new ContentValues();
        cv.put(EXPLAINING_COLUMN, item.isExplainingPurchased? 1: 0 );
        cv.put(SOURCE_FLAGS_COLUMN, item.sourceFlags );
        if( mDatabase.update(PURCHASED_TABLE_NAME, cv, whereClause, null) > 0 )
            isUpdated = true;
        
        return isUpdated;
    }
    
    /**
     * Returns the new row ID, or -1 when the database is closed, the ID is empty or the insert
     * fails, for example on a duplicate bid.
     */
    private long insertPurchasedItem(String bookID, boolean isExplainingPurchased, int sourceFlags) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return -1;
            
        if( bookID == null || bookID.length()==0 )
            return -1;
                
        ContentValues cv=new ContentValues();
        cv.put(BOOK_ID_COLUMN, bookID);
        cv.put(EXPLAINING_COLUMN, isExplainingPurchased? 1: 0 );
        cv.put(SOURCE_FLAGS_COLUMN, sourceFlags );
        long id=mDatabase.insert(PURCHASED_TABLE_NAME, null, cv);
        
        return id;
    }
    
    /**
     * Returns every purchased row sorted by book ID, using the column's NOCASE collation so letter
     * case does not split the order. An empty table or a failed query gives an empty list, while a
     * closed database gives null.
     */
    public ArrayList<PurchasedItem> getArrayOfAscendingPurchasedItems() {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;

        ArrayList<PurchasedItem> arrayRet = new ArrayList<PurchasedItem>();
        String sql = String.format(Locale.getDefault(), 
                "SELECT %s, %s, %s, %s FROM %s ORDER BY %s ", 
                BOOK_ID_COLUMN, 
                EXPLAINING_COLUMN, 
                SOURCE_FLAGS_COLUMN, 
                PurchasedDAO.KEY_ID,
                PurchasedDAO.PURCHASED_TABLE_NAME, 
                PurchasedDAO.BOOK_ID_COLUMN);
        
        Cursor cursor = null;
        
        try {
            cursor = mDatabase.rawQuery(sql, null);
            // moveToFirst guards the do-while so that an empty result adds nothing.
            if( cursor.moveToFirst() ) {
                do {
                    PurchasedItem item = new PurchasedItem();
                    item.bookID = cursor.getString(0);
                    item.isExplainingPurchased = (cursor.getInt(1) > 0)? true: false;
                    item.sourceFlags = cursor.getInt(2);
                    item.rowID = cursor.getInt(3);
                    arrayRet.add(item);
                } while (cursor.moveToNext() );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cursor != null )
                cursor.close();            
        }
        
        return arrayRet;
    }
    
    /**
     * Finds the mapping row's ID for a book. Returns -1 when the database is closed, the ID is
     * empty, no row matches or the query fails. It serves only as an existence test.
     */
    private long getBook2SkuRowID(String bookID) {
        if( mDatabase == null || mDatabase.isOpen() == false )
            return -1;
        
        if( bookID == null || bookID.length()==0 )
            return -1;
        
        long retRowID = -1;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", 
                KEY_ID, BOOKID2SKU_TABLE_NAME, BOOK_ID_COLUMN);
        
        String []selectionArgs = new String[1];
        selectionArgs[0] = bookID;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, selectionArgs);
            if( cursor.moveToFirst() )
                retRowID = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cursor != null )
                cursor.close();            
        }
        return retRowID;
        
    }
    
    /**
     * A row ID of 0 or more counts as present; real IDs start at 1, so only the -1 sentinel means
     * absent.
     */
    public boolean isBook2SkuEntryAvailable(String bookID) {
        if (getBook2SkuRowID(bookID) >= 0)
            return true;
        
        return false;
    }
    
    /**
     * Returns the SKU mapped to the book, or null when there is no row. A row stored with a null
     * sku also gives null, so null alone does not prove the mapping is missing;
     * isBook2SkuEntryAvailable answers that.
     */
    public String getSkuFromBookID(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;
        
        if( bookID == null || bookID.length()==0 )
            return null;
        
        String strSkuRet = null;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", 
                SKU_COLUMN, BOOKID2SKU_TABLE_NAME, BOOK_ID_COLUMN);
        
        String []selectionArgs = new String[1];
        selectionArgs[0] = bookID;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, selectionArgs);
            if( cursor.moveToFirst() )
                strSkuRet = cursor.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cursor != null )
                cursor.close();            
        }
        return strSkuRet;
    }
    
    /**
     * Same lookup as getSkuFromBookID but for the trial SKU, which insertBook2SkuEntry may have
     * stored as null.
     */
    public String getTrialSkuFromBookID(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;
        
        if( bookID == null || bookID.length()==0 )
            return null;
        
        String strTrialSkuRet = null;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", 
                TRIAL_SKU_COLUMN, BOOKID2SKU_TABLE_NAME, BOOK_ID_COLUMN);
        
        String []selectionArgs = new String[1];
        selectionArgs[0] = bookID;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, selectionArgs);
            if( cursor.moveToFirst() )
                strTrialSkuRet = cursor.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cursor != null )
                cursor.close();            
        }
        return strTrialSkuRet;
    }
    
    /**
     * Adds a mapping for a new book and never updates an existing one. A book already mapped makes
     * the insert fail and return -1, as does a closed database or an empty ID. sku and trialSku
     * are stored as given, including null.
     */
    public long insertBook2SkuEntry(String bookID, String sku, String trialSku) {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return -1;
            
        if( bookID == null || bookID.length()==0 )
            return -1;
        
        ContentValues cv=new ContentValues();
        cv.put(BOOK_ID_COLUMN, bookID);
        cv.put(SKU_COLUMN, sku );
        cv.put(TRIAL_SKU_COLUMN, trialSku);
        long id=mDatabase.insert(BOOKID2SKU_TABLE_NAME, null, cv);
        
        return id;
    }
}
