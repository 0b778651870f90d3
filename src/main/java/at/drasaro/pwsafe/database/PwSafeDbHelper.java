/*
 * Opens the app's SQLite file with three tables: a for entries, g for accounts and r for
 * categories. onCreate builds the current schema (version 4) and seeds default categories.
 * onUpgrade brings older files to the same columns in steps keyed on the old version.
 */
package at.drasaro.pwsafe.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import at.drasaro.pwsafe.R;

public class PwSafeDbHelper extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "o";
    private final static int DATABASE_VERSION = 4;
    private static final String logTag = "a";
    private static final String CREATE_TABLE_PASSWORDS = "create table a(b text primary key not null, c text not null, q text, d text not null, e text, f text, p integer);";
    private static final String CREATE_TABLE_ACCOUNTS = "create table g(h text primary key not null, i text not null, j text, k text, l integer, m integer, n integer);";
    private static final String CREATE_TABLE_CATEGORIES = "create table r(s integer primary key autoincrement not null, t text not null, u integer, v text);";
    /**
     * Kept so category names can be read from resources when seeding, both at creation and when
     * upgrading from version 1.
     */
    private Context context;

    public PwSafeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    private void insertCategories(SQLiteDatabase database) {
        String[] categories = context.getResources().getStringArray(R.array.categories);
        // Colors pair with names by index, so the categories array may hold at most four names;
        // the first name gets gray, the second red, and so on.
        int[] colors = new int[]{Color.GRAY, Color.RED, Color.BLUE, Color.GREEN};

        for (int i = 0; i < categories.length; i++) {
            database.execSQL(String.format("INSERT INTO r(t, u) VALUES ('%s', %d)", categories[i], colors[i]));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(logTag, "creating with: " + CREATE_TABLE_ACCOUNTS);

        database.execSQL(CREATE_TABLE_PASSWORDS);
        database.execSQL(CREATE_TABLE_ACCOUNTS);
        database.execSQL(CREATE_TABLE_CATEGORIES);

        insertCategories(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion + "!");

        if (newVersion > oldVersion) {
            // From version 1, table r is created whole with its newest definition, already
            // including v. Existing entries get p set to 1.
            if (oldVersion == 1) {
                database.execSQL("ALTER TABLE a " +
                        "ADD COLUMN p INTEGER DEFAULT 1");
                database.execSQL(CREATE_TABLE_CATEGORIES);
                insertCategories(database);
            }

            // Versions 1 and 2 lack column q, so a version 1 file runs this block as well as the
            // one above.
            if (oldVersion < 3) {
                database.execSQL("ALTER TABLE a " +
                        "ADD COLUMN q TEXT");
            }

            // Version 1 is left out because its r was just created with v. For example, a version
            // 3 file runs only this block.
            if (oldVersion == 2 || oldVersion == 3) {
                database.execSQL("ALTER TABLE r " +
                        "ADD COLUMN v TEXT");
            }
        }
    }
}
