package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of ReadingBookmarkDAO (bookmarks and bookmarked sentences) and creates its
 * tables from the CREATE statements that ReadingBookmarkDAO holds.
 */
public class ReadingBookmarkDatabaseHelper extends SQLiteOpenHelper {

    public ReadingBookmarkDatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingBookmarkDAO.CREATE_BOOKMARK_INDEX_TABLE);
        db.execSQL(ReadingBookmarkDAO.CREATE_BOOKMARK_TEXT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
