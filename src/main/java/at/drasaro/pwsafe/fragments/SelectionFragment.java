/*
 * Base for list fragments that select several items in a contextual action mode. Subclasses supply
 * the adapter and the current ActionMode, and their click handlers call toggleSelection. Selection
 * lives in two places, the adapter and each item view's selected flag, and toggleSelection and
 * clearSelection change both together.
 */
package at.drasaro.pwsafe.fragments;

import android.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.adapters.SelectableListAdapter;
import at.drasaro.pwsafe.dialog.DeleteEntryDialog.DeleteEntryListener;
import at.drasaro.pwsafe.listener.DataChangeListener;

abstract public class SelectionFragment<T extends SelectableListAdapter> extends Fragment implements DeleteEntryListener, DataChangeListener {

    protected RecyclerView recyclerView;

    /**
     * Must only run while an action mode is active, because updateSelectionUi calls methods on
     * getActionMode().
     */
    protected void toggleSelection(int position, View v) {
        getAdapter().toggleSelection(position);
        v.setSelected(!v.isSelected());
        updateSelectionUi();
    }


    protected abstract T getAdapter();

    protected abstract ActionMode getActionMode();

    /**
     * Example: one selected gives title "1" with edit shown; two gives title "2" with edit hidden.
     * Zero finishes the mode, which runs the subclass's onDestroyActionMode.
     */
    protected void updateSelectionUi() {
        int count = getAdapter().getSelectedCount();
        if (count > 0) {
            getActionMode().setTitle(String.valueOf(count));
            if (count > 1) {
                getActionMode().getMenu().findItem(R.id.edit_pw).setVisible(false);

            } else {
                getActionMode().getMenu().findItem(R.id.edit_pw).setVisible(true);
            }

        } else {
            getActionMode().finish();
        }
    }


    protected void clearSelection() {
        // Only items with a bound view have a holder; off-screen items are skipped here and
        // cleared through the adapter below.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null)
                holder.itemView.setSelected(false);
        }

        getAdapter().clearSelections();
    }
}
