/*
 * Base activity whose onCreate fixes the setup order. First the subclass lays out the screen. Then
 * the R.id.toolbar view, when enabled and found, becomes the support action bar, and Up is shown
 * as isParentReachable() decides. onPostCreate then hands the toolbar colours to subclasses. Home
 * starts the first class in getParentClassNamesArray() and finishes this screen, and the About
 * item opens AndromoAboutActivity. Subclasses supply the layout, the toolbar switch, the parent
 * list and the Up decision through the abstract methods.
 */
package com.dradaza.audioyasin06;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, installs the
 * toolbar as the action bar, offers Up to the first parent class and the common options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when isToolbarEnabled() is false or the layout has no R.id.toolbar view; onPostCreate
     * then skips the colour callback.
     */
    protected Toolbar toolbar;

    /**
     * Tells whether an activity can go Up to a parent screen.
     */
    public static class ActivityHelper {
        /**
         * True when the activity names a parent class other than its own. The theme name selects
         * the Up arrow's look, which the platform toolbar draws alike for every theme.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            // The cast requires an AndromoActivity; any other Activity throws ClassCastException
            // here.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && !activity.getClass().getName().equals(parents[0]);
        }
    }

    /**
     * Called from onCreate before the toolbar lookup, so it has to set the layout that holds
     * R.id.toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen is laid out with the toolbar's background and title colours.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before findViewById can find the toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // Read even without a toolbar, since the theme may supply an action bar; a null bar is
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // onOptionsItemSelected checks the same isParentReachable() before acting on home, so
            // the arrow and its handling agree.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // onPostCreate runs after onStart, so subclasses get the colours once the views exist;
            // they arrive as resolved colour ints, not resource ids.
            onToolbarSwatchReady(getColor(R.color.colorPrimary), getColor(R.color.toolbar_text));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The framework entry shows the common menu; passing true to the three-argument form
        // inflates nothing at all.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the common items, About among them, unless the screen hides About.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout) {
        if (!hideAbout) {
            inflater.inflate(R.menu.common_options_menu, menu);
        }
        // Returning true shows the menu even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isParentReachable()) {
            // Expects getParentClassNamesArray() to hold an entry whenever isParentReachable() is
            // true; otherwise index 0 throws.
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops the
            // screens above it instead of stacking a new copy; finish() then closes this screen.
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        if (id == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
