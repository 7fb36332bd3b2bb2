package com.dradaza.audioyasin06;

// This Runnable is used to populate the Display Track Info dialog with just the track title and description
final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback(Audio185141 parentActivity, AudioItem item)
	{
		this.audio = parentActivity;
		this.item = item;
	}

	final Audio185141 audio;
	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		// Clear any existing information and prepare the dialog
		audio.clearTrackInfo();
		// Prepared before the fields are filled, unlike MetadataHandler; updateTrackInfoViews is
		// called only after all six are set.
		audio.prepareTrackInfoDialog();

		// Fill the track info dialog data
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Display the Track Info dialog
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
