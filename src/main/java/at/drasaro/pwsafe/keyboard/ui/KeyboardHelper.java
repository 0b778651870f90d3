/*
 * The setters store resource ids, attach adds a fresh entry whose intent opens the input method
 * subtype settings for PwSoftKeyboard.imeId, and resume applies title and summary to it.
 */
package at.drasaro.pwsafe.keyboard.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import at.drasaro.pwsafe.keyboard.PwSoftKeyboard;

/**
 * Adds to a preference screen the entry that opens the system's settings of PwSoftKeyboard.
 */
public class KeyboardHelper {
    private int titleRes;
    private int summaryRes;
    private Preference entry;

    public void setKeyboardTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setKeyboardSummary(int summaryRes) {
        this.summaryRes = summaryRes;
    }

    public void attach(Context context, PreferenceScreen screen) {
        entry = new Preference(context);
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID, PwSoftKeyboard.imeId);
        entry.setIntent(intent);
        screen.addPreference(entry);
    }

    /**
     * Needs attach to have run first, since the entry is created there; titles set after the last
     * resume show only at the next one.
     */
    public void resume() {
        entry.setTitle(titleRes);
        entry.setSummary(summaryRes);
    }
}
