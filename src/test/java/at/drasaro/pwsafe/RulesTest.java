/*
 * Checks rules below the screens directly: password generation, initials, import of version-one
 * account JSON, the database upgrade from version one, bulk deletes through PasswordDao and the
 * selection state of PasswordListAdapter. The account test initializes PasswordManager before
 * building an Account, and the database tests open PwSafeDbHelper on the test application.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import at.drasaro.pwsafe.adapters.PasswordListAdapter;
import at.drasaro.pwsafe.database.PwSafeDbHelper;
import at.drasaro.pwsafe.database.dao.PasswordDao;
import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.Initials;
import at.drasaro.pwsafe.util.PasswordGenerator;
import at.drasaro.pwsafe.util.PasswordManager;

/** The rules under the screens: generator, initials, account records, schema upgrade, deletes and selection. */
public class RulesTest extends PwSafeTestSupport {

    /**
     * Counts how many characters of chars occur in of, so a generated password can be checked
     * class by class.
     */
    private static int count(char[] chars, String of) {
        int n = 0;
        for (char c : chars) {
            n += of.indexOf(c) >= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void generatorKeepsItsPolicyAndRefusesImpossibleOnes() {
        // With the first two arguments both 10 the length is exactly 10, and the assertions expect
        // 3 upper-case letters, 2 digits and 1 listed symbol, matching the last three arguments.
        char[] password = PasswordGenerator.generate(10, 10, 3, 2, 1);
        assertEquals(10, password.length);
        assertEquals(3, count(password, "ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        assertEquals(2, count(password, "0123456789"));
        assertEquals(1, count(password, "!@#$%^&*_=+-/"));
        // Both policies must throw: in the first, 9 exceeds 8; in the second, 2 + 2 + 1 = 5
        // required characters exceed 4.
        for (int[] policy : new int[][] {{9, 8, 0, 0, 0}, {4, 8, 2, 2, 1}}) {
            try {
                PasswordGenerator.generate(policy[0], policy[1], policy[2], policy[3], policy[4]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void initialsTakeTheFirstLetterOfEachWord() {
        // Hyphens and runs of spaces both split words and each first letter is upper-cased; a
        // leading space adds no empty word.
        assertEquals("FBB", Initials.getInitials("foo-bar  baz"));
        assertEquals("E", Initials.getInitials(" email"));
    }

    @Test
    public void accountOfVersionOneAttachesItsPasswordsAndOtherVersionsAreRefused() throws JSONException {
        JSONObject category = new JSONObject().put("version", 1).put("id", 7).put("name", "Old").put("color", 1);
        // Categories and passwords are nested as JSON strings, not objects; the password points to
        // category 7 and account a1.
        JSONObject password = new JSONObject().put("version", 1).put("id", "p1").put("password", "x")
                .put("label", "y").put("accountid", "a1").put("category", 7);
        JSONObject account = new JSONObject().put("version", 1).put("id", "a1").put("origkey", "k")
                .put("advanced_login", true).put("advanced_login_backup1", false).put("advanced_login_backup2", false)
                .put("categories", new JSONArray().put(category.toString()))
                .put("passwords", new JSONArray().put(password.toString()));
        // Constructing the account adds its category to the manager, so the manager is initialized
        // first and the new category is the last in its list.
        PasswordManager.getInstance().initialize(app);
        new Account(account);
        Category old = PasswordManager.getInstance().getCategories().get(PasswordManager.getInstance().getCategories().size() - 1);
        assertEquals("a1", old.getAccountId());
        assertEquals("p1", old.getPasswords().get(0).getId());
        try {
            // put changes the same object, so this is the valid account with only its version set
            // to 3, which must be refused.
            new Account(account.put("version", 3));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void databaseOfVersionOneIsUpgradedToTheCurrentSchema() {
        SQLiteDatabase old = app.openOrCreateDatabase("o", 0, null);
        // Builds the version-one tables a and g by hand; opening the helper afterwards runs its
        // upgrade.
        old.execSQL("create table a(b text primary key not null, c text not null, d text not null, e text, f text);");
        old.execSQL("create table g(h text primary key not null, i text not null, j text, k text, l integer, m integer, n integer);");
        old.setVersion(1);
        old.close();
        SQLiteDatabase upgraded = new PwSafeDbHelper(app).getWritableDatabase();
        // After the upgrade, a must have columns p and q and r must hold four rows with columns s
        // to v; a missing column makes rawQuery throw.
        Cursor entries = upgraded.rawQuery("select p, q from a", null);
        Cursor categories = upgraded.rawQuery("select s, t, u, v from r", null);
        assertEquals(4, categories.getCount());
        entries.close();
        categories.close();
        upgraded.close();
    }

    @Test
    public void severalEntriesAreDeletedAtOnce() {
        SQLiteDatabase database = new PwSafeDbHelper(app).getWritableDatabase();
        PasswordDao dao = new PasswordDao();
        for (String id : Arrays.asList("1", "2", "3")) {
            // Rows get ids 1 to 3, with placeholder values for the other required columns.
            database.execSQL("insert into a(b, c, d, p) values (?, 'c', 'd', 1)", new Object[] {id});
        }
        // Deleting ids 1 and 3 in one call must report success and leave only row 2.
        assertTrue(dao.deletePasswords(database, Arrays.asList("1", "3")));
        Cursor left = database.rawQuery("select b from a", null);
        assertTrue(left.moveToFirst());
        assertEquals("2", left.getString(0));
        assertFalse(left.moveToNext());
        left.close();
        database.close();
    }

    @Test
    public void selectionTogglesAndListsPositionsInOrder() {
        List<Password> items = Arrays.asList(new Password("a", "1"), new Password("b", "2"), new Password("c", "3"));
        PasswordListAdapter adapter = new PasswordListAdapter(app, items, 0);
        // Toggling 1 twice removes it again, and positions come back ascending although 2 was
        // selected before 0.
        adapter.toggleSelection(2);
        adapter.toggleSelection(0);
        adapter.toggleSelection(1);
        adapter.toggleSelection(1);
        assertEquals(Arrays.asList(0, 2), adapter.getSelectedPositions());
        assertEquals(2, adapter.getSelectedCount());
    }
}
