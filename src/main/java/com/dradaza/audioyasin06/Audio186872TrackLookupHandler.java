/*
 * Each instance is bound to one Audio186872 and the AudioItem whose lookup it answers. A found
 * TrackInfo goes to showTrackInfo with that item. A failure may record the uri and then shows the
 * item's own text through Audio186872TrackInfoFallback.
 */
package com.dradaza.audioyasin06;

/**
 * Callback invoked when a 'lookup track info' call finishes,
 * passing the loaded TrackInfo or an error.
 */
final class Audio186872TrackLookupHandler implements RemoteTrackInfoTask.Listener {
    private final Audio186872 activity;
    private final AudioItem item;
    
    Audio186872TrackLookupHandler(Audio186872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void handleTrackInfo(TrackInfo info){
        this.activity.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void handleTrackInfoNotFound(String uri, int errorCode) {
        // Only error codes -3 and -1 keep the stream's uri in lastBadHtml. Every failure then
        // shows the track's own title and description.
        switch(errorCode) {
        case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
        case RemoteTrackInfoTask.ERROR_FETCH:
            this.activity.lastBadHtml = uri;
            break;
        default:
            break;
        }
        // The uri is stored before the fallback runs, so lastBadHtml is set by the time dialog 2
        // opens.
        new Audio186872TrackInfoFallback(this.activity, this.item).run();
    }
}
