/*
 * Runs the shared PlaylistScreenJobs checks against screen 186872, at launcher row 4, seeding
 * playlists through setCurrentPlaylist.
 */
package com.dradaza.audioyasin06;

public class Audio186872Test extends PlaylistScreenJobs {
    @Override
    String number() {
        return "186872";
    }

    @Override
    int launcherRow() {
        return 4;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio186872_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
