/*
 * Shows PasswordManager's non-empty categories in a RecyclerView and reports choices to the host
 * activity, which must implement CategoryListener. A plain click stores the category id in
 * PasswordManager and calls onCategorySelected. A long click starts a contextual action mode in
 * which clicks toggle selection through SelectionFragment, and its menu either edits one category
 * or opens DeleteEntryDialog for the selected ones. The dialogs call back into deleteEntry,
 * deleteEntries or onCategorySaved, and each of these redraws the adapter. The adapter is built in
 * onCreateView, which the fragment lifecycle runs before onActivityCreated, and onActivityCreated
 * restores the stored selection.
 */
package at.drasaro.pwsafe.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.ImageView;
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.BaseActivity;
import at.drasaro.pwsafe.adapters.CategoryListAdapter;
import at.drasaro.pwsafe.dialog.CategoryEditDialog;
import at.drasaro.pwsafe.dialog.DeleteEntryDialog;
import at.drasaro.pwsafe.listener.CategoryListener;
import at.drasaro.pwsafe.listener.ItemToggleListener;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.ItemClickSupport;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends SelectionFragment<CategoryListAdapter> implements ItemToggleListener {

    /**
     * Built in onCreateView over the non-empty categories and null until then, which is why
     * onDataChanged checks for null.
     */
    private CategoryListAdapter adapter;

    /**
     * The host activity.
     */
    private CategoryListener categoryListener;

    /**
     * Non-null only while the contextual action bar is shown. The long-click listener sets it and
     * onDestroyActionMode clears it, and both click listeners branch on it.
     */
    private ActionMode actionMode;


    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    /**
     * Opens CategoryEditDialog for the category at the given adapter position, with this fragment
     * as target and type 1.
     */
    private void editCategory(int position) {
        CategoryEditDialog dialog = CategoryEditDialog.newInstance(CategoryFragment.this, 1);
        dialog.setCategory(adapter.getItem(position));
        dialog.show(getFragmentManager(), "frag_edit_category");
    }

    @Override
    public void deleteEntry(int type, String id) {
        // Only type 1 carries category ids. The id is parsed as a long, so a non-numeric id throws
        // NumberFormatException before anything is deleted.
        if (type == 1) {
            PasswordManager.getInstance().deleteCategoryEntries(Long.parseLong(id));
        }

        // The redraw happens for every type, even when nothing was deleted.
        adapter.notifyDataSetChanged();
        // When no category is left, the content visibility follows the loaded flag and the
        // host is told via onCleared.
        if (adapter.getItemCount() == 0) {
            showContent(PasswordManager.getInstance().isLoaded());
            categoryListener.onCleared();
        }
    }

    @Override
    public void deleteEntries(int type, List<String> ids) {
        // Same as deleteEntry, but for a batch of ids gathered from the action-mode selection:
        // each id is parsed and deleted in turn, and there is one redraw at the end. An empty list
        // only redraws.
        if (type == 1) {
            for (String id : ids) {
                PasswordManager.getInstance().deleteCategoryEntries(Long.parseLong(id));
            }
        }
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() == 0) {
            showContent(PasswordManager.getInstance().isLoaded());
            categoryListener.onCleared();
        }
    }

    @Override
    public void onCategorySaved(long id, boolean added) {
        // Any save, whether an add or an edit, redraws the whole list from the adapter's data.
        adapter.notifyDataSetChanged();
    }

    /**
     * true hides the progress container and shows the main container; false does the reverse. A
     * visible call refreshes the start hint first. Before the view exists, only that hint step
     * runs.
     */
    public void showContent(boolean visible) {
        if (visible)
            updateStartHint();
        if (getView() != null) {
            getView().findViewById(R.id.LLProgressContainer).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.LLContainerMain).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDataChanged() {
        // A data change that arrives before onCreateView finds no adapter and is ignored.
        // Otherwise the items are re-sorted before the redraw.
        if (adapter != null) {
            adapter.sortItems(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public CategoryListAdapter getAdapter() {
        // Fulfils SelectionFragment's abstract accessor, so the shared selection code works on the
        // category adapter.
        return getCategoryAdapter();
    }

    @Override
    protected ActionMode getActionMode() {
        return actionMode;
    }

    public CategoryListAdapter getCategoryAdapter() {
        return adapter;
    }

    /**
     * Rebuilds the options menu. The start hint, with its grey-tinted icon, is shown only when
     * PasswordManager holds zero entries; otherwise it is hidden. getActivity() must be non-null
     * here.
     */
    public void updateStartHint() {
        getActivity().invalidateOptionsMenu();
        if (PasswordManager.getInstance().getEntryCount() == 0 && getView() != null) {
            getActivity().invalidateOptionsMenu();
            getView().findViewById(R.id.LLStartHintContainer).setVisibility(View.VISIBLE);

            ImageView view = getView().findViewById(R.id.IVStartHintAwesome);
            // SRC_ATOP paints grey only over the icon's opaque pixels, so its shape is kept.
            view.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        } else if (getView() != null) {
            getView().findViewById(R.id.LLStartHintContainer).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content is shown here only if loading has already finished. Otherwise the containers
        // keep their layout visibility until showContent is called.
        if (PasswordManager.getInstance().isLoaded()) {
            showContent(true);
        }

        // -1 marks that no category has been stored.
        long selectCategory = PasswordManager.getInstance().getSelectedCategoryId();

        // The stored category is reselected only when there are items and a stored id other than
        // -1, and either state is being restored or a dual-pane layout shows loaded data.
        // Otherwise, when restoring in dual pane, the first category is opened.
        if (adapter.getItemCount() > 0 &&
                (savedInstanceState != null ||
                        (getResources().getBoolean(R.bool.dual_pane) && PasswordManager.getInstance().isLoaded())) &&
                selectCategory != -1L) {
            categoryListener.onCategorySelected(adapter.findCategoryById(selectCategory));
            adapter.notifyDataSetChanged();
        } else if (savedInstanceState != null && getResources().getBoolean(R.bool.dual_pane) && adapter.getItemCount() > 0) {
            categoryListener.onCategorySelected(adapter.getItem(0));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any BaseActivity host gets empty message 21 on its handler, before the listener check.
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).getHandler().sendEmptyMessage(21);

        // A host that does not implement CategoryListener makes attaching fail, so
        // categoryListener is non-null from here on.
        if (activity instanceof CategoryListener)
            categoryListener = (CategoryListener) activity;
        else
            throw new ClassCastException(activity.toString() + " must implement CategoryListener!");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment take part in the host's options menu; onCreateOptionsMenu only
        // delegates to super.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every long click uses this callback. It inflates context_menu, and SelectionFragment hides
     * that menu's edit item when more than one item is selected.
     */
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
                    // updateSelectionUi shows edit only for a single selection, so the first
                    // selected position is the only one.
                    editCategory(adapter.getSelectedPositions().get(0));
                    break;
                case R.id.delete_pw:
                    DeleteEntryDialog deleteDialog = DeleteEntryDialog.newInstance(CategoryFragment.this, 1);
                    // Category ids are passed as strings; deleteEntries parses them back to long.
                    ArrayList<String> ids = new ArrayList<>();
                    for (int position : adapter.getSelectedPositions()) {
                        ids.add(String.valueOf(adapter.getItem(position).getId()));
                    }

                    deleteDialog.setIds(ids);
                    // Example: with two categories selected, the message is the multiple text with
                    // count 2. With one selected, it is the single text with that category's name.
                    deleteDialog.setMessage(ids.size() > 1 ?
                            String.format(getString(R.string.delete_all_passwords_multiple), ids.size()) :
                            String.format(getString(R.string.delete_all_passwords), adapter.getItem(adapter.getSelectedPositions().get(0)).getName()));
                    deleteDialog.setHint(getString(R.string.delete_all_passwords_hint));
                    deleteDialog.show(getFragmentManager(), "frag_delete_categories");
                    break;
                default:
                    return false;
            }
            // finish runs onDestroyActionMode, which clears the selection. The ids were copied
            // into their own list earlier, so the dialog keeps them.
            mode.finish();
            return true;
        }


        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode returns clicks to plain selection, and the next long click may
            // start a new mode.
            clearSelection();
            actionMode = null;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_password_overview, container, false);

        recyclerView = rootView.findViewById(R.id.LVPasswordList);
        // Only non-empty categories are listed, sorted and with counts. The active-category
        // highlight is turned on only in dual-pane layouts.
        adapter = new CategoryListAdapter(inflater.getContext(), PasswordManager.getInstance().getNonEmptyCategories());
        adapter.sortItems(true);
        adapter.setShowCount(true);
        adapter.setHighlightActive(getResources().getBoolean(R.bool.dual_pane));

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ItemClickSupport.attach(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                if (actionMode == null) {
                    Category selectedCategory = ((CategoryListAdapter) recyclerView.getAdapter()).getItem(position);

                    if (selectedCategory != null) {
                        // The stored id is what onActivityCreated reselects after recreation.
                        PasswordManager.getInstance().setSelectedCategoryId(selectedCategory.getId());

                        // In dual pane, the redraw moves the highlight to the newly chosen
                        // category.
                        if (getResources().getBoolean(R.bool.dual_pane)) {
                            adapter.notifyDataSetChanged();
                        }
                        categoryListener.onCategorySelected(selectedCategory);
                    } else {
                        // A null item shows an error toast and is not selected.
                        Toast.makeText(getActivity(), R.string.err_cat_not_found, Toast.LENGTH_LONG).show();
                    }
                } else {
                    toggleSelection(position, v);
                }
            }
        });

        ItemClickSupport.attach(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Start the CAB using the ActionMode.Callback defined above
                if (actionMode != null)
                    return false;

                // The cast requires a BaseActivity host, or it throws ClassCastException.
                actionMode = ((BaseActivity) getActivity()).startSupportActionMode(actionModeCallback);

                toggleSelection(position, v);
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the click support attached in onCreateView before the view is torn down.
        if (recyclerView != null)
            ItemClickSupport.detach(recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
