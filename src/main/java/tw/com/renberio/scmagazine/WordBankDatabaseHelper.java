/*
 * Opens the word bank database file named by the caller at schema version 1 and, on first
 * creation, runs WordBankDAO's CREATE statement to make its single table.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The word bank file ("wordbank.sqlite") with its one table, WordBankDAO.CREATE_WORDBANK_TABLE.
 */
public class WordBankDatabaseHelper extends SQLiteOpenHelper
{
    public WordBankDatabaseHelper(Context context, String name)
    {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(WordBankDAO.CREATE_WORDBANK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
