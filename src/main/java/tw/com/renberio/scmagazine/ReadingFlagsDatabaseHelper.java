package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of ReadingFlagsDAO (reading flags per track) and creates its table from the
 * CREATE statement that ReadingFlagsDAO holds.
 */
public class ReadingFlagsDatabaseHelper extends SQLiteOpenHelper {

    public ReadingFlagsDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingFlagsDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
