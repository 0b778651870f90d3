/*
 * Any other action is ignored; for "clear_kb" the active keyboard's credentials are cleared and
 * the notification with id 4243 is removed.
 */
package at.drasaro.pwsafe.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.drasaro.pwsafe.keyboard.state.ActiveKeyboard;

/**
 * The clear action of the keyboard notification: forgets the provided credentials.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action must match exactly; a null action also falls through.
        if ("clear_kb".equals(intent.getAction())) {
            ActiveKeyboard.clearCurrent();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4243);
        }
    }
}
