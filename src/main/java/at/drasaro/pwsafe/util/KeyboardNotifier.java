/*
 * Posts an ongoing notification whose delete action sends a broadcast with action clear_kb to
 * NotificationReceiver.
 */
package at.drasaro.pwsafe.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import at.drasaro.pwsafe.R;

public final class KeyboardNotifier {

    public static void show(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_keyboard_white).setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notification_kb));
        Intent clearIntent = new Intent(context, NotificationReceiver.class);
        clearIntent.setAction("clear_kb");
        // The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls reuse one
        // PendingIntent and update it rather than create another.
        PendingIntent clearPending = PendingIntent.getBroadcast(context, 4242, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.abc_ic_clear_material, context.getString(R.string.delete), clearPending);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = builder.build();
        // Assigning the field replaces any flags the builder set, leaving only FLAG_ONGOING_EVENT,
        // so the user cannot swipe the notification away.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        // The fixed notification id makes each call replace the earlier notification instead of
        // adding another one.
        nm.notify(4243, n);
    }

}
