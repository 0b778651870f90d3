package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import at.drasaro.pwsafe.activities.ActPasswordInput;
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

    /** Taps a button of a dialog, and lets what it starts run. */
    protected void click(DialogFragment fragment, int button) {
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        settle();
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

    /** Adds an entry through the input screen that the main screen's button opens, and returns. */
    protected void addEntry(ActivityController<ActPwSafeMain> main, String label, String password, String username,
            int categoryPosition) {
        main.get().findViewById(R.id.fabButton).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ActPasswordInput> input = Robolectric.buildActivity(ActPasswordInput.class, request).setup();
        fill(input.get(), label, password, username, categoryPosition);
        shadowOf(input.get()).clickMenuItem(R.id.save_pw);
        settle();
        input.get().onBackPressed();
        returnResult(main, request, input.get());
    }

    protected static void fill(ActPasswordInput input, String label, String password, String username,
            int categoryPosition) {
        ((Spinner) input.findViewById(R.id.CategorySpinner)).setSelection(categoryPosition);
        ((EditText) input.findViewById(R.id.ETAccountName)).setText(label);
        ((EditText) input.findViewById(R.id.ETPassword)).setText(password);
        if (username != null) {
            ((CheckBox) input.findViewById(R.id.CBAddUsername)).setChecked(true);
            ((EditText) input.findViewById(R.id.ETUserName)).setText(username);
        }
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    protected void returnResult(ActivityController<? extends Activity> caller, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller.get()).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /** The item views of a list. */
    protected static RecyclerView list(Activity activity, int frame) {
        View root = activity.getFragmentManager().findFragmentById(frame).getView();
        return (RecyclerView) (root instanceof RecyclerView ? root
                : root.findViewById(R.id.LVPasswordList));
    }

    protected static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the drawer with the home button and taps one of its items. */
    protected void navigate(ActivityController<ActPwSafeMain> main, int navId) {
        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        shadowOf(main.get()).clickMenuItem(android.R.id.home);
        slide(drawer);
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(navId, 0);
        slide(drawer);
        settle();
    }

    /** The frames of a second, in which the drawer slides open or closed. */
    private static void slide(DrawerLayout drawer) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Logs in again on a new start screen after the app was closed. */
    protected ActivityController<ActPwSafeMain> relogin(byte[] tag, String pin) {
        ActivityController<ActPwSafeStart> start = startScreen(new Intent(app, ActPwSafeStart.class));
        scan(start, tag, pin);
        return mainFrom(start.get());
    }

    /** Taps the shown view with this text, such as an action of the action mode. */
    protected static void clickText(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text, clickText(activity.getWindow().getDecorView(), text));
    }

    private static boolean clickText(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps an item of the list in the content frame. */
    protected void tap(Activity activity, int position) {
        item(list(activity, R.id.content_frame), position).performClick();
        settle();
    }

    /** A long press on an item of the list in the content frame, then an action of the action mode. */
    protected void act(Activity activity, int position, String action) {
        item(list(activity, R.id.content_frame), position).performLongClick();
        clickText(activity, action);
        settle();
    }

    /** A text of the shown password dialog. */
    protected static String shown(Activity activity, int id) {
        return text(dialog(activity, "frag_show_password").getDialog().getWindow().getDecorView(), id);
    }
}
