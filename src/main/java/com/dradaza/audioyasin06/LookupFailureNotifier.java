package com.dradaza.audioyasin06;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying no track info could be found.
 */
final class LookupFailureNotifier implements Runnable
{

	LookupFailureNotifier(Audio185141 parentActivity)
	{
		this.audio = parentActivity;
	}

	final Audio185141 audio;

	@Override
	public final void run()
	{
		// Notify the user and let them know that we failed to find any track info
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
