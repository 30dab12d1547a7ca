package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of MagFuncUsageDAO (reading usage log) and creates its table from the CREATE
 * statement that MagFuncUsageDAO holds.
 */
public class MagFuncUsageDBHelper extends SQLiteOpenHelper {

    public MagFuncUsageDBHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MagFuncUsageDAO.CREATE_USAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
