/*
 * Audio185085TrackLookupHandler calls run() directly on every lookup failure, so this runs on the
 * caller's thread rather than being posted.
 */
package com.dradaza.audioyasin06;

/**
 * Shows the track info dialog with only the item's title and description; all other fields are
 * empty.
 */
final class Audio185085TrackInfoFallback implements Runnable {
    Audio185085TrackInfoFallback(Audio185085 parentActivity, AudioItem audioItem) {
        outer = parentActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas
        // Audio185085MetadataHandler calls it just before showDialog.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio185085 outer;

    final AudioItem item;
}
