package com.dradaza.audioyasin06;

// Receives the result of a track info lookup
final class TrackLookupHandler implements RemoteTrackInfoTask.Listener
{

	TrackLookupHandler(Audio185141 parentActivity, AudioItem item)
	{
		this.audio = parentActivity;
		this.item = item;
	}

	final Audio185141 audio;

	final AudioItem item;

	@Override
	public final void handleTrackInfo(TrackInfo trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void handleTrackInfoNotFound(String uri, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream's uri in lastBadHtml. Every failure then
		// shows the track's own title and description.
		switch (errorCode)
		{
			case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			case RemoteTrackInfoTask.ERROR_FETCH:

				audio.lastBadHtml = uri;
				break;
		}
		new TrackInfoFallback(audio, item).run();
	}
}
