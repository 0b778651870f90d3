/*
 * Base preference fragment that creates an empty preference screen in onCreate and hands it, with
 * the activity, to a KeyboardHelper, which also receives title and summary resource ids and a
 * resume call on each onResume.
 */
package at.drasaro.pwsafe.keyboard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public abstract class KeyboardPreferenceFragment extends PreferenceFragment {
    private final KeyboardHelper helper = new KeyboardHelper();

    public void setKeyboardTitle(int id) {
        helper.setKeyboardTitle(id);
    }

    public void setKeyboardSummary(int id) {
        helper.setKeyboardSummary(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity ctx = getActivity();
        PreferenceManager pm = getPreferenceManager();
        PreferenceScreen ps = pm.createPreferenceScreen(ctx);
        // The screen has to be installed first, because attach is given getPreferenceScreen(),
        // which returns the screen stored here.
        setPreferenceScreen(ps);
        helper.attach(ctx, getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.resume();
    }
}
