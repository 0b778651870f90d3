package at.drasaro.pwsafe.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used to show the possible settings regarding the password
 * generation to the user. These settings can then be changed by using one of
 * the associated {@link ListPreference}.
 *
 */
public class GeneratorSettingsFragment extends PreferenceFragment {
	
	/**
	 * Current policy bounds; each list offers only values that keep the minimum at or below the
	 * maximum.
	 */
	private int minLength;
	private int maxLength;
	
	public static GeneratorSettingsFragment newInstance() {
		return new GeneratorSettingsFragment();
	}
	
	/**
	 * Populates the possible length values based on the value of the maxLength field.
	 * 
	 * @param pref the preference to fill
	 */
	private void populateMinLength(ListPreference pref) {
		// With maxLength 12, candidates "8", "12" and "16" become "8" and "12"; a value equal to
		// the bound stays.
		List<CharSequence> newMin = new ArrayList<CharSequence>();
		
		for(CharSequence min : getResources().getStringArray(R.array.min_length)) {
			if(Integer.parseInt(min.toString()) <= maxLength) {
				newMin.add(min);
			}
		}
		
		// Labels and stored values are the same strings, so the listeners can parse the chosen
		// value straight back to a number.
		pref.setEntries(newMin.toArray(new CharSequence[newMin.size()]));
		pref.setEntryValues(newMin.toArray(new CharSequence[newMin.size()]));
	}
	
	/**
	 * Populates the possible length values based on the value of the minLength field.
	 * 
	 * @param pref the preference to fill
	 */
	private void populateMaxLength(ListPreference pref) {
		List<CharSequence> newMax = new ArrayList<CharSequence>();
		
		for(CharSequence max : getResources().getStringArray(R.array.max_length)) {
			if(Integer.parseInt(max.toString()) >= minLength) {
				newMax.add(max);
			}
		}
		
		pref.setEntries(newMax.toArray(new CharSequence[newMax.size()]));
		pref.setEntryValues(newMax.toArray(new CharSequence[newMax.size()]));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Index 0 is the minimum and index 1 the maximum; both are read before the lists are
		// filtered by them.
		minLength = PasswordManager.getInstance().getPasswordPolicy()[0];
		maxLength = PasswordManager.getInstance().getPasswordPolicy()[1];
		
		addPreferencesFromResource(R.xml.generator_preferences);
		final ListPreference minLengthPref = (ListPreference) findPreference("pref_min_length");
		final ListPreference maxLengthPref = (ListPreference) findPreference("pref_max_length");
		populateMinLength(minLengthPref);
		populateMaxLength(maxLengthPref);
		
		minLengthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// Changing one bound refilters the other list; choosing a minimum of 10 drops
				// every maximum below 10. Returning true stores the new value.
				minLength = Integer.parseInt(newValue.toString());
				populateMaxLength((ListPreference) findPreference("pref_max_length"));
				return true;
			}
		});
		
		maxLengthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				maxLength = Integer.parseInt(newValue.toString());
				populateMinLength((ListPreference) findPreference("pref_min_length"));
				return true;
			}
		});
	}
}
