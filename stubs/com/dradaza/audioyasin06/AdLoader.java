// Stand-in for the ad network's loader: loads and shows no ad.
package com.dradaza.audioyasin06;

public final class AdLoader {
    private AdLoader() {
    }

    /** Asks for fresh ads after one was used; with no ad network there is nothing to ask. */
    public static void refresh() {
    }
}
