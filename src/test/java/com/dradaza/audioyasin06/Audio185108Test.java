/*
 * Runs the shared PlaylistScreenJobs checks against screen 185108, at launcher row 2, seeding
 * playlists through setCurrentPlaylist.
 */
package com.dradaza.audioyasin06;

public class Audio185108Test extends PlaylistScreenJobs {
    @Override
    String number() {
        return "185108";
    }

    @Override
    int launcherRow() {
        return 2;
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio185108_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
