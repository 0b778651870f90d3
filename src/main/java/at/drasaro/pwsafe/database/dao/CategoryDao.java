/*
 * Maps rows of table r to Category objects: numeric id s, name t, color u and owning account v.
 * saveCategory is the one public write path; it looks up the id, then picks the private insert or
 * update. Reads return an empty or partial list on errors instead of throwing.
 */
package at.drasaro.pwsafe.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryDao {
    private static final String logTag = CategoryDao.class.getSimpleName().toUpperCase();

    /**
     * v is null for the categories seeded when the database is created, so accountId can come back
     * null.
     */
    private Category readCategory(Cursor cursor) {
        Category model = new Category();
        model.setId(cursor.getInt(cursor.getColumnIndex("s")));
        model.setName(cursor.getString(cursor.getColumnIndex("t")));
        model.setColor(cursor.getInt(cursor.getColumnIndex("u")));
        model.setAccountId(cursor.getString(cursor.getColumnIndex("v")));
        return model;
    }

    /**
     * A new category (id 0) is inserted without s, so SQLite gives it its id. On success the new
     * row id is written back into the item so the caller can use it.
     */
    private boolean insertCategory(SQLiteDatabase database, Category item) {
        boolean result = false;

        ContentValues values = item.toContentValues();
        if (item.getId() == 0) {
            values.remove("s");
        }

        long inserted = database.insert("r", null, values);

        // a failed insert falls back to id 1
        if (inserted != -1) {
            result = true;
            item.setId(inserted);
        } else {
            item.setId(1);
        }

        return result;
    }

    private boolean updateCategory(SQLiteDatabase database, Category item) {
        boolean result = false;
        ContentValues values = item.toContentValues();

        long updated = database.update("r", values, "s = ?", new String[]{String.valueOf(item.getId())});

        if (updated != -1) {
            result = true;
        }

        return result;
    }

    /**
     * No ordering is requested, so the list keeps whatever order SQLite returns.
     */
    public List<Category> getAllCategories(SQLiteDatabase database) {
        List<Category> categories = new ArrayList<>();

        Cursor cursor = database.query("r",
                new String[]{"*"},
                null,
                null,
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    Category category = readCategory(cursor);
                    Log.i(logTag, category.toString());
                    categories.add(category);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception mid-read keeps the categories read so far, and the cursor is still
            // closed in finally.
            Log.e(logTag, "Could not load categories, due to " + e.getMessage());
        } finally {
            cursor.close();
        }

        return categories;
    }

    /**
     * True only if a row with this id existed.
     */
    public boolean deleteCategory(SQLiteDatabase database, long id) {
        boolean result = false;

        long deleted = database.delete("r", "s = ?", new String[]{String.valueOf(id)});

        if (deleted > 0) {
            result = true;
        }

        return result;
    }

    public boolean deleteCategoriesByAccount(SQLiteDatabase database, Account acc) {
        boolean result = false;

        if (acc == null) {
            return result;
        }

        // Rows with no owner in v, such as the seeded defaults, are removed together with the
        // account's own rows.
        int deleted = database.delete("r", "v = ? OR v is null", new String[]{acc.getId()});

        if (deleted > 0) {
            result = true;
        }

        return result;
    }

    public boolean saveCategory(SQLiteDatabase database, Category item) {
        boolean result;

        // The numeric id is concatenated into the selection. For example, id 0 matches no row
        // because autoincrement ids start at 1, so a new category goes to insertCategory.
        Cursor cursor = database.query("r",
                new String[]{"*"},
                "s = " + item.getId(),
                null,
                null,
                null,
                null);

        if (cursor.getCount() <= 0) {
            result = insertCategory(database, item);
        } else {
            result = updateCategory(database, item);
        }

        cursor.close();

        return result;
    }
}
