package android.support.v4.widget;

import android.content.Context;
import android.support.v7.app.b;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout: a FrameLayout whose child with
 * layout_gravity="start" is the drawer, hidden until opened. The toggle hears of each change.
 */
public class DrawerLayout extends FrameLayout {
    private b toggle;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity == Gravity.START) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        drawer().setVisibility(GONE);
    }

    /** Sets the drawer toggle that hears of opening and closing. */
    public void a(b toggle) {
        this.toggle = toggle;
    }

    /** Closes the drawers; the toggle hears of it once the drawer is gone, as after an animation. */
    public void b() {
        final View drawer = drawer();
        if (j(drawer)) {
            drawer.setVisibility(GONE);
            post(new Runnable() {
                @Override
                public void run() {
                    toggle.b(drawer);
                }
            });
        }
    }

    /** Whether that drawer is open. */
    public boolean j(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    /** Opens a closed drawer, or closes an open one. */
    public void toggleDrawer() {
        View drawer = drawer();
        if (j(drawer)) {
            b();
        } else {
            drawer.setVisibility(VISIBLE);
            drawer.bringToFront();
            toggle.a(drawer);
        }
    }
}
