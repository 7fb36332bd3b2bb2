/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a track title, and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built at once from four
 * resource arrays or, when those arrays need expanding, loaded or expanded by the
 * Audio185085_PlaylistManager service, which hands it back through its static cached playlist and
 * announces it by broadcast. Both services are bound and four broadcast receivers registered in
 * onStart, and all of them are released in onStop. Shuffle and repeat choices live in the
 * "AudioActivity" shared preferences, and the list scroll position in the activity's own
 * preferences. A long press on a row can set a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, share it, show its track info in a
 * dialog, or manage its download and playback.
 */
package com.dradaza.audioyasin06;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control bar buttons, plus taps and context menu requests on list rows
 * from AudioListAdapter, which setupList creates with this activity as both listeners.
 */
public class Audio185085 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean verboseMode = true;

    /**
     * Toolbar swatch color received in onToolbarSwatchReady and applied as the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view does not exist yet. It is
     * saved and restored with the instance state, and the Stopped handling compares it with the
     * no_track string so that a "no track" message is not blanked.
     */
    private String statusText;

    /**
     * Background pass over this screen's playlist that brings cache records in line with the files
     * on disk and with what the playback service is doing. doInBackground returns true when it
     * changed any record, and onPostExecute then redraws every row.
     */
    final class CacheStateUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, as runCacheStateTask does, because doInBackground and
         * onPostExecute read all state through it.
         */
        Audio185085 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needRefresh;
            // Without both a playlist and a bound cache service there is nothing to compare, so
            // the pass reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoResume = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, the pass also corrects the PLAYING, STREAMING
                // and PAUSED states. Without it, the else branch only checks the downloaded flags.
                if (activity.audioService != null) {
                    // When the service holds another playlist, isCurrentPlaylist is false and
                    // currentItem is AudioItem.empty(), so the status updates at the bottom of the
                    // loop, which need isCurrentPlaylist, are skipped for every item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    needRefresh = false;
                    int i = 0;
                    // isCancelled is checked before each item, so a cancel from runCacheStateTask
                    // or onStop ends the scan between items instead of after the whole playlist.
                    while (i < itemCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Only items with a cache record have their file and queue state
                            // checked. Items without one reach only the current-item status step
                            // below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded record is kept only while caching is enabled, the
                                // uri is non-empty and a file exists at getPath(uri). For example,
                                // a file removed from storage, or caching switched off in
                                // settings, clears the downloaded flag and asks for a redraw.
                                if (cacheItem.downloaded) {
                                    boolean keepIt;
                                    if (cacheEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists()) {
                                        keepIt = true;
                                    } else {
                                        keepIt = false;
                                    }
                                    if (!keepIt) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, a QUEUED record is resumed, except
                                // for items that are not downloadable or are live streams.
                                // Resuming does not by itself mark the list for a redraw.
                                if (autoResume && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for a track the
                                    // service is not on is set to STOPPED, so only one row can
                                    // look active.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The service's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // current track keeps whatever status it had. Each pass while playing
                            // sets the status again and asks for a redraw.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked, with the
                    // same file-exists rule as above.
                    needRefresh = false;
                    int itemCount = activity.playlist.size();
                    int i = 0;
                    while (i < itemCount && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded) {
                                boolean keepIt;
                                if (cacheEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists()) {
                                    keepIt = true;
                                } else {
                                    keepIt = false;
                                }
                                if (!keepIt) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
            } else {
                needRefresh = false;
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Resource id of the application name, found once in onCreate while still -1. The share texts
     * fall back to "listening to" this name when no track text is available.
     */
    int fallbackTitleRes = -1;
    /**
     * The cache state pass in flight, if any. runCacheStateTask cancels it before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheStateUpdateTask cacheTask;
    /**
     * Set by cacheConnection when the cache service connects and cleared in onStop or on
     * disconnect. While it is false, onStart binds again.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Reference taken from the cache service binder in cacheConnection. Every use checks it for
     * null or falls back to sending an intent to the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Reference taken from the playback service binder in playbackConnection and set to null in
     * onDestroy. Most methods check it before use, because it is null until the connection
     * completes.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private PlaylistLoader playlistLoader;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted upon here.
            if ("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradaza.audioyasin06.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the control bar. Every broadcast is ignored
     * unless the service's playlist is this screen's playlist, so playback started elsewhere does
     * not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio185085.this.isPlayingPlaylist()) {
                if ("com.dradaza.audioyasin06.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra holds a PlaybackState constant name. Enum.valueOf throws for
                    // a null or unknown name.
                    String name = intent.getStringExtra("com.dradaza.audioyasin06.extra.STATE");
                    intent.getIntExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE",
                            0);
                    switch (AudioService.PlaybackState.valueOf(name)) {
                        // A new track is being prepared: its title is taken from the service, the
                        // pause button is shown, and the seek bar and time are reset to zero.
                        case Preparing: {
                            if (Audio185085.this.audioService != null) {
                                Audio185085.this.setTrackTitle(Audio185085.this.audioService.getNowPlayingText());
                            }
                            Audio185085.this.updatePlayPauseButtons(true);
                            Audio185085.this.stopBlinking();
                            if (Audio185085.this.seekBar != null) {
                                Audio185085.this.seekBar.setProgress(0);
                            }
                            Audio185085.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // The seek bar field may have been set to null by onStop, so it is looked
                        // up again before being reset.
                        case Stopped: {
                            if (Audio185085.this.seekBar == null) {
                                Audio185085.this.seekBar = (SeekBar) Audio185085.this.findViewById(R.id.seekbar);
                            }
                            if (Audio185085.this.seekBar != null) {
                                Audio185085.this.seekBar.setProgress(0);
                            }
                            Audio185085.this.setCurrentTimeText("0:00");
                            Audio185085.this.updatePlayPauseButtons(false);
                            Audio185085.this.stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // message, which stays visible.
                            if (Audio185085.this.statusText != null && !Audio185085.this.statusText.equals(Audio185085.this.getString(R.string.no_track))) {
                                Audio185085.this.setTrackTitle("");
                            }
                            break;
                        }
                        // updateSeekBar reads the duration and position again and, while playing,
                        // starts the once-a-second progressRunnable.
                        case Playing: {
                            Audio185085.this.updateSeekBar();
                            Audio185085.this.updatePlayPauseButtons(true);
                            Audio185085.this.stopBlinking();
                            break;
                        }
                        // Paused shows the play button and makes the current time blink until
                        // playing, preparing or stopping stops the blinking.
                        case Paused: {
                            Audio185085.this.updatePlayPauseButtons(false);
                            Audio185085.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // After any state change all rows are redrawn, so the adapter can show the new
                    // state on each row.
                    RecyclerView.Adapter adapter = Audio185085.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION value goes straight into the seek bar's progress, so it
                    // uses the same scale as the maximum that updateSeekBar takes from
                    // getDuration.
                    if (Audio185085.this.seekBar != null) {
                        int position = intent.getIntExtra("com.dradaza.audioyasin06.extra.SEEK_POSITION",
                                0);
                        Audio185085.this.seekBar.setProgress(position);
                        Audio185085.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    // A missing or empty text shows the no_track message. A real text is replaced
                    // by an empty title while the service is stopped, unless the no_track message
                    // is already showing, which matches the Stopped handling above.
                    String nowPlayingText = intent.getStringExtra("com.dradaza.audioyasin06.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio185085.this.audioService != null &&
                                Audio185085.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Audio185085.this.statusText != null && !Audio185085.this.statusText.equals(Audio185085.this
                                .getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio185085.this.getString(R.string.no_track);
                    }
                    Audio185085.this.setTrackTitle(nowPlayingText);
                } else if (!"com.dradaza.audioyasin06.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dradaza.audioyasin06.broadcast.ERROR".equals(action)) {
                    // Of the remaining actions only ERROR changes anything: its message, when
                    // present, becomes the title. TRACK_CHANGED is received but has no handling
                    // here.
                    String errorMsg = intent.getStringExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Audio185085.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * True when the track resources describe a playlist that Playlist.isExpandable reports as
     * needing expansion. The playlist then comes from the playlist manager service, onRestart asks
     * for updates, and onStop saves it. Kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean instanceRetained;
    /**
     * True while the track info dialog (id 2) is meant to be showing. It is saved with the
     * instance state and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog, and onPrepareDialog scrolls back to it once the description text is in place.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by dialog 2. They are filled by showTrackInfo or by the lookup result
     * handlers. A null or empty value hides that section, except the title, which then shows
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and kept so that onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose info is being looked up. It is set before showDialog(3), cleared when the lookup
     * ends or is cancelled, and saved as a parcelable so that a recreated activity knows a lookup
     * was running.
     */
    AudioItem pendingTrackItem;
    /**
     * A live stream whose uri equals this value skips the remote lookup in onPrepareDialog and
     * shows only its basic info. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata lookup for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Refresh menu entry, or null before the options menu exists or when refresh has been removed
     * from it. showRefreshSpinner and hideRefreshSpinner change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu acts on
     * it, and it is saved across recreation.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * This screen's playlist. When the service already holds the same playlist, onServiceConnected
     * swaps in the service's instance, so both share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * View fields are found lazily by the setters. onStop sets the title and seek bar fields to
     * null so that a restarted activity looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Play and pause buttons are kept because updatePlayPauseButtons shows exactly one of them at
     * a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set while a write-settings or storage permission step is in progress. The code is the
     * context menu group (1 ringtone, 2 notification, 3 alarm) and pendingRequestType holds the
     * track position. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. applyColors replaces both starting values. activeColor is used
     * for the playback buttons and texts and for shuffle or repeat when on; inactiveColor for
     * shuffle and repeat when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService so that onStart does not bind again while a
     * connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries. Both the menu builder and the item handler check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blinking time display, flipped by the blinker on every run.
     */
    private boolean blinkOn = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created while the activity is being constructed on the main thread, so the runnables posted
     * to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared helper, created once in the static initializer, that isParentReachable asks.
     */
    private static AndromoActivity.ActivityHelper parentResolver;

    private int lastRotation = -1;

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view is shown when blinkOn was true and hidden otherwise, and then the flag
            // flips, so successive runs alternate. Nothing happens before the time view has been
            // looked up.
            if (Audio185085.this.currentTimeView != null) {
                if (Audio185085.this.blinkOn) {
                    Audio185085.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio185085.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio185085.this.blinkOn = !Audio185085.this.blinkOn;
            }
        }
    });

    /**
     * Polls the playback position once a second. It posts itself again only while the service
     * reports isPlaying, so a pause or stop ends the loop. updateSeekBar starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio185085.this.audioService != null) {
                if (Audio185085.this.seekBar != null) {
                    int position = Audio185085.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the time text
                    // then shows 0:00.
                    if (position != -1) {
                        Audio185085.this.seekBar.setProgress(position);
                        Audio185085.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio185085.this.seekBar.setProgress(position);
                        Audio185085.this.setCurrentTimeText("0:00");
                    }
                    if (Audio185085.this.audioService.isPlaying()) {
                        Audio185085.this.seekBar.postDelayed(Audio185085.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    static {
        Audio185085.parentResolver = new AndromoActivity.ActivityHelper();
    }

    /**
     * Inflates the control bar, wires its buttons and sets up the list, then restores saved state
     * and obtains the playlist, either building it at once or asking the playlist manager service
     * for it.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setToolbarTitle(R.string.Audio185085_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking one from the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedTree = musicControlsStub.inflate();
            if (inflatedTree == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still empty and gets this activity as
        // click listener. A missing view is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The other control buttons are not kept in fields, and their clicks are told apart by
        // view id in onClick.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A LinearLayoutManager is kept in a field so that savePosition and setupList can read and
        // restore the first visible row.
        this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // On recreation, gettingTrackInfo is true when a lookup was pending or the info dialog was
        // showing. Loading then asks for a maximum age of 0 instead of one day.
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstance.getString("LastBad7Html");

            pendingTrackItem = savedInstance.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, before either service has connected.
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        refreshPending = false;
        // When the manager is already loading, no new request is made and the result arrives later
        // through PlaylistManagerReceiver. Otherwise expandability is worked out from the track
        // resources.
        boolean loadInProgress = Audio185085_PlaylistManager.isLoading(this);
        if (!loadInProgress) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185085_track_types,
                    R.array.Audio185085_track_files);
            // An expandable playlist keeps the refresh menu entry and is loaded from the saved
            // JSON file. PLAYLIST_NOT_LOADED then starts an expansion.
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to one day old is reused unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, with the shuffle and repeat modes from preferences and this class
                // name as owner. setupList then shows it straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio185085/playlist_660051_647135_185085";
                expander = expander.addTracks(this, R.array.Audio185085_track_files,
                        R.array.Audio185085_track_titles, R.array.Audio185085_track_descriptions,
                        R.array.Audio185085_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            // During a load already in progress, the flags are worked out again only on a fresh
            // start, because a recreated activity keeps its saved values.
            if (savedInstance == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio185085_track_types,
                        R.array.Audio185085_track_files);
                playlistExpandable = refreshNeeded;
            }
            // showRefreshSpinner only records the request at this point, because the options menu
            // does not exist yet.
            if (Audio185085_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // The value -1 takes text colors from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyColors(-1);
    }

    /**
     * Writes the keys that onCreate reads back. The pending track is written only when set, so a
     * restore without it reads null.
     */
    @Override
    public void onSaveInstanceState(final Bundle saveInstance) {
        super.onSaveInstanceState(saveInstance);

        if (this.pendingTrackItem != null) {
            saveInstance.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        saveInstance.putString("LastBad7Html", lastBadHtml);
        saveInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                saveInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveInstance.putString("TrackInfoTitle", trackInfoTitle);
        saveInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstance.putString("TrackInfoArtist", trackInfoArtist);
        saveInstance.putString("TrackInfoYear", trackInfoYear);
        saveInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstance.putString("TrackInfoDescription", trackInfoDescription);
        saveInstance.putBoolean("StartProgressWhenActionReady", progressRequested);
        saveInstance.putBoolean("NeedRefreshAction", refreshNeeded);
        saveInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstance.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The cache service and its broadcasts, until onStop
        if (!cacheBound) {
            // The cache service connection sets cacheBound, asks the service to load its cache
            // file and starts a cache state pass.
            bindService(new Intent("com.dradaza.audioyasin06.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            AudioCacheService.registerAppReceiver(this, cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // PLAYER_TYPE 0 is the same value that onClick and the state broadcasts use.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dradaza.audioyasin06.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // These five playback actions are the ones AudioServiceReceiver tells apart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.broadcast.STATE_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradaza.audioyasin06.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, filter);
            }
        }
        // These five actions are the ones PlaylistManagerReceiver tells apart.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }

        // Before the playback service connects, audioService is null and the seek bar is disabled.
        // onServiceConnected runs updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Picks up an expandable playlist's latest result when the stopped activity comes back:
     * EXPANDED starts a new expansion, SAVED reloads with the one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio185085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * A background of -1 means no swatch color, so only the text colors change. applyColors treats
     * a secondary of -1 the same way and falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int secondary) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(secondary);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and the playlist position so that setupList can scroll back to the
     * same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        instanceRetained = false;
    }

    /**
     * Undoes what onStart set up. It unbinds both services, unregisters every receiver and cancels
     * the cache pass so it cannot touch the list after the stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio185085_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These fields are set to null so that the next updateSeekBar and setTrackTitle look the
        // views up again. The spinner is hidden and its pending request cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a track info lookup still running, so no result arrives for this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. An unknown repeat mode checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                shuffleItem = submenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId_0;

                switch (repeatMode) {
                    case OFF: {
                        menuId_0 = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId_0 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId_0 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId_0 = R.id.repeat_mode_off;
                    }
                }

                shuffleItem = submenu.findItem(menuId_0);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when hidden. Refresh is kept
     * only when refreshNeeded is set, and a spinner requested earlier is applied now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share, stop, refresh, goto-current-track and each repeat entry (when a playlist exists)
     * return true. The shuffle entries leave the flag false, so the superclass is also called for
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean stopOrShare = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // Text comes from the service when it is prepared: "listening to" the now-playing
                // text (unless it is the no_track message), then a space and the current item's
                // uri when it is a web uri.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described by
                    // buildNowPlayingText. If both sources give nothing, the application name is
                    // used.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(
                            this, fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                stopOrShare = true;
                break;
            }
            // The stop request is sent as a service start with the service's stop action, not as a
            // direct call.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                stopOrShare = true;
                break;
            }
            // The list position is saved first, and expandPlaylist shows the spinner while the
            // manager works.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                stopOrShare = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat changes need a playlist. Without one the entry is neither handled here nor
            // marked true.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopOrShare = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopOrShare = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopOrShare = true;
                    break;
                }
                break;
            }
            // Shows only a "no current track" message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stopOrShare = true;
                break;
            }
        }
        return stopOrShare || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio185085.parentResolver.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * When settings can now be written and a request is pending, it continues with the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    requestAudioPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Playback buttons send actions to the service. Previous and next move only this list's
     * selection when the service is on another playlist, and the shuffle and repeat buttons cycle
     * their modes with a short message.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent_0;
                    intent_0 = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent_0);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent_1 = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent_1);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent_2;
                    intent_2 = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent_2);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, with a MANUAL advance reason for the
                // local move.
                if (isPlayingPlaylist()) {
                    Intent intent_3 = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent_3);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter_0 = recyclerView.getAdapter();
                        if (adapter_0 != null) {
                            adapter_0.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String message_3;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a message for
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        message_3 = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message_3);
                        break;
                    }
                    case ONE_TRACK: {
                        message_3 = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message_3);
                        break;
                    }
                    case ALL_TRACKS: {
                        message_3 = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message_3);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The group id of each entry picks its action, and the item id carries the track position,
     * which onContextItemSelected reads back. The entries added here use groups 1, 2, 3, 4 and 6.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that hasPhone accepts.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // DownloadMenu.add receives both services, either of which may still be null.
            DownloadMenu.add(menu, position, playlist, audioService, audioCacheService);
        }
    }

    /**
     * An item id of -1 is not a track entry, and unknown groups are also passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;

        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            handled = true;
            switch (item.getGroupId()) {
                // Setting a sound needs write-settings first (checked by canWriteSettings), then
                // the storage permission in requestAudioPermission, which finally calls
                // setAsSound. Groups 2 and 3 follow the same path.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                // Shares one track's description from buildNowPlayingText, with the application
                // name as fallback. A missing playlist or item shows an error instead.
                case 4: {
                    if (shareEnabled) {
                        Intent intent;
                        String shareText;
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                shareText = nowPlaying;
                                if (nowPlaying.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog(3), because onPrepareDialog for that dialog
                // reads it to choose and start the lookup.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem current = playlist.getItem(position);
                        if (current != null) {
                            current.sourceType.isLiveStream();
                            pendingTrackItem = current;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads with AUTOPLAY set. When the cache service is not bound, the same
                // request goes as a DOWNLOAD intent. AudioCacheServiceReceiver plays the track
                // when a broadcast carries AUTOPLAY true and its uri.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Same as group 11 but without playing when done.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service, and there is no intent
                // fallback.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at that position.
                case 14: {
                    playTrack(position);
                    break;
                }
                case 15: {
                    playTrack(position);
                    break;
                }
                // Pauses only when the row is the current track of the playlist the service holds.
                // Otherwise nothing happens.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Resets a track's progress. For the service's current track the player also seeks
                // to 0. Any other track needs the cache service to reset the stored progress, and
                // the rows are redrawn when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, either directly through the bound cache service or with
                // a DELETE intent to it.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", followed by a space and the uri when it is a web uri. A
     * missing title falls back to the bare uri or an empty string. The result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Inside the parentheses, artist, album and year are joined in that order with ",
                // ", and empty parts are skipped.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = nowPlaying + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum) {
                            details = details + ", " + album;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveAlbum) {
                        details = details + album;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveYear) {
                        details = details + year;
                    }
                    nowPlaying = details + ")";
                }
                if (audioItem.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Managed dialogs: 2 shows the track info and 3 is the progress dialog shown during a lookup.
     * Each is created once and filled again by onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio185085.this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3, so the next request builds a
                // fresh one. This happens only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the views from the trackInfo fields. For dialog 3 it starts the lookup
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        int visible;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The title line is always shown. Artist, album, year, shoutcast and description each
            // have a heading, a divider and a text view that are shown together when the text is
            // non-empty and set to GONE otherwise, so empty fields take no space.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        view.setText(getString(R.string.track_has_no_title));
                    } else {
                        view.setText(trackInfoTitle);
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visible = View.VISIBLE;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(visible);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(visible);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(visible);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(visible);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(visible);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = View.VISIBLE;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(visible);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(visible);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(visible);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(visible);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(visible);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = View.VISIBLE;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(visible);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(visible);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(visible);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(visible);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(visible);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = View.VISIBLE;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(visible);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(visible);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(visible);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(visible);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(visible);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = View.VISIBLE;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(visible);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(visible);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(visible);
                        // The scroll is restored by posting, so it runs after the new description
                        // text has been laid out. It happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visible = View.GONE;
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(visible);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(visible);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(visible);
                    }
                }
            }
        } else if (id == 3) {
            // Lookup choice: a live stream with a new uri goes to RemoteTrackInfoTask, a live
            // stream matching lastBadHtml shows its basic info at once, an asset goes to
            // AssetMetadataTask with a file descriptor, and anything else goes to FileMetadataTask
            // with its uri. Results go to listener objects built around this activity and the
            // item.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.sourceType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;

                        RemoteTrackInfoTask.Listener remoteListener = new Audio185085TrackLookupHandler(this, audioItem);

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(remoteListener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    MetadataListener metadataListener = new Audio185085MetadataHandler(this, audioItem);

                    // Assets are opened through AssetManager, so the task gets a descriptor
                    // instead of a path.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = audioItem.uri;
                            String assetFolder = this.playlist.folder;
                            // The playlist folder is prefixed when it is set. For example, folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                            // AssetManager.openFd throws IOException for an asset stored
                            // compressed in the package as well as for a missing one. The catch
                            // below then shows the title and description alone.
                            assetTask.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio185085TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset tracks are looked up by their uri.
                        FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no pending item there is nothing to look up, so the failure notifier is
                // posted instead.
                this.handler.post(new Audio185085LookupFailureNotifier(this));
            }
        }
    }

    /**
     * Blanks the six fields the track info dialog shows.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A newly filled dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * An open track info dialog shows the fields again; onPrepareDialog fills one opened later.
     */
    void updateTrackInfoViews() {
        // isShown is true only while the view is attached and visible, so a closed dialog is not
        // shown again.
        if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
            showDialog(2);
        }
    }

    /**
     * Shows the basic info for a track, with stream statistics when trackInfo has them. The work
     * is posted to the main-thread handler, so the dialog changes run on the UI thread whichever
     * thread delivers the result.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // The task and pending item are cleared before posting, so a state save in between does
        // not record a lookup as still running.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // TrackInfo.empty() is recognised by identity. In that case, or for null, only
                    // the item's title is shown and the shoutcast section is blanked.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        Audio185085.this.trackInfoTitle = audioItem.title;
                        Audio185085.this.trackInfoShoutcast = "";
                    } else {
                        // A stream title is put below the item title after a blank line.
                        if (trackInfo.getStreamTitle().length() > 0) {
                            Audio185085.this.trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getStreamTitle();
                        } else {
                            Audio185085.this.trackInfoTitle = audioItem.title;
                        }
                        String status = getString(R.string.metadata_status_offline);
                        // A status of 0 shows as offline and any other value as online. The
                        // shoutcast text then adds current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        if (trackInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        Audio185085.this.trackInfoShoutcast = status + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                                + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    // Artist, album and year are blanked on this path, so those sections are
                    // hidden. The description comes from the item.
                    Audio185085.this.trackInfoArtist = "";
                    Audio185085.this.trackInfoAlbum = "";
                    Audio185085.this.trackInfoYear = "";
                    Audio185085.this.trackInfoDescription = audioItem.description;
                    Audio185085.this.trackInfoScrollY = 0;
                    Audio185085.this.showingTrackInfo = true;
                    Audio185085.this.showDialog(2);
                    Audio185085.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null uri is not new, so a live stream without a uri shows only its basic info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The menu item may not exist yet, because the options menu is created after onCreate. The
     * request is then kept in progressRequested and applied in onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Clearing progressRequested as well stops a later onCreateOptionsMenu from showing a spinner
     * that is no longer wanted.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRequested = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.startBlinking();
        }
    }

    /**
     * The time view is made visible again, so it does not stay hidden from a blink phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON file when it is no older than maxAge
     * milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.LOAD", null, this,
                Audio185085_PlaylistManager.class);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
                "Audio185085_playlist.json");
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the track resources and save it afterwards.
     * PLAYLIST_EXPANDED reports the result, which PlaylistManagerReceiver reads from the manager's
     * cached playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio185085_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio185085/playlist_660051_647135_185085";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The starting playlist, with its id, modes and owner but without addTracks, goes through
        // the manager's static cache. The track resources go by id in the intent.
        Audio185085_PlaylistManager.setCachedPlaylist(expander.build());

        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185085_track_files);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185085_track_titles);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185085_track_descriptions);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185085_track_types);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
                "Audio185085_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED
        // handling does not call savePlaylist itself.
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Makes the position current, then plays the adapter's item at that position through the
     * service. Nothing plays when there is no adapter, no item there or no bound service.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so a missing adapter means nothing plays even
        // though the playlist index has already moved.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", position);

            this.startService(intent);
            // The title view field is set to null so that updateSeekBar takes the new track's
            // title from the service.
            trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * A textColor of -1 uses the toolbar theme's primary text color. Otherwise the given color
     * becomes the active tint. The inactive tint comes from the theme's secondary text color and
     * falls back to the active one when no toolbar theme is set.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.activeColor = textColor;
        }

        // Playback buttons, title and times get the active tint. Shuffle and repeat start with the
        // inactive tint until updateShuffleIcon and updateRepeatIcon set it from their modes.
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.activeColor);
        }

        // Each view is looked up by id and skipped when it is absent from the layout.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * playlist, then takes the track's duration as its maximum and the current position as its
     * progress. While playing, it starts the progress poll.
     */
    private void updateSeekBar() {
        this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the title view has been
                    // dropped, as after onStop or playTrack.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The progress values set by progressRunnable and
                        // the broadcasts report fromUser as false and do not seek back.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Writes the first fully visible row as listIndex, plus the playlist's playback state name and
     * current index, to the activity's private preferences. commit writes them before returning.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            // RecyclerView.NO_POSITION comes back when no row is fully visible, such as for an
            // empty list or a row taller than the screen. It is stored as 0.
            int itemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to save this playlist to the JSON file. The playlist itself goes through
     * the manager's static cache, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.SAVE", null, this,
                Audio185085_PlaylistManager.class);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
                "Audio185085_playlist.json");
        Audio185085_PlaylistManager.setCachedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when no title view exists yet, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist. For example, playback started from another screen leaves the
     * play button showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's,
     * as judged by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null
                && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The stored preference decides, with SEQUENTIAL when nothing is stored. A stored name must
     * match a ShuffleMode constant, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                Context.MODE_PRIVATE);

        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist, service or SEQUENTIAL fallbacks apply only when no preferences object was
        // returned.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode, for REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                Context.MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The first call creates the adapter, with this activity as click and context menu listener,
     * and later calls only swap its playlist. The list then scrolls to the row savePosition
     * stored.
     */
    private void setupList() {
        if (this.recyclerView != null) {

            AudioListAdapter audioListAdapter;
            // Whether an adapter already exists decides between creating one and swapping the
            // playlist.
            if (recyclerView.getAdapter() == null) {
                audioListAdapter = new AudioListAdapter(Audio185085.this, Audio185085.this,
                        Audio185085.this, playlist, R.layout.audio_list_row_audio185085);
                recyclerView.setAdapter(audioListAdapter);
            } else {
                audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // This is the file savePosition writes. listIndex defaults to the top row.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // A missing listIndex scrolls to row 0.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Records the pending request, then checks the storage permission. Without it, the permission
     * is asked for, after an explanation when the system suggests one, and the answer arrives in
     * onRequestPermissionsResult with the same code. With it, the sound is set at once.
     */
    private void requestAudioPermission(int requestCode, int requestType) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = requestType;
        // WRITE_EXTERNAL_STORAGE is the only permission checked here. Write-settings was checked
        // before this method was reached.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int buttonIndex) {
                        switch (buttonIndex) {
                            // The confirm dialog sends the same listener for both buttons, so
                            // buttonIndex tells them apart, and any answer other than OK drops the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Audio185085.this, permissions, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // The menu group is mapped to a sound type: 1 ringtone gives 1, 2 notification gives
            // 2, 3 alarm gives 4. requestType carries the track position here.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(requestType, 1);
                    break;
                }
                case 2: {
                    setAsSound(requestType, 2);
                    break;
                }
                case 3: {
                    setAsSound(requestType, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // The pending request is cleared once setAsSound has run, so a later result cannot
            // repeat it.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * An empty grant array counts as a refusal. The pending request is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The track position comes from pendingRequestType, which requestAudioPermission
                // stored before asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Stores the pending request and, after confirmation, opens the system write-settings screen
     * for this package. The return arrives in onActivityResult with code 50.
     */
    private void requestWriteSettings(final int requestCode, final int requestType) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = requestType;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int buttonIndex) {
                switch (buttonIndex) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.dradaza.audioyasin06"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener. Dismissing the dialog without either button goes to
     * the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A null TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands one track to SetRingtoneService, along with the playlist folder and sound type, once
     * external storage is mounted. Each failed check shows its own message instead.
     */
    private void setAsSound(int position, int ringtoneType) {
        // The string "mounted" is the value Environment.getExternalStorageState returns when
        // external storage is available for reading and writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            String errorMessage;
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.sourceType.isLiveStream()) {
                        // Only the ringtone (type 1) needs a phone. Notification and alarm sounds
                        // are set on any device.
                        if (hasPhone() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores the mode
     * for getRepeatMode, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each when
     * switching to SHUFFLE. The mode is stored for getShuffleMode and shown on the icon.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist selectedPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (selectedPlaylist != null) {
            selectedPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it does not already have this
            // playlist's order, as judged by hasSameOrder, or when there is no screen playlist to
            // compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !selectedPlaylist.hasSameOrder(this.playlist) : true)) {
                selectedPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sound types are 1 ringtone, 2 notification and 4 alarm, matching the values that
     * requestAudioPermission passes. Any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundType;

        switch (ringtoneType) {
            case 1: {
                soundType = getString(R.string.ringtone);
                break;
            }
            case 2: {
                soundType = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                soundType = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return soundType;
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. Other modes reset the drawable
     * and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable
     * with the active tint, and OFF uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored. The first message creates the reused Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping its place. When the
     * service holds a different playlist, nothing changes. When it holds none, the new one is
     * given as is.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers assign the field playlist to newPlaylist first, so this compares
                // the service's playlist with the new one.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when it still points at the
                    // service's current item. Otherwise the item is looked up in newPlaylist,
                    // first as an item and then by uri, with -1 when neither finds it.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            playingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service already held a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Setting the playlist here means later setPlaylist calls in the receiver hand the
            // service the same object again.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change redraws the list. The other broadcasts bring the entries up to date,
            // and a download asked to play starts its track.
            if ("com.dradaza.audioyasin06.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                return;
            }
            // Only a broadcast that asks for autoplay and names a uri found in this playlist
            // starts playback. indexOfUri returns -1 for any other uri.
            if (intent.getBooleanExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            // Every broadcast other than a status change starts a fresh cache state pass.
            runCacheStateTask();
        }
    }

    /**
     * Runs a new CacheStateUpdateTask in place of one still running.
     */
    private void runCacheStateTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateUpdateTask();
        // The activity is set before execute, because doInBackground reads everything through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Takes the service reference, updates the seek bar and the blinking, then shares a playlist
     * with the service. When the service holds the same playlist, that instance is adopted here.
     * When it holds none or an empty one, it is given this one.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            Audio185085.this.serviceBound = true;
            updateSeekBar();
            // A service that is already paused makes the time blink as soon as the screen
            // connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Starting at 0 without auto play is set on both branches whenever the playlists are
            // exchanged.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but different is left alone, and the screen
                // keeps its own.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is given this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons take their modes from preferences, so they show the stored choices even
            // when the service holds another playlist.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio185085.this.serviceBound = false;
        }
    };

    /**
     * Takes the cache service reference, asks it to load this screen's cache file, and starts a
     * cache state pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio185085.this.cacheBound = true;
            // Audio185085_cache.dat is the cache file name this screen asks the cache service to
            // load.
            audioCacheService.requestLoad("Audio185085_cache.dat");
            runCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio185085.this.cacheBound = false;
            Audio185085.this.playlistLoader = null;
        }
    };

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this one and is
     * attached to the service. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner. SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean settingPlaylist = true;
            String action = intent.getAction();
            if ("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the field is replaced, so it compares the service's playlist with
                // the screen's previous one. Without a service, or when the service is on another
                // playlist, the loaded playlist is not pushed to the service again.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    settingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static cache, not from the
                // intent. The stored repeat and shuffle modes override whatever it carried.
                Playlist loadedPlaylist = Audio185085_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();
                    // audioService is non-null here, because a null service cleared
                    // settingPlaylist above.
                    if (settingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old saved playlist is rebuilt by expanding the track resources.
                expandPlaylist();
            } else if ("com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    settingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same steps as a load, except that the manager already saved after expanding. The
                // spinner is hidden even when no playlist came back.
                Playlist expandedPlaylist = Audio185085_PlaylistManager.getCachedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (settingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops once an expansion has finished.
                hideRefreshSpinner();
            } else if (!"com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name. Enum.valueOf throws for
                // an unknown name.
                String playlistStatus = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only an expansion error hides the spinner. Other error statuses are ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
