/*
 * Answers one RemoteTrackInfoTask lookup for a fixed AudioItem. A found TrackInfo goes straight to
 * the activity's showTrackInfo, and any failure falls back to Audio185085TrackInfoFallback with
 * the item's own text.
 */
package com.dradaza.audioyasin06;

/**
 * Hands stream status results to the outer class together with the item this instance was created
 * for.
 */
final class Audio185085TrackLookupHandler
        implements RemoteTrackInfoTask.Listener {
    Audio185085TrackLookupHandler(Audio185085 parentActivity, AudioItem audioItem) {
        outer = parentActivity;
        item = audioItem;
    }

    @Override
    public final void handleTrackInfo(TrackInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void handleTrackInfoNotFound(String uri, int errorCode) {
        // Only codes -3 and -1 keep the stream's uri. Every failure then shows the track's own title
        // and description.
        switch (errorCode) {
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
            case RemoteTrackInfoTask.ERROR_FETCH:
                // Stored before the fallback runs, so lastBadHtml is already set when dialog 2
                // opens.
                outer.lastBadHtml = uri;
                break;
            default:
                break;
        }
        new Audio185085TrackInfoFallback(outer, item).run();
    }

    final Audio185085 outer;

    final AudioItem item;
}
