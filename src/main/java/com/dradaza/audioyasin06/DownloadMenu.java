/*
 * Fills a track's context menu in two parts. The playback part depends on whether the pressed row
 * is the track the service holds, in this same playlist and not stopped. The download part appears
 * only for downloadable, non-live tracks, and depends on that track's cache entry.
 */
package com.dradaza.audioyasin06;

import android.view.ContextMenu;

/**
 * The playback and download entries of a track's context menu, in the groups the screens'
 * onContextItemSelected handles: 11 download and play, 12 download, 13 cancel the download,
 * 14 play, 15 resume, 16 pause, 17 stop, 18 back to the start, 19 delete the downloaded copy.
 */
final class DownloadMenu {
    private DownloadMenu() {
    }

    static void add(ContextMenu menu, int position, Playlist playlist, AudioService audioService, AudioCacheService cacheService) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Example: with the service paused on row 2 of this playlist, a long press on row 2 offers
        // Resume, Stop and Back to start, while row 3 offers Play.
        if (audioService != null && !audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
            if (audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
            // With no cache service, the empty entry has state NONE and is not downloaded, so both
            // download entries are offered.
            CacheItem entry = cacheService == null ? CacheItem.empty() : cacheService.getItem(item.uri);
            // A queued or running download offers only Cancel. A finished one offers only Delete.
            if (entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (entry.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
