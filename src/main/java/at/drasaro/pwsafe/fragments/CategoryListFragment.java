/*
 * Lists the categories held by PasswordManager in a RecyclerView and lets the user edit or delete
 * them. A tap opens the edit dialog; a long press starts a contextual action mode, and while that
 * mode is active taps toggle selection instead. The edit action works on the first selected row,
 * and the delete action builds an id list for a confirmation dialog whose callbacks, deleteEntry
 * and deleteEntries, remove the categories and refresh the adapter. Ending the action mode always
 * clears the selection.
 */
package at.drasaro.pwsafe.fragments;

import android.app.Activity;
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
import android.widget.Toast;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.BaseActivity;
import at.drasaro.pwsafe.adapters.CategoryListAdapter;
import at.drasaro.pwsafe.adapters.SelectableListAdapter;
import at.drasaro.pwsafe.dialog.CategoryEditDialog;
import at.drasaro.pwsafe.dialog.DeleteEntryDialog;
import at.drasaro.pwsafe.listener.ItemToggleListener;
import at.drasaro.pwsafe.util.ItemClickSupport;
import at.drasaro.pwsafe.util.PasswordManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used to show a list of all available categories.
 * 
 */
public class CategoryListFragment extends SelectionFragment implements ItemToggleListener {

	private CategoryListAdapter adapter;
	/**
	 * Set when a long press starts the mode and reset when it ends; both click listeners branch on
	 * it.
	 */
	private ActionMode actionMode;

	/**
	 * onCreateActionMode inflates the context menu, onPrepareActionMode returns false, and ending
	 * the mode clears the selection and resets actionMode.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_menu, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.edit_pw:
				// With several rows selected, only the first one is edited.
				editCategory(adapter.getSelectedPositions().get(0));
				mode.finish();
				return true;
			case R.id.delete_pw:
				// get selected entries and delete them
				DeleteEntryDialog deleteDialog = DeleteEntryDialog.newInstance(CategoryListFragment.this, 1);
				List<String> ctgIds = new ArrayList<String>();
				for(Integer i: adapter.getSelectedPositions()) {
					long id = adapter.getItem(i).getId();
					// Category id 1 may not be deleted: one such row in the selection shows a
					// toast and returns before any dialog is shown, leaving the mode and the
					// selection open.
					if(id == 1L) {
						Toast.makeText(getActivity(), String.format(getString(R.string.delete_category_not_allowed), adapter.getItem(i).getName()), Toast.LENGTH_SHORT).show();
						return true;
					} else {
						ctgIds.add(String.valueOf(id));
					}
				}
				deleteDialog.setIds(ctgIds);
				// Example: three ids give the multiple text with count 3; one id gives the single
				// text with that category's name, read from the first selected position.
				String msg = ctgIds.size() > 1 ? String.format(getString(R.string.delete_multiple_text), ctgIds.size(), getString(R.string.categories)) : String
						.format(getString(R.string.delete_single_text), getString(R.string.category), adapter.getItem(adapter.getSelectedPositions().get(0)).getName());
				deleteDialog.setHint(getString(R.string.delete_category_hint));
				deleteDialog.setMessage(msg);
				deleteDialog.show(getFragmentManager(), "frag_delete_categories");
				// Finishing the mode clears the selection through onDestroyActionMode while the
				// dialog stays on screen.
				mode.finish();
				return true;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			clearSelection();
			actionMode = null;
		}
	};

	public static CategoryListFragment newInstance() {
		return new CategoryListFragment();
	}

	/**
	 * Opens up a dialog in which the user can edit a currently
	 * existing category on their password safe.
	 * 
	 * @param index
	 *            current category index
	 */
	private void editCategory(int index) {
		// The dialog gets the adapter's item at index, so index must be a valid position.
		CategoryEditDialog dialog = CategoryEditDialog.newInstance(this, 1);
		dialog.setCategory(adapter.getItem(index));
		dialog.show(getFragmentManager(), "frag_edit_category");
	}

	@Override
	public void deleteEntry(int type, String id) {
		// Only type 1 removes a category; any other type just refreshes the list. The id string is
		// parsed as a long, as the delete action built it.
		if (type == 1) {
			PasswordManager.getInstance().removeCategoryById(Long.parseLong(id), false);
		}
		onDataChanged();
	}

	@Override
	public void deleteEntries(int type, List<String> ids) {
		if (type == 1) {
			for(String id: ids) {
				// Each id is removed on its own, and the list refreshes once after the loop.
				PasswordManager.getInstance().removeCategoryById(Long.parseLong(id), false);
			}
		}
		onDataChanged();
	}

	/**
	 * Any saved category reloads the whole list, whether it was added or edited.
	 */
	@Override
	public void onCategorySaved(long id, boolean added) {
		adapter.refresh();
	}

	@Override
	public void onDataChanged() {
		// The adapter exists only after onCreateView, so calls before that are ignored.
		if (adapter != null) {
			adapter.refresh();
		}
	}

	@Override
	protected SelectableListAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected ActionMode getActionMode() {
		return actionMode;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a BaseActivity receives message 21 on its handler.
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).getHandler().sendEmptyMessage(21);
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu must already hold the search_pw item, since findItem returns null otherwise.
		menu.findItem(R.id.search_pw).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View v = inflater.inflate(R.layout.frag_category_list, container, false);
		recyclerView = v.findViewById(R.id.LVCategoryList);
		// The adapter is rebuilt on each view creation from PasswordManager's current categories
		// and sorted before it is attached.
		adapter = new CategoryListAdapter(inflater.getContext(), PasswordManager.getInstance().getCategories());
		adapter.sortItems(true);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		ItemClickSupport.attach(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView parent, int position, View view) {
				if (actionMode == null) {
					// no entries selected
					editCategory(position);
				} else {
					// the context menu is expanded and so in that case the click is like a long click
					toggleSelection(position, view);
				}
			}
		});
		ItemClickSupport.attach(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(RecyclerView parent, int position, View view) {
				if (actionMode != null) {
					// selection mode is already active, so the regular click handles it
					return false;
				}
				// The host must be a BaseActivity for this cast; the long-pressed row becomes the
				// first selection.
				actionMode = ((BaseActivity) getActivity()).startSupportActionMode(actionModeCallback);
				toggleSelection(position, view);
				return true;
			}
		});
		return v;
	}

	@Override
	public void onDestroyView() {
		if (recyclerView != null) {
			// Detaching removes the click handling added in onCreateView before the view is torn
			// down.
			ItemClickSupport.detach(recyclerView);
		}
		super.onDestroyView();
	}
}
