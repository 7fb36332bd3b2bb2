/*
 * Wraps one MediaPlayer together with a live-stream flag fixed at construction. Callers check
 * hasFeature(SEEK_TO) before calling seekTo, which passes the millisecond position straight to the
 * player.
 */
package com.dradaza.audioyasin06;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that plays one track, and what it can do with it.
 */
class PlaybackEngine {

    enum Feature {
        SEEK_TO
    }

    final MediaPlayer player = new MediaPlayer();
    private final boolean liveStream;

    PlaybackEngine(boolean liveStream) {
        this.liveStream = liveStream;
    }

    /** A live stream has no position to seek to. */
    boolean hasFeature(Feature feature) {
        return feature == Feature.SEEK_TO && !liveStream;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
