package at.drasaro.pwsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import at.drasaro.pwsafe.activities.ActPwSafeMain;
import at.drasaro.pwsafe.activities.ActPwSafeStart;
import at.drasaro.pwsafe.util.PasswordManager;

public class StartScreenTest extends PwSafeTestSupport {

    @Test
    public void registerThenLogInWithTagAndPin() {
        ActivityController<ActPwSafeMain> main = register(TAG, "1234");
        assertTrue(PasswordManager.getInstance().hasSettings());
        assertTrue(PasswordManager.getInstance().isEncrypted());
        main.get().exitApp();

        ActivityController<ActPwSafeStart> start = startScreen(new Intent(app, ActPwSafeStart.class));
        scan(start, TAG, "1234");
        assertTrue(start.get().isFinishing());
        mainFrom(start.get());
        assertTrue(PasswordManager.getInstance().isEncrypted());
        assertEquals(4, PasswordManager.getInstance().getCategories().size());
    }
}
