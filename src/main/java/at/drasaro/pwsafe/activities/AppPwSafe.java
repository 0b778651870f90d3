/*
 * Holds state shared by every activity: one InactivityTimer built in onCreate, plus the sort order
 * and default category read from the default shared preferences. Activities reach it by casting
 * getApplication() and call resetAutoClose on user input, which refreshes that single timer.
 * loadPreferences uses closeTimer, so it can only run after onCreate has created the timer.
 */
package at.drasaro.pwsafe.activities;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import at.drasaro.pwsafe.keyboard.PwSoftKeyboard;
import at.drasaro.pwsafe.util.InactivityTimer;

public class AppPwSafe extends Application {

  /**
   * Created once in onCreate and handed out to activities, which start, stop, refresh and attach
   * to this same instance.
   */
  private InactivityTimer closeTimer;
  private int sortOrder;
  private long defaultCategory;

  /**
   * Scans the enabled input methods for an id equal to PwSoftKeyboard.imeId. It returns false when
   * the list is empty or nothing matches.
   */
  public static boolean isSoftKeyboardEnabled(Context context) {
    InputMethodManager imm = (InputMethodManager) context
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    List<InputMethodInfo> methodList = imm.getEnabledInputMethodList();
    for (InputMethodInfo info : methodList) {
      if (info.getId().equals(PwSoftKeyboard.imeId)) {
        return true;
      }
    }
    return false;
  }

  public InactivityTimer getCloseTimer() {
    return closeTimer;
  }

  public void setSortOrder(int order) {
    this.sortOrder = order;
  }

  public void resetAutoClose() {
    if (closeTimer != null) {
      closeTimer.refresh();
    }
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public long getDefaultCategory() {
    return defaultCategory;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    closeTimer = new InactivityTimer();
    loadPreferences();
  }

  /**
   * Reads the sort order, default category and auto-close time; the settings screen calls it again
   * whenever a setting changes, so that a change takes effect at once.
   */
  public void loadPreferences() {
    // The boolean sort flag is stored as an int: true gives 1, and false or an absent key gives 0.
    sortOrder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_sort", false) ? 1 : 0;
    // Category and auto-close time are stored as strings. A non-numeric value makes parseLong or
    // parseInt throw NumberFormatException. Absent keys fall back to 1 and 25.
    defaultCategory = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_default_cat", "1"));

    closeTimer.setTimeoutSeconds(Integer.parseInt(PreferenceManager
        .getDefaultSharedPreferences(this).getString("pref_auto_close", "25")));
  }
}
