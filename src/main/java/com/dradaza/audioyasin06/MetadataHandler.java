/*
 * Fills the given Audio185141's track-info fields from a metadata result and the item's title and
 * description, then removes dialog 3 and shows dialog 2; a null result leaves artist, album and
 * year empty.
 */
package com.dradaza.audioyasin06;

final class MetadataHandler implements MetadataListener
{

	MetadataHandler(Audio185141 parentActivity, AudioItem item)
	{
		this.audio = parentActivity;
		this.item = item;
	}

	final Audio185141 audio;
	final AudioItem item;

	@Override
	public final void handleMetadata(TrackMetadata trackMetadata)
	{
		audio.removeDialog(3);

		// Clear any existing information
		audio.clearTrackInfo();

		// Fill the track info dialog data
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null)
		{
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Display the Track Info dialog
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Runs after the fields are filled and the views updated, so the dialog is prepared with
		// the new values.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
