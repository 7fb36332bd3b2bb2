/*
 * Audio186872TrackLookupHandler runs this directly, on its own thread, after every failed lookup.
 * It removes dialog 3, clears and refills the activity's trackInfo fields from the AudioItem,
 * refreshes the views, sets showingTrackInfo and opens dialog 2. The result is the same whatever
 * the error code.
 */
package com.dradaza.audioyasin06;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio186872TrackInfoFallback implements Runnable {
    private final Audio186872 activity;
    private final AudioItem item;
    
    Audio186872TrackInfoFallback(Audio186872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // 3: the 'looking up' dialog
        this.activity.removeDialog(3);
        
        this.activity.clearTrackInfo();
        
        // This runs before the trackInfo fields are set, the reverse of the metadata callback's
        // order.
        this.activity.prepareTrackInfoDialog();
        // Artist, album, year and shoutcast are always blank here. Only the item's own title and
        // description are shown, whatever the lookup returned.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Set before showDialog, in the same order as Audio186872MetadataHandler.
        this.activity.showingTrackInfo = true;
        // 2: the track info dialog
        this.activity.showDialog(2);
    }
}
