/*
 * Gives ReadingProgressDAO its SQLite connection. The first getWritableDatabase call on a new
 * database file runs onCreate, which builds the table from the DAO's CREATE statement.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the reading progress database and creates its table.
 */
public class ReadingProgressDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number would run onUpgrade, which does nothing, so the existing table and rows
     * would stay as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public ReadingProgressDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingProgressDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
