package com.dradaza.audioyasin06;

/**
 * Listener for the playlist lookup started for one track; results go to the owning activity.
 */
final class Audio185108TrackLookupHandler implements RemoteTrackInfoTask.Listener {
  final Audio185108 owner;
  final AudioItem item;
  
  Audio185108TrackLookupHandler(Audio185108 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
  
  @Override
  public final void handleTrackInfo(TrackInfo playlistresult) {
    owner.showTrackInfo(item, playlistresult);
  }
  
  @Override
  public final void handleTrackInfoNotFound(String string, int i) {
    // Every failure shows the track's own title and description. Only error codes -3 and -1
    // also keep the message in lastBadHtml; every other code is dropped.
    new Audio185108TrackInfoFallback(owner, item).run();
    switch (i) {
      default:
        return;
      case -3:
      case -1:
        owner.lastBadHtml = string;
        return;
    }
  }
}
