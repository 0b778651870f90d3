/*
 * Feeds a RecyclerView with Category rows. Each row shows a round initials icon in the category's
 * colour, the category name and, when showCount is on, how many passwords it holds.
 * onCreateViewHolder inflates a CategoryViewHolder and onBindViewHolder casts back to it before
 * bindCategory fills it in. Highlighting reads the selected category id from the PasswordManager
 * singleton. The item list is shared with the caller, and sortItems and refresh reorder it in
 * place.
 */
package at.drasaro.pwsafe.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.Initials;
import at.drasaro.pwsafe.util.PasswordManager;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.Collections;
import java.util.List;

public class CategoryListAdapter extends SelectableListAdapter<Category, RecyclerView.ViewHolder> {
	private boolean showCount;
	private boolean highlightActive;

	public CategoryListAdapter(Context context, List<Category> items) {
		super(context);

		// Only the list reference is stored, so sorting here also reorders the caller's list.
		this.items = items;
		setShowCount(false);
		setHighlightActive(false);
	}

	private List<Category> getItems() {
		return this.items;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so a row's id changes whenever the list is re-sorted.
		return position;
	}

	public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.category_list_item, parent, false);

		return new CategoryViewHolder(view);
	}

	/**
	 * Scans linearly and returns the first category with the given id, or null when none matches,
	 * including for an empty list.
	 */
	public Category findCategoryById(long categoryId) {
		for (Category category : getItems()) {
			if (category.getId() == categoryId)
				return category;
		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindCategory((CategoryViewHolder) holder, position);
	}

	public void bindCategory(CategoryViewHolder viewHolder, int position) {
		Category category = getItem(position);

		// Highlight the selected category, or the first one if none is selected
		if (isHighlightActive() &&
				(PasswordManager.getInstance().getSelectedCategoryId() == category.getId()
						|| (PasswordManager.getInstance().getSelectedCategoryId() == -1L && position == 0))) {
			viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.ltwhite));
		} else {
			// Holders are reused, so the selector must be set again here or a recycled row could
			// keep an earlier highlight.
			viewHolder.itemView.setBackgroundResource(R.drawable.selector_list_item);
		}

		// Display the initials of the category in its icon
		Drawable icon = TextDrawable.builder().buildRound(Initials.getInitials(category.getName())
				, category.getColor());
		viewHolder.icon.setImageDrawable(icon);

		// Display the name of the category
		viewHolder.name.setText(category.getName());

		if (showCount) {
			// Display the number of contained passwords
			viewHolder.subText.setText(String.format(context.getString(R.string.cat_contains) + " " +
							context.getString(category.getPasswords().size() == 1
									? R.string.password
									: R.string.passwords),
					category.getPasswords().size()));
			viewHolder.subText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.subText.setVisibility(View.GONE);
		}
	}

	public void setShowCount(boolean showCount) {
		this.showCount = showCount;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	/*******************************************
	 * @return whether current category should be highlighted
	 *******************************************/
	public boolean isHighlightActive() {
		return highlightActive;
	}

	/*******************************************
	 * @param highlightActive whether current category should be highlighted
	 *******************************************/
	public void setHighlightActive(boolean highlightActive) {
		this.highlightActive = highlightActive;
	}

	/*******************************************
	 * Sort the categories in their natural order. If orderBySortSetting is set
	 * and the sort order is 1, the sorting order is reversed.
	 *******************************************/
	public void sortItems(boolean orderBySortSetting) {
		// Uses Category's natural ordering, sorts the shared list in place and does not notify the
		// RecyclerView by itself.
		Collections.sort(this.items);

		// Order is reversed only when the caller asks for it and the app's sort order equals 1;
		// any other value keeps ascending order.
		if (orderBySortSetting && ((AppPwSafe) context.getApplicationContext()).getSortOrder() == 1) {
			Collections.reverse(items);
		}
	}

	/*******************************************
	 * Sort the categories again and redraw them.
	 *******************************************/
	public void refresh() {
		sortItems(true);
		// Every row is rebound because positions, and with them the ids from getItemId, may all
		// have shifted.
		notifyDataSetChanged();
	}

	/**
	 * Caches the icon, name and sub text views, which are looked up once per inflated
	 * category_list_item row.
	 */
	class CategoryViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView name;
		TextView subText;

		CategoryViewHolder(View view) {
			super(view);
			this.icon = view.findViewById(R.id.IVCategoryIcon);
			this.name = view.findViewById(R.id.TVCategoryName);
			this.subText = view.findViewById(R.id.TVCategorySubText);
		}
	}
}
