/*
 * Runs the shared PlaylistScreenJobs checks against screen 185141, at launcher row 3, seeding
 * playlists through setCurrentPlaylist.
 */
package com.dradaza.audioyasin06;

public class Audio185141Test extends PlaylistScreenJobs {
    @Override
    String number() {
        return "185141";
    }

    @Override
    int launcherRow() {
        return 3;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio185141_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
