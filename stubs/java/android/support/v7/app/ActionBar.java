package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar: hands its members on to android.app.ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the home button as up. */
    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Enables the home button. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Sets the title from a string resource. */
    public void b(int titleRes) {
        actionBar.setTitle(titleRes);
    }

    /** Sets the home-as-up indicator; 0 is the default one. */
    public void a(int indicatorRes) {
        actionBar.setHomeAsUpIndicator(indicatorRes);
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        a(homeAsUp);
    }
}
