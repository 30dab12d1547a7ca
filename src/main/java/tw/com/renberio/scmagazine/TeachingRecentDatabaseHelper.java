package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of TeachingRecentDAO (latest teaching time) and creates its table from the
 * CREATE statement that TeachingRecentDAO holds.
 */
public class TeachingRecentDatabaseHelper extends SQLiteOpenHelper {

    public TeachingRecentDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TeachingRecentDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
