package at.drasaro.pwsafe.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of table a, where b is the entry id and column c holds the password in
 * encrypted form.
 */
public class PasswordDao {
    private final String logTag = PasswordDao.class.getSimpleName();

    /**
     * Each read decrypts c through PasswordManager, so getAllPasswords decrypts every entry.
     * Column p is read as the category, the same column setPasswordsCategory rewrites.
     */
    private Password readPassword(Cursor cursor) {
        String decryptedPW = PasswordManager.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("c")));

        final Password password = new Password(
                decryptedPW,
                cursor.getString(cursor.getColumnIndex("d")),
                cursor.getString(cursor.getColumnIndex("f")));

        password.setId(cursor.getString(cursor.getColumnIndex("b")));
        password.setUsername(cursor.getString(cursor.getColumnIndex("q")));
        password.setNote(cursor.getString(cursor.getColumnIndex("e")));
        password.setCategory(cursor.getInt(cursor.getColumnIndex("p")));
        return password;
    }

    /**
     * Inserts when no row has the entity's id, otherwise updates it. labelEncrypted goes to
     * toContentValues, which stores such a label as it is. The entity is returned as passed in.
     */
    public Password savePassword(SQLiteDatabase database, Password entity, boolean labelEncrypted) {
        String id = entity.getId();
        Cursor cursor = database.query("a",
                new String[]{"*"},
                "b = ? ",
                new String[]{id},
                null,
                null,
                null);

        ContentValues contentValues = entity.toContentValues(labelEncrypted);

        if (cursor.getCount() == 0) {
            Log.i(logTag, "creating new password because it does not yet exist.");
            database.insert("a", null, contentValues);
        } else {
            database.update("a", contentValues, "b = ? ", new String[]{id});
        }

        cursor.close();

        return entity;
    }

    /**
     * Errors while reading are logged and the list holds the entries read up to that point. The
     * cursor is closed either way.
     */
    public List<Password> getAllPasswords(SQLiteDatabase database) {
        List<Password> pwList = new ArrayList<>();
        Cursor cursor = database.query("a",
                new String[]{"*"},
                null,
                null,
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                Password password;
                do {
                    password = readPassword(cursor);
                    Log.d(logTag, password.toString());
                    //add to entry list
                    pwList.add(password);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(logTag, "DB ERROR OCCURED, due to " + e.getMessage());
        } finally {
            cursor.close();
        }

        return pwList;
    }

    /**
     * Moves every entry whose id is in ids to the given category. One placeholder is built per
     * id, e.g. three ids give "(?,?,?)".
     */
    public void setPasswordsCategory(SQLiteDatabase db, List<String> ids, long category) {
        String inClause = "(";

        for (int i = 0; i < ids.size(); i++) {
            inClause += "?";

            if (i != ids.size() - 1) {
                inClause += ",";
            }
        }

        inClause += ")";

        // ids are bound as arguments
        ContentValues values = new ContentValues();
        values.put("p", category);
        db.update("a", values, "b IN " + inClause, ids.toArray(new String[ids.size()]));
    }

    public boolean deletePasswords(SQLiteDatabase db, List<String> ids) {
        boolean result = false;
        String args[] = ids.toArray(new String[ids.size()]);

        // ids must not be empty, or the array length is -1 and construction throws. Each of the
        // n-1 NUL chars becomes "?," before a final "?", e.g. three ids give "?,?,?".
        char[] bindChars = new char[args.length - 1];
        String inClause = new String(bindChars).replace("\0", "?,") + "?";
        inClause = "CAST(b AS TEXT) IN (" + inClause + ")";

        int deleted = db.delete("a", inClause, args);

        if (deleted != 0) {
            result = true;
        }

        return result;
    }

    public boolean deletePassword(SQLiteDatabase database, String id) {
        boolean result = false;

        int deleted = database.delete("a", "b = ? ", new String[]{id});

        if (deleted != 0) {
            result = true;
        }

        return result;
    }

    /**
     * Deletes every entry whose column f equals the account id. Returns false for a null account
     * or when nothing matched.
     */
    public boolean deletePasswordsByAccount(SQLiteDatabase database, Account acc) {
        boolean result = false;

        if (acc == null) {
            return result;
        }

        int deleted = database.delete("a", "f = ?", new String[]{acc.getId()});

        if (deleted > 0) {
            result = true;
        }

        return result;
    }
}
