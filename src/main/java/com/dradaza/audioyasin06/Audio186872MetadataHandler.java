/*
 * Turns tags read for one AudioItem into Audio186872's track info dialog. The item comes from the
 * constructor and the tags from the callback. Both are copied into the activity's trackInfo fields
 * before the views refresh, showingTrackInfo is set, and dialog 3 gives way to dialog 2. Each item
 * needs its own handler.
 */
package com.dradaza.audioyasin06;

/**
 * Callback invoked when 'lookup metadata' call finishes loading, passing
 * the loaded TrackMetadata.
 */
final class Audio186872MetadataHandler implements MetadataListener {
    private final Audio186872 activity;
    private final AudioItem item;
    
    Audio186872MetadataHandler(Audio186872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void handleMetadata(TrackMetadata metadata) {
        // 3: the 'looking up' dialog
        this.activity.removeDialog(3);
        // Cleared first; the six trackInfo fields below are all reassigned afterwards.
        this.activity.clearTrackInfo();
        
        //show dialog
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata the dialog still opens, with blank artist, album and year.
        if(metadata!=null) {
            this.activity.trackInfoArtist = metadata.artist; 
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after every trackInfo field is assigned, so they show this
        // item's values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Prepared after the fields and views are set, whereas Audio186872TrackInfoFallback
        // prepares before filling them.
        this.activity.prepareTrackInfoDialog();
        // 2: the track info dialog
        this.activity.showDialog(2);
    }
}
