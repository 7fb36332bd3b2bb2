package com.dradaza.audioyasin06;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists' tracks.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
