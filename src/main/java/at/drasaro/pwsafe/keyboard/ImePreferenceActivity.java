/*
 * Settings screen for the input method. It shows a toolbar as its action bar with an up arrow and
 * places a keyboard preference fragment in the content frame; pressing up finishes the activity.
 */
package at.drasaro.pwsafe.keyboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.keyboard.ui.KeyboardPreferenceFragment;

public class ImePreferenceActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ime_prefs);

      final Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
      toolbar.setTitle(R.string.settings_name);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // replace, not add, so after a recreation the restored fragment is swapped out rather than
    // stacked under a new one.
    getFragmentManager().beginTransaction()
            .replace(R.id.content_frame, new ImePreferenceFragment())
            .commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // Android home
      case android.R.id.home: {
            finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  public static class ImePreferenceFragment extends KeyboardPreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The language selection title and summary are set on the base fragment before the
      // preference XML is added.
      setKeyboardTitle(R.string.language_selection_title);
      setKeyboardSummary(R.string.select_language);
      addPreferencesFromResource(R.xml.ime_preferences);
    }
  }

}
