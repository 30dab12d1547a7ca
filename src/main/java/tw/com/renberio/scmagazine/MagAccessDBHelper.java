package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of MagAccessDAO (book download and open log) and creates its table from the
 * CREATE statement that MagAccessDAO holds.
 */
public class MagAccessDBHelper extends SQLiteOpenHelper {

    public MagAccessDBHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MagAccessDAO.CREATE_ACCESS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
