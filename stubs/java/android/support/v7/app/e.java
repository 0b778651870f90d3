package android.support.v7.app;

import android.app.Activity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Stand-in for the support library's activity base: hands its members on to android.app.Activity.
 */
public class e extends Activity {

    /** The action bar, or null. */
    public ActionBar g() {
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }

    /** Sets the toolbar as this activity's action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode[] mode = new ActionMode[1];
        android.view.ActionMode started = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                mode[0] = new ActionMode(m);
                return callback.onCreateActionMode(mode[0], menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.onPrepareActionMode(mode[0], menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(mode[0], item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(mode[0]);
            }
        });
        return started == null ? null : mode[0];
    }
}
