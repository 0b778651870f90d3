/*
 * Drives the settings screen through Robolectric and checks that each preference takes effect on
 * the rest of the app: generator length limits, list sort order, account export and import,
 * profile deletion, default category, auto-close time and the keyboard entry. Each test registers
 * a profile with a tag and a PIN (or "none" for no PIN) and opens settings from the main screen's
 * drawer. It clicks preferences by key and then hands the settings activity's result back to the
 * main screen. openSettings has to run before any step that uses request, since returnResult pairs
 * the result with that intent.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import at.drasaro.pwsafe.activities.ActPasswordInput;
import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.activities.ActPwSafeStart;
import at.drasaro.pwsafe.activities.ActSettings;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.PasswordManager;

public class SettingsTest extends PwSafeTestSupport {
    /**
     * The intent the main screen fired to open settings; each openSettings call overwrites it, so
     * returnResult always answers the latest one.
     */
    private Intent request;

    /**
     * Building the settings activity from the captured intent gives it the same extras the app
     * would pass, and settle lets pending work finish before the caller starts clicking.
     */
    private ActSettings openSettings(ActivityController<ActPwSafeMain> main) {
        navigate(main, R.id.nav_settings);
        request = shadowOf(main.get()).getNextStartedActivity();
        ActSettings settings = Robolectric.buildActivity(ActSettings.class, request).setup().get();
        settle();
        return settings;
    }

    /**
     * Finds the preference in the fragment in content_frame, then clicks the ListView row whose
     * item is that very object (compared by identity), so the normal click path runs and opens
     * dialogs or sub-screens as in the app.
     */
    private Preference clickPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, 0);
            }
        }
        settle();
        return preference;
    }

    /** Chooses a value in the dialog of a list preference. */
    private void choose(Activity settings, String key, String value) {
        // Opening the preference shows its list dialog; findIndexOfValue turns a stored value such
        // as "32" into the row position to click.
        ListPreference preference = (ListPreference) clickPreference(settings, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, preference.findIndexOfValue(value), 0);
        settle();
    }

    /** Exports the account, with the storage permission granted. */
    private void export(ActSettings settings) {
        // The grant is fed straight to the activity with request code 23 and a granted write
        // permission; the file check after export relies on this letting the export go ahead.
        clickPreference(settings, "pref_key_export_account");
        settings.onRequestPermissionsResult(23, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Imports the exported account, which returns to the start screen. */
    private void importAccount(ActivityController<ActPwSafeMain> main, ActSettings settings) {
        // Confirms the import dialog and returns the settings result to the main screen, which
        // then finishes.
        clickPreference(settings, "pref_key_import_account");
        click(dialog(settings, "frag_import"), DialogInterface.BUTTON_POSITIVE);
        returnResult(main, request, settings);
    }

    @Test
    public void generatorFollowsNewLengths() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        ActSettings settings = openSettings(main);
        // Enters the generator sub-screen; the first back press leaves it and the second leaves
        // settings.
        clickPreference(settings, "pref_key_generator_settings");
        choose(settings, "pref_max_length", "32");
        choose(settings, "pref_min_length", "16");
        settings.onBackPressed();
        settle();
        settings.onBackPressed();
        returnResult(main, request, settings);

        // The add button opens the password input screen, whose generated password must now be 16
        // to 32 characters long.
        main.get().findViewById(R.id.fabButton).performClick();
        ActPasswordInput input = Robolectric.buildActivity(ActPasswordInput.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        input.findViewById(R.id.BtnGeneratePW).performClick();
        int length = ((EditText) input.findViewById(R.id.ETPassword)).getText().length();
        assertTrue(length >= 16 && length <= 32);
    }

    @Test
    public void sortOrderReversesTheLists() {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", null, 1);
        addEntry(main, "Bank", "secret2", null, 2);
        ActSettings settings = openSettings(main);
        // A single click on the sort preference flips the order with no dialog, so Email now comes
        // before Banking.
        clickPreference(settings, "pref_key_sort");
        settings.onBackPressed();
        returnResult(main, request, settings);
        RecyclerView overview = list(main.get(), R.id.content_frame);
        assertEquals("Email", text(item(overview, 0), R.id.TVCategoryName));
        assertEquals("Banking", text(item(overview, 1), R.id.TVCategoryName));
    }

    @Test
    public void exportedProfileIsImportedAgain() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        addEntry(main, "Mail", "secret1", null, 1);
        ActSettings settings = openSettings(main);
        export(settings);
        // The export writes pwsafe_account.json to the root of external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pwsafe_account.json").exists());
        settings.onBackPressed();
        returnResult(main, request, settings);

        // Added after the export, so an entry count of 1 after import shows that the import
        // replaced the current data instead of merging into it.
        addEntry(main, "Bank", "secret2", null, 2);
        settings = openSettings(main);
        importAccount(main, settings);
        // The import finishes the main screen and starts the start screen, so a fresh login is
        // needed.
        assertTrue(main.get().isFinishing());
        assertEquals(ActPwSafeStart.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ActivityController<ActPwSafeMain> again = relogin(TAG, "1234");
        assertEquals(1, PasswordManager.getInstance().getEntryCount());
        // The first tap opens the first category and the second opens its entry, whose password is
        // then shown.
        tap(again.get(), 0);
        tap(again.get(), 0);
        assertEquals("Mail", text(item(list(again.get(), R.id.content_frame), 0), R.id.TVLabel));
        assertEquals("secret1", shown(again.get(), R.id.TVSPPassword));
    }

    private void deleteProfile(ActivityController<ActPwSafeMain> main) {
        ActSettings settings = openSettings(main);
        clickPreference(settings, "pref_delete_account");
        click(dialog(settings, "frag_delete_profile"), DialogInterface.BUTTON_POSITIVE);
        returnResult(main, request, settings);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void deletedProfileLeavesNoAccountAndANewOneHasTheDefaultCategories() {
        deleteProfile(register(TAG, "none"));
        ActivityController<ActPwSafeMain> main = register(OTHER_TAG, "none");
        // A profile registered after a deletion starts again with the four default categories.
        assertEquals(4, PasswordManager.getInstance().getCategories().size());
        addEntry(main, "Mail", "secret1", null, 1);
        assertEquals(1, PasswordManager.getInstance().getEntryCount());
    }

    @Test
    public void exportImportedOverAProfileWithoutEntriesLogsInWithTheExportedTag() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        addEntry(main, "Mail", "secret1", null, 1);
        ActSettings settings = openSettings(main);
        export(settings);
        settings.onBackPressed();
        returnResult(main, request, settings);
        deleteProfile(main);

        // The new profile has no PIN and no entries; importing over it must bring back the
        // exported tag and PIN and make OTHER_TAG fail.
        main = register(OTHER_TAG, "none");
        settings = openSettings(main);
        importAccount(main, settings);
        relogin(TAG, "1234").get().exitApp();
        ActivityController<ActPwSafeStart> start = startScreen(new Intent(app, ActPwSafeStart.class));
        scan(start, OTHER_TAG, null);
        assertFalse(start.get().isFinishing());
        scan(start, TAG, "1234");
        ActivityController<ActPwSafeMain> again = mainFrom(start.get());
        tap(again.get(), 0);
        tap(again.get(), 0);
        assertEquals("secret1", shown(again.get(), R.id.TVSPPassword));
    }

    @Test
    public void defaultCategoryAndAutoCloseTimeTakeEffectAtOnce() throws InterruptedException {
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        ActSettings settings = openSettings(main);
        choose(settings, "pref_default_cat", "4");
        choose(settings, "pref_auto_close", "15");
        settings.onBackPressed();
        returnResult(main, request, settings);
        // Pausing and resuming the main screen lets the new auto-close time apply at once, without
        // a new login.
        main.pause().resume();
        // Polls at most 200 times at 100 ms, so up to 20 seconds, running settle each round until
        // the auto-close dialog appears.
        for (int i = 0; i < 200 && dialog(main.get(), "frag_autoClose") == null; i++) {
            Thread.sleep(100);
            settle();
        }
        assertNotNull(dialog(main.get(), "frag_autoClose"));

        main.get().exitApp();
        // null because the profile was registered with "none", so no PIN is asked.
        relogin(TAG, null).get().findViewById(R.id.fabButton).performClick();
        ActPasswordInput input = Robolectric.buildActivity(ActPasswordInput.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The value "4" chosen above must make Social the preselected category.
        assertEquals("Social", ((Category) ((Spinner) input.findViewById(R.id.CategorySpinner)).getSelectedItem()).getName());
    }

    @Test
    public void keyboardEntryOpensTheInputMethodSettings() {
        ActSettings settings = openSettings(register(TAG, "none"));
        clickPreference(settings, "pref_enable_keyboard");
        // The keyboard preference does not store a value but opens the system input method
        // settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsRecreatedOnTheGeneratorStillAnswerAfterBack() {
        register(TAG, "none");
        // Built with no intent and recreated while on the generator sub-screen: after back, the
        // main preference list must still respond to clicks.
        ActivityController<ActSettings> controller = Robolectric.buildActivity(ActSettings.class).setup();
        clickPreference(controller.get(), "pref_key_generator_settings");
        controller.recreate();
        controller.get().onBackPressed();
        settle();
        clickPreference(controller.get(), "pref_enable_keyboard");
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
