/*
 * Copies one AudioItem's title and description and the read tags into Audio185108's trackInfo
 * fields. It then refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.dradaza.audioyasin06;

final class Audio185108MetadataHandler implements MetadataListener {
  final Audio185108 owner;
  final AudioItem item;
  
  Audio185108MetadataHandler(Audio185108 parentActivity, AudioItem audioItem) {
    owner = parentActivity;
    item = audioItem;
  }
  
  @Override
  public final void handleMetadata(TrackMetadata metadata) {
    // Dialog 3 is dismissed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still opens the info dialog, with artist, album and year blanked to empty
    // strings rather than left null.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Tag results carry no shoutcast value, so it is always blanked.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
