/*
 * Common base for the app's screens. It secures the window, sets up the toolbar and an optional
 * navigation drawer, and sends password show and edit requests through the PasswordManager
 * singleton. onShowPassword and onEditPassword record a pending action, show the wait dialog and
 * start decryption. onPasswordDecrypted then dismisses the dialog and acts on that record.
 * Lifecycle hooks drive the shared InactivityTimer from AppPwSafe: onResume attaches and restarts
 * it, onPause stops it, and each user interaction refreshes it.
 */
package at.drasaro.pwsafe.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.dialog.LogoutCountdownDialog;
import at.drasaro.pwsafe.dialog.ShowPasswordDialog;
import at.drasaro.pwsafe.listener.CategoryPasswordListener;
import at.drasaro.pwsafe.listener.PasswordListener;
import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.PasswordManager;

public abstract class BaseActivity extends AppCompatActivity implements
    PasswordListener, CategoryPasswordListener {

	/**
	 * Values stored in pendingAction and matched in onPasswordDecrypted.
	 */
	private static class Constants {
		private static final int ACTION_SHOW = 6;
		private static final int ACTION_EDIT = 7;
		}

  protected CharSequence drawerTitle;
  protected DrawerLayout drawerLayout;
  protected ActionBarDrawerToggle drawerToggle;
	protected CharSequence originalTitle;
  protected NavigationView navigationView;
  /**
   * Set just before a decryption starts and read when the decrypted entry arrives. It is never
   * cleared, so it keeps the last action chosen.
   */
  protected int pendingAction;
  /**
   * Set by onActivityResult for any request code and cleared at the end of onRestart, so it covers
   * exactly one return to this screen.
   */
  protected boolean resultReceived;

  /**
   * Non-null while a wait dialog is up. showWaitDialog reuses it and dismissWaitDialog clears it.
   */
  protected ProgressDialog progressDialog;

  /**
   * Because of FLAG_ACTIVITY_CLEAR_TOP, if ActPwSafeStart is already in the task, the activities
   * above it are closed rather than a new copy being stacked on top.
   */
  public void returnToStart(Bundle bundle) {
    Intent intent = new Intent(this, ActPwSafeStart.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    startActivity(intent);
  }

    /**
     * Needs a layout with drawer_layout and navigation_view ids; without them findViewById returns
     * null and setNavigationItemSelectedListener throws. It must run after setContentView, which
     * onCreate performs.
     */
    protected void setupDrawer(NavigationView.OnNavigationItemSelectedListener listener) {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(listener);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setTitle(drawerTitle);
                invalidateOptionsMenu();

                // The entry count is read on every open, so it includes entries changed since the
                // drawer was last shown.
                TextView pwCount = drawerView.findViewById(R.id.TVPasswordsSum);
                pwCount.setText(String.format(getString(R.string.sum), PasswordManager.getInstance().getEntryCount()));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setTitle(originalTitle);
                invalidateOptionsMenu();
                // A class stored under activity_to_start is launched only after the drawer has
                // finished closing. Any class other than ActSettings or ActAbout is ignored. The
                // tag is cleared for any class, so the next close does not launch it again.
                Class activityClass = (Class)drawerView.getTag(R.id.activity_to_start);
                if (activityClass != null) {
                    if (activityClass == ActSettings.class) {
                        openSettings();
                    } else
                    if (activityClass == ActAbout.class) {
                        openAbout();
                    }
                    drawerView.setTag(R.id.activity_to_start, null);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    protected void setAccount(Account account) {
    PasswordManager.getInstance().setAccount(account);
  }

  @Override
  public void onCategoryEmptied(Category category) {
  }

  /**
   * A null or empty title falls back to loading_data. When a dialog already exists, only its
   * message changes, so repeated calls reuse one dialog instead of opening more.
   */
  public void showWaitDialog(String title) {
    if (TextUtils.isEmpty(title)) {
      title = getString(R.string.loading_data);
    }

    if (progressDialog != null) {
      progressDialog.setMessage(title);
      return;
    }

    progressDialog = ProgressDialog.show(this, getString(R.string.wait_title), title, true);
  }

  public void setEncryptionKey(byte[] encryptionKey) {
    PasswordManager.getInstance().setKey(encryptionKey);
  }

  public boolean requestPermission(final String permission, final int reqCode) {
    return requestPermissionWithRationale(permission, reqCode, null);
  }

  /**
   * Returns true only when the permission is already granted. Otherwise it returns false. If a
   * non-empty rationale is given and the system reports that one should be shown, no request is
   * made. In every other case the system request is issued, and the answer arrives later through
   * the permission callback under reqCode.
   */
  public boolean requestPermissionWithRationale(final String permission,
      final int reqCode, final String rationale) {
    final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (!TextUtils.isEmpty(rationale)
          && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        return false;
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { permission },
            reqCode);
        return false;
      }
    }
    return true;
  }

  @Override
  public void onEditPassword(Password password) {
    showLoadingDialog();
    // Set before decryption starts, so onPasswordDecrypted can tell an edit from a show.
    pendingAction = Constants.ACTION_EDIT;
    PasswordManager.getInstance().decryptEntryAsync(this, password, false);
  }

  /**
   * With toStart true, PasswordManager is kept and the user is sent back to ActPwSafeStart. With
   * false, the PasswordManager instance is destroyed first. In both cases the timer stops and this
   * activity finishes.
   */
  public void closeSession(boolean toStart) {
    if (!toStart) {
      PasswordManager.destroy();
    }
    ((AppPwSafe) getApplication()).getCloseTimer().stop();
    if (toStart) {
      returnToStart(null);
    }
    finish();
  }

  public void setPin(int pin) {
    PasswordManager.getInstance().setPin(pin);
  }

  @Override
  public void onShowPassword(Password password) {
    showWaitDialog(getString(R.string.wait_text_show));
    pendingAction = Constants.ACTION_SHOW;
    PasswordManager.getInstance().decryptEntry(this, password);
  }

  @Override
  public void onPasswordDecrypted(Password password) {
    dismissWaitDialog();

    // pendingAction picks what happens to the decrypted entry. onShowPassword sets ACTION_SHOW
    // and onEditPassword sets ACTION_EDIT. Any other value only dismisses the wait dialog.
    switch (pendingAction) {
      case Constants.ACTION_SHOW:

        ShowPasswordDialog dialog = ShowPasswordDialog.newInstance(password);
        dialog.show(getFragmentManager(), "frag_show_password");

        break;

        case Constants.ACTION_EDIT:
            // ActPasswordInput receives the entry through PasswordManager's current entry, not
            // through the intent, which carries only the mode extra.
            PasswordManager.getInstance().setCurrentEntry(password);
            Intent intent = new Intent(this, ActPasswordInput.class);
            intent.putExtra("mode", 1);
            startActivityForResult(intent, 18);
            break;
    }
  }

  @Override
  public void onPasswordEncrypted(Password password) {

  }

  protected abstract int getLayoutResId();

  public abstract Handler getHandler();

  /**
   * A subclass that returns false keeps restartTimer from starting the timer; resetAutoClose still
   * runs.
   */
  protected boolean isTimerEnabled() {
    return true;
  }

  protected void stopIdleTimer() {
    ((AppPwSafe) getApplication()).getCloseTimer().stop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Any returning result marks that this screen is coming back from one it started, and
    // onRestart checks that mark.
    resultReceived = true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (drawerToggle != null) {
          drawerToggle.onConfigurationChanged(newConfig);
      }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(getClass().getSimpleName(), "OnCreate called");
    setContentView(getLayoutResId());

    // FLAG_SECURE stops screenshots and keeps the window contents out of the recent-apps preview.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);

      Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
      if (toolbar != null) {
          setSupportActionBar(toolbar);
      }
      // Runs on every activity creation and passes the application context, not the activity, so
      // PasswordManager does not hold this screen.
      PasswordManager.getInstance().initialize(getApplicationContext());
  }

    protected void openAbout() {
        startActivityForResult(new Intent(this, ActAbout.class), 21);
    }

    protected void openSettings() {
        startActivityForResult(new Intent(this, ActSettings.class), 19);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.about:
                openAbout();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

  @Override
  protected void onPause() {
    Log.d(getClass().getSimpleName(), "OnPause called");
    ((AppPwSafe) getApplication()).getCloseTimer().stop();
    super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      if (drawerToggle != null) {
          drawerToggle.syncState();
      }
  }

  @Override
  protected void onRestart() {
    Log.d(getClass().getSimpleName(), "OnRestart called");
    super.onRestart();
    // With no recorded result, the app is relaunched from its launch intent with CLEAR_TOP and
    // this activity finishes, so coming back from elsewhere starts over instead of resuming this
    // screen.
    if (!resultReceived) {
      Intent mStartActivity = getBaseContext().getPackageManager()
          .getLaunchIntentForPackage(getBaseContext().getPackageName());
      mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(mStartActivity);
      finish();
    }
    resultReceived = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.d(getClass().getSimpleName(), "OnResume called");
    // Every screen except ActPwSafeStart registers itself with the timer; for ActPwSafeStart the
    // timer is stopped here. restartTimer then runs in both cases.
    if (!(this instanceof ActPwSafeStart)) {
      ((AppPwSafe) getApplication()).getCloseTimer().setActivity(this);
    } else {
      ((AppPwSafe) getApplication()).getCloseTimer().stop();
    }

    restartTimer();
  }

  /**
   * Every touch or key event on this activity refreshes the timer through AppPwSafe.resetAutoClose
   * before normal handling.
   */
  @Override
  public void onUserInteraction() {
    ((AppPwSafe) getApplication()).resetAutoClose();
    super.onUserInteraction();
  }

  /**
   * The timer is refreshed first and started only when isTimerEnabled allows it.
   */
  protected void restartTimer() {
    AppPwSafe app = (AppPwSafe) getApplication();
    app.resetAutoClose();
    if (isTimerEnabled()) {
      app.getCloseTimer().start();
    }
  }

  public byte[] getEncryptionKey() {
    return PasswordManager.getInstance().getKey();
  }

  public int getPin() {
    return PasswordManager.getInstance().getPin();
  }

  protected String getKeyPassword() {
    return PasswordManager.getInstance().getKeyPassword();
  }

  protected Account getAccount() {
    return PasswordManager.getInstance().getAccount();
  }

  public void showAutoCloseDialog() {
    LogoutCountdownDialog logoutDialog = LogoutCountdownDialog.newInstance();
    logoutDialog.show(getFragmentManager(), "frag_autoClose");
  }

  public void exitApp() {
    closeSession(false);
  }

  protected void showLoadingDialog() {
    showWaitDialog(null);
  }

  /**
   * dismiss can throw if the dialog or its window is already gone, and that exception is only
   * logged. The field is cleared either way, so the next showWaitDialog builds a new dialog.
   */
  public void dismissWaitDialog() {
    try {
      if (progressDialog != null)
        progressDialog.dismiss();
    }
    catch (Exception ex) {
      Log.w("WaitDialog", "already dismissed!");
    }
    progressDialog = null;

  }
}
