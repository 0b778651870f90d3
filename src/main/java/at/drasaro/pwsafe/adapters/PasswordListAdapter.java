/*
 * Feeds a RecyclerView with Password rows, each showing its label next to an icon tinted with a
 * colour fixed at construction. onCreateViewHolder inflates a PasswordViewHolder and
 * onBindViewHolder casts back to it before bindPassword fills it in. Row counting, item lookup and
 * selection state come from SelectableListAdapter.
 */
package at.drasaro.pwsafe.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.activities.AppPwSafe;
import at.drasaro.pwsafe.model.Password;

import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter that lists passwords with a tinted icon.
 */
public class PasswordListAdapter extends SelectableListAdapter<Password, RecyclerView.ViewHolder> {
	/**
	 * Applied to every row icon with SRC_ATOP, so the icon keeps its shape and transparency but
	 * takes this colour.
	 */
	private int tintColor;

	public PasswordListAdapter(Context context, List<Password> items, int tintColor) {
		super(context);

		this.items = items;
		this.tintColor = tintColor;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public PasswordViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.password_list_item, parent, false);

		return new PasswordViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPassword((PasswordViewHolder) holder, position);
	}

	public void bindPassword(PasswordViewHolder viewHolder, int position) {
		Password password = getItem(position);

		// The filter is set on every bind so that each reused holder ends up with the same tint.
		viewHolder.icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_ATOP);
		viewHolder.label.setText(password.getLabel());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	/*******************************************
	 * Sort the passwords in their natural order. If sort order is 1 sorting order is reversed.
	 *******************************************/
	public void sortItems() {
		// Sorts in place by Password's natural order on the list passed to the constructor; unlike
		// the category adapter there is no flag, so the app's sort setting is always consulted.
		Collections.sort(this.items);

		int sortOrder = ((AppPwSafe) context.getApplicationContext()).getSortOrder();

		// Only a setting of 1 reverses the order, and callers still have to notify the adapter
		// before the new order is shown.
		if (sortOrder == 1) {
			Collections.reverse(items);
		}
	}

	class PasswordViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView label;
		TextView subText;

		PasswordViewHolder(View view) {
			super(view);
			this.icon = view.findViewById(R.id.IVIcon);
			this.label = view.findViewById(R.id.TVLabel);
			this.subText = view.findViewById(R.id.TVPwSubText);
		}
	}
}
