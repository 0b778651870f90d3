/*
 * Adds item click and long-click callbacks to a RecyclerView by putting two shared view listeners
 * on each child view as it attaches to the window. One instance per RecyclerView is kept in the
 * view's tag under R.id.item_click_support, so attach returns the existing instance, and detach
 * removes the attach-state listener and clears the tag. On a click, the shared listeners look up
 * the child's ViewHolder and pass its adapter position to the registered item listener.
 */
package at.drasaro.pwsafe.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import at.drasaro.pwsafe.R;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * The position comes from getAdapterPosition, which RecyclerView reports as NO_POSITION (-1)
     * while the item is pending removal or rebinding, so listeners can receive -1.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (itemClickListener != null && recyclerView != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder != null) {
                    itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null && recyclerView != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder != null) {
                    // The item listener's result decides whether the long click is consumed;
                    // without a listener or holder it is not consumed.
                    return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
                }
            }
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Listeners go only onto children attached after a listener was registered, so views
            // already on screen when attach or a setter runs get nothing until they are attached
            // again.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView  recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is set before returning so that later attach calls find this instance instead of
        // adding a second attach listener.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport attach(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public static ItemClickSupport detach(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support != null) {
            support.removeListeners(view);
        }
        return support;
    }

    /**
     * Click listeners already set on child views stay in place; this only stops new children from
     * getting them and lets attach create a fresh instance.
     */
    private void removeListeners(RecyclerView view) {
        view.removeOnChildAttachStateChangeListener(attachListener);
        view.setTag(R.id.item_click_support, null);
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Both setters return this so they can be chained after attach.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }
}
