/*
 * Audio185098TrackLookupHandler runs this directly on a failed lookup. It fills Audio185098's
 * track info from the AudioItem alone, blanks artist, album, year and shoutcast, and opens
 * DIALOG_TRACK_INFO.
 */
package com.dradaza.audioyasin06;

final class Audio185098TrackInfoFallback implements Runnable {
  final Audio185098 owner;
  final AudioItem item;
  
  Audio185098TrackInfoFallback(Audio185098 parentActivity, AudioItem audioItem) {
    owner = parentActivity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Same end state as a null lookup in the MetadataListener, except prepareTrackInfoDialog runs
    // before the fields are filled.
    owner.removeDialog(Audio185098.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio185098.DIALOG_TRACK_INFO);
  }
}
