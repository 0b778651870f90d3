package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's drawer toggle: the home button opens and closes the drawer of
 * a DrawerLayout, which reports back through a(View) and b(View).
 */
public class b {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private boolean indicatorEnabled = true;

    public b(Activity activity, DrawerLayout drawerLayout, int openRes, int closeRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    /** The drawer has opened. */
    public void a(View drawerView) {
    }

    /** The drawer has closed. */
    public void b(View drawerView) {
    }

    /** Syncs the home button with the indicator state. */
    public void a() {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void a(Configuration configuration) {
        a();
    }

    /** Toggles the drawer on home while the indicator is on, and says whether it did. */
    public boolean a(MenuItem item) {
        if (!indicatorEnabled || item.getItemId() != android.R.id.home) {
            return false;
        }
        drawerLayout.toggleDrawer();
        return true;
    }

    /** Turns the drawer indicator on or off; off leaves home to the activity. */
    public void a(boolean enabled) {
        indicatorEnabled = enabled;
    }
}
