/*
 * Holds nothing but the Audio186872 activity, so one instance can report any failed lookup on that
 * screen; each run removes dialog 3 and shows a new toast.
 */
package com.dradaza.audioyasin06;

import android.widget.Toast;

/**
 * Closes the 'looking up' dialog and displays a Toast
 * indicating that track info could not be loaded.
 */
final class Audio186872LookupFailureNotifier implements Runnable {
    private final Audio186872 activity;
    
    Audio186872LookupFailureNotifier(Audio186872 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // 3: the 'looking up' dialog
        this.activity.removeDialog(3);
        // The toast is the only feedback. Nothing is reset or stored.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
