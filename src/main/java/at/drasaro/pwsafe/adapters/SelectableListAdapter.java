/*
 * Base RecyclerView adapter holding a context, the item list that subclasses assign and a set of
 * selected row positions. Selection is stored per position in a SparseBooleanArray, so it refers
 * to places in the list rather than to particular items. setSelected keeps false entries instead
 * of removing them.
 */
package at.drasaro.pwsafe.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import at.drasaro.pwsafe.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableListAdapter<T, TViewHolder extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<TViewHolder> {
	protected Context context;
	protected List<T> items;
	private SparseBooleanArray selectedPositions;

	SelectableListAdapter(Context context) {
		this.context = context;
		this.selectedPositions = new SparseBooleanArray();
	}

	private void setSelected(int position, boolean selected) {
		selectedPositions.put(position, selected);
	}

	@Override
	public int getItemCount() {
		// A null or empty list counts as zero rows.
		return CollectionUtil.isNullOrEmpty(items) ? 0 : items.size();
	}

	@SuppressWarnings("unused")
	public int getSelectedCount() {
		return getSelectedPositions().size();
	}

	public void toggleSelection(int position) {
		// A position that was never touched reads as false, so its first toggle selects it.
		setSelected(position, !selectedPositions.get(position, false));
	}

	public T getItem(int position) {
		// Returns null only when there are no items; an out-of-range position on a non-empty list
		// still throws from List.get.
		return getItemCount() > 0 ? items.get(position) : null;
	}

	public List<Integer> getSelectedPositions() {
		List<Integer> positions = new ArrayList<>();
		// Entries set to false are skipped, and positions come out in ascending order because
		// SparseBooleanArray keeps its keys sorted.
		for (int i = 0; i < selectedPositions.size(); i++) {
			if (selectedPositions.valueAt(i))
				positions.add(selectedPositions.keyAt(i));
		}

		return positions;
	}

	public void clearSelections() {
		selectedPositions.clear();
	}
}
