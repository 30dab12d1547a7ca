package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of TeachingProgressDAO (teaching progress) and creates its table from the
 * CREATE statement that TeachingProgressDAO holds.
 */
public class TeachingProgressDatabaseHelper extends SQLiteOpenHelper {

    public TeachingProgressDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TeachingProgressDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
