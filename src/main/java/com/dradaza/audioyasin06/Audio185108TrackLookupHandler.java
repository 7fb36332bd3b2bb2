/*
 * Answers one RemoteTrackInfoTask lookup for a fixed AudioItem on an Audio185108 screen. Success
 * goes unchanged to showTrackInfo, and failure goes to Audio185108TrackInfoFallback.
 */
package com.dradaza.audioyasin06;

/**
 * Listener for the playlist lookup started for one track; results go to the owning activity.
 */
final class Audio185108TrackLookupHandler implements RemoteTrackInfoTask.Listener {
  final Audio185108 owner;
  final AudioItem item;
  
  Audio185108TrackLookupHandler(Audio185108 parentActivity, AudioItem audioItem) {
    owner = parentActivity;
    item = audioItem;
  }
  
  @Override
  public final void handleTrackInfo(TrackInfo trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void handleTrackInfoNotFound(String uri, int errorCode) {
    // Every failure shows the track's own title and description. Only error codes -3 and -1
    // also keep the uri in lastBadHtml; every other code is dropped.
    new Audio185108TrackInfoFallback(owner, item).run();
    // lastBadHtml is set only after the fallback has already opened dialog 2.
    switch (errorCode) {
      default:
        return;
      case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
      case RemoteTrackInfoTask.ERROR_FETCH:
        owner.lastBadHtml = uri;
        return;
    }
  }
}
