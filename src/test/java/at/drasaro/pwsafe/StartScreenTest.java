/*
 * Tests the start screen's NFC tag login through Robolectric: registering a tag with or without a
 * PIN, refusing short or wrong PINs and unknown tags, and telling the user when NFC is off or
 * absent. The main screen's menu actions that change the login tag or train backup tags are also
 * checked. Each outcome is judged by whether the start activity finishes, which toast came last
 * and whether a main screen follows. Account, category and entry state is read straight from the
 * PasswordManager singleton.
 */
package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.activities.ActPwSafeStart;
import at.drasaro.pwsafe.util.PasswordCrypto;
import at.drasaro.pwsafe.util.PasswordManager;

public class StartScreenTest extends PwSafeTestSupport {
    /**
     * A third tag id, used where a tag besides TAG and OTHER_TAG is needed.
     */
    private static final byte[] THIRD_TAG = {5, 5, 5, 5, 5, 5, 5};

    /**
     * A plain intent with no extras, as when the app is launched normally.
     */
    private ActivityController<ActPwSafeStart> start() {
        return startScreen(new Intent(app, ActPwSafeStart.class));
    }

    @Test
    public void registerThenLogInWithTagAndPin() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        // Registering with a PIN turns on advanced login for the default backup type.
        assertTrue(PasswordManager.getInstance().getAccount().isAdvancedLoginEnabled(
                at.drasaro.pwsafe.util.BackupTypes.BackupType.DEFAULT));
        main.get().exitApp();

        ActivityController<ActPwSafeStart> start = start();
        scan(start, TAG, "1234");
        assertTrue(start.get().isFinishing());
        mainFrom(start.get());
        assertTrue(PasswordManager.getInstance().isLoaded());
        assertEquals(4, PasswordManager.getInstance().getCategories().size());
    }

    @Test
    public void shortOrWrongPinIsRefused() {
        ActivityController<ActPwSafeStart> first = start();
        // On a fresh install the first scan registers; a three-digit PIN is refused, the key
        // dialog stays open and no account is made.
        scan(first, TAG, "123");
        assertEquals(first.get().getString(R.string.toshortkey), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog(first.get(), "frag_key_input").getDialog().isShowing());
        assertFalse(PasswordManager.getInstance().hasAccount());

        register(TAG, "1234").get().exitApp();
        ActivityController<ActPwSafeStart> start = start();
        scan(start, TAG, "9999");
        assertFalse(start.get().isFinishing());
        assertEquals(start.get().getString(R.string.tag_refused), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void tagWithoutPinLogsInWithoutDialogAndAnotherTagIsRefused() {
        register(TAG, "none").get().exitApp();
        ActivityController<ActPwSafeStart> start = start();
        // An unknown tag is refused even when the registered tag needs no PIN.
        scan(start, OTHER_TAG, null);
        assertEquals(start.get().getString(R.string.tag_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(start.get().isFinishing());
        scan(start, TAG, null);
        assertNull(dialog(start.get(), "frag_key_input"));
        mainFrom(start.get());
    }

    @Test
    public void missingOrDisabledNfcIsTold() {
        // With NFC switched off, the start screen offers the wireless settings, opened for a
        // result.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        Activity start = start().get();
        click(dialog(start, "frag_nfc_disabled"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(start).getNextStartedActivityForResult().intent.getAction());

        shadowOf(start).clickMenuItem(R.id.first_steps);
        settle();
        assertNotNull(dialog(start, "frag_first_steps"));

        // With no NFC hardware at all, the start screen only shows a notice text.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity noNfc = start().get();
        assertEquals(noNfc.getString(R.string.no_nfc), ((TextView) noNfc.findViewById(R.id.TVStartInfo)).getText().toString());
    }

    /** Reads a tag on the start screen that the main screen's menu item opens, and returns it. */
    private void readTag(ActivityController<ActPwSafeMain> main, int menuId, byte[] tag, String pin) {
        // The menu item starts the start screen with an intent; the scan happens there and its
        // result goes back to the main screen.
        shadowOf(main.get()).clickMenuItem(menuId);
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ActPwSafeStart> start = Robolectric.buildActivity(ActPwSafeStart.class, request).setup();
        scan(start, tag, pin);
        returnResult(main, request, start.get());
    }

    @Test
    public void changedTagLogsInAndTheOldOneNoLonger() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        addEntry(main, "Mail", "secret1", null, 1);
        readTag(main, R.id.change_tag, OTHER_TAG, "5678");
        main.get().exitApp();

        ActivityController<ActPwSafeStart> start = start();
        // The old tag and PIN no longer get past the start screen.
        scan(start, TAG, "1234");
        assertFalse(start.get().isFinishing());
        scan(start, OTHER_TAG, "5678");
        mainFrom(start.get());
        assertEquals(1, PasswordManager.getInstance().getEntryCount());
        assertEquals("Mail", PasswordManager.getInstance().getNonEmptyCategories().get(0).getPasswords().get(0).getLabel());
    }

    @Test
    public void backupTagsLogIn() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        readTag(main, R.id.train_backup_1, OTHER_TAG, "none");
        // Backup 1 needs no PIN and backup 2 needs 4321; the success toast is checked after the
        // second.
        readTag(main, R.id.train_backup_2, THIRD_TAG, "4321");
        assertEquals(main.get().getString(R.string.backuptag_ok), ShadowToast.getTextOfLatestToast());
        main.get().exitApp();

        ActivityController<ActPwSafeStart> start = start();
        scan(start, OTHER_TAG, null);
        mainFrom(start.get()).get().exitApp();
        start = start();
        scan(start, THIRD_TAG, "4321");
        mainFrom(start.get());
    }

    @Test
    public void tagChangeAfterABackupLoginKeepsTheEntries() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        addEntry(main, "Mail", "secret1", null, 1);
        readTag(main, R.id.train_backup_1, OTHER_TAG, "none");
        main.get().exitApp();
        ActivityController<ActPwSafeStart> start = start();
        scan(start, OTHER_TAG, null);
        main = mainFrom(start.get());
        // The tag is changed while logged in through a backup tag, and the entry must survive both
        // this change and the next login.
        readTag(main, R.id.change_tag, THIRD_TAG, "4321");
        tap(main.get(), 0);
        tap(main.get(), 0);
        assertEquals("secret1", shown(main.get(), R.id.TVSPPassword));
        main.get().exitApp();

        start = start();
        scan(start, THIRD_TAG, "4321");
        main = mainFrom(start.get());
        tap(main.get(), 0);
        assertEquals("Mail", text(item(list(main.get(), R.id.content_frame), 0), R.id.TVLabel));
        tap(main.get(), 0);
        assertEquals("secret1", shown(main.get(), R.id.TVSPPassword));
    }

    /** A wrong PIN whose key passes AES's padding check still gives no secret, and is refused. */
    @Test
    public void wrongPinThatPassesThePaddingCheckIsRefused() {
        ActivityController<ActPwSafeMain> main = register(TAG, "2468");
        String key = PasswordManager.getInstance().getAccount().getOrigKey();
        main.get().exitApp();
        // The search starts at 1000, so the first PIN tried is 1001.
        int pin = 1000;
        for (boolean opens = false; !opens; ) {
            // From 2467 the PIN jumps to 2469, so the registered 2468 is never picked.
            pin += pin == 2467 ? 2 : 1;
            try {
                // Any exception counts as a refused PIN; the loop ends at the first PIN whose
                // decryption returns.
                PasswordCrypto.decryptWithKey(pin, key, TAG);
                opens = true;
            } catch (Exception refused) {
            }
        }
        ActivityController<ActPwSafeStart> start = start();
        // Although decryption with this PIN raises nothing, the start screen must still refuse it.
        scan(start, TAG, String.valueOf(pin));
        assertEquals(start.get().getString(R.string.tag_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(start.get().isFinishing());
    }

    @Test
    public void pinFieldTakesNoTenthDigit() {
        ActivityController<ActPwSafeStart> start = start();
        // Eleven digits are typed at registration; the later login with only the first nine works,
        // so the field kept nine digits.
        scan(start, TAG, "12345678901");
        mainFrom(start.get()).get().exitApp();
        start = start();
        scan(start, TAG, "123456789");
        mainFrom(start.get());
    }
}
