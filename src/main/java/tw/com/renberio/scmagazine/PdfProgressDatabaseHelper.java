package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of PdfProgressDAO (PDF playback time per track) and creates its table from
 * the CREATE statement that PdfProgressDAO holds.
 */
public class PdfProgressDatabaseHelper extends SQLiteOpenHelper {

    public PdfProgressDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PdfProgressDAO.CREATE_PROGRESS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
