/*
 * Robolectric tests that drive ActPwSafeMain after a fresh registration: categories are added,
 * renamed, recoloured and deleted through the screens and dialogs, and the effects are checked in
 * the lists and in PasswordManager. Each test then exits and logs in again with the same tag to
 * see that the changes were saved. The counts start from the four categories that a new account
 * has, as the asserted 5 after one addition and 6 after two show.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.PasswordManager;

public class CategoriesTest extends PwSafeTestSupport {

    /** Picks a colour on the wheel: a touch on the ring, then a tap on the centre. */
    private void pickColor(ActivityController<ActPwSafeMain> main, View icon, float ringX) {
        icon.performClick();
        settle();
        // The wheel is the first child of the picker fragment's view.
        View wheel = ((ViewGroup) dialog(main.get(), "frag_color_picker").getView()).getChildAt(0);
        // All four events carry the same time and y = 100; the last pair lands at x = 100, which
        // the test treats as the centre.
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ringX, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, ringX, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        settle();
    }

    /**
     * Needs frag_edit_category already shown; sets the name, picks the colour, then presses the
     * positive button.
     */
    private void saveCategory(ActivityController<ActPwSafeMain> main, String name, float ringX) {
        DialogFragment edit = dialog(main.get(), "frag_edit_category");
        View view = edit.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.ETCategoryName)).setText(name);
        pickColor(main, view.findViewById(R.id.IBCategoryIcon), ringX);
        click(edit, DialogInterface.BUTTON_POSITIVE);
    }

    private Category find(String name) {
        for (Category category : PasswordManager.getInstance().getCategories()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        // Null when no category has this name, which is how deletions are asserted.
        return null;
    }

    @Test
    public void categoryIsAddedWithColourEditedAndDeleted() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        navigate(main, R.id.nav_categories);
        main.get().findViewById(R.id.fabButton).performClick();
        settle();
        DialogFragment edit = dialog(main.get(), "frag_edit_category");
        // Saving is refused first for an empty name, then, once named, for a missing colour.
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.get().getString(R.string.maynotbeempty), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.getDialog().findViewById(R.id.ETCategoryName)).setText("Work");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.get().getString(R.string.choose_color_warning), ShadowToast.getTextOfLatestToast());
        saveCategory(main, "Work", 184);
        // A touch 84 to the right of the centre, at x = 184, gives red.
        assertEquals(Color.RED, find("Work").getColor());
        RecyclerView list = list(main.get(), R.id.content_frame);
        // Four seeded categories plus Work make 5, with Work last at index 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Work", text(item(list, 4), R.id.TVCategoryName));

        item(list, 4).performClick();
        settle();
        // Mirrored 84 to the left, x = 16, gives green; after the rename Job moves up from index 4
        // to 3, so the row order depends on the name.
        saveCategory(main, "Job", 100 - 84);
        assertEquals("Job", text(item(list, 3), R.id.TVCategoryName));
        assertEquals(Color.GREEN, find("Job").getColor());

        item(list, 3).performClick();
        settle();
        edit = dialog(main.get(), "frag_edit_category");
        ((EditText) edit.getDialog().findViewById(R.id.ETCategoryName)).setText("Office");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Office", text(item(list, 3), R.id.TVCategoryName));

        main.get().exitApp();
        ActivityController<ActPwSafeMain> again = relogin(TAG, null);
        assertEquals(Color.GREEN, find("Office").getColor());
        navigate(again, R.id.nav_categories);
        // Deleting Office from the categories screen takes the list back to its 4 rows.
        act(again.get(), 3, "Delete");
        list = list(again.get(), R.id.content_frame);
        click(dialog(again.get(), "frag_delete_categories"), DialogInterface.BUTTON_POSITIVE);
        assertNull(find("Office"));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void deletingCategoriesRefusesTheFirstAndMovesEntries() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Bank", "secret2", null, 2);
        navigate(main, R.id.nav_categories);
        RecyclerView list = list(main.get(), R.id.content_frame);
        item(list, 2).performLongClick();
        item(list, 1).performClick();
        // The batch is refused as a whole while it includes General, and all 4 rows stay.
        clickText(main.get(), "Delete");
        assertEquals("The category General cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getItemCount());

        item(list, 2).performClick();
        item(list, 0).performClick();
        clickText(main.get(), "Delete");
        settle();
        click(dialog(main.get(), "frag_delete_categories"), DialogInterface.BUTTON_POSITIVE);
        // Two categories go, leaving 2 rows, and both entries end up in General rather than being
        // deleted.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, find("General").getPasswords().size());

        navigate(main, R.id.nav_overview);
        RecyclerView overview = list(main.get(), R.id.content_frame);
        assertEquals("General", text(item(overview, 0), R.id.TVCategoryName));
        // The overview shows the moved entries under General.
        assertEquals("Contains 2 passwords", text(item(overview, 0), R.id.TVCategorySubText));

        main.get().exitApp();
        relogin(TAG, null);
        // The move is still there after logging in again.
        assertEquals(2, find("General").getPasswords().size());
    }

    @Test
    public void twoNewCategoriesKeepTheirOwnIds() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        navigate(main, R.id.nav_categories);
        main.get().findViewById(R.id.fabButton).performClick();
        settle();
        saveCategory(main, "Travel", 184);
        main.get().findViewById(R.id.fabButton).performClick();
        settle();
        saveCategory(main, "Hobby", 16);
        // Two categories created one after the other in one session get distinct ids, and both
        // survive a new login: 4 seeded plus 2 make 6.
        assertNotEquals(find("Travel").getId(), find("Hobby").getId());

        main.get().exitApp();
        relogin(TAG, null);
        assertNotNull(find("Travel"));
        assertNotNull(find("Hobby"));
        assertEquals(6, PasswordManager.getInstance().getCategories().size());
    }

    @Test
    public void deletingFromTheOverviewDeletesTheEntries() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Bank", "secret2", null, 2);
        // Deleting from the overview removes the entries of row 0 instead of moving them: one of 2
        // entries remains.
        act(main.get(), 0, "Delete");
        RecyclerView overview = list(main.get(), R.id.content_frame);
        click(dialog(main.get(), "frag_delete_categories"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, overview.getAdapter().getItemCount());
        assertEquals(1, PasswordManager.getInstance().getEntryCount());
        addEntry(main, "Chat", "secret3", null, 3);
        assertEquals(2, PasswordManager.getInstance().getEntryCount());

        main.get().exitApp();
        relogin(TAG, null);
        assertEquals(2, PasswordManager.getInstance().getEntryCount());
        // The count of 4 shows that the category itself is kept; only its entries went.
        assertEquals(4, PasswordManager.getInstance().getCategories().size());
    }
}
