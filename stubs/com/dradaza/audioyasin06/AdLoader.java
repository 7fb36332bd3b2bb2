// Stand-in for the ad network's loader: loads and shows no ad.
package com.dradaza.audioyasin06;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a content ad into the layout; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Asks for fresh ads after one was used; with no ad network there is nothing to ask. */
    public static void refresh() {
    }
}
