// Stand-in for the support library's AppCompatResources: the platform's colour state lists.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Needs API 23 here; AppCompat's works earlier.
        return context.getColorStateList(resId);
    }
}
