/*
 * An AudioService for short soundboard clips that supplies its own intent action names, receives
 * them in onStartCommand and routes each one to the matching base-class operation. Before a sound
 * plays, prepareState asks for transient audio focus on the music stream. When the player reports
 * it is prepared, the state becomes Playing, the notification shows the track title, and only then
 * is the player started. The source, position and play-state hooks are left empty, so this service
 * reacts to none of those events.
 */
package com.dradaza.audioyasin06;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public final String getPlayAction()
	{
		return "com.dradaza.audioyasin06.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.dradaza.audioyasin06.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.dradaza.audioyasin06.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "com.dradaza.audioyasin06.soundboard.action.SKIP";
	}	
	
	@Override
	public final String getRewindAction()
	{
		return "com.dradaza.audioyasin06.soundboard.action.REWIND";
	}	
		
	@Override
	protected final void onSourceChanged(String url)
	{
	}
	
	@Override
	protected final void onPositionChanged(String url, long position)
	{
	}
	
	@Override
	protected final void onPlayStarted()
	{
	}
	
	@Override
	protected final void onPlayCompleted()
	{
	}
	
	@Override
	protected final void onPlayStopped()
	{
	}
	
	@Override
	protected final void onPlayPaused()
	{
	}
	
	@Override
	final int getPlayerType()
	{
		return 1;
	}
	
	/**
	 * Transient focus tells other audio apps the interruption is short-lived.
	 */
	@Override
	final int getMode()
	{
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}
	
	/**
	 * Each bind returns a new binder wrapping this service, so clients can call it directly.
	 */
	@Override
    public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}
	
	/**
	 * A null intent or an unknown action leaves the service untouched; START_NOT_STICKY means the
	 * system does not recreate the service after killing it unless a new start command arrives.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        
	        // These strings must match the action getters above; URL, PAUSE_IF_PLAYING and
	        // PLAY_IF_PAUSED have no getter and are matched only here.
	        if ("com.dradaza.audioyasin06.soundboard.action.PLAY".equals(action))
	        	play(intent);
	        else if ("com.dradaza.audioyasin06.soundboard.action.PAUSE".equals(action))
	        	pause(true);
	        else if ("com.dradaza.audioyasin06.soundboard.action.SKIP".equals(action))
	        	skip();
	        else if ("com.dradaza.audioyasin06.soundboard.action.STOP".equals(action))
	        	stop();
	        else if ("com.dradaza.audioyasin06.soundboard.action.REWIND".equals(action))
	        	rewind();
	        else if ("com.dradaza.audioyasin06.soundboard.action.URL".equals(action))
	        	openUrl(intent);
	        else if ("com.dradaza.audioyasin06.soundboard.action.PAUSE_IF_PLAYING".equals(action))
	        	pauseIfPlaying();
	        else if ("com.dradaza.audioyasin06.soundboard.action.PLAY_IF_PAUSED".equals(action))
	        	playIfPaused(intent);
                
    	}
    	
    	return START_NOT_STICKY;
    }
	
	@Override
	final void prepareState()
	{
		// If mediaController is null or the focus request fails, the state stays unprepared, so the
		// next call tries again.
		if (mediaState != MediaState.Prepared)
		{
			if (mediaController != null && mediaController.request(AudioManager.STREAM_MUSIC))
				mediaState = MediaState.Prepared;
		}
	}
	
	/**
	 * Playing is set and the notification reads, for example, "Title (" plus the playing string
	 * plus ")" before the player is started.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");									
		startPlayer();		
	}

	// Restarts the current sound from the beginning when it is already playing.
	@Override
	final void play(Intent intent)
	{
		if (playbackState == PlaybackState.Playing && playbackEngine != null)
		{
			// Without SEEK_TO support no rewind happens, and super.play runs from the current
			// position.
			if (playbackEngine.hasFeature(PlaybackEngine.Feature.SEEK_TO))
				playbackEngine.seekTo(0);
		}
			
		super.play(intent);
	}
}
