/*
 * Audio185108TrackLookupHandler runs this directly after any failed lookup; the dialog then shows
 * only the AudioItem's title and description.
 */
package com.dradaza.audioyasin06;

final class Audio185108TrackInfoFallback implements Runnable {
  final Audio185108 owner;
  final AudioItem item;
  
  Audio185108TrackInfoFallback(Audio185108 parentActivity, AudioItem audioItem) {
    owner = parentActivity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Same end state as a null lookup in the MetadataListener, except prepareTrackInfoDialog runs
    // before the fields are filled.
    owner.removeDialog(3);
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
    owner.showDialog(2);
  }
}
