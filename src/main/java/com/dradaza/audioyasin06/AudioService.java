/*
 * Plays the current track of a Playlist object that it shares with the screens, opening the track
 * from an asset, a downloaded copy or its uri. Commands arrive as start intents in onStartCommand
 * or as direct calls from bound screens. startTrack releases the old player, takes audio focus,
 * sets the source and prepares asynchronously, then onPrepared starts playback, and onCompletion
 * either moves on through the playlist or stops. The state lives in playbackState;
 * setPlaybackState copies it into the playlist and broadcasts it within the app. A foreground
 * notification is posted at each track change and at each start, pause and resume, and stop
 * removes it.
 */
package com.dradaza.audioyasin06;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist it is given, moves on as the playlist's modes say, and
 * tells the screens through broadcasts. Screens bind to it with the START action and drive it
 * with the actions its get*Action() methods return.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Prepared once the service holds audio focus. */
    enum MediaState {
        Unprepared, Prepared
    }

    private static final String PREFIX = "com.dradaza.audioyasin06.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    /**
     * The fixed id makes every update replace the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Requests and gives up audio focus for the service's stream.
     */
    final class MediaController implements AudioManager.OnAudioFocusChangeListener {
        /**
         * This is read when MediaController is constructed in onCreate, once the service has its
         * context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /** Asks for focus on the stream, for as long as getMode() says; true when granted. */
        boolean request(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getMode()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss is handled. Transient loss and ducking changes are ignored, so
            // playback goes on through them.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mediaState = MediaState.Unprepared;
                pause(true);
            }
        }
    }

    /**
     * Only setPlaybackState assigns this, which keeps the playlist copy and the STATE_CHANGED
     * broadcast in step with it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    MediaState mediaState = MediaState.Unprepared;
    MediaController mediaController;
    /**
     * Null until the first track and after releaseEngine. startTrack makes a new one for each
     * track.
     */
    PlaybackEngine playbackEngine;
    /** Where the next prepared track starts, in milliseconds; used once, then 0 again. */
    public int startPosition;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * True from onPrepared until releaseEngine. It guards the duration, position and seek calls
     * against a player that is not ready.
     */
    private boolean prepared;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaController = new MediaController();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releases the player when the service goes away.
        releaseEngine();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        // Skip and next share one action, so a NEXT intent is handled by skip().
        return getNextAction();
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** Sent in STATE_CHANGED's PLAYER_TYPE: 0 for the playlist player. */
    int getPlayerType() {
        return 0;
    }

    /** How long audio focus is asked for: AudioManager.AUDIOFOCUS_GAIN. */
    int getMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through all the branches untouched.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    // Hooks for subclasses, called as playback goes.
    protected void onSourceChanged(String url) {
    }

    protected void onPositionChanged(String url, long position) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayCompleted() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayPaused() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very playlist; with auto play on, its current track starts at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes the service's current state at once, so its rows show the right
            // icon.
            playlist.playbackState = playbackState;
            if (autoPlay) {
                // With auto play off, the track waits for a PLAY.
                startTrack();
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track is played from the network, not from its downloaded copy. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A web-uri item counts as streaming only while its downloaded copy is missing. Assets and
        // non-web uris never count.
        return item != null && item.hasWebUri() && !downloadedCopy(item).exists();
    }

    /** Where the download cache stores the item's copy. */
    private static File downloadedCopy(AudioItem item) {
        return new File(new AudioCacheMap().generatePath(item.uri));
    }

    /** True when a track is loaded into the player, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        // Returns -1 when no track is prepared, for example while Preparing.
        return prepared ? playbackEngine.player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? playbackEngine.player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Nothing happens and nothing is broadcast unless a track is prepared and the engine
        // reports SEEK_TO.
        if (prepared && playbackEngine.hasFeature(PlaybackEngine.Feature.SEEK_TO)) {
            playbackEngine.seekTo(position);
            onPositionChanged(getCurrentItem().uri, position);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the shuffle mode reads as SEQUENTIAL and the repeat mode as OFF.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist there is nowhere to keep the mode, so the call is ignored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The current track's title, or its uri when it has none. */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // A title of "" with uri "a.mp3" gives "a.mp3".
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** What the screens show: the current track's title, or nothing while stopped. */
    public String getNowPlayingText() {
        return playbackState == PlaybackState.Stopped ? "" : getTrackTitle();
    }

    /**
     * Plays the track at TRACK_INDEX from its start; without one, or with the track already
     * loaded, a paused track resumes and a playing one plays on.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Example: with the current index at 3 and a track prepared, index 3 or -1 resumes a
        // paused track or leaves a playing one alone. Index 5 moves to track 5 and starts it from
        // its beginning.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        boolean sameTrack = index < 0 || index == playlist.getCurrentIndex();
        // Preparing counts as not prepared, so a PLAY during preparation starts the track over.
        if (sameTrack && prepared) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // This is reached with a new index, or whenever no track is prepared.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    void pause(boolean showNotification) {
        // Only the Playing state pauses. Paused, Preparing and Stopped calls change nothing.
        if (playbackState == PlaybackState.Playing) {
            playbackEngine.player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlayPaused();
            if (showNotification) {
                updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }
        }
    }

    void stop() {
        // The player is released before focus is given up, so nothing plays once focus is gone.
        releaseEngine();
        if (mediaController != null) {
            mediaController.abandon();
        }
        mediaState = MediaState.Unprepared;
        // The notification is removed and the service leaves the foreground even when it was
        // already Stopped.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // State change, hook and now-playing broadcast happen only on a real change, so repeated
        // stops stay quiet.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlayStopped();
            sendNowPlayingText();
        }
    }

    /** Plays the next track, whatever the repeat mode says of the current one. */
    void skip() {
        // When moveToNext returns false, nothing is restarted and the current track keeps playing.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        }
    }

    void previous() {
        if (playlist != null) {
            // The result of moveToPrevious is not checked, so the current track restarts from its
            // beginning even if the index did not move.
            playlist.moveToPrevious();
            startTrack();
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // This goes through seekTo, so it does nothing unless a track is prepared and seekable.
        seekTo(0);
    }

    /** Views the link that the intent carries. */
    void openUrl(Intent intent) {
        if (intent.getData() != null) {
            // NEW_TASK is needed because a service has no task of its own to start an activity in.
            startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        // Only a paused service reacts. A stopped or playing one ignores the call.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Takes audio focus once it is granted. */
    void prepareState() {
        // Focus is requested for STREAM_MUSIC on every startTrack. A refusal leaves mediaState as
        // it was.
        if (mediaController != null && mediaController.request(AudioManager.STREAM_MUSIC)) {
            mediaState = MediaState.Prepared;
        }
    }

    private void resume() {
        // The state and the notification change before the player starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Loads the playlist's current track into a new player, which calls onPrepared when ready. */
    private void startTrack() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released first, so only one player exists and prepared stays false
        // while the new one prepares.
        releaseEngine();
        prepareState();
        // Without focus, fail stops the service and broadcasts ERROR.
        if (mediaState != MediaState.Prepared) {
            fail(getString(R.string.audio_error_no_focus));
            return;
        }
        playbackEngine = new PlaybackEngine(item.sourceType.isLiveStream());
        MediaPlayer player = playbackEngine.player;
        // The listeners are set before prepareAsync, so the prepare, completion and error
        // callbacks all reach this service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "audio" with uri "a.mp3" opens "audio/a.mp3". A null or empty folder
                // opens "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // try-with-resources closes the asset descriptor once setDataSource has returned.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                File copy = downloadedCopy(item);
                // A downloaded copy is used in place of the network uri.
                if (copy.exists()) {
                    player.setDataSource(copy.getPath());
                } else {
                    player.setDataSource(this, Uri.parse(item.uri));
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_cannot_play, getTrackTitle()));
            return;
        }
        // Preparing, TRACK_CHANGED with the new index, and the title notification all go out
        // before preparation begins.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(item.uri);
        sendNowPlayingText();
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        updateNotification(getTrackTitle());
        // This returns at once, and onPrepared or onError follows later on the player's callback
        // thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared must be true before seekTo, which is skipped otherwise. startPosition is then
        // cleared so only this track starts late.
        prepared = true;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        if (startPosition > 0) {
            seekTo(startPosition);
            startPosition = 0;
        }
        startPlayer();
    }

    void startPlayer() {
        // resume also calls this, with prepared already true.
        prepared = true;
        playbackEngine.player.start();
        onPlayStarted();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
        // COMPLETED lets the playlist apply its repeat and shuffle modes. A false result stops
        // playback and removes the notification.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_cannot_play, getTrackTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The service stops first, so the Stopped STATE_CHANGED is sent before ERROR.
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releaseEngine() {
        // prepared is cleared even when there is no engine to release.
        prepared = false;
        if (playbackEngine != null) {
            playbackEngine.player.release();
            playbackEngine = null;
        }
    }

    /** Sets the state on the service and its playlist, and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // CURRENT_ITEM is the parcelable AudioItem, or null when there is no playlist.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerType())
                .putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem()));
    }

    private void sendNowPlayingText() {
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void send(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /** Shows the text in the playback notification, which keeps the service in the foreground. */
    void updateNotification(String text) {
        Intent open = new Intent();
        // Tapping the notification opens the playlist's owner screen by class name, or
        // MainActivity when the playlist names none.
        if (playlist != null && playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        } else {
            open.setClass(this, MainActivity.class);
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Android Q and later take a foreground service type, here media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
