/*
 * Lists passwords in a RecyclerView and passes clicks to the host, which must implement
 * CategoryPasswordListener. The entries travel through PasswordManager: newInstance stores them as
 * pending entries, and onCreateView builds the adapter from getPendingEntries. Any
 * setPendingEntries call made before the view is created therefore changes what this fragment
 * shows. A plain click calls onShowPassword. A long click starts an action mode in which clicks
 * toggle selection, and its menu either edits one password or opens DeleteEntryDialog for the
 * selection. Deletions remove entries by id and then call refresh.
 */
package at.drasaro.pwsafe.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.BaseActivity;
import at.drasaro.pwsafe.adapters.PasswordListAdapter;
import at.drasaro.pwsafe.dialog.DeleteEntryDialog;
import at.drasaro.pwsafe.listener.CategoryPasswordListener;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.model.Password;
import at.drasaro.pwsafe.util.ItemClickSupport;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

public class PasswordListFragment extends SelectionFragment<PasswordListAdapter> {

    /**
     * Set only by the category overload of newInstance. It supplies the list colour and the
     * argument for onCategoryEmptied.
     */
    private Category category;

    private PasswordListAdapter adapter;

    private CategoryPasswordListener editListener;


    /**
     * Non-null only while the contextual action bar is shown; the click listeners branch on it.
     */
    private ActionMode actionMode;



    /**
     * Neither the category nor the list is put into fragment arguments. A fragment recreated by
     * the system therefore has a null category and shows whatever pending entries PasswordManager
     * holds at that moment.
     */
    public static PasswordListFragment newInstance(Category category) {
        PasswordListFragment f = new PasswordListFragment();
        PasswordManager.getInstance().setPendingEntries(category.getPasswords());
        f.category = category;
        return f;
    }

    public static PasswordListFragment newInstance(List<Password> pws) {
        PasswordListFragment f = new PasswordListFragment();
        // Without a category, refresh never calls onCategoryEmptied and the adapter colour falls
        // back to black.
        PasswordManager.getInstance().setPendingEntries(pws);
        return f;
    }

    public void refresh() {
        onDataChanged();

        // adapter is set in onCreateView, so refresh must not run before the view exists. Once a
        // category's last entry is gone, the listener receives onCategoryEmptied with that category.
        if (category!=null && adapter.getItemCount() == 0) {
            editListener.onCategoryEmptied(category);
        }
    }

    @Override
    public void deleteEntry(int type, String id) {
        // Only type 0 is handled. Other types are ignored and cause no refresh.
        if (type == 0) {
            PasswordManager.getInstance().removeEntryById(id);
            refresh();
        }
    }

    @Override
    public void deleteEntries(int type, List<String> ids) {
        // Every id is removed before a single refresh. An empty list still refreshes.
        if (type == 0) {
            for (String id : ids) {
                PasswordManager.getInstance().removeEntryById(id);
            }
            refresh();
        }
    }

    @Override
    public void onDataChanged() {
        // adapter exists only after onCreateView, so this must not be called earlier.
        adapter.notifyDataSetChanged();
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the framework the menu was not changed during prepare.
            return false;
        }


        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit_pw:
                    // Edit is visible only for a single selection, so the first selected password
                    // is the one handed to the host.
                    editListener.onEditPassword(adapter.getItem(adapter.getSelectedPositions().get(0)));
                    mode.finish();
                    return true;
                case R.id.delete_pw:
                    DeleteEntryDialog deleteDialog = DeleteEntryDialog.newInstance(PasswordListFragment.this);
                    List<String> ids = new ArrayList<>();
                    for (int i : adapter.getSelectedPositions())
                        ids.add(adapter.getItem(i).getId());

                    // With no ids, no dialog is shown, and the mode is still finished below.
                    if (!ids.isEmpty()) {
                        String message;
                        // Example: with one selected, the message is the single text with that
                        // password's label. With three selected, it is the multiple text with
                        // count 3.
                        if (ids.size() == 1)
                            message = String.format(getString(R.string.delete_single_text),
                                    getString(R.string.password), adapter.getItem(adapter.getSelectedPositions().get(0)).getLabel());
                        else
                            message = String.format(getString(R.string.delete_multiple_text), adapter.getSelectedCount(), getString(R.string.passwords));

                        deleteDialog.setMessage(message);
                        deleteDialog.setIds(ids);
                        deleteDialog.show(getFragmentManager(), "fragment_delete");
                    }
                    // Finishing clears the selection, but the ids were already copied into their
                    // own list for the dialog.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }


        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection();
            actionMode = null;
        }
    };

    @Override
    protected PasswordListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CategoryPasswordListener)
            editListener = (CategoryPasswordListener) activity;
        else
            throw new ClassCastException(activity.toString() + " must implement CategoryPasswordListener!");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.frag_pw_list, container, false);

        recyclerView = myView.findViewById(R.id.RVPwList);

        // Entries from a category take its colour. A plain list gets Color.BLACK.
        adapter = new PasswordListAdapter(getActivity(), PasswordManager.getInstance().getPendingEntries(),
                category != null ? category.getColor() : Color.BLACK);
        adapter.sortItems();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemClickSupport.attach(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long click during action mode returns false and does not toggle anything.
                if (actionMode != null)
                    return false;
                // Start the CAB using the ActionMode.Callback defined above
                actionMode = ((BaseActivity) getActivity()).startSupportActionMode(actionModeCallback);

                toggleSelection(position, v);

                return true;
            }
        });

        ItemClickSupport.attach(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // In action mode a click only toggles selection. Otherwise the item goes to
                // onShowPassword, and any exception is printed and swallowed.
                if (actionMode != null) {
                    toggleSelection(position, v);
                } else {
                    try {
                        Password p = adapter.getItem(position);
                        // Outside action mode, the tapped password goes to the host to be shown.
                        editListener.onShowPassword(p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return myView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the click support attached in onCreateView before the view goes away.
        if (recyclerView != null)
            ItemClickSupport.detach(recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
