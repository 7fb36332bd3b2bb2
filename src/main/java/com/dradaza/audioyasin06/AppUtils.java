/*
 * Looks up the application's label resource id and turns a string resource id into its text.
 */
package com.dradaza.audioyasin06;

import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    /** The resource id of the application's label. */
    public static int getAppNameResId(Context context) {
        // Zero when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
