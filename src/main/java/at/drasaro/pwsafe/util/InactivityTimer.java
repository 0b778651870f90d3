/*
 * Polls every five seconds on a background Timer thread whether the time since the last refresh()
 * has reached the timeout, and if so resets that time and calls showAutoCloseDialog on the
 * attached BaseActivity. start schedules nothing until setTimeoutSeconds has set a value other
 * than -1, and it cancels any earlier timer first.
 */
package at.drasaro.pwsafe.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import at.drasaro.pwsafe.activities.BaseActivity;

public class InactivityTimer {

    private static final String TAG = "a";

    private int timeoutSeconds = -1;

    private Timer timer;

    private BaseActivity activity;

    private boolean timerRunning;

    private volatile long lastRefreshMillis = -1;

    /**
     * Before the first refresh this returns -1, which never reaches a positive timeout; otherwise
     * a refresh at 10000 ms with now at 25000 ms gives 15000.
     */
    private synchronized long idleMillis() {
        if (lastRefreshMillis != -1)
            return System.currentTimeMillis() - lastRefreshMillis;
        else
            return lastRefreshMillis;
    }

    private class InactivityCheckTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "CHECKING INACTIVITY...");
            if (idleMillis() >= timeoutSeconds * 1000 && activity != null) {
                // Refreshing first restarts the idle count, so the next poll does not show the
                // dialog again.
                refresh();
                activity.showAutoCloseDialog();
            }
        }
    }

    public void start() {
        stop();
        if (timer == null && timeoutSeconds != -1 && !timerRunning) {
            timer = new Timer("AutoCloseTimer");
            timer.schedule(new InactivityCheckTask(), 50, 5000);
            timerRunning = true;
        }
    }

    public void setTimeoutSeconds(int sec) {
        timeoutSeconds = sec;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            timerRunning = false;
        }
    }

    /**
     * Sets the current time as last refresh time
     */
    public synchronized void refresh() {
        lastRefreshMillis = System.currentTimeMillis();
        Log.i(TAG, "Refresh Inactivity Timer!");
    }
}
