/*
 * Maps rows of table g to Account objects and back. Each method uses an open database from the
 * caller and closes any cursor it opens. An insert reads the stored row back, so the caller gets
 * what was saved. Update and delete report success by the number of affected rows.
 */
package at.drasaro.pwsafe.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.drasaro.pwsafe.model.Account;

public class AccountDao {
    private final String logTag = AccountDao.class.getSimpleName();

    /**
     * With hasKey false only the three login flags are read, and the id and keys stay unset. Flags
     * are stored as integers, so only 1 counts as true.
     */
    private Account readAccount(Cursor cursor, boolean hasKey) {
        Account resultAccount = new Account();

        if (hasKey) {
            resultAccount.setId(cursor.getString(cursor.getColumnIndex("h")));
            resultAccount.setOrigKey(cursor.getString(cursor.getColumnIndex("i")));

            resultAccount.setBackupKey1(cursor.getString(cursor.getColumnIndex("j")));
            resultAccount.setBackupKey2(cursor.getString(cursor.getColumnIndex("k")));
        }

        resultAccount.setAdvancedLogin(cursor.getInt(cursor.getColumnIndex("l")) == 1);
        resultAccount.setAdvancedLoginBackup1(cursor.getInt(cursor.getColumnIndex("m")) == 1);
        resultAccount.setAdvancedLoginBackup2(cursor.getInt(cursor.getColumnIndex("n")) == 1);

        return resultAccount;
    }

    /**
     * Advanced login defaults to on.
     */
    public Account insertAccount(SQLiteDatabase database, String accountId, String origKey) {
        return insertAccount(database, accountId, origKey, true);
    }

    public Account insertAccount(SQLiteDatabase database, String accountId, String origKey, boolean advancedLogin) {
        ContentValues values = new ContentValues();
        values.put("h", accountId);
        values.put("i", origKey);
        // SQLite stores a boolean as 1 or 0, which matches the == 1 check in readAccount.
        values.put("l", advancedLogin);

        long result = database.insert("g", null, values);

        Account account = null;

        // insert returns -1 on failure, for example a duplicate id in primary key h. Then no read
        // is done and null is returned.
        if (result != -1) {
            Cursor cursor = database.query("g",
                    new String[]{"*"},
                    "h = ? ",
                    new String[]{accountId},
                    null,
                    null,
                    null);

            // The row was just inserted under this id, so the cursor is expected to hold exactly
            // one row.
            cursor.moveToFirst();
            account = readAccount(cursor, true);
            cursor.close();
        }

        return account;
    }

    /**
     * Checks whether at least one account exists in the database.
     * @return true if at least one account entry exists
     */
    public boolean hasAccounts(SQLiteDatabase database) {
        boolean result = false;
        Cursor cursor = database.rawQuery("SELECT COUNT(1) FROM g", null);

        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            result = true;
        }

        cursor.close();

        return result;
    }

    public boolean updateAccount(SQLiteDatabase database, Account account) {
        boolean result;
        ContentValues values = account.toContentValues();

        // Rows are matched on the account id; the columns written come from
        // Account.toContentValues.
        int updated = database.update("g", values, "h = ? ", new String[]{account.getId()});

        // False when no row has that id.
        result = updated > 0;

        return result;
    }

    /**
     * Returns whichever row SQLite yields first from this unordered query, or null when g is
     * empty.
     */
    public Account getFirstAccount(SQLiteDatabase database) {
        Account resultAccount = null;
        Cursor cursor = database.query("g",
                new String[]{"*"},
                null,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();

        if (cursor.moveToFirst()) {
            resultAccount = readAccount(cursor, true);
        }

        cursor.close();

        return resultAccount;
    }

    public boolean deleteAccount(SQLiteDatabase database, Account acc) {
        boolean result = false;

        // A null account counts as nothing deleted.
        if (acc == null) {
            return result;
        }

        String id = acc.getId();
        Log.i(logTag, "Account deleted with id: " + id);
        int deleted = database.delete("g", "h = ?", new String[]{id});

        if (deleted > 0) {
            result = true;
        }

        return result;
    }
}
