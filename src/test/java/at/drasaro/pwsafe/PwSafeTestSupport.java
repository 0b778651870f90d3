package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.activities.ActPwSafeStart;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.keyboard.state.ActiveKeyboard;
import at.drasaro.pwsafe.util.PasswordManager;

/**
 * Robolectric host for the tests: NFC on, background tasks run on demand, and a tag arrives as the
 * intent that Android delivers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PwSafeTestSupport {
    protected static final byte[] TAG = {1, 2, 3, 4, 5, 6, 7};
    protected static final byte[] OTHER_TAG = {9, 8, 7, 6, 5, 4, 3};

    protected AppPwSafe app;
    private PausedExecutorService executor;

    @Before
    public void setUpHost() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = (AppPwSafe) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void tearDownHost() {
        app.getCloseTimer().stop();
        if (PasswordManager.isInitialized()) {
            PasswordManager.destroy();
        }
        ActiveKeyboard.clearCurrent();
        executor.shutdownNow();
    }

    /** Runs the background tasks and the main loop until both are done. */
    protected void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    protected static Intent tagIntent(byte[] tag) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, tag);
    }

    protected ActivityController<ActPwSafeStart> startScreen(Intent intent) {
        ActivityController<ActPwSafeStart> controller = Robolectric.buildActivity(ActPwSafeStart.class, intent).setup();
        settle();
        return controller;
    }

    protected static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static void click(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
    }

    /** Scans a tag on the start screen; a PIN, or "none" for no PIN, answers the PIN dialog. */
    protected void scan(ActivityController<ActPwSafeStart> start, byte[] tag, String pin) {
        start.newIntent(tagIntent(tag));
        settle();
        if (pin != null) {
            DialogFragment keyDialog = dialog(start.get(), "frag_key_input");
            if (pin.equals("none")) {
                ((CheckBox) keyDialog.getDialog().findViewById(R.id.CBNoKey)).setChecked(true);
            } else {
                ((EditText) keyDialog.getDialog().findViewById(R.id.ETKeyInput)).setText(pin);
            }
            click(keyDialog, DialogInterface.BUTTON_POSITIVE);
            settle();
        }
    }

    /** The main screen that the start screen opened, with its overview loaded. */
    protected ActivityController<ActPwSafeMain> mainFrom(Activity start) {
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ActPwSafeMain.class.getName(), next.getComponent().getClassName());
        ActivityController<ActPwSafeMain> main = Robolectric.buildActivity(ActPwSafeMain.class, next).setup();
        settle();
        return main;
    }

    /** Registers a tag with a PIN (or "none") on the first start, and opens the main screen. */
    protected ActivityController<ActPwSafeMain> register(byte[] tag, String pin) {
        ActivityController<ActPwSafeStart> start = startScreen(new Intent(app, ActPwSafeStart.class));
        scan(start, tag, pin);
        return mainFrom(start.get());
    }
}
