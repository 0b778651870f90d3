package at.drasaro.pwsafe.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.drasaro.pwsafe.R;
import at.drasaro.pwsafe.model.Category;
import at.drasaro.pwsafe.util.Initials;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.List;

/**
 * ArrayAdapter for a Spinner that displays a list of categories
 */
public class CategorySpinnerAdapter extends ArrayAdapter {
    /**
     * getCount and getItemAt read this reference, so it decides what the spinner shows.
     */
    private List<Category> items;

    /*******************************************
     * Create a ArrayAdapter to display categories
     * @param context Context in which the ArrayAdapter should work with
     * @param items List of Category to be displayed
     *******************************************/
    public CategorySpinnerAdapter(Context context, List<Category> items) {
        // This layout is also inflated directly in getView, which replaces the default row
        // creation.
        super(context, R.layout.category_spinner_item, items);

        this.items = items;
    }

    /*******************************************
     * Get the Category at the given position
     * @param position Position
     * @return Category at position
     *******************************************/
    public Category getItemAt(int position) {
        // Null only when the list is null or empty; an out-of-range index on a non-empty list
        // still fails.
        return getCount() > 0
                ? items.get(position)
                : null;
    }

    /*******************************************
     * @return Category list used by this adapter
     *******************************************/
    public List<Category> getItems() {
        return this.items;
    }

    /*******************************************
     * @return Number of categories in this adapter
     *******************************************/
    @Override
    public int getCount() {
        // A null list counts as empty, so the spinner shows no rows instead of failing.
        return this.items == null
                ? 0
                : items.size();
    }

    /*******************************************
     * Returns a view which is displayed after clicking on the spinner,
     * the same view as for the closed spinner
     *******************************************/
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // The open drop-down uses the same row layout and binding as the closed spinner.
        return getView(position, view, parent);
    }

    @Override
    public Object getItem(int position) {
        // Routes the inherited lookup through getItemAt, so both read the same list.
        return getItemAt(position);
    }

    /*******************************************
     * Create or update the view (normally a list item) with the category
     * at the given position
     * @param position Position of the category
     * @param view View to be shown for the category at position
     * @param parent Parent of the created/updated view
     * @return View which is displayed
     *******************************************/
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SpinnerViewHolder viewHolder;

        // The holder is created once per inflated row and kept in its tag. A reused view must come
        // from this method so its tag is a SpinnerViewHolder.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.category_spinner_item, parent, false);
            viewHolder = new SpinnerViewHolder(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (SpinnerViewHolder)view.getTag();
        }

        Category category = getItemAt(position);

        // For a null category the row is left untouched, so a reused view keeps its previous icon
        // and name.
        if (category != null) {
            Drawable icon = TextDrawable.builder()
                    .buildRound(Initials.getInitials(category.getName()), category.getColor());

            viewHolder.icon.setImageDrawable(icon);
            viewHolder.name.setText(category.getName());
        }

        return view;
    }

    /*******************************************
     * Holds the icon and name of a category shown in the spinner
     *******************************************/
    private class SpinnerViewHolder {
        ImageView icon;
        TextView name;

        SpinnerViewHolder(View view) {
            this.icon = view.findViewById(R.id.IVCategoryIcon);
            this.name = view.findViewById(R.id.TVCategoryName);
        }
    }
}
