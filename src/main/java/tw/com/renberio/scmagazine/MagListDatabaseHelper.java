package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of MagListDAO (cached book list per year) and creates its table from the
 * CREATE statement that MagListDAO holds.
 */
public class MagListDatabaseHelper extends SQLiteOpenHelper {

    public MagListDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MagListDAO.CREATE_MAG_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
