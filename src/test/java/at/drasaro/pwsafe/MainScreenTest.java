/*
 * Drives the main screen end to end through the helpers of PwSafeTestSupport: each test registers
 * TAG on a fresh start screen, then adds entries through the input screen and checks the overview,
 * the per-category lists, the password dialog, the drawer and the close paths. Spinner positions
 * 1, 2 and 3 are expected to land in the Email, Banking and Social categories. Steps that start
 * background work are followed by settle(), and results of child screens reach the main screen
 * only through returnResult, so an assertion placed before those calls sees stale views.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import at.drasaro.pwsafe.activities.ActAbout;
import at.drasaro.pwsafe.activities.ActPasswordInput;
import at.drasaro.pwsafe.activities.ActPwSafeStart;
import at.drasaro.pwsafe.activities.ActSettings;
import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.fragments.CategoryFragment;
import at.drasaro.pwsafe.fragments.CategoryListFragment;
import at.drasaro.pwsafe.fragments.PasswordListFragment;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.PasswordManager;

public class MainScreenTest extends PwSafeTestSupport {

    @Test
    public void overviewShowsStartHintThenCategoriesWithCounts() {
        // Registering with "none" ticks the no-PIN box, so the main screen opens on an empty safe
        // with the start hint shown.
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        View overview = main.get().getFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(View.VISIBLE, overview.findViewById(R.id.LLStartHintContainer).getVisibility());

        // Three entries in two categories: Mail and Post at position 1, Bank at position 2.
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Bank", "secret2", null, 2);
        addEntry(main, "Post", "secret3", null, 1);
        // One entry is enough to hide the hint; the same overview view is read again, so its
        // visibility must change in place.
        assertEquals(View.GONE, overview.findViewById(R.id.LLStartHintContainer).getVisibility());
        RecyclerView list = list(main.get(), R.id.content_frame);
        // Only categories holding entries are listed, giving 2 rows; Banking is expected first
        // with 1 password, and the second row holds Mail and Post, so its text takes the plural
        // form.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Banking", text(item(list, 0), R.id.TVCategoryName));
        assertEquals("Contains 1 password", text(item(list, 0), R.id.TVCategorySubText));
        assertEquals("Contains 2 passwords", text(item(list, 1), R.id.TVCategorySubText));
    }

    @Test
    public void categoryOpensItsListAndBackReturns() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        // Position 0 is the only category row, Email; tapping it swaps the content frame for that
        // category's entry list and sets the title.
        tap(main.get(), 0);
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof PasswordListFragment);
        assertEquals("Email", main.get().getSupportActionBar().getTitle());
        assertEquals("Mail", text(item(list(main.get(), R.id.content_frame), 0), R.id.TVLabel));

        // Back from an entry list must restore the overview rather than leave the activity.
        main.get().onBackPressed();
        settle();
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryFragment);
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void addRefusesEmptyFieldsAndDuplicateLabelsAndGenerates() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        main.get().findViewById(R.id.fabButton).performClick();
        ActPasswordInput input = Robolectric.buildActivity(ActPasswordInput.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();

        // An empty password is refused with the maynotbeempty toast and nothing is saved.
        fill(input, "Other", "", null, 0);
        shadowOf(input).clickMenuItem(R.id.save_pw);
        assertEquals(input.getString(R.string.maynotbeempty), ShadowToast.getTextOfLatestToast());

        // A non-empty password with the existing label Mail is refused with the allreadyexists
        // toast.
        fill(input, "Mail", "x", null, 0);
        shadowOf(input).clickMenuItem(R.id.save_pw);
        assertEquals(input.getString(R.string.allreadyexists), ShadowToast.getTextOfLatestToast());

        EditText password = input.findViewById(R.id.ETPassword);
        // The show button toggles between plain text and the password variation; a second click
        // must restore the masked type.
        input.findViewById(R.id.BtnShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        input.findViewById(R.id.BtnShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // Generating fills the field with 8 to 16 characters; since no save succeeded, the count
        // stays at the one entry added before.
        input.findViewById(R.id.BtnGeneratePW).performClick();
        String generated = ((EditText) input.findViewById(R.id.ETPassword)).getText().toString();
        assertTrue(generated.length() >= 8 && generated.length() <= 16);
        assertEquals(1, PasswordManager.getInstance().getEntryCount());
    }

    @Test
    public void entryIsShownDecrypted() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        addEntry(main, "Mail", "secret1", "me@example.org", 1);
        // Category index 1 holds the entry; its stored password differs from the plain text, so
        // the model keeps it encrypted under the PIN.
        assertFalse("secret1".equals(PasswordManager.getInstance().getCategories().get(1).getPasswords().get(0).getPassword()));
        // The first tap opens the category, the second opens the entry, which shows the password
        // dialog with decrypted values.
        tap(main.get(), 0);
        tap(main.get(), 0);
        assertEquals("secret1", shown(main.get(), R.id.TVSPPassword));
        // After recreation the dialog must come back with the same decrypted texts.
        main.recreate();
        assertEquals("secret1", shown(main.get(), R.id.TVSPPassword));
        assertEquals("me@example.org", shown(main.get(), R.id.TVSPUsername));
    }

    @Test
    public void entryIsEditedAndMovedToAnotherCategory() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        tap(main.get(), 0);
        act(main.get(), 0, "Edit");
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        // Editing is expected to send mode 1; getIntExtra falls back to 0 when the extra is
        // missing, which fails here.
        assertEquals(1, request.getIntExtra("mode", 0));
        ActPasswordInput input = Robolectric.buildActivity(ActPasswordInput.class, request).setup().get();
        assertEquals("secret1", ((EditText) input.findViewById(R.id.ETPassword)).getText().toString());
        // Position 3 moves the entry to Social along with a new label and password.
        fill(input, "Mail 2", "secret2", null, 3);
        shadowOf(input).clickMenuItem(R.id.save_pw);
        settle();
        returnResult(main, request, input);

        // Logging in again with a null pin skips the PIN dialog, since the tag was registered
        // without one, and shows only what was persisted.
        main.get().exitApp();
        ActivityController<ActPwSafeMain> again = relogin(TAG, null);
        RecyclerView overview = list(again.get(), R.id.content_frame);
        // One entry in one category proves the edit moved the entry rather than copying it.
        assertEquals(1, PasswordManager.getInstance().getEntryCount());
        assertEquals(1, overview.getAdapter().getItemCount());
        assertEquals("Social", text(item(overview, 0), R.id.TVCategoryName));
        tap(again.get(), 0);
        tap(again.get(), 0);
        assertEquals("secret2", shown(again.get(), R.id.TVSPPassword));
    }

    @Test
    public void editLeftWithoutSavingKeepsTheEntryEncrypted() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Cloud", "cl0ud-1", "cloudy", 1);
        tap(main.get(), 0);
        act(main.get(), 0, "Edit");
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        ActPasswordInput input = Robolectric.buildActivity(ActPasswordInput.class, request).setup().get();
        // Back without saving still finishes the input screen, and its result is handed over like
        // a saved one.
        input.onBackPressed();
        returnResult(main, request, input);
        // The entry must remain encrypted in the model after the edit screen decrypted it for
        // display.
        Password entry = PasswordManager.getInstance().getCategories().get(1).getPasswords().get(0);
        assertNotEquals("cl0ud-1", entry.getPassword());
        assertNotEquals("cloudy", entry.getUsername());
        tap(main.get(), 0);
        assertEquals("cl0ud-1", shown(main.get(), R.id.TVSPPassword));
        assertEquals("cloudy", shown(main.get(), R.id.TVSPUsername));
    }

    @Test
    public void selectedEntriesAreDeleted() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Post", "secret2", null, 1);
        tap(main.get(), 0);
        RecyclerView entries = list(main.get(), R.id.content_frame);
        // A long press starts selecting with item 0; a plain click while selecting adds item 1
        // instead of opening it.
        item(entries, 0).performLongClick();
        item(entries, 1).performClick();
        // Delete is an action-mode item found by its text; settle lets the confirmation dialog
        // appear before it is looked up.
        clickText(main.get(), "Delete");
        settle();
        click(dialog(main.get(), "fragment_delete"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, PasswordManager.getInstance().getEntryCount());
        // With its category emptied, the content frame falls back to the overview.
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryFragment);

        main.get().exitApp();
        relogin(TAG, null);
        assertEquals(0, PasswordManager.getInstance().getEntryCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void wideScreenOpensTheListBesideTheOverview() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Bank", "secret2", null, 2);
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryFragment);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.sub_frame).getVisibility());
        // Without any tap, sub_frame already shows the first overview row, Banking, so its first
        // label is Bank.
        assertEquals("Bank", text(item(list(main.get(), R.id.sub_frame), 0), R.id.TVLabel));

        // Tapping the second row, Email, replaces only the side list.
        tap(main.get(), 1);
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryFragment);
        assertEquals("Mail", text(item(list(main.get(), R.id.sub_frame), 0), R.id.TVLabel));
    }

    @Test
    public void drawerOpensSettingsAndAbout() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        navigate(main, R.id.nav_settings);
        assertEquals("Passwords: 0", text(main.get().findViewById(R.id.navigation_view), R.id.TVPasswordsSum));
        assertEquals(ActSettings.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        navigate(main, R.id.nav_about);
        assertEquals(ActAbout.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // The categories item replaces the content frame, unlike settings and about, which start
        // activities.
        navigate(main, R.id.nav_categories);
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof CategoryListFragment);
    }

    @Test
    public void idleTimeoutCountsDownToTheStartScreen() throws InterruptedException {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        // A timeout of 0 makes the close timer fire at once; it runs off the main thread, hence
        // the real sleeps below.
        app.getCloseTimer().setTimeoutSeconds(0);
        app.getCloseTimer().start();
        // Polls up to 50 times at 100 ms, about five seconds, settling each time so the timer's
        // work on the main thread can show the auto-close dialog.
        for (int i = 0; i < 50 && dialog(main.get(), "frag_autoClose") == null; i++) {
            Thread.sleep(100);
            settle();
        }
        assertNotNull(dialog(main.get(), "frag_autoClose"));
        // Six seconds of virtual time let the dialog's countdown end, after which the main screen
        // finishes and relaunches the start screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(main.get().isFinishing());
        assertEquals(ActPwSafeStart.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeAndDoubleBackEndTheApp() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        // Closing finishes the screen and tears down the password manager, so the next step needs
        // a new login.
        shadowOf(main.get()).clickMenuItem(R.id.close);
        assertTrue(main.get().isFinishing());
        assertFalse(PasswordManager.isInitialized());

        ActivityController<ActPwSafeMain> again = relogin(TAG, null);
        // The first back only arms the exit; the second finishes the screen.
        again.get().onBackPressed();
        assertFalse(again.get().isFinishing());
        again.get().onBackPressed();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void aboutShowsVersionAndYear() {
        register(TAG, "none");
        ActAbout about = Robolectric.buildActivity(ActAbout.class).setup().get();
        assertEquals("Version 1.0", text(about.getWindow().getDecorView(), R.id.TVVersion));
        // The expected year is read at run time from the test machine's clock.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR), text(about.getWindow().getDecorView(), R.id.AboutDate));
        assertEquals("Developers", text(about.findViewById(R.id.card_01), R.id.tv_title));
    }

    @Test
    public void returningWithoutAResultRelaunchesTheStartScreen() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        // Returning after a stop with no child result ends the session: the main screen finishes
        // and starts the start screen again.
        main.pause().stop().restart();
        assertTrue(main.get().isFinishing());
        assertEquals(ActPwSafeStart.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
