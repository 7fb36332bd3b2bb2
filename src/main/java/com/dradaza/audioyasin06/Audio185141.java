/*
 * Runs a track list with a player control panel, keeping its own Playlist in step with the bound
 * AudioService that plays it and the bound AudioCacheService that downloads and tracks its files.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio185141_PlaylistManager. That manager's results arrive through PlaylistManagerReceiver and
 * replace the shared playlist field, which the service callbacks, menus and receivers all read.
 * onStart binds both services and registers four broadcast receivers, and onStop undoes all of it,
 * so the service fields can be null or stale between those calls. Track info runs from a context
 * menu entry through progress dialog 3 and a background task to showTrackInfo, which opens dialog
 * 2.
 */
package com.dradaza.audioyasin06;

import android.Manifest;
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
 * One instance handles clicks on the control buttons and serves as both adapter listeners;
 * refreshList passes it three times to AudioListAdapter, so row callbacks from the adapter arrive
 * in onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio185141 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    // Playlist path
    private static final String PLAYLIST_URL = "Audio185141/playlist_660051_647135_185141";

    /**
     * Looked up in onCreate and then read without a null check by playTrack, onClick, the
     * receivers and the service callbacks, so those paths assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next onServiceConnected with a playlist present, or the next refreshList with
     * a service present, plays track 0 and clears the flag; onCreate starts it at false.
     */
    private boolean pendingRefresh;
    /**
     * Set true when the framework asks for a non-configuration instance and set back to false in
     * each onPause.
     */
    private boolean retainingInstance;
    /**
     * Held only while the refresh action stays in the menu; showProgressIndicator and
     * hideProgressIndicator swap its action view between the indeterminate progress layout and
     * none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the spinner made before the options menu exists;
     * onCreateOptionsMenu replays it, and it is saved and restored across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Read by onCreateOptionsMenu to decide whether the refresh item is kept; on a fresh start it
     * follows playlistExpandable, after recreation it comes from saved state.
     */
    private boolean needRefreshAction;

    // Views
    private View trackInfoView;

    // Playlist info
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. The list then
     * comes from the playlist manager, is saved in onStop and reloaded in onRestart, instead of
     * being built directly from the arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Primary swatch color used as the control panel background; only set when
     * onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;

    // Page status text
    private String statusText;

    // Dialog for track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
     * dialog shows and applied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to
     * 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays: fillTrackInfo and clearTrackInfo write them,
     * onPrepareDialog hides the views of any that is null or empty, and all six round-trip through
     * the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, set by the context menu before showDialog(3) and
     * cleared once a result or failure is handled; a non-null value restored from saved state
     * makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the asset failure path set it back to null.
     */
    TrackInfoTask metadataFetchTask;
    /**
     * Location string that hasNewErrorHtml compares against before a live stream is queried; it is
     * saved and restored under the key LastBad7Html, which must be the same in both places.
     */
    volatile String lastBadHtml;

    // Audio player service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
     * decide between binding again and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request already sent, so onStart does not issue a second bindService while the
     * first is pending. onStop unbinds whenever either flag is set and clears both;
     * onServiceConnected leaves this flag as it is.
     */
    private boolean serviceBinding = false;
    /**
     * On connection the activity reconciles its playlist with the service's. A non-empty service
     * playlist that isSamePlaylist matches with ours replaces the local one, so the current index
     * and playback state come from the player. A service holding no playlist or an empty one
     * receives ours. A service playing a different playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder is expected here; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it sees the service's playlist as
            // it was at connection time.
            updateSeekBar();

            // A service that is already paused makes the current time blink from the moment of
            // connection, as a later Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this the local field and the service refer to the same object, and
                        // the adapter is pointed at it too, so local changes such as setting the
                        // cursor act on the list the player uses.
                        playlist = servicePlaylist;

                        // startPosition 0 and auto play off are set in both branches that touch
                        // the service playlist here, as playTrack and the context menu pause and
                        // stop paths also do.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Refresh view
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set our playlist on the service
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was bound is carried out here by playing
                // the first track once the playlist is in place.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Update shuffle and repeat indicators in player controls panel
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so a null check on
            // audioService alone does not reveal a lost connection.
            serviceBound = false;
        }
    };

    // Cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * On connection the cache file Audio185141_cache.dat is loaded first, then runCacheStateTask
     * checks every playlist entry against the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio185141_cache.dat");
            runCacheStateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            playlistLoader = null;
        }
    };

    // Cache state update task
    private Audio185141.CacheStateTask metadataTask;

    // Navigation bar
    private SeekBar seekBar;

    // Time indicators
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Track title
    private TextView trackTitleView;

    // Play/pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id for the fallback text of a share message; -1 means not yet resolved, and
     * onCreate replaces it with the app name resource.
     */
    int noTrackText = -1;

    // Static data
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the style name material.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one already on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    // Theme colors
    private int activeTint = 0xDFFFFFFF;
    /**
     * Defaults until applyThemeColors runs at the end of onCreate; activeTint colors the playback
     * controls and inactiveTint colors shuffle and repeat while they are off.
     */
    private int inactiveTint = 0xDFFFFFFF;

    // Other settings
    private boolean ringtoneMenuEnabled = true;
    /**
     * The ringtone, notification, alarm and share flags gate both the context menu entry and its
     * branch in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean showShareMenu = true;

    // Indicator blinking
    private boolean blinkVisible = false;

    // Playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Permission request for settings
    private int pendingRequestCode = -1;
    /**
     * -1 means no request pending. The two request methods store the menu group and row position
     * here because the answer comes back later through onActivityResult or
     * onRequestPermissionsResult, which read them and reset both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread after the current call returns.
     */
    private final Handler handler = new Handler();

    // Last known display rotation
    private int lastRotation = -1;

    /**
     * Builds a share line from an item: title, then artist, album and year in parentheses joined
     * by commas, then the location if it is a web uri, all passed as the argument of the
     * listening_to string. For title Song, artist A, no album and year 1999 the argument is "Song
     * (A, 1999)". With no title only the location is used; with a null item the argument is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                result = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of the three parts is present, so a
                // bare title stays "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";

                    if (haveArtist) {
                        result += artist;

                        if (haveAlbum) {
                            result += ", " + album;
                        }

                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        // Without an artist, album and year form the whole group, as in "(Album,
                        // 1999)" or just "(1999)".
                        if (haveAlbum) {
                            result += album;

                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else if (haveYear) {
                            result += year;
                        }
                    }

                    result += ")";
                }

                // hasWebUri decides whether the location is appended, separated from the title
                // part by one space; other locations are left out.
                if (item.hasWebUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                // An item without a title gets neither metadata nor parentheses; its location
                // becomes the whole text, even when it is not a web uri.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, result);

        return message;
    }

    /**
     * Applies a shuffle mode in turn to the local playlist, the service's playlist, the indicator
     * icon and the PLAYLIST_MODE preference read back by getShuffleMode, then shows the toast if
     * one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set mode on local playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode on service
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // hasSameOrder decides the service side: a service list already in the local order
            // keeps that order instead of being shuffled separately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;

                if (playlist != null) {
                    sameList = servicePlaylist.hasSameOrder(playlist);
                }

                if (!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(mode);

        // Save mode
        SharedPreferences settings = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                // The enum name is stored so getShuffleMode can restore it with valueOf; commit
                // writes synchronously before the toast shows.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            // The options menu passes null, so only the shuffle and repeat buttons in the control
            // panel produce a toast.
            showToast(toastMessage);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Used twice: in onPrepareDialog it decides whether a live stream is queried, and at the end
     * of showTrackInfo it is called again with its result discarded.
     */
    private boolean hasNewErrorHtml(String html) {
        boolean result;

        // True only for a non-null value that differs from lastBadHtml; null always gives false.
        // The field itself is not updated here.
        result = (html != null && !html.equals(lastBadHtml));

        return result;
    }

    /**
     * Looks the seek bar up on every call, since onStop clears the field, and fills it from the
     * service only when isPlaybackActive says the service plays this playlist; otherwise the bar
     * is disabled. A prepared track sets the maximum to its duration, sets progress and both time
     * labels, and while playing schedules progressUpdater one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after onStop or playTrack cleared it, which is the
                    // cue to pull the now playing text from the service again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // A position of -1 falls back to progress 0 and 0:00; a duration of -1 below
                    // likewise shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Each call made while playing posts one more progressUpdater run; that
                        // runnable then reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Set empty position indicator
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. Only user drags act: they
                // seek the service when this playlist is active, and the current time label
                // follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                // Signal player service to update its position
                                audioService.seekTo(progress);
                            }

                            // Update current time display
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button choice follows the service's playing state; updatePlayPauseButtons
                // also checks isPlaybackActive, which holds on this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar cannot be dragged, and its
                // progress and labels keep their last values.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when a service and a local playlist exist and isSamePlaylist matches them. The
     * receivers, the controls and the seek bar all check it before treating the service's state as
     * belonging to this list.
     */
    private boolean isPlaybackActive() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared static helper, with the style name material, whether a parent activity can
     * be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = activityHelper.isParentReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden without calling super, so no superclass behavior runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    /**
     * Reads the saved mode from the named preferences file, SEQUENTIAL when none is stored;
     * valueOf throws IllegalArgumentException for a stored name that is no ShuffleMode constant.
     * The fallback below applies only when the preferences object is null: the local playlist
     * first, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            String modeString = settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );

            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF both as the stored default
     * and as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            String modeString = settings.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );

            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Unlike setPlaylistMode, this sets the mode on the service whatever playlist it holds, then
     * on the local list, updates the indicator, stores REPEAT_MODE and shows the toast if one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set mode on service (if it's started)
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set mode on local playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        // Save mode
        SharedPreferences settings = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A primary color of -1 leaves the control panel background alone; the secondary color goes to
     * applyThemeColors, where -1 means the toolbar theme's text colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Inflates the control panel, wires the buttons and the list, and restores track info and menu
     * state. It then obtains a playlist in one of three ways: a load request to the playlist
     * manager, a direct build from resource arrays, or, when the manager is already busy, waiting
     * for its broadcast. Theme colors are applied last so they reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185141_activity_title);

        // Inflate music player layout
        ViewStub playerView = (ViewStub) findViewById(R.id.music_controls);

        if (playerView != null) {
            playerView.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            playerView.setInflatedId(View.NO_ID);
            View inflatedView = playerView.inflate();

            if (inflatedView == null) {
                playerView.setVisibility(View.GONE);
            }
        }

        // Cache players controls
        if (playButton == null) {
            // The play and pause buttons are cached in fields that updatePlayPauseButtons reuses,
            // and that method looks them up itself if they are still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up repeat and shuffle buttons
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it does not
        // relayout itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 is the unset marker.
        if (noTrackText == -1) {
            noTrackText = AppUtils.getAppNameResId(this);
        }

        // Get saved state if it exists
        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key here must match the one written in onSaveInstanceState; a missing key
            // yields null, false or the default given.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The local flag showTrackInfo records an interrupted fetch; together with
            // showingTrackInfo it only changes the playlist load age below.
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown straight away instead of waiting for a service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // The manager is asked only when it is not already loading or expanding; otherwise its
        // pending broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio185141_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185141_track_types, R.array.Audio185141_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for an expandable playlist.
                needRefreshAction = true;

                // Load the playlist if it is older than one day
                long maxAgeMillis = 24L * 3600L * 1000L;
                if (showingTrackInfo || showTrackInfo) {
                    // One day is 24 × 3600 × 1000 = 86,400,000 ms; with track info shown or
                    // pending, 0 is passed instead.
                    maxAgeMillis = 0;
                }

                // The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
                // until then playlist stays null and the list has no adapter.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Build the playlist from the static resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_URL;

                // addTracks returns the expander that carries the four track arrays, so its result
                // replaces the local reference before the modes and owner class name are set.
                expander = expander.addTracks(
                    this,
                    R.array.Audio185141_track_files,
                    R.array.Audio185141_track_titles,
                    R.array.Audio185141_track_descriptions,
                    R.array.Audio185141_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // refreshList follows at once so the adapter is created with this playlist.
                playlist = expander.build();

                // Refresh UI
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio185141_track_types, R.array.Audio185141_track_files);

                // needRefreshAction follows expandability, so the refresh item is present while a
                // manager job runs.
                needRefreshAction = playlistExpandable;
            }

            // Show progress indicator only if still expanding
            if (Audio185141_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation keeps the display rotation at creation; it stays -1 if no display is
            // returned.
            lastRotation = display.getRotation();
        }

        // Set default theme colors
        applyThemeColors(-1);
    }

    /**
     * Persists the first fully visible row, the playback state and the current track each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position, state, and track index
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED manager status triggers a new
     * expansion, SAVED a load with a one-day maximum age, and any other status leaves the current
     * list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            // Get playlist manager status
            PlaylistStatus playlistStatus = Audio185141_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 3600L * 1000L);
            }
        }
    }

    /**
     * Binds the cache service and the player service and registers the four receivers, each
     * guarded by a flag or null check so a repeated onStart does not bind or register twice;
     * onStop reverses each step. The seek bar update at the end uses whatever service reference is
     * held, which may still come from an earlier binding.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The cache service and its broadcasts, until onStop
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the cache service if needed; cacheConnection then loads the
            // cache file and starts the cache state task.
            bindService(new Intent("com.dradaza.audioyasin06.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // Receivers are registered through AudioCacheService.registerAppReceiver and removed
            // with unregisterReceiver in onStop.
            AudioCacheService.registerAppReceiver(this, cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives sends no
            // second request.
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dradaza.audioyasin06.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service receiver
        if (audioReceiver == null) {
            // The player receiver listens for state, now playing text, position, track and error
            // broadcasts; AudioServiceReceiver has branches for all but TRACK_CHANGED, and acts
            // only while isPlaybackActive holds.
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.broadcast.STATE_CHANGED");

            filter.addAction("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradaza.audioyasin06.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
            }
        }

        // Ringtone set receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradaza.audioyasin06.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        // Playlist manager receiver
        if (playlistReceiver == null) {
            // The five manager broadcasts are routed to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // Update seek bar
        updateSeekBar();
    }

    /**
     * Undoes onStart: it unbinds the cache service, drops the cache receiver, saves an expandable
     * playlist, cancels the cache state task, unbinds the player and unregisters the other three
     * receivers. It also drops the cached title and seek bar views so they are looked up again,
     * and removes the spinner.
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

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding, so this request
            // does not overlap that job.
            if (!Audio185141_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel running cache state task
        if (metadataTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled before
            // each item.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding when only serviceBinding is set withdraws a bind whose connection has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updateSeekBar and setTrackTitle look the views up afresh;
        // progressUpdater stops reposting once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    private void showProgressIndicator() {
        // With the menu already built, the refresh item shows the indeterminate progress layout at
        // once; otherwise progressStartPending makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Clearing the flag here also drops a request made before the menu existed, so a later
        // menu creation does not show the spinner.
        progressStartPending = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel track info task if running
        if (metadataFetchTask != null) {
            // The info task is cancelled and the pending item dropped when the activity is
            // destroyed; audioService is cleared last.
            metadataFetchTask.cancel(true);
            metadataFetchTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Writes every key onCreate reads back; the pending item is written only when present, so its
     * absence reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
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

        // The spinner request is saved so a recreation in the middle of a manager job shows it
        // again once the menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches the control panel buttons by view id: play, pause and stop become service
     * intents, prev and next either go to the service or only move the local cursor, and the two
     * indicators change the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Tell service to start playing
                if (audioService != null) {
                    // Play always hands the local playlist to the service and asks it to start at
                    // the local current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev goes to the service; otherwise only the
                // local cursor moves and the list is redrawn, and nothing plays. Next below
                // follows the same rule.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        // Redraw list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        // Redraw list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
                Playlist.RepeatMode mode;
                mode = getRepeatMode();
                String toastMessage;

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step saved and announced by a toast.
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastMessage);

                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastMessage);

                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastMessage);

                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored; any other index goes to playTrack, which only plays when
        // the adapter has an item there.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the context menu for one row. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back with getGroupId and
     * getItemId. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share; DownloadMenu.add receives the position, the playlist and both services.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; with a null item the sound
                    // and share entries still appear under a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // The ringtone entry is left out on devices where hasTelephony reports no
                    // phone.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                DownloadMenu.add(menu, position, playlist, audioService, cacheService);
            }
        }
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in a reusable inflated view and 3 is an
     * indeterminate progress dialog during the lookup. The framework calls this once per id until
     * removeDialog, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so saved state no longer
                            // records the dialog as open and updateTrackInfoViews leaves it alone.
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

            case 3: {
                // Progress dialog while track info is retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup; removeDialog discards
                        // the dialog so the next showDialog(3) builds a fresh one.
                        if (metadataFetchTask != null) {
                            metadataFetchTask.cancel(true);
                            metadataFetchTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            // Other ids go to the superclass.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2 it copies the six track info fields into their views. For dialog 3 it starts
     * the lookup for pendingItem, choosing a remote task for live streams, an asset task for
     * bundled files and a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filling is skipped unless showingTrackInfo is set, which showTrackInfo does just
            // before calling showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field follows one rule: non-empty text shows its heading, line and
                // text views; null or empty text hides all three with GONE so no blank section
                // remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Set album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Set year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Only a non-empty description restores the scroll offset. The scroll
                            // is posted so it runs after the dialog's views are laid out, because
                            // ScrollView clamps scrollTo to its child's height, which is zero
                            // before layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams get a remote lookup, unless hasNewErrorHtml says the location
                // equals lastBadHtml or is null; files get a local lookup.
                if (item.sourceType.isLiveStream()) {
                    // For streams, the server is queried only when the location differs from
                    // lastBadHtml. A null location, or the same value, shows the item with
                    // TrackInfo.empty() at once.
                    boolean hasChangedHtml = hasNewErrorHtml(item.uri);
                    if (hasChangedHtml) {
                        pendingItem = item;

                        // Fetch track info from the stream server
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackLookupHandler(this, item));

                        // Recording the task lets the progress dialog's cancel listener and
                        // onDestroy stop it.
                        metadataFetchTask = remoteTask;

                        remoteTask.execute(item.uri);
                    } else {
                        // Without a lookup the item shows with TrackInfo.empty(), so fillTrackInfo
                        // takes its plain branch: title only and no server statistics.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    // One listener, built from this activity and the item, serves both local
                    // tasks.
                    MetadataListener localTrackInfoListener = new MetadataHandler(this, item);

                    if (item.isAsset()) {
                        // Read the track info from the bundled asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(localTrackInfoListener);

                        metadataFetchTask = assetTask;

                        String trackFilename;
                        String filename = item.uri;
                        // Bundled files sit under the playlist folder when one is set: folder
                        // tracks and location a.mp3 open tracks/a.mp3, while a null or empty
                        // folder opens a.mp3.
                        String playlistFilename = playlist.folder;

                        // Add playlist directory if it exists
                        if (playlistFilename != null && !"".equals(playlistFilename)) {
                            trackFilename = playlistFilename + "/" + filename;
                        } else {
                            trackFilename = filename;
                        }

                        try {
                            // openFd throws IOException when the asset cannot be opened, for
                            // instance when no asset has that name.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(trackFilename);
                            assetTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Both fields are cleared before the fallback is posted, as
                            // showTrackInfo does on success.
                            metadataFetchTask = null;
                            pendingItem = null;

                            // The fallback is posted rather than run here, because this code runs
                            // inside onPrepareDialog for dialog 3 itself.
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask localTask = new FileMetadataTask(localTrackInfoListener);
                        metadataFetchTask = localTask;

                        localTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // closed, deferred in the same way, and the failure told.
                if (handler != null) {
                    handler.post(new LookupFailureNotifier(this));
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh according to the two flags,
     * and hands the rest to the superclass overload with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share icon
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is held so the spinner can be shown in it later, and a request made before
            // the menu existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress indicator if it was requested before the menu existed
            if (progressStartPending) {
                showProgressIndicator();
            }
        } else {
            // Clearing the reference makes showProgressIndicator record a pending request instead
            // of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each saved mode every time the menu opens, so it
     * reflects changes made with the panel buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set repeat and shuffle mode checkboxes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int checkedId = R.id.shuffle_mode_off;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Set repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = null;
                repeatMode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;

                // repeat_mode_off is preselected and stays for any mode this switch does not name.
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reverses the encoding from onCreateTrackContextMenu: the item id is the row position and the
     * group id the action. Handled groups return true; unknown groups and a position of -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();

        if (position != -1) {
            result = true;

            switch (item.getGroupId()) {
                case 1: {
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in turn: write access to system
                        // settings, sought through the settings screen when missing, then external
                        // storage write, sought through a runtime request. The menu group (1, 2 or
                        // 3) is the request code that carries the choice through both steps.
                        if (canWriteSettings()) {
                            requestWriteAndSet(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }

                    break;
                }
                case 2: {
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }

                    break;
                }
                case 3: {
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }

                    break;
                }
                case 4: {
                    // Share track
                    if (shareMenuEnabled) {
                        // The share text for the row comes from buildTrackTitle.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);

                            if (currentItem != null) {
                                String message = buildTrackTitle(currentItem);

                                // An empty message falls back to listening_to with the app name,
                                // as the toolbar share does.
                                if (message.length() == 0) {
                                    String textToShow = AppUtils.getAppName(this, noTrackText);
                                    message = getString(R.string.listening_to, textToShow);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case 6: {
                    // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.sourceType.isLiveStream();

                            // The progress dialog reads the item back from pendingItem in
                            // onPrepareDialog, which starts the lookup.
                            pendingItem = audioItem;

                            // Show progress dialog
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11: {
                    // Download and play selected item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            // Live streams are skipped. Otherwise a bound cache service downloads
                            // directly; without one, a DOWNLOAD intent with FROM_URI and AUTOPLAY
                            // is sent. When a broadcast carries AUTOPLAY true,
                            // AudioCacheServiceReceiver plays the row with the matching location.
                            boolean canDownload = !audioItem.sourceType.isLiveStream();

                            if (canDownload) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    downloadIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    // Download selected item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean canDownload = !audioItem.sourceType.isLiveStream();

                            if (canDownload) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    downloadIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    // Cancel download of selected item
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    playTrack(position);
                    break;
                }
                case 15: {
                    playTrack(position);

                    break;
                }
                case 16: {
                    // Pause player
                    if (audioService != null && playlist != null) {
                        boolean sameList = false;

                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; any other row is ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                sameList = true;
                            }
                        }

                        if (sameList) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 17: {
                    // Stop player
                    if (audioService != null && playlist != null) {
                        boolean sameList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                sameList = true;
                            }
                        }

                        if (sameList) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 18: {
                    // Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean isPlayingItem = false;
                        boolean requestedReset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isPlayingItem = true;
                            }
                        }

                        // For the row the service has current, the player seeks to 0 and the
                        // stored progress is reset; for any other row only the stored progress is
                        // reset, which needs the cache service. The list is redrawn when either
                        // happened.
                        if (isPlayingItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            requestedReset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                requestedReset = true;
                            }
                        }

                        if (requestedReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.dradaza.audioyasin06.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                deleteIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }
                // Unhandled groups return the superclass result directly.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Handles toolbar actions. result stays false for the shuffle items and for the repeat items
     * when there is no playlist, so the superclass also receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                result = true;
                break;
            }
            case R.id.share: {
                String message = "";

                // With a prepared service, the share text is its now playing text, unless that
                // equals the no_track string, plus the web uri of the service's current item.
                // Otherwise the selected track of the local list is described by buildTrackTitle.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                           message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Use the currently selected track
                    int currentIndex = playlist.getCurrentIndex();

                    // -1 means no selected track, leaving the message empty for the fallback
                    // below.
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildTrackTitle(currentItem);
                    }
                }

                // An empty message becomes listening_to with the app name.
                if (message.length() == 0) {
                    String textToShare = AppUtils.getAppName(this, noTrackText);
                    message = getString(R.string.listening_to, textToShare);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);

                result = true;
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
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaylistPosition();
                startPlaylistExpand();
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Request code 50 marks the return from the system write settings screen opened by
     * requestWriteSettingsAndSet. If access is now granted and a request is pending, the storage
     * permission step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps permission request codes to sound types: 1 is ringtone, 2 notification, and 3 alarm,
     * passed on as type 4. The pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks that external storage is mounted, that the playlist and row exist, that the item is
     * not a live stream and, for a ringtone, that the device has telephony; each failed check
     * shows its own toast. It then starts SetRingtoneService with the item, the playlist folder
     * and the type, where 1 is ringtone, 2 notification and 4 alarm, matching getRingtoneTypeName.
     */
    private void setTrackAsSound(int trackIndex, int what) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    boolean isStream = item.sourceType.isLiveStream();

                    if (isStream) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(what)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && what == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_TYPE", what);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(what)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API level 23 the check is skipped and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Defaults to true; only a telephony manager reporting PHONE_TYPE_NONE makes it false, so a
     * null manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the request first. With storage permission missing, it either shows a rationale
     * dialog whose OK asks for it or asks at once, and the answer reaches
     * onRequestPermissionsResult under the same request code. With permission already held it sets
     * the sound now and clears the pending values.
     */
    private void requestWriteAndSet(int requestCode, int trackIndex) {
        // Save the type of the request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request WRITE_EXTERNAL_STORAGE permission before attempting to set the sound
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode at click time, which equals
                                // the requestCode passed in unless another request replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions(
                                        Audio185141.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Negative, any other button and cancelling all drop the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show dialog
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        } else {
            // Permission already granted, so set the sound directly
            switch (requestCode) {
                // Request code 3 becomes sound type 4; passing 3 itself to getRingtoneTypeName
                // would throw.
                case 1: {
                    setTrackAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for settings access and, on OK, opens the system screen for this package
     * with request code 50; onActivityResult continues from there with the stored values.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        // Save the type of the request
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The result is handled in onActivityResult
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradaza.audioyasin06"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show dialog
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // One click listener serves both buttons and tells them apart by its which argument.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The parameter acts as a playing flag: pause shows only when it is true and this playlist is
     * the service's; otherwise play shows. With another playlist playing, play stays visible even
     * though the service is playing.
     */
    private void updatePlayPauseButtons(boolean forceAnimation) {
        // Set visibility of play vs. pause buttons
        boolean isPlaying = false;

        if (forceAnimation && isPlaybackActive()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to expand the playlist from the four track arrays into
     * Audio185141_playlist.json and to save it afterwards. The expander here carries only the id,
     * modes and owner, and is placed in the manager's static slot before the service is started.
     * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
            "com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio185141_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_URL;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio185141_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185141_track_files);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185141_track_titles);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185141_track_descriptions);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185141_track_types);
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", "Audio185141_playlist.json");
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgressIndicator();
    }

    /**
     * Saving also goes through the static slot: the current playlist is placed there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.SAVE",
            null,
            this,
            Audio185141_PlaylistManager.class
        );

        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", "Audio185141_playlist.json");

        Audio185141_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load Audio185141_playlist.json, passing the maximum age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "com.dradaza.audioyasin06.Audio185141.PlaylistManager.action.LOAD",
            null,
            this,
            Audio185141_PlaylistManager.class
        );

        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", "Audio185141_playlist.json");
        intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Turns a lookup result into the dialog fields. A result other than the TrackInfo.empty()
     * object puts the stream title under the item title and builds the server text, one line each:
     * online or offline (status 0 reads as offline, any other value as online), current and unique
     * listeners, peak, maximum and bitrate. Otherwise only the title is set. Artist, album and
     * year are always blanked, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Compared by reference, so only the very object returned by TrackInfo.empty() takes the
        // plain branch.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (trackInfo.getStreamTitle().length() > 0) {
                // With item title Radio and stream title Song, the field becomes Radio, an empty
                // line, then Song.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Stream server statistics
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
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
            showDialog(2);
        }
    }

    /**
     * Clears the task and pending item at once, then posts the display work: the progress dialog
     * is removed, the fields are filled, the scroll is reset, the flag is set and dialog 2 is
     * shown, whose onPrepareDialog copies the fields into views. Posting keeps this work on the UI
     * thread and outside any dialog callback in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataFetchTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    private boolean cachedFileExists(String location) {
        // False with no cache service or no location; otherwise true only if a file exists at the
        // path the cache service gives. CacheStateTask calls it from its background thread.
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getPath(location)).exists();
    }

    /**
     * Hands a newly loaded list to the service. Its callers have already stored newPlaylist in the
     * playlist field, so isSameAs compares the service's list with the new one. A service list
     * that is neither the same nor matched by isSamePlaylist is left untouched. For a matching
     * list the current track is carried over and the playback state copied before setPlaylist; a
     * service with no list simply receives the new one.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: a service at index 4 whose item there is the playing track keeps
                    // index 4. If index 4 holds another item, the playing item is looked up in the
                    // new list, first as an item and then by location; found at 6, index 6 is
                    // used, while not found gives -1 and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist,
     * scrolls to the row stored by savePlaylistPosition and, if a refresh is pending and the
     * service is known, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio185141));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Restore list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                // getPreferences is this activity's own preference file, separate from the named
                // file holding the modes; with nothing stored the list scrolls to row 0.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist; a service paused on this list stays
                // paused. The flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index in the activity's own preferences; commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the local cursor to trackIndex, then needs both an adapter item at that index and a
     * service; without them only the cursor changes. It hands the playlist to the service, sends
     * the play intent with the index and clears the cached title view so the now playing text is
     * fetched again.
     */
    private void playTrack(int trackIndex) {
        // Ensure that the specified index is the active index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (listAdapter != null) {
            item = listAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // When the connection has been lost, the play intent also serves as the bind intent
            // and onServiceConnected refreshes the controls; otherwise the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Ignores null or empty text; the single toast is created on first use with empty text and
     * reused after that.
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
     * SEQUENTIAL and any other mode draw the shuffle icon with inactiveTint; SHUFFLE only changes
     * the tint to activeTint and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleBtn != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    shuffleBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS and OFF share the plain repeat icon and end up with
     * activeTint and inactiveTint respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatBtn = null;

        repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatBtn != null) {
            switch (mode) {
                case OFF: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));

                    repeatBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Derives both tints and applies them. activeTint is the secondary color, or with -1 the
     * toolbar theme's primary text color; inactiveTint is that theme's secondary text color
     * computed from activeTint, or activeTint itself when no theme is found. Playback buttons,
     * title and time texts get activeTint, and shuffle and repeat get inactiveTint until their
     * update methods recolor them.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            activeTint = secondaryColor;
        }

        // Tint the view icons
        inactiveTint = activeTint;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), activeTint);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing; it is saved and restored, so a
        // recreated activity shows the last title.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Maps sound type codes 1, 2 and 4 to display names for the failure toasts; any other code
     * throws IllegalArgumentException, so menu groups are translated first, 3 becoming 4.
     */
    private String getRingtoneTypeName(int what) {
        String result = null;

        switch (what) {
            case 1: {
                result = getString(R.string.ringtone);
                break;
            }
            case 2: {
                result = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + what);
            }
        }

        return result;
    }

    /**
     * Runs over the whole playlist in the background, corrects each cache entry and returns
     * whether any entry changed, so that onPostExecute redraws the list only then. It reads the
     * activity's playlist and both services directly from its background thread, and checks
     * isCancelled before each item so runCacheStateTask and onStop can stop it.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Assigned by runCacheStateTask before execute; doInBackground and onPostExecute reach
         * every field through it.
         */
        Audio185141 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean contentChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // autoDelete holds CacheSettings.isCacheEnabled() and autoDownload holds
                // isAutoDownloadEnabled(); both are read once per run.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;

                    // When the service plays this list, its current item marks the row being
                    // played; with another list, the status checks below also require isSameList,
                    // so no row is treated as current.
                    if (isSameList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    for (int j = 0; j < itemCount && !isCancelled(); j++) {
                        AudioItem currentItem = activity.playlist.getItem(j);
                        if (currentItem != null) {
                            String itemUrl = currentItem.uri;
                            boolean isCurrentItem = currentItem.isSameTrack(serviceItem);

                            if (activity.cacheService.hasItem(itemUrl)) {
                                // A complete entry stays complete only when
                                // CacheSettings.isCacheEnabled() is true and its file exists. In
                                // every other case it is marked incomplete.
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                // Fully cached, but does the file still exist?
                                if (cacheItem.downloaded && !(autoDelete && activity.cachedFileExists(itemUrl))) {
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                    contentChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded when auto download is on and the
                                // item is downloadable and not live; a PLAYING or STREAMING entry
                                // that is not the service's current track becomes STOPPED.
                                // Example: the service moved from track 2 to track 3, track 2
                                // still reads PLAYING, so it is set to STOPPED and the list is
                                // redrawn.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.sourceType.isLiveStream()) {
                                        activity.cacheService.download(currentItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left as is when stopped; each status
                            // write counts as a change even if the value was already set.
                            if (isSameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        contentChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        contentChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded check runs.
                    int itemCount = activity.playlist.size();

                    for (int j = 0; j < itemCount && !isCancelled(); j++) {
                        AudioItem currentItem = activity.playlist.getItem(j);
                        if (currentItem != null) {
                            String itemUrl = currentItem.uri;

                            if (activity.cacheService.hasItem(itemUrl)
                                    && activity.cacheService.getItem(itemUrl).downloaded
                                    && !(autoDelete && activity.cachedFileExists(itemUrl))) {
                                activity.cacheService.setDownloaded(itemUrl, false);
                                contentChanged = true;
                            }
                        }
                    }
                }
            }

            return contentChanged;
        }

        @Override
        protected final void onPostExecute(Boolean contentChanged) {

            // A cancelled run or one without changes leaves the list alone.
            if (!isCancelled() && contentChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the local
     * playlist, get the saved modes, go to the service through applyLoadedPlaylist and are shown;
     * a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistIsSame = true;
            String action = intent.getAction();

            if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsSame is decided before the local playlist is replaced, so it compares
                // the service's list with the old local one. It is false with no service and stays
                // true when the service has no list; because of that null check, audioService is
                // never null where playlistIsSame is used below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsSame = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot that is read here; a null result
                // leaves everything unchanged.
                Playlist newPlaylist = Audio185141_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Use the loaded playlist and apply the saved modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is sent straight back to the manager for saving, now with the
                    // saved modes applied.
                    savePlaylist();

                    // When the service was on the old local list or had none, it is given the new
                    // list again after applyLoadedPlaylist, with start position 0.
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After the swap, a paused service on this list starts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.startBlinking();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsSame = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio185141_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Use the expanded playlist and apply the saved modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as for a loaded list, but without savePlaylist;
                    // startPlaylistExpand already asked the manager with SAVE_AFTER_EXPANDING set.
                    applyLoadedPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideProgressIndicator();
            } else if ("com.dradaza.audioyasin06.Audio185141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    // valueOf throws for a status name that is no PlaylistStatus constant; of the
                    // known statuses only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradaza.audioyasin06.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies player broadcasts to the control panel, but only while isPlaybackActive says the
     * service plays this playlist, so broadcasts about another list change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("com.dradaza.audioyasin06.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.dradaza.audioyasin06.extra.STATE");
                    intent.getIntExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);

                    // The STATE extra is parsed with valueOf. Stopped resets the bar and time to
                    // 0, shows play, ends blinking and blanks the title unless it shows the
                    // no_track text; Preparing shows the now playing text and pause; Paused shows
                    // play and starts blinking; Playing reloads the seek bar, which restarts the
                    // one-second updates, and shows pause. Every state then redraws the list.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.startBlinking();
                            }

                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Redraw the list so that the current item's state is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only apply once updateSeekBar has looked the seek bar up.
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.dradaza.audioyasin06.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dradaza.audioyasin06.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string; a real text arriving while the
                    // service is stopped is blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState svcState = audioService.getPlaybackState();
                            if (svcState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.dradaza.audioyasin06.broadcast.ERROR".equals(action)) {
                    // The local statusText shadows the field; setTrackTitle stores the error
                    // message in the field.
                    String statusText = intent.getStringExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE");

                    if (statusText != null) {
                        setTrackTitle(statusText);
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
            if (intent.getBooleanExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false) && playlist != null) {
                // Example: a broadcast with FROM_URI a.mp3 and AUTOPLAY true plays the row whose
                // location is a.mp3; a location not in the list gives -1 and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
            // Each such broadcast starts a fresh cache state pass, which cancels the previous one.
            runCacheStateTask();
        }
    }

    /**
     * Runs a new CacheStateTask in place of one still running.
     */
    private void runCacheStateTask() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        metadataTask = new CacheStateTask();
        // A cancelled task is replaced rather than reused, since an AsyncTask can be executed only
        // once, and activity is assigned before execute because the background pass reads every
        // field through it.
        metadataTask.activity = this;
        metadataTask.execute();
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Each tick flips visibility: starting from blinkVisible false, the first tick
                // hides the time and the next shows it again; nothing happens until the time view
                // has been looked up.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Periodic seek bar update while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // A -1 position is still passed to setProgress, which ProgressBar clamps
                        // to its range, and the time reads 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The loop ends by itself when the service stops playing or onStop clears
                    // seekBar; updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
