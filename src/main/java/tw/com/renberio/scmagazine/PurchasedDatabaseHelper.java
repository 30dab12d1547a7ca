package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of PurchasedDAO (purchased books and book-to-SKU map) and creates its tables
 * from the CREATE statements that PurchasedDAO holds.
 */
public class PurchasedDatabaseHelper extends SQLiteOpenHelper {

    public PurchasedDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PurchasedDAO.CREATE_PURCHASED_TABLE);
        db.execSQL(PurchasedDAO.CREATE_BOOKID2SKU_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
