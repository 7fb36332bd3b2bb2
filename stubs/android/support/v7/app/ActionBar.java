// Stand-in for the support library's ActionBar: drives the platform's android.app.ActionBar.
package android.support.v7.app;

/**
 * Unlike the support library's abstract ActionBar, which AppCompat implements with its own views,
 * this class only forwards each call to the platform bar it wraps. It offers just these six
 * methods, and its constructor takes that bar and is package-private.
 */
public class ActionBar {
    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    public void show() {
        platformBar.show();
    }

    public boolean isShowing() {
        return platformBar.isShowing();
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        platformBar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        platformBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        platformBar.setDisplayShowTitleEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        platformBar.setTitle(title);
    }
}
