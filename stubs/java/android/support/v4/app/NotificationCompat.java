package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's NotificationCompat: its Builder hands on to
 * android.app.Notification.Builder.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Action button. */
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
