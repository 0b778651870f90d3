/*
 * Hosts PreferencesFragment in content_frame and answers its callbacks: export and import move the
 * account as JSON through one file in the external storage root, the generator settings are pushed
 * over the preferences on the back stack, and import or profile deletion is first confirmed in a
 * dialog. Every preference change reloads the password policy and the app's preferences, and a
 * change of the sort order is remembered so that leaving by back asks the main screen to refresh.
 */
package at.drasaro.pwsafe.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.database.PwSafeDbHelper;
import at.drasaro.pwsafe.dialog.DeleteProfileDialog;
import at.drasaro.pwsafe.dialog.ImportAccountDialog;
import at.drasaro.pwsafe.fragments.GeneratorSettingsFragment;
import at.drasaro.pwsafe.fragments.PreferencesFragment;
import at.drasaro.pwsafe.listener.VaultListener;
import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.util.PasswordManager;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings screen. Its result tells the main screen to refresh (RESULT_OK with "refresh") or, after
 * the profile was deleted, to end (RESULT_CANCELED).
 */
public class ActSettings extends BaseActivity implements PreferencesFragment.SettingsListener, VaultListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Export writes and import reads this same name, so an import picks up what the last export
     * left there.
     */
    private static final String EXPORT_FILE = "pwsafe_account.json";

    /**
     * Becomes true on a change of pref_key_sort and stays true; leaving sends it as "refresh".
     */
    private boolean refresh;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ime_prefs;
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, PreferencesFragment.newInstance(this)).commit();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no change reaches this activity once it is
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        PasswordManager.getInstance().loadPasswordPolicy(this);
        ((AppPwSafe) getApplication()).loadPreferences();
        // The OR keeps an earlier sort change: a sort change followed by a change of another key
        // still gives true.
        refresh |= "pref_key_sort".equals(key);
    }

    @Override
    public void onBackPressed() {
        // While the generator settings are open, back returns to the preferences instead of
        // leaving.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("refresh", refresh));
        finish();
    }

    @Override
    public void onKeyboardToggle() {
        startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
    }

    private File getExportFile() {
        return new File(Environment.getExternalStorageDirectory(), EXPORT_FILE);
    }

    @Override
    public void onExport() {
        // When requestPermission returns true, the export runs at once; otherwise it waits for a
        // grant reported under request code 23.
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 23)) {
            export();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is looked at; a denial or an empty result leaves the export
        // undone.
        if (requestCode == 23 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            export();
        }
    }

    private void export() {
        File file = getExportFile();
        try {
            // The account's JSON replaces the file's content in UTF-8; any failure ends in the
            // saving_pw_nok toast.
            Files.write(file.toPath(), getAccount().toJson().getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, getString(R.string.export_done, file.getPath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.saving_pw_nok, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onImport() {
        ImportAccountDialog.newInstance(this).show(getFragmentManager(), "frag_import");
    }

    @Override
    public void onDelete() {
        DeleteProfileDialog.newInstance(this).show(getFragmentManager(), "frag_delete_profile");
    }

    @Override
    public void onGeneratorSettings() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, GeneratorSettingsFragment.newInstance())
                .addToBackStack(null).commit();
    }

    /**
     * Import confirmed: the exported account replaces the current one, and the start screen
     * returns for its tag.
     */
    @Override
    public void onImportAccount() {
        JSONObject json;
        try {
            // The file is read and parsed before anything is deleted, so a missing or malformed
            // file leaves the current account as it was.
            json = new JSONObject(new String(Files.readAllBytes(getExportFile().toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
            return;
        }
        PasswordManager manager = PasswordManager.getInstance();
        // The current account goes and the manager is reset before the imported account is saved.
        manager.deleteAccount();
        manager.reset();
        try {
            manager.saveAccount(new Account(json), true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
            return;
        }
        manager.saveDatabase(true, true, true);
        setResult(Activity.RESULT_CANCELED);
        closeSession(true);
    }

    /**
     * Deleting the profile confirmed: the database goes with all its rows, so that the next start
     * creates it and seeds the default categories anew, as on the first start; and the app ends.
     */
    @Override
    public void onDeleteProfile() {
        // The manager singleton is dropped before its database file is deleted.
        PasswordManager.destroy();
        deleteDatabase(PwSafeDbHelper.DATABASE_NAME);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
