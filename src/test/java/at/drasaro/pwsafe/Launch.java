package at.drasaro.pwsafe;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import at.drasaro.pwsafe.activities.ActPwSafeStart;

/**
 * The start command: starts the launcher activity from the launcher intent, on a device with NFC
 * on, and prints what its screen shows. With -Dtag=HEX (and -Dpin=DIGITS, or none) that tag is
 * scanned, and the screen it opens is printed too.
 */
public class Launch extends PwSafeTestSupport {

    @Test
    public void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ActPwSafeStart> start = Robolectric.buildActivity(ActPwSafeStart.class, launcher).setup();
        settle();
        print(start.get());
        String tag = System.getProperty("tag");
        if (tag != null && !tag.isEmpty()) {
            byte[] tagId = new byte[tag.length() / 2];
            for (int i = 0; i < tagId.length; i++) {
                tagId[i] = (byte) Integer.parseInt(tag.substring(2 * i, 2 * i + 2), 16);
            }
            scan(start, tagId, System.getProperty("pin", "none"));
            print(start.get().isFinishing() ? mainFrom(start.get()).get() : start.get());
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
