/*
 * Shows one audio playlist in a RecyclerView above play, pause, seek, shuffle and repeat controls,
 * and handles playback actions, sharing, ringtone setting, track info and downloads from each
 * row's context menu. onStart binds AudioService for playback and AudioCacheService for downloads,
 * and registers four receivers; onStop undoes all of it. The playlist is built from resource
 * arrays in onCreate, or, when it is expandable, loaded, expanded and saved by
 * Audio185098_PlaylistManager, whose results come back as broadcasts. The activity and the service
 * each hold a playlist, matched with isSamePlaylist, and playback broadcasts change the screen
 * only while the two match. Shuffle and repeat modes live in shared preferences and are copied
 * into both playlists.
 */
package com.dradaza.audioyasin06;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio185098 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
                   AudioListAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and when playback stops it
     * decides whether the title is blanked: the no_track text is kept, anything else is cleared.
     */
    private String statusText;

    // Presentation
    protected RecyclerView recyclerView;
    /**
     * Restores the saved top row in refreshPlaylistAdapter and reports the first fully visible row
     * to saveListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, and
     * updateSeekBar treats null as a sign that the title still has to be set from the service.
     */
    private TextView trackTitleView;
    /**
     * updateSeekBar finds this again on every call and onStop clears it. The progress runnable and
     * the position broadcast skip their update while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh action from the options menu. It stays null before the menu is built and whenever
     * needRefreshAction is false, and a spinner asked for meanwhile is remembered in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True from onServiceConnected until a disconnect or onStop; it controls whether onStop
     * unbinds and whether playTrack binds again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
     * binding twice and lets onStop unbind a connection that is still pending.
     */
    private boolean serviceStarting = false;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance because it is static; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet filled. onCreate fills it once, and the share actions pass it to
     * AppUtils.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * One Toast reused by showMessage, so a new shuffle or repeat message replaces the text of the
     * one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background color taken from onToolbarSwatchReady and painted onto the music controls.
     */
    private int toolbarSwatch;
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    // Indicator colors
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Both colors start equal and are recomputed from the toolbar theme by applyToolbarColors.
     * Indicators use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;

    // Services
    private AudioService audioService;
    /**
     * The three receiver fields are non-null only while registered: onStart creates and registers
     * each one only when it is null, and onStop unregisters it and sets it back to null, so none
     * is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Playlist
    private Playlist playlist;

    // Context menu
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags gates one context menu entry and its handler in onContextItemSelected;
     * shareMenuEnabled gates the toolbar share action instead.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Other
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
     * it is set, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays. onStop saves the playlist and onRestart reloads or re-expands it only when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and clears it.
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Phase of the blink: the next tick shows the current time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, which is the main thread, so runnables posted
     * from lookup callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible. Nothing toggles
            // until the view has been found, so the first tick after that hides the time.
            if (null != currentTimeView) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference, and the cast assumes the
            // bound service is an AudioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons now that the service can report position
            // and state.
            updateSeekBar();

            // A service that was already paused makes the current time blink at once, just as a
            // Paused broadcast would.
            if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                startBlinking();
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes the activity's playlist from its start, with auto
                // play off, so binding alone never starts sound.
                if (null == servicePlaylist || 0 == servicePlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's copy so its current index and state match what is playing, and the
                    // adapter is pointed at it. A service holding another playlist is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh asked for before the service was bound starts the first track now,
                // once only.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The playlist may just have been swapped, so the shuffle and repeat icons are redrawn
            // from the preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheSession;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync task at a time: runCacheStateTask cancels the previous one before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. OK or cancel clears it, and it is
     * saved so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is parcelled into the saved state, and
     * onPrepareDialog for the progress dialog starts the lookup from it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile, so a value written on one thread is seen by the others. A live stream URI
     * equal to it skips the remote lookup and shows empty info instead.
     */
    volatile String lastBadHtml;

    // Service connections
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries the cache service the same way the audio binder does.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The cache load is requested with this activity's own file name before the first
            // sync, and each later cache broadcast starts a fresh sync.
            cacheService.requestLoad("Audio185098_cache.dat");
            runCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The session is dropped together with the binding.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service is playing, so the chain ends when playback stops and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist or either side
            // is missing, so another screen's playback never changes these controls.
            if (isPlayingThisPlaylist()) {
                AudioService.PlaybackState state;
                if ("com.dradaza.audioyasin06.broadcast.STATE_CHANGED".equals(action)) {
                    String stateId = intent.getStringExtra("com.dradaza.audioyasin06.extra.STATE");
                    int playerTypeId = intent.getIntExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a null or unknown name, so the service must send one of
                    // the PlaybackState names.
                    state = AudioService.PlaybackState.valueOf(stateId);
                    switch (state) {
                    // Playing re-reads duration and position, shows pause and stops the blink.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped zeroes the seek bar, shows play and keeps the time visible.
                    case Stopped:
                        resetSeekBarDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the no_track text, so that
                        // message is kept after a stop.
                        if (null != statusText) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once
                    // and resets the time to 0:00 before any position arrives.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                    }

                    // Every state change redraws the list so the rows' playing marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // Position broadcasts move the bar and the text together; with no extra
                        // they fall back to 0.
                        int position = intent.getIntExtra("com.dradaza.audioyasin06.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dradaza.audioyasin06.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped is replaced by "" unless the title already reads
                    // no_track; for example, text "T" during Stopped with statusText "T" ends as
                    // "".
                    if (null == text || 0 == text.length()) {
                        text = getString(R.string.no_track);
                    } else {
                        if (null != audioService) {
                            AudioService.PlaybackState currentState = audioService.getPlaybackState();
                            if (AudioService.PlaybackState.Stopped == currentState) {
                                if (null != statusText) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dradaza.audioyasin06.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title and stays until another broadcast
                    // changes it.
                    String errorMessage = intent.getStringExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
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
            // A broadcast flagged AUTOPLAY starts its track. indexOfUri gives -1 when the URI is
            // not in this playlist, and then nothing plays.
            if (intent.getBooleanExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            runCacheStateTask();
        }
    }

    /**
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void runCacheStateTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so activity must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradaza.audioyasin06.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides, before the playlist is replaced, whether the service gets the new one:
                // only when it has none or holds the same playlist as the activity's old one.
                boolean syncService = false;

                if (null != audioService) {
                    if (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        syncService = true;
                    }
                }

                // The modes come from the preferences and override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through its static slot, not through
                // the intent.
                Playlist loaded = Audio185098_PlaylistManager.getPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service's current track is carried into the new playlist
                    // first, then the list, indicators and saved file follow it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // The service gets the new playlist with its start position reset.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes if the service is paused on this playlist.
                    if (null != audioService) {
                        if (isPlayingThisPlaylist()) {
                            if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the playlist is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, because expandPlaylist
                // asks the manager to save after expanding, and the refresh spinner stops.
                boolean syncService = false;

                if (null != audioService) {
                    if (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        syncService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio185098_PlaylistManager.getPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING has an effect, stopping
                // the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    PlaylistStatus code = PlaylistStatus.valueOf(statusName);
                    switch (code) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the audio_main layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Decided by the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable()  {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the request so later callbacks know which sound type and which track it was for. If
     * the permission is granted it acts at once; if a rationale is needed a dialog asks first;
     * otherwise the system prompt opens and onRequestPermissionsResult finishes the job. Request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4, the same ringtone, notification and alarm
     * types that onRequestPermissionsResult passes by name.
     */
    private void requestWriteStorage(final int requestCode, final int option) {
        pendingRequestCode = requestCode;
        pendingRequestOption = option;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (android.content.pm.PackageManager.PERMISSION_GRANTED != permission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int item) {
                        // One listener serves both dialog buttons, so item tells which was
                        // pressed. Anything other than OK drops the pending request.
                        switch (item) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestOption = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is used so the result comes back to
                            // onRequestPermissionsResult under the same number.
                            ActivityCompat.requestPermissions(Audio185098.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestOption = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestOption = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setAsSound(option, 1);
                break;
            case 2:
                setAsSound(option, 2);
                break;
            case 3:
                setAsSound(option, 4);
                break;
            default:
                break;
            }
            // A request handled at once leaves nothing pending.
            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
    }

    /**
     * Asks before opening the system page where the user allows this app to change system
     * settings. On OK the page opens with request code 50, and onActivityResult checks the
     * permission again and continues into requestWriteStorage with the stored code and option.
     */
    private void requestWriteSettings(final int requestCode, final int option) {
        pendingRequestCode = requestCode;
        pendingRequestOption = option;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestOption = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    String WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
                    Intent intent = new Intent(WRITE_SETTINGS);
                    // The package URI points the settings page at this app.
                    intent.setData(Uri.parse("package:com.dradaza.audioyasin06"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRequestOption = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestOption = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, and a back press or outside touch goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Null or empty messages are dropped. The single toast is made once with empty text and then
     * has its text replaced, so quick repeats update it in place.
     */
    private void showMessage(final String message) {
        if (null != message) {
            if (0 < message.length()) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and any stream info. TrackInfo.empty() is compared by
     * reference, and either it or null yields just the title with no stream block. A stream title
     * "S" on item "T" gives "T", two line breaks, then "S". The block lists online or offline by a
     * non-zero status, then listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always blanked, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (null != trackInfo && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (0 < trackInfo.getStreamTitle().length()) {
                trackInfoTitle = item.title + separator + separator + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(0 != trackInfo.status ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Lookup callbacks may run off the main thread, so only the task and pending item are cleared
     * here; the dialog work is posted to the handler. There the progress dialog is removed, the
     * fields are filled, the scroll goes back to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty URI, and then checks whether the service's file
     * for that URI exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return null != cacheService && null != uri && 0 < uri.length()
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles the cache service's per-item records with the playlist and the player off the UI
     * thread, then redraws the list on the UI thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio185098 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // doInBackground always returns a non-null Boolean, so this unboxing is safe even when
            // the loop found nothing to change.
            // A cancelled task, such as one from onStop, never touches the list.
            if (!isCancelled() && changed) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // With a playback service, each item's record is checked for a missing file,
            // auto-downloaded if queued, and given a play state; without one only the downloaded
            // marks are checked.
            boolean changed = false;
            if (null != activity.playlist) {
                if (null != activity.cacheService) {
                    // When CacheSettings.isCacheEnabled is false, every downloaded mark is
                    // cleared; when true, a mark is cleared only if its file is gone.
                    boolean autodelete = CacheSettings.isCacheEnabled();
                    boolean autocache = CacheSettings.isAutoDownloadEnabled();

                    if (null != activity.audioService) {
                        boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // Get the item that is currently playing
                        AudioItem playingItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        // playingItem is AudioItem.empty() when the service plays another
                        // playlist, so no row counts as playing.
                        int size = activity.playlist.size();
                        // The loop stops early once cancelled, and onPostExecute then ignores
                        // whatever it returns.
                        for (int i = 0; i < size && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (null != item) {
                                String uri = item.uri;
                                boolean playing = item.isSameTrack(playingItem);

                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        if (!autodelete || !activity.hasCachedFile(uri)) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }

                                    CacheItem.CacheState status = cacheItem.state;
                                    // Queued items are downloaded only with auto download on, and
                                    // only when they are downloadable and not live streams.
                                    if (autocache && CacheItem.CacheState.QUEUED == status) {
                                        if (item.isDownloadable()) {
                                            if (!item.sourceType.isLiveStream()) {
                                                activity.cacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else if (CacheItem.CacheState.PLAYING == status ||
                                               CacheItem.CacheState.STREAMING == status) {
                                        // A record still marked playing or streaming for a track
                                        // that is no longer current is set to STOPPED.
                                        if (!playingThisPlaylist || !playing) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // Handle the playing item
                                if (playingThisPlaylist && playing) {
                                    // The current track gets STREAMING, PLAYING or PAUSED from the
                                    // service. Each sets changed even if the record already
                                    // matched, so the list is redrawn on every pass while a track
                                    // plays or is paused.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // With no playback service there is no play state to copy, so only the
                        // downloaded marks are brought up to date.
                        int size = activity.playlist.size();
                        for (int i = 0; i < size && (!isCancelled()); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (null != item) {
                                String uri = item.uri;
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        if (!autodelete || !activity.hasCachedFile(uri)) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the controls, restores saved state, and then either builds the playlist directly,
     * asks the manager to load it, or waits for a load or expansion the manager is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar specifics that we need to set
        setToolbarTitle(R.string.Audio185098_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (null == inflated) {
                // Don't show the empty stub
                stub.setVisibility(View.GONE);
            }
        }

        // Music controls
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            // Every control routes to onClick, which tells them apart by view id.
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)findViewById(R.id.prev);
        if (null != indicator) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(R.id.next);
        if (null != indicator) {
            indicator.setOnClickListener(this);
        }

        // Shuffle mode indicator
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // Find the playlist view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the list's own size, and the layout manager is kept for saving and
        // restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, so a value set earlier is kept.
        if (-1 == themeColor) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // Load the current queue
        boolean newSession = false;
        // Keys here must match those written in onSaveInstanceState, "LastBad7Html" included.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog marks a recreated session, which forces
            // a fresh load below.
            newSession = null != pendingItem || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is requested from its saved file, and
        // any other playlist is built here from the resource arrays. When it is busy, its
        // broadcast will deliver the playlist.
        if (!Audio185098_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its saved file,
            // otherwise it is built from the resources
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio185098_track_types,
                R.array.Audio185098_track_files);
            // The refresh item is shown for expandable playlists only.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. A recreated session asks with 0
                // instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || newSession) {
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // The four resource arrays are read as parallel lists of files, titles,
                // descriptions and types; the fixed id lets isSamePlaylist match this list against
                // the service's copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio185098/playlist_660051_647135_185098";

                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                    R.array.Audio185098_track_files,
                    R.array.Audio185098_track_titles,
                    R.array.Audio185098_track_descriptions,
                    R.array.Audio185098_track_types);
                // Modes come from the preferences, so the built list matches the indicators.
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                // Determine whether the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio185098_track_types,
                    R.array.Audio185098_track_files);
                // After recreation these flags come from the saved state; only a fresh start
                // computes them.
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the spinner again, or at least remembers to once
            // the menu exists.
            if (Audio185098_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The window manager's display supplies the starting rotation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != defaultDisplay) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 means no text color was given, so colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sends the LOAD action with the playlist file and the age limit in milliseconds to the
     * manager service. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylistIfStale(long age) {
        Intent intent = new Intent("com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.LOAD",
            null, this, Audio185098_PlaylistManager.class);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", "Audio185098_playlist.json");
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so setPlaylist must run before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.SAVE",
            null, this, Audio185098_PlaylistManager.class);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", "Audio185098_playlist.json");

        Audio185098_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this list's id, modes and owner, and
     * passes the resource array ids for it to fill. It asks for a save after expanding and starts
     * the spinner. The application context keeps the intent independent of this activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio185098_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio185098/playlist_660051_647135_185098";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio185098_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio185098_track_files);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio185098_track_titles);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio185098_track_descriptions);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio185098_track_types);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
            "Audio185098_playlist.json");
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Play hands the playlist to the service and plays its current index; prev and next go to the
     * service only while it plays this playlist, and otherwise just move the list's cursor;
     * shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        // Holds the string resource of the message shown for a mode change.
        int id = -1;

        if (null != view) {
            int viewId = view.getId();
            if (R.id.play == viewId) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (null != playlist) {
                        // Without a playlist, play starts at index 0.
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", index);
                    // Player type 0 here matches the value onStart sends when binding.
                    intent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (R.id.pause == viewId) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.stop == viewId) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.prev == viewId) {
                // False whenever the service is missing, so audioService is non-null in the branch
                // that uses it.
                boolean replaceService = isPlayingThisPlaylist();
                if (replaceService) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        // The service is not touched here; only the highlighted row moves.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.next == viewId) {
                boolean replaceService = isPlayingThisPlaylist();
                if (replaceService) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.indicator_shuffle == viewId) {
                if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) {
                    id = R.string.audio_shuffle_is_on;
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(id));
                } else {
                    id = R.string.audio_shuffle_is_off;
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(id));
                }
            } else if (R.id.indicator_repeat == viewId) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                case OFF:
                    id = R.string.repeating_current_song;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(id));
                    break;
                case ONE_TRACK:
                    id = R.string.repeating_all_songs;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(id));
                    break;
                case ALL_TRACKS:
                    id = R.string.repeat_is_off;
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(id));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (0 <= index) {
            playTrack(index);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index, and the track info
     * entry only appears when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (null != playlist && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // DownloadMenu.add gets the same track index and both service references.
            DownloadMenu.add(menu, trackIndex, playlist, audioService, cacheService);
        }
    }

    /**
     * An item id of -1 goes straight to super. Groups 1 to 3 first need the system-settings
     * permission and then storage permission, group 4 shares, group 6 opens track info, and groups
     * 11 to 19 handle downloads and playback of the chosen track. Any other group returns super's
     * result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (-1 != index) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // When settings can already be written the flow goes straight to the storage
                    // permission; otherwise the settings page comes first and onActivityResult
                    // resumes the request.
                    if (canWriteSettings()) {
                        requestWriteStorage(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            // Share text is built from the chosen track, not from what is playing.
                            String text = buildNowPlayingText(audioItem);
                            if (0 == text.length()) {
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // The item is stored first because onPrepareDialog reads pendingItem to
                        // start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            // Without a bound cache service the request goes as an intent; its
                            // AUTOPLAY extra is what makes AudioCacheServiceReceiver start the
                            // track once the download's broadcast arrives.
                            Intent intent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.sourceType.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (null != cacheService && null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;
            case 16:
                if (null != audioService && null != playlist) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop only act when the service plays this playlist and the chosen
                    // row is its current track.
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (null != audioService && null != playlist) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (null != audioService && null != playlist) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshList = false;
                    // For the current track, playback also seeks to the start; for any other track
                    // only the saved cache progress is reset.
                    if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else {
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                    }

                    // Redraws only when something changed, so the row shows its progress reset.
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        if (null != cacheService) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the "listening to" text for sharing. A titled item gives its title, then album,
     * artist and year in parentheses, comma-separated and skipping empties, then its URI if it is
     * a web URI. Title "T", artist "A", year "Y" and no album give "T (A, Y)". An untitled item
     * gives its URI. The result is always wrapped by the listening_to string, even when empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && 0 < title.length()) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // Despite its name, this variable holds the item's year.
                String genre = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasGenre = false;
                if (null != album) {
                    if (0 < album.length()) {
                        hasAlbum = true;
                    }
                }
                if (null != artist) {
                    if (0 < artist.length()) {
                        hasArtist = true;
                    }
                }
                if (null != genre) {
                    if (0 < genre.length()) {
                        hasGenre = true;
                    }
                }
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasGenre) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasGenre) {
                                nowPlaying += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                nowPlaying += genre;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                // A space separates the URI from the text before it, if there is any.
                if (audioItem.hasWebUri()) {
                    if (0 < nowPlaying.length()) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (null != uri) {
                    if (0 < uri.length()) {
                        nowPlaying = audioItem.uri;
                    }
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Names the sound type for messages. Types 1, 2 and 4 are ringtone, notification and alarm,
     * and any other value throws IllegalArgumentException; the default listed first still only
     * catches values that no case matches.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case 1:
            name = getString(R.string.ringtone);
            break;
        case 2:
            name = getString(R.string.notification_sound);
            break;
        case 4:
            name = getString(R.string.alarm_sound);
            break;
        }

        return name;
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view
     * only while the dialog is showing, and the pending item is stored only when a lookup is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Ids passed to showDialog and removeDialog; both are handled by onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates each dialog once; onPrepareDialog fills it before every show. The info view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        ProgressDialog progressDialog;
        AlertDialog.Builder builder;
        switch(dialogId) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel mark the dialog closed, so it is not rebuilt after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a new one; nothing happens if no task is
                        // running.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio185098.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title, falling back to track_has_no_title, and shows each of
     * the artist, album, year, stream and description sections only when its text is non-empty,
     * hiding the heading and rule with it. For the progress dialog, starts the lookup that suits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            View view;
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView title;
                view = trackInfoView.findViewById(R.id.title_text);
                if (null != view) {
                    title = (TextView)view;
                    if (null != trackInfoTitle && 0 < trackInfoTitle.length()) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, stream and description
                // below.
                if (null != trackInfoArtist && 0 < trackInfoArtist.length()) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (null != view) {
                        TextView textView = (TextView)view;
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && 0 < trackInfoAlbum.length()) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        TextView textView = (TextView)view;
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && 0 < trackInfoYear.length()) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        TextView textView = (TextView)view;
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length()) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        TextView textView = (TextView)view;
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription  && 0 < trackInfoDescription.length()) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != view) {
                        TextView textView = (TextView)view;
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is shown, and it is
                        // posted so it runs after the layout has measured the text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use a remote lookup unless their URI equals lastBadHtml; assets are
            // read through a file descriptor; anything else is read by URI through
            // FileMetadataTask.
            final AudioItem item = pendingItem;
            if (null != item) {
                // Get the track info
                if (item.sourceType.isLiveStream()) {
                    String dataSource = item.uri;
                    if (isNewBadHtml(dataSource)) {
                        // The pending item stays set while the remote task runs, so it survives
                        // recreation.
                        pendingItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio185098TrackLookupHandler(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(dataSource);
                    } else {
                        // Just show the bad info
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final MetadataListener listener = new Audio185098MetadataHandler(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String assetDirectory = playlist.folder;
                            // A folder "f" and asset "a" give "f/a"; a null or empty folder gives
                            // "a".
                            String assetPath = null != assetDirectory && !"".equals(assetDirectory)
                                ? assetDirectory + "/" + assetName : assetName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (null != handler) {
                                handler.post(new Audio185098TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, such as after a cancelled lookup, a failure notice is
                // posted instead.
                if (null != handler) {
                    handler.post(new Audio185098LookupFailureNotifier(this));
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service holds this
        // playlist.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the seek bar if needed, then zeroes it and the current time.
     */
    private void resetSeekBarDisplay() {
        if (null == seekBar) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (null != blinkController) {
            blinkController.startBlinking();
        }
    }

    /**
     * Does nothing until the current time view exists. It leaves the time visible, so stopping
     * during the hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (null != blinkController && null != currentTimeView) {
            blinkController.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text can be saved and shown later.
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise it asks isSamePlaylist, so two
     * different objects can still count as the same list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = false;

        if (null == audioService || null == playlist) {
            return same;
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
    }

    private boolean canWriteSettings() {
        boolean can = true;

        // Before Android M there is no separate permission to check, so writing settings is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service, and only PHONE_TYPE_NONE
        // counts as none.
        return null == telephonyMgr || TelephonyManager.PHONE_TYPE_NONE != telephonyMgr.getPhoneType();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and that a ringtone has a phone. Only then does it hand the
     * item, its folder and the type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (null != audioItem) {
                    if (audioItem.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            // Shuffle on keeps the current icon and only tints it; off, or any other mode, sets
            // the plain icon and tints it inactive.
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shuffles the activity's list, then the service's list unless it already has the same order
     * as the activity's, so a list that matches is not shuffled twice. The mode goes into both
     * lists, the indicator and the preferences, and an optional message is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (Playlist.ShuffleMode.SHUFFLE == mode) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (Playlist.ShuffleMode.SHUFFLE == mode
                && (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (null != edit) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so getShuffleMode sees the new
                // mode at once.
                edit.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showMessage(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain icon tinted active;
            // OFF and anything else use the plain icon tinted inactive.
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sends the mode to the service and the activity's playlist, redraws the indicator and stores
     * it under REPEAT_MODE, shown with an optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (null != edit) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showMessage(message);
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences, default OFF. valueOf throws for a stored name that
     * is not a RepeatMode. The playlist, service and OFF fallbacks are used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", MODE_PRIVATE);
        if (null != sharedPreferences) {
            String text = sharedPreferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", MODE_PRIVATE);
        if (null != sharedPreferences) {
            String text = sharedPreferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Before the menu exists there is no item to animate, so the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a spinner never starts after the work it showed has
     * ended.
     */
    private void stopRefreshProgress() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 takes the active color from the toolbar theme's primary text; any other value is used as
     * given. The inactive color is the theme's secondary text color derived from it. Controls get
     * the active color, while shuffle and repeat start inactive until updateModeIndicators
     * recolors them.
     */
    private void applyToolbarColors(int textColor) {
        if (-1 == textColor) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (null != timeCurrent) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (null != timeTotal) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the row saved by saveListPosition. A pending refresh plays track 0 only if the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio185098));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (null != sharedPreferences) {
                // Stored in the activity's own preferences under listIndex; 0 when nothing was
                // saved.
                int topIndex = sharedPreferences.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            if (pendingPlaylistRefresh && null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Carries the service's current track into a newly loaded playlist and hands that playlist to
     * the service. A service holding an unrelated playlist is left untouched.
     */
    private void syncPlaylistWithService(Playlist loaded) {
        if (null != audioService && null != loaded) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.validate();
                // A service list that is not this activity's object but is the same playlist needs
                // its playing track located in the loaded list.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int playingTrack = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than it is
                    // playing, the item is searched for in the loaded list by identity, then by
                    // URI; for example, after a reorder its old index 3 may now hold another
                    // track. A result of -1 leaves the loaded index alone.
                    if (-1 == playingTrack
                        || !AudioItem.areSameTrack(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        // Try to find what the service is playing
                        // in the newly loaded playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (null != serviceItem) {
                            playingTrack = loaded.indexOf(serviceItem);
                            if (-1 == playingTrack) {
                                playingTrack = loaded.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }

                    if (loaded.isValidIndex(playingTrack)) {
                        loaded.setCurrentIndex(playingTrack);
                    }
                }
                // The loaded list takes the service's playback state, so rows and buttons show the
                // same state.
                loaded.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Enabled only while the service holds this playlist. When prepared, it sets max to the
     * duration, shows position and total time, and restarts the one-second ticker if playing. User
     * drags seek only while this playlist is playing, though the time text follows either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view has been
                    // released, as after onStop or playTrack.
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (-1 != duration) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean user) {
                            if (user && null != audioService) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                int position = progress;
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives RecyclerView.NO_POSITION when no row is fully
     * visible, which is stored as 0.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (RecyclerView.NO_POSITION == topIndex) {
                topIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (null != sharedPreferences) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (null != edit) {
                    edit.putInt("listIndex", topIndex);
                    // The current playback state and track index are stored with the scroll row.
                    if (null != playlist) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A swatch of -1 leaves the background as it is, but the text and icon colors are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int textColor) {
        if (-1 != swatchId) {
            toolbarSwatch = swatchId;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Shows share as an icon when enabled and keeps the refresh item only for expandable
     * playlists, starting a spinner that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat menu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (null != subItem) {
            SubMenu subMenu = subItem.getSubMenu();
            if (null != subMenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resource;
                if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
                    resource = R.id.shuffle_mode_off;
                } else {
                    resource = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(resource);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (null != subItem) {
            SubMenu subMenu = subItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resource = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    resource = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resource = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resource = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = subMenu.findItem(resource);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshPlaylistAdapter can return to
     * it. The shuffle entries leave handled false, so super also sees them; the repeat entries act
     * only once a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.stop:
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
            {
                String msg = "";
                // A prepared service supplies the text, skipping its no_track text, and a web URI
                // is appended. Otherwise the playlist's current item is used, and an empty result
                // falls back to the app's name.
                if (null != audioService && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title) {
                        if (0 < title.length()) {
                            if (!title.equals(getString(R.string.no_track))) {
                                msg = getString(R.string.listening_to, title);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem) {
                        if (audioItem.hasWebUri()) {
                            if (0 < msg.length()) {
                                msg += " ";
                            }
                            msg += audioItem.uri;
                        }
                    }
                } else {
                    boolean current = false;
                    AudioItem audioItem = null;
                    if (null != playlist) {
                        int index = playlist.getCurrentIndex();
                        if (-1 != index) {
                            current = true;
                        } 
                    } 

                    if (current) {
                        audioItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(audioItem);
                    } else {
                        msg = "";
                    }
                }

                if (0 == msg.length()) {
                    msg = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the cache service, then registers the cache, playback, ringtone and playlist receivers
     * and binds the player, each only if not already done; onStop undoes each step. The final
     * updateSeekBar disables the bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The cache service and its broadcasts, until onStop
        if (!cacheBound) {
            bindService(new Intent("com.dradaza.audioyasin06.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            AudioCacheService.registerAppReceiver(this, cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        // Get player preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // Marked before binding, so a second onStart during the wait does not bind twice.
            serviceStarting = true;
            Intent intent = new Intent("com.dradaza.audioyasin06.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.broadcast.STATE_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradaza.audioyasin06.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the result of the settings page opened by requestWriteSettings. If settings
        // can now be written, the stored request goes on to the storage permission; otherwise it
        // is dropped.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingRequestCode && -1 != pendingRequestOption) {
                    requestWriteStorage(pendingRequestCode, pendingRequestOption);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 set the pending track as ringtone, notification or alarm when the first result
     * is granted. Any other code goes to super. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        case 1:
            if (0 < grantResults.length
                && android.content.pm.PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                setAsSound(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (0 < grantResults.length
                && android.content.pm.PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                setAsSound(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (0 < grantResults.length
                && android.content.pm.PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                setAsSound(pendingRequestOption, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingRequestOption = -1;
    }

    /**
     * -1 in either field means no request is pending. The dialogs, the settings page and the
     * permission callbacks all read and clear these two fields.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestOption = -1;

    /**
     * Unbinds and unregisters what onStart set up and saves an expandable playlist unless the
     * manager is already saving or expanding. It also cancels the sync task so a late result does
     * not redraw a stopped screen, and releases cached views and the spinner.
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

        if (playlistExpandable && !Audio185098_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is unbound too, since serviceStarting covers
        // it.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after a restart.
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled so it cannot post to a destroyed activity; the
        // service reference is dropped last.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row is saved on every pause so the list can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status decides: EXPANDED expands again,
        // while SAVED reloads the file if it is over a day old (86,400,000 ms).
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio185098_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the playlist's current index, then needs both the adapter's item at that index and the
     * service before it hands the playlist over and starts play with the index. recyclerView is
     * assumed set, as onCreate sets it.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (null != adapter) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (null != audioItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Released so updateSeekBar takes the title from the service.
            trackTitleView = null;
            // Without a binding, the same play intent also binds, and onServiceConnected later
            // refreshes the seek bar; with a binding it is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
}
