package com.dradaza.audioyasin06;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. This build is for Google Play, not the Amazon store or another one.
 */
public final class MarketUtils {
    private MarketUtils() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternativeStore() {
        return false;
    }

    /**
     * The package of a "details?id=..." link, or an empty string.
     */
    public static String extractPackageName(String link) {
        String marker = "id=";
        // Only links that start with "details?" are searched for "id=". For example,
        // "details?id=com.example.app&hl=en" yields "com.example.app", and "search?q=x" yields "".
        int start = link.startsWith("details?") ? link.indexOf(marker) : -1;
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        // The package name ends at the next '&' after "id=", or at the end of the link when there
        // is none.
        return link.substring(start + marker.length(), end < 0 ? link.length() : end);
    }

    /**
     * The store page of the link's package, or null when the link names none.
     */
    public static String resolveStoreLink(Context context, String link) {
        String packageName = extractPackageName(link);
        // An empty package name gives null rather than a market link with no id.
        return packageName.length() > 0 ? "market://details?id=" + packageName : null;
    }

    /**
     * Views the uri, or the fallback url when nothing handles the uri.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed app resolves the uri, the data is swapped for the fallback url before
        // starting. If that fails too, the exception is swallowed and nothing opens.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser either.
        }
    }
}
