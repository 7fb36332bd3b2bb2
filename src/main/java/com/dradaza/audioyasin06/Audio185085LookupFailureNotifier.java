/*
 * Ends a failed track lookup on an Audio185085 screen; it keeps only the activity and leaves every
 * trackInfo field as it was.
 */
package com.dradaza.audioyasin06;

import android.widget.Toast;

final class Audio185085LookupFailureNotifier implements Runnable {
    Audio185085LookupFailureNotifier(Audio185085 parentActivity) {
        outer = parentActivity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure in a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio185085 outer;
}
