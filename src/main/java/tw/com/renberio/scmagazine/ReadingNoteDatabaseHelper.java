package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of ReadingNoteDAO (notes per track) and creates its table from the CREATE
 * statement that ReadingNoteDAO holds.
 */
public class ReadingNoteDatabaseHelper extends SQLiteOpenHelper {

    public ReadingNoteDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingNoteDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
