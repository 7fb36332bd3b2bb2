/*
 * Static lookups against a context's theme: an attribute resolved to a resource id, a context
 * wrapped in another theme, and colours read through obtainStyledAttributes.
 */
package com.dradaza.audioyasin06;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours the player controls take from the toolbar's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme resource the attribute names in the current theme, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource; an
        // attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The wrapper puts the given theme over the base context, so colours read through it come
        // from that theme, for example one found by getThemeResId.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // A missing attribute yields 0, which as a colour is fully transparent black.
        int color = array.getColor(0, 0);
        // Each TypedArray is recycled right after the read because these arrays are pooled by the
        // framework.
        array.recycle();
        return color;
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }

    /** The colour the attribute holds in the current theme, or 0. */
    public static int getColorAttribute(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
