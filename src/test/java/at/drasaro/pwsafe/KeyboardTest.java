/*
 * Robolectric tests of the password keyboard. The first registers an account with one entry, hands
 * its username and password to PwSoftKeyboard from the password dialog, starts the keyboard
 * service against an input connection that records commits and key presses, and checks what is
 * typed before and after the notification's clear action. The second checks the first entry on
 * ImePreferenceActivity's preference screen.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.keyboard.ImePreferenceActivity;
import at.drasaro.pwsafe.keyboard.PasswordKeyboardView;
import at.drasaro.pwsafe.keyboard.PwSoftKeyboard;
import at.drasaro.pwsafe.keyboard.state.ActiveKeyboard;

public class KeyboardTest extends PwSafeTestSupport {
    private final StringBuilder typed = new StringBuilder();
    /**
     * Only ACTION_DOWN codes are recorded, so each key sent as a down/up pair counts once.
     */
    private final List<Integer> keys = new ArrayList<>();

    private void enableKeyboard() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Lists PwSoftKeyboard as the one enabled input method of the shadow input method manager.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), PwSoftKeyboard.class.getName(), "keyboard", null)));
    }

    /** The keyboard service, started with an input connection that records what it is sent. */
    private PwSoftKeyboard startKeyboard() throws Exception {
        PwSoftKeyboard keyboard = Robolectric.buildService(PwSoftKeyboard.class).create().get();
        InputConnection connection = new BaseInputConnection(new View(app), false) {
            @Override
            public boolean commitText(CharSequence text, int position) {
                typed.append(text);
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    keys.add(event.getKeyCode());
                }
                return true;
            }
        };
        // InputMethodService has no public way to start input on a given connection, so
        // doStartInput is reached by reflection, with restarting set to false.
        Method start = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class,
                EditorInfo.class, boolean.class);
        start.setAccessible(true);
        start.invoke(keyboard, connection, new EditorInfo(), false);
        return keyboard;
    }

    @Test
    public void providedCredentialsAreTypedUntilCleared() throws Exception {
        enableKeyboard();
        ActivityController<ActPwSafeMain> main = register(TAG, "none");
        addEntry(main, "Mail", "secret1", "me@example.org", 1);
        tap(main.get(), 0);
        tap(main.get(), 0);
        // Two taps on row 0 lead to the entry's password dialog; its neutral button hands the
        // credentials to the keyboard and posts notification 4243.
        click(dialog(main.get(), "frag_show_password"), DialogInterface.BUTTON_NEUTRAL);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(4243);

        PwSoftKeyboard keyboard = startKeyboard();
        assertTrue(keyboard.onCreateInputView() instanceof PasswordKeyboardView);
        keyboard.onKey(-42, null);
        keyboard.onKey(-43, null);
        keyboard.onKey('7', null);
        assertEquals("me@example.orgsecret1", typed.toString());
        assertEquals(Collections.singletonList(KeyEvent.KEYCODE_7), keys);

        // The notification's first action sends the clear broadcast; afterwards no keyboard is
        // current, the notification is gone, and asking for the password only shows a toast.
        notification.actions[0].actionIntent.send();
        settle();
        assertNull(ActiveKeyboard.current);
        assertNull(shadowOf(notifications).getNotification(4243));
        keyboard.onKey(-43, null);
        assertEquals(app.getString(R.string.password_not_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsScreenShowsTheInputMethodEntry() {
        ImePreferenceActivity activity = Robolectric.buildActivity(ImePreferenceActivity.class).setup().get();
        settle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference entry = fragment.getPreferenceScreen().getPreference(0);
        // The entry at index 0 carries the language selection title and an intent naming
        // PwSoftKeyboard.imeId, so it is the one KeyboardHelper adds.
        assertEquals(activity.getString(R.string.language_selection_title), entry.getTitle());
        assertEquals(PwSoftKeyboard.imeId, entry.getIntent().getStringExtra(android.provider.Settings.EXTRA_INPUT_METHOD_ID));
    }
}
