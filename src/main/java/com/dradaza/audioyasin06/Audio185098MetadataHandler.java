package com.dradaza.audioyasin06;

final class Audio185098MetadataHandler implements MetadataListener {
  final Audio185098 owner;
  final AudioItem item;
  
  Audio185098MetadataHandler(Audio185098 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
  
  @Override
  public final void handleMetadata(TrackMetadata trackinfo) {
    // Dialog 3 is dismissed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still opens the info dialog, with artist, album and year blanked to empty
    // strings rather than left null.
    if (trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
