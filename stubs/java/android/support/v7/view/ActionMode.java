package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Stand-in for the support library's ActionMode: hands on to android.view.ActionMode.
 */
public class ActionMode {
    private final android.view.ActionMode mode;

    public ActionMode(android.view.ActionMode mode) {
        this.mode = mode;
    }

    public void setTitle(CharSequence title) {
        mode.setTitle(title);
    }

    public Menu getMenu() {
        return mode.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mode.getMenuInflater();
    }

    public void finish() {
        mode.finish();
    }

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
