/*
 * Reads the player type from a private SharedPreferences file, where it is stored by enum name. A
 * stored name that is not a PlayerType makes valueOf throw IllegalArgumentException.
 */
package com.dradaza.audioyasin06;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type chosen in the app's settings; STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.dradaza.audioyasin06.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
