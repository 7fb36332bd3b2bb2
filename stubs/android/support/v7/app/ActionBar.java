// Stand-in for the support library's ActionBar, under the obfuscated member names its callers
// use: drives the platform's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    /** Shows the bar. */
    public void a() {
        platformBar.show();
    }

    /** Tells whether the bar shows. */
    public boolean b() {
        return platformBar.isShowing();
    }

    /** Shows or hides a custom view. */
    public void c(boolean enabled) {
        platformBar.setDisplayShowCustomEnabled(enabled);
    }

    /** Shows home as up. */
    public void a(boolean enabled) {
        platformBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Shows or hides the title. */
    public void b(boolean enabled) {
        platformBar.setDisplayShowTitleEnabled(enabled);
    }

    public void a(String title) {
        platformBar.setTitle(title);
    }
}
