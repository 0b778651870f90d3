/*
 * Loads main_preferences, fills the default-category list from PasswordManager's categories and
 * registers itself as click listener on five preferences. Each click is dispatched by preference
 * key to one SettingsListener method. Unknown keys, or a missing listener, return false, so the
 * click is left to the framework's default handling. The keyboard checkbox is set from
 * AppPwSafe.isSoftKeyboardEnabled each time getKeyboardPreference is called.
 */
package at.drasaro.pwsafe.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.PasswordManager;

/**
 * Forwards preference clicks to the SettingsListener given to newInstance, or, when the system
 * recreated the fragment without it, to the host activity.
 */
public class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Not kept in arguments, so after system recreation it is null until onCreate fills it.
     */
    private SettingsListener listener;


    public static PreferencesFragment newInstance(SettingsListener listener) {
        PreferencesFragment f = new PreferencesFragment();
        f.listener = listener;
        return f;
    }

    /**
     * Builds parallel arrays in which entry i shows category i's name and stores its id as text.
     * Example: a category "Mail" with id 4 gives entry "Mail" with value "4", so the saved
     * preference holds the category id.
     */
    private void populateCategories(ListPreference defaultCategory) {
        String[] categoryNames = new String[PasswordManager.getInstance().getCategories().size()];
        String[] categoryIds = new String[categoryNames.length];

        for (int i = 0; i < PasswordManager.getInstance().getCategories().size(); i++){
            Category category = PasswordManager.getInstance().getCategories().get(i);
            categoryNames[i] = category.getName();
            categoryIds[i] = String.valueOf(category.getId());
        }

        defaultCategory.setEntries(categoryNames);
        defaultCategory.setEntryValues(categoryIds);
    }

    private void bindKeyboardPreference() {
        getKeyboardPreference().setOnPreferenceClickListener(this);
    }

    private void setupDefaultCategory() {
        populateCategories((ListPreference) findPreference("pref_default_cat"));
    }

    private void bindDeleteAccount() {
        findPreference("pref_delete_account").setOnPreferenceClickListener(this);
    }

    private void bindExportAccount() {
        findPreference("pref_key_export_account").setOnPreferenceClickListener(this);
    }

    private void bindImportAccount() {
        findPreference("pref_key_import_account").setOnPreferenceClickListener(this);
    }

    private void bindGeneratorSettings() {
        findPreference("pref_key_generator_settings").setOnPreferenceClickListener(this);
    }

    /**
     * Besides returning the checkbox, every call checks or unchecks it to match the current
     * keyboard setting.
     */
    public CheckBoxPreference getKeyboardPreference() {
        CheckBoxPreference keyboardEnabled = (CheckBoxPreference) findPreference("pref_enable_keyboard");
        keyboardEnabled.setChecked(AppPwSafe.isSoftKeyboardEnabled(getActivity()));
        return keyboardEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // A host that does not implement SettingsListener makes this cast throw
            // ClassCastException.
            listener = (SettingsListener) getActivity();
        }
        // The hierarchy must be loaded before the setup calls below, because each of them looks up
        // a preference in it with findPreference.
        addPreferencesFromResource(R.xml.main_preferences);

        bindDeleteAccount();
        setupDefaultCategory();
        bindGeneratorSettings();
        bindExportAccount();
        bindImportAccount();
        bindKeyboardPreference();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (listener == null)
            return false;
        switch (preference.getKey()) {
            case "pref_delete_account":
                listener.onDelete();
                break;
            case "pref_key_export_account":
                listener.onExport();
                break;
            case "pref_key_import_account":
                listener.onImport();
                break;
            case "pref_key_generator_settings":
                listener.onGeneratorSettings();
                break;
            case "pref_enable_keyboard":
                listener.onKeyboardToggle();
                break;
            default:
                return false;
        }
        // true marks the click as handled.
        return true;
    }

    /**
     * Implemented by the listener passed to newInstance or, after recreation, by the host
     * activity.
     */
    public interface SettingsListener {

        void onKeyboardToggle();

        void onExport();

        void onImport();

        void onDelete();

        void onGeneratorSettings();
    }
}
