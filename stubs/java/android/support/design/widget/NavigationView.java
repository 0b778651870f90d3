package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Stand-in for the design library's NavigationView: shows the header layout and, below it, one
 * row for each item of the menu that the layout names (app:headerLayout, app:menu), and reports a
 * tapped item to its listener.
 */
public class NavigationView extends LinearLayout {
    private static final String AUTO = "http://schemas.android.com/apk/res-auto";
    private final Menu menu;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(attrs.getAttributeResourceValue(AUTO, "headerLayout", 0), this);
        menu = new PopupMenu(context, this).getMenu();
        new android.view.MenuInflater(context).inflate(attrs.getAttributeResourceValue(AUTO, "menu", 0), menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setId(item.getItemId());
            row.setPadding(48, 32, 48, 32);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onNavigationItemSelected(item);
                    }
                }
            });
            addView(row);
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks the item, and its row, as the checked one. */
    public void setCheckedItem(int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setChecked(item.getItemId() == id);
            findViewById(item.getItemId()).setSelected(item.getItemId() == id);
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
