/*
 * Runs the shared PlaylistScreenJobs checks against screen 185098, at launcher row 1, seeding
 * playlists through setPlaylist.
 */
package com.dradaza.audioyasin06;

public class Audio185098Test extends PlaylistScreenJobs {
    @Override
    String number() {
        return "185098";
    }

    @Override
    int launcherRow() {
        return 1;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio185098_PlaylistManager.setPlaylist(playlist);
    }
}
