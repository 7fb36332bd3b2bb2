/*
 * Runs the shared PlaylistScreenJobs checks against screen 185085, at launcher row 0, seeding
 * playlists through setCachedPlaylist.
 */
package com.dradaza.audioyasin06;

public class Audio185085Test extends PlaylistScreenJobs {
    @Override
    String number() {
        return "185085";
    }

    @Override
    int launcherRow() {
        return 0;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio185085_PlaylistManager.setCachedPlaylist(playlist);
    }
}
