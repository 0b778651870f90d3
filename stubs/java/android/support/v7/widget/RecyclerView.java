package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView: a scrolling vertical list that creates and
 * binds a holder for every item of its adapter, and builds them anew, on the next pass of the
 * main loop, after setAdapter or notifyDataSetChanged.
 */
public class RecyclerView extends ScrollView {
    private final LinearLayout list;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnChildAttachStateChangeListener> listeners = new ArrayList<>();
    private Adapter adapter;
    private boolean rebuildPosted;

    private final Runnable rebuild = new Runnable() {
        @Override
        public void run() {
            rebuildPosted = false;
            for (ViewHolder holder : holders) {
                for (OnChildAttachStateChangeListener listener : new ArrayList<>(listeners)) {
                    listener.b(holder.itemView);
                }
            }
            list.removeAllViews();
            holders.clear();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                ViewHolder holder = adapter.onCreateViewHolder(list, 0);
                holder.position = i;
                adapter.onBindViewHolder(holder, i);
                holders.add(holder);
                list.addView(holder.itemView);
                for (OnChildAttachStateChangeListener listener : new ArrayList<>(listeners)) {
                    listener.a(holder.itemView);
                }
            }
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void rebuildSoon() {
        if (!rebuildPosted) {
            rebuildPosted = true;
            post(rebuild);
        }
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        rebuildSoon();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    /** Adds a listener for items that are attached and detached. */
    public void a(OnChildAttachStateChangeListener listener) {
        listeners.add(listener);
    }

    /** Removes such a listener. */
    public void b(OnChildAttachStateChangeListener listener) {
        listeners.remove(listener);
    }

    /** The holder of an item view, or null. */
    public ViewHolder b(View itemView) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == itemView) {
                return holder;
            }
        }
        return null;
    }

    /** The holder at an adapter position, or null. */
    public ViewHolder b(int position) {
        return position < holders.size() ? holders.get(position) : null;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildSoon();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The adapter position of this holder. */
        public final int e() {
            return position;
        }
    }

    public interface OnChildAttachStateChangeListener {
        /** An item view was attached. */
        void a(View view);

        /** An item view was detached. */
        void b(View view);
    }
}
