/*
 * Fills Audio185085's track info dialog from tags read for one AudioItem. The item's title and
 * description and the tags go into the activity's trackInfo fields. The views are then refreshed,
 * showingTrackInfo is set and dialog 2 opens. The item is fixed at construction, so each lookup
 * needs its own handler.
 */
package com.dradaza.audioyasin06;

final class Audio185085MetadataHandler
        implements MetadataListener {
    Audio185085MetadataHandler(Audio185085 parentActivity, AudioItem audioItem) {
        outer = parentActivity;
        item = audioItem;
    }

    @Override
    public final void handleMetadata(TrackMetadata info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;

        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The tag path has no shoutcast data, so that field is always blanked.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        // Fields are set and views updated before the dialog is shown, so it opens with current
        // values.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio185085 outer;

    final AudioItem item;
}
