package at.drasaro.pwsafe.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.dialog.FirstStepsDialog;
import at.drasaro.pwsafe.dialog.KeyInputDialog;
import at.drasaro.pwsafe.dialog.NfcDisabledDialog;
import at.drasaro.pwsafe.listener.BackupListener;
import at.drasaro.pwsafe.model.Account;
import at.drasaro.pwsafe.util.BackupTypes.BackupType;
import at.drasaro.pwsafe.util.PasswordCrypto;
import at.drasaro.pwsafe.util.PasswordManager;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Start screen. A scanned NFC tag registers the first account, logs in, or, when started with the
 * "tag" extra, is handed back to the caller as a new or backup tag together with its PIN.
 */
public class ActPwSafeStart extends BaseActivity implements BackupListener {

    private NfcAdapter nfcAdapter;

    /**
     * The "tag" extra ("change_tag" or "learn_backup"), or null for registering and logging in.
     */
    private String tagRequest;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_start;
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    protected boolean isTimerEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagRequest = getIntent().getStringExtra("tag");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            ((TextView) findViewById(R.id.TVStartInfo)).setText(R.string.no_nfc);
        } else {
            onTagScanned(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter == null) {
            return;
        }
        // Also the check after returning from the wireless settings (request code 15).
        if (!nfcAdapter.isEnabled()) {
            if (getFragmentManager().findFragmentByTag("frag_nfc_disabled") == null) {
                NfcDisabledDialog.newInstance().show(getFragmentManager(), "frag_nfc_disabled");
            }
        } else {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nfcAdapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onTagScanned(intent);
    }

    /**
     * Asks for a PIN when registering or reading a new tag. To log in, every key of the account
     * that needs no PIN is tried at once; only when none opens and one needs a PIN is it asked for.
     */
    private void onTagScanned(Intent intent) {
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (tagId == null) {
            return;
        }
        BackupType pinType = null;
        if (tagRequest == null && PasswordManager.getInstance().hasAccount()) {
            Account account = getAccount();
            for (BackupType type : BackupType.values()) {
                if (!account.isAdvancedLoginEnabled(type)) {
                    if (login(type, 10000, tagId)) {
                        return;
                    }
                } else if (pinType == null && getKey(type) != null) {
                    pinType = type;
                }
            }
            if (pinType == null) {
                Toast.makeText(this, R.string.tag_refused, Toast.LENGTH_LONG).show();
                return;
            }
        }
        KeyInputDialog dialog = KeyInputDialog.newInstance(this);
        dialog.setData(tagId);
        dialog.setPinType(pinType);
        dialog.show(getFragmentManager(), "frag_key_input");
    }

    @Override
    public void onKeyEntered(String key, byte[] tagId) {
        int pin = Integer.parseInt(key);
        if (tagRequest != null) {
            Intent result = new Intent();
            result.putExtra("givemethetag", tagId);
            result.putExtra("givemethekey", pin);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        if (!PasswordManager.getInstance().hasAccount()) {
            register(pin, tagId);
        }
        Account account = getAccount();
        for (BackupType type : BackupType.values()) {
            if (account.isAdvancedLoginEnabled(type) == (pin != 10000) && login(type, pin, tagId)) {
                return;
            }
        }
        Toast.makeText(this, R.string.tag_refused, Toast.LENGTH_LONG).show();
    }

    /**
     * A random secret, encrypted with tag and PIN, becomes the key of a new account.
     */
    private void register(int pin, byte[] tagId) {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        try {
            String key = PasswordCrypto.encryptWithKey(pin, Base64.encodeToString(secret, Base64.NO_WRAP), tagId);
            setAccount(PasswordManager.getInstance().createAccount(UUID.randomUUID().toString(), key, pin != 10000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The account's key of this type, read by PasswordManager once it is the key source.
     */
    private static String getKey(BackupType type) {
        PasswordManager.getInstance().setKeySource(type);
        return PasswordManager.getInstance().getKeyPassword();
    }

    /**
     * Opens the main screen when tag and PIN decrypt the account's key of this type to a secret of
     * the form that register makes (Base64 of 32 bytes: 43 characters and one "="). A wrong tag or
     * PIN may still pass the padding check, but then gives no such text.
     */
    private boolean login(BackupType type, int pin, byte[] tagId) {
        String key = getKey(type);
        if (key == null) {
            return false;
        }
        try {
            if (!PasswordCrypto.decryptWithKey(pin, key, tagId).matches("[A-Za-z0-9+/]{43}=")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        setEncryptionKey(tagId);
        setPin(pin);
        startActivity(new Intent(this, ActPwSafeMain.class));
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.first_steps) {
            FirstStepsDialog.newInstance().show(getFragmentManager(), "frag_first_steps");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
