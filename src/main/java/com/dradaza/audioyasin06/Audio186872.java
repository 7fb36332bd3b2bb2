/*
 * Shows one fixed list of audio tracks with transport controls, and drives playback through a
 * bound player service while a bound cache service tracks downloads. The playlist is either built
 * at once from resource arrays, or, when those arrays make it expandable, loaded or expanded by a
 * separate playlist manager service that answers with broadcasts. Each answer makes the activity
 * adopt the manager's current playlist, hand it to the player service and redraw the list.
 * Services and broadcast receivers are bound or registered in onStart and released in onStop, and
 * almost every control checks audioService for null first. A track info lookup is a two-dialog
 * sequence: dialog 3 shows progress and starts a background task in onPrepareDialog, and
 * showTrackInfo later swaps it for dialog 2, which shows the fields. Shuffle and repeat modes live
 * in shared preferences and are copied into both the activity's playlist and the service's
 * playlist.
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
import java.util.concurrent.TimeUnit;

/**
 * An activity to play a list of audio tracks.
 */
public class Audio186872 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable uses it to decide whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Must exist in the layout, because onCreate and several callbacks use it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can outlive an
     * unbind; every use checks for null.
     */
    private AudioService audioService;

    /**
     * Bundle keys for state kept across recreation. This key holds the item whose info lookup was
     * still running, and onCreate treats its presence as a lookup about to restart.
     */
    private static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * The stored key text differs from the constant's name; it carries progressPending, a spinner
     * requested before the menu existed.
     */
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key for lastBadHtml, so the skip-this-stream decision survives recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * True while dialog 2 is meant to be on screen; both its OK button and its cancel listener
     * clear it. onCreate reads the restored value to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml compares a stream URI against this value, and a match skips the remote status
     * lookup. It is volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    // Track info
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    // Saved track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is open and applied
     * after layout by a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * True when the resource arrays make the playlist expandable. It decides whether onRestart
     * reloads, whether onStop saves, and whether the refresh menu item stays.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    /**
     * When true, the next refreshAdapter with a bound service, or the next player connection,
     * starts track 0 and clears it. onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh menu item in onCreateOptionsMenu; otherwise the item is removed.
     */
    private boolean needsRefreshAction;
    /**
     * Set when showRefreshProgress runs before refreshItem exists. onCreateOptionsMenu then shows
     * the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Null whenever the menu has no refresh item, so both progress methods skip the action view
     * then.
     */
    private MenuItem refreshItem;

    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached. onStop sets trackTitleView and seekBar to null
     * so they are found again, and playTrackAt sets trackTitleView to null so updateSeekBar
     * reloads the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Kept in fields because updatePlayPauseButtons shows exactly one of these two buttons at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's playlist. The player connection may replace it with the service's own
     * playlist object when the two match, after which both sides share that object.
     */
    private Playlist playlist;

    /**
     * Hold the action code and track index while a permission dialog or the system settings screen
     * is open. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from preferences in onStart; the bind and play intents built here send 0 in their
     * player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions fall back to
     * starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync task runs; runCacheStateTask cancels the old one before it starts a new
     * one.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader cacheLoader;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for the control icons until applyThemeColors replaces it with a color from the
     * toolbar theme or the swatch.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Background of the music controls bar, set from the dark swatch color in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    int appColor = -1;

    /**
     * playerBound becomes true once the service connects. playerStarting is true from bindService
     * until onStop, and together they stop onStart from binding twice.
     */
    private boolean playerBound = false;
    private boolean playerStarting = false;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Visibility phase of the paused-time blink; the blink runnable flips it on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the UI thread, so task callbacks use it to post dialog work
     * onto that thread.
     */
    private final Handler handler = new Handler();

    // Commands for permission check
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * The display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the controls and list, restores saved track info state, then chooses how the playlist
     * arrives: built here from resources, loaded or expanded by the manager service, or already
     * being produced by it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio186872_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's id. If inflation returns nothing, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add click listeners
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so fixed size lets it skip a relayout when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appColor as not yet set. It is later passed to AppUtils.getAppName for share text.
        if (appColor == -1) {
            appColor = AppUtils.getAppNameResId(this);
        }

        // Get extras
        boolean startingTrackInfoTask = false;
        // On recreation the bundle brings back dialog state and flags. A non-null trackInfoItem
        // means a lookup was running, which makes onCreate avoid a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM_KEY);
            if (trackInfoItem != null) {
                startingTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text goes back onto the title view right away; otherwise the
            // title stays empty until the service sends new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            needsRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Read playlist
        refreshPending = false;
        // If the manager service is already loading or expanding, its broadcast will deliver the
        // playlist, so onCreate only sets the flags and spinner for that case.
        if (!Audio186872_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check whether we can expand an online playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186872_track_types, R.array.Audio186872_track_files);
            // For an expandable playlist the manager loads the saved copy. Its answer,
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED (which triggers an expand), reaches
            // playlistReceiver.
            if (playlistExpandable) {
                needsRefreshAction = true;

                // Allow a saved playlist of up to a day old unless track info is being shown
                boolean refreshPlaylist = false;
                // For example, a fresh start passes TimeUnit.DAYS.toMillis(1), which is 86,400,000
                // ms. A recreation with the info dialog open or a lookup pending passes 0L
                // instead.
                if (!showingTrackInfo && !startingTrackInfoTask) {
                    refreshPlaylist = true;
                }
                loadPlaylistWithMaxAge(refreshPlaylist ? TimeUnit.DAYS.toMillis(1) : 0L);
            } else {

                // Load local playlist
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio186872/playlist_660051_647135_186872";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Audio186872_track_files,
                        R.array.Audio186872_track_titles, R.array.Audio186872_track_descriptions,
                        R.array.Audio186872_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
                // and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {

            // Check whether manager is expanding playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio186872_track_types, R.array.Audio186872_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so showRefreshProgress only sets progressPending;
            // onCreateOptionsMenu shows the spinner later.
            if (Audio186872_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Get volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show advertisement
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme. onToolbarSwatchReady
        // may apply the colors again later.
        applyThemeColors(-1);
    }

    /**
     * Called when the activity closes
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Kill reference to service to allow GC
        audioService = null;
    }

    /**
     * Reloads or expands the playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio186872_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the "retaining instance" flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only while a lookup is running. The scroll offset is written
     * only while dialog 2 is open, so otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save track info parameters
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save progress pending flag
        savedInstanceState.putBoolean(PROGRESS_PENDING_KEY, progressPending);

        // Save needs refresh action flag
        savedInstanceState.putBoolean(NEEDS_REFRESH_ACTION, needsRefreshAction);

        // Save playlist expandable flag
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save status text
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Connects to the audio service when the application starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The cache service and its broadcasts, until onStop
        if (!cacheBound) {
            // The cache service is bound with its own start action. cacheConnection then loads the
            // cache file and runs a sync pass.
            bindService(new Intent("com.dradaza.audioyasin06.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            AudioCacheService.registerAppReceiver(this, cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // playerStarting covers the time between bindService and onServiceConnected, so a quick
        // stop and start does not send a second bind request.
        if (!playerBound && ! playerStarting) {
            playerStarting = true;
            Intent serviceIntent = new Intent("com.dradaza.audioyasin06.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create filter for status intents from service
        if (audioReceiver == null) {
            // These five service broadcasts reach AudioServiceReceiver, which acts on them only
            // while the service is playing this activity's playlist.
            IntentFilter intentFilter =
                    new IntentFilter("com.dradaza.audioyasin06.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradaza.audioyasin06.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register for status intents from service
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, intentFilter);
            }
        }

        // Register set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradaza.audioyasin06.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            // Every manager broadcast handled in PlaylistManagerReceiver is registered here.
            // PLAYLIST_SAVED is registered too but has no branch there, so it is ignored.
            IntentFilter intentFilter = new IntentFilter(
                    "com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }

        // If audioService is still null here, the seek bar is disabled until playerConnection
        // calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Disconnects from the audio service when the application stops.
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

        // Save playlist
        if (playlistExpandable && ! Audio186872_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind player service
        if (playerBound || playerStarting) {
            // A bind still waiting for its connection is released too, and playerStarting is
            // reset, so the next onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            playerStarting = false;
        }

        // Unregister broadcast receiver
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

        // Remove references to UI objects
        trackTitleView = null;
        seekBar = null;

        // Hide progress bar
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the options menu.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show/hide share menu item
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh item
        if (needsRefreshAction) {
            // refreshItem is stored so that showRefreshProgress and hideRefreshProgress can swap
            // its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the items that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedID;
                // An unknown repeat mode falls back to checking the off item.
                switch (getRepeatMode()) {
                    case OFF:
                        checkedID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedID = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processes taps on a row.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Creates the context menu for a playlist row.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the row has an item, because the lookup
                // needs the item itself.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isPhone, which matches the check setTrackAsSound
            // repeats later.
            if (showRingtoneOption && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            DownloadMenu.add(menu, index, playlist, audioService, cacheService);
        }
    }

    /**
     * Responds to menu item selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        boolean modified = false;
        // The item id is the track index set in onCreateTrackContextMenu. An id of -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Shares a text describing the chosen track. If that text came out empty, the app
                // name is used in the listening_to string instead.
                case 4:
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {

                            // Get the track item
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String body = listeningToText(audioItem);
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Sound actions need two permissions in turn: WRITE_SETTINGS first (via the
                // settings screen), then external storage inside startPermissionCheck. The pending
                // code and index carry the request through both.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            startPermissionCheck(SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            startPermissionCheck(SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            startPermissionCheck(SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, index);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog. onPrepareDialog(3) then
                // starts the lookup that matches the item's source type.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            // Get track info
                            if (audioItem.sourceType.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both simply play the track at this index.
                case 14:
                    playTrackAt(index);
                    break;

                case 15:
                    playTrackAt(index);
                    break;

                // Pause applies only when the row is the service's current track in this same
                // playlist. The start position and autoplay are reset first, so a later play does
                // not resume from a stale setting.
                case 16:

                    // Check if this is the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Pause playing
                        Intent audioIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;

                case 17:

                    // Check if this is the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Stop playing
                        Intent audioIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;

                // Rewind: for the current track it seeks to 0 and resets the cached progress. For
                // any other track it resets only the cached progress, and only when the cache
                // service is bound. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {

                        // Check to see if this is the current track
                        modified = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Seek to the beginning
                            audioService.seekTo(0);

                            // If there's a cache service, reset the progress
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else {

                            // If there's a cache service, reset the progress even if it's not
                            // the current track
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                modified = true;
                            }
                        }

                        // If needed, refresh the list
                        if (modified) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Groups 12 and 11 download a track, 12 without autoplay and 11 with it. Live
                // streams and non-downloadable items are skipped. Without a bound cache service
                // the same request goes out as a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.sourceType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.sourceType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound service; there is no intent fallback for
                // it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound service or else through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.dradaza.audioyasin06.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Responds to menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.share: {
                String body = "";
                // When the service has a prepared track, the text comes from the service. For
                // example, the now-playing text "T" gives the listening_to string with T, and a
                // web URI for the item is appended after a space. The no_track text is never
                // shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = listeningToText(playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(sendIntent);

                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                result = true;
                break;

            // The list position and playback state are saved before the manager replaces the
            // playlist, so refreshAdapter can scroll back to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist to be present; without one, nothing changes and the
            // superclass handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the clicks on the controls buttons
     */
    @Override
    public void onClick(View view) {
        Intent audioIntent;
        if (view != null) {
            int viewID = view.getId();

            if (viewID == R.id.play) {

                // Start service to play the current track
                if (audioService != null) {
                    // Play hands this playlist to the service and asks for its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE",
                            0);
                    startService(audioIntent);
                }
            } else if (viewID == R.id.pause) {

                // Start service to pause the current track
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewID == R.id.stop) {

                // Start service to stop playing the current track
                if (audioService != null) {
                    audioIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewID == R.id.prev) {

                // Check if this is the current playlist
                if (isPlayingThisPlaylist()) {

                    // Start service to go to the previous track
                    audioIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {

                    // Check if there's a playlist
                    if (playlist != null) {

                        // Move to the previous track
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {

                // Check if this is the current playlist
                if (isPlayingThisPlaylist()) {

                    // Start service to go to the next track
                    audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {

                    // Check if there's a playlist
                    if (playlist != null) {

                        // Move to the next track
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {

                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {

                // Toggle the repeat mode
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates dialogs used by the application.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // Track Info dialog
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState work on it after creation.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Progress dialog
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
                // creates it again and onPrepareDialog starts a new task. This happens only when a
                // task exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For dialog 2 it copies the saved strings into the views; for
     * dialog 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Show track info values
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each of the five sections (artist, album, year, shoutcast and description) has a
                // heading, a divider and a text. All three are shown only when the string is
                // non-empty and hidden with GONE otherwise, so no empty section takes space.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);

                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the view after the text is drawn
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams read the stream's status page. Other items read tag metadata, from
                // the assets or from the item's URI.
                if (item.sourceType.isLiveStream()) {

                    // Read the stream's status page unless it failed before
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The result goes to a handler object built with this activity and the
                        // item, which can later report it through showTrackInfo.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio186872TrackLookupHandler(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // setTrackInfo compares against TrackInfo.empty() by reference and
                        // then fills in only the title.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataListener listener = new Audio186872MetadataHandler(this, item);
                    if (item.isAsset()) {

                        // Read the tags from the app's assets
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            // The asset path has the playlist folder in front when one is set. For
                            // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3", while
                            // an empty or null folder leaves "a.mp3".
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio186872TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio186872LookupFailureNotifier(this));
            }
        }
    }


    ///////////////
    // UTILITIES //
    ///////////////

    /**
     * Saves data needed to resume playback when the app is reloaded.
     */
    private void savePlaybackState() {

        // Get the first visible position
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, meaning no row is fully visible, saves 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the player state and position
            SharedPreferences data = getPreferences(MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before expandPlaylist
                    // starts replacing the playlist.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the UI with the selected track.

     * @param statusText The status text to display.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the current time to the text view.

     * @param timeStr The time.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Sets the total time to the text view.

     * @param timeStr The time.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Starts the expand playlist action in the playlist manager service.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio186872_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio186872/playlist_660051_647135_186872";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        // The playlist is handed over through a static setter on the manager class, not through
        // the intent; PlaylistManagerReceiver reads it back the same way with getCurrentPlaylist.
        Audio186872_PlaylistManager.setCurrentPlaylist(pe.build());
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio186872_track_files);
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio186872_track_titles);
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio186872_track_descriptions);
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio186872_track_types);
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
                "Audio186872_playlist.json");
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        // Show progress in action bar
        showRefreshProgress();
    }

    /**
     * Starts the load playlist action in the playlist manager service.

     * @param maxAge The maximum playlist age in milliseconds.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent playlistManagerIntent = new Intent("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.LOAD", null,
                this, Audio186872_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
                "Audio186872_playlist.json");
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Saves the current playlist so it can be reloaded later.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.SAVE", null,
                this, Audio186872_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME",
                "Audio186872_playlist.json");
        Audio186872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Starts playing the track at the specified position.

     * @param position The track's position in the playlist.
     */
    private void playTrackAt(int position) {

        // Update the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Check whether there's a track item
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = ((AudioListAdapter) listAdapter).getItem(position);
        }
        if (audioItem != null) {

            // Start the service to play the new track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent audioIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", position);
                startService(audioIntent);

                // Set to null so the next updateSeekBar takes the title from the service's
                // now-playing text.
                trackTitleView = null;

                // Bind to service if necessary
                if (! playerBound) {
                    playerStarting = true;
                    bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Refreshes the list adapter if the list is visible.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {

            // Check whether there's an adapter
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186872));
            } else {

                // Refresh the list adapter with the new data
                AudioListAdapter viewAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (viewAdapter != null) {
                    viewAdapter.setPlaylist(playlist);
                }
            }

            // Move to the saved position
            SharedPreferences data = getPreferences(MODE_PRIVATE);
            if (data != null) {
                int listViewIndex = data.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listViewIndex);
                }
            }

            // If there's a new online playlist, start the service to play it
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && ! playlistChanged) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Retrieves the playlist's repeat mode from shared preferences.

     * @return The playlist's repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Get shared preferences for the activity
        SharedPreferences data = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                Context.MODE_PRIVATE);
        if (data != null) {
            mode = Playlist.RepeatMode.valueOf(data.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Retrieves the playlist's shuffle mode from shared preferences.

     * @return The playlist's shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Get shared preferences for the activity
        SharedPreferences data = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                Context.MODE_PRIVATE);
        if (data != null) {
            mode = Playlist.ShuffleMode.valueOf(data.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Returns true if the device has a phone radio, or if the telephony service isn't available.
     * Tracks can only be set as the ringtone on a phone.

     * @return True unless the device reports that it has no phone radio.
     */
    private boolean isPhone() {
        // A missing telephony service counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the (shuffle) play mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Set the activity's shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist != null && mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the service's shuffle mode
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist != null && mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when the activity has no playlist or
                // hasSameOrder says the two orders differ, so a list that already matches the
                // activity's new order is left as it is.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);

        // Save the shuffle mode for later
        SharedPreferences data = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast message explaining shuffle mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the UI to reflect the current shuffle mode.

     * @param mode The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent. Every other mode
            // resets the icon and gives it the plain icon tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode for later
        SharedPreferences data = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity",
                Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast message explaining repeat mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the UI to reflect the current repeat mode.

     * @param mode The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS get the accent
            // tint, and OFF gets the icon tint, so the tint shows whether repeat is active.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the UI to reflect the current player state.

     * @param isPlaying true to display the pause button or false to display the play button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing, so this screen shows its play button
        // while a different list is playing.
        isPlaying &= isPlayingThisPlaylist();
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
     * Returns true if the given value is not null and doesn't match the last known bad HTML
     * source.

     * @param html The value to check.
     * @return true if this doesn't match the last known bad HTML source, or false otherwise.
     */
    private boolean isNewHtml(String html) {
        // A null URI is never treated as new, so a live item with no URI skips the remote lookup.
        return html != null && ! html.equals(lastBadHtml);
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
        // isShown makes sure the dialog is actually on screen; otherwise onPrepareDialog will
        // apply the fields when dialog 2 is next shown.
        if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
            showDialog(2);
        }
    }

    /**
     * Fills in the track info from the item and the stream's status, then shows the track
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the track info values from the item and the stream's status.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        // TrackInfo.empty() is matched by reference, so only that exact object takes the
        // title-only branch. With real info, a stream title "S" on item "R" gives "R", two line
        // separators, then "S".
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status text has five lines: online or offline (status 0 means offline), current
            // and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info never carries artist, album or year, so those sections are blanked and
        // hidden; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    ///////////////////////
    // PERMISSION CHECKS //
    ///////////////////////

    /**
     * Starts the permission process required to perform an action.

     * @param actionCode The action code.
     * @param trackIndex The index of the track to set.
     */
    private void startPermissionCheck(int actionCode, int trackIndex) {
        this.pendingRequestCode = actionCode;
        this.pendingTrackIndex = trackIndex;

        // If we don't have permission to save a file, ask user for permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK continues to the system permission prompt with the stored code. Cancel, any
                // other button or dismissal clears the pending request.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio186872.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
            }
        } else {
            switch (actionCode) {
                case SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system settings page to allow us to modify settings.

     * @param actionCode The action code.
     * @param trackIndex The index of the track to set.
     */
    private void requestWriteSettingsPermission(int actionCode, int trackIndex) {
        this.pendingRequestCode = actionCode;
        this.pendingTrackIndex = trackIndex;

        // Ask user for permission
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradaza.audioyasin06"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Responds to the user's action on the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case SET_RINGTONE:

                // If request is canceled, the result array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION:

                // If request is canceled, the result array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM:

                // If request is canceled, the result array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Helper method to check permissions.

     * @return true if we have permission to write system settings
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android M there is no runtime grant for this setting, so it always counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Processes the response when the user is sent to the system settings page.

     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param intent The intent that initiated the action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Check if this is the request for WRITE_SETTINGS permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startPermissionCheck(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks whether the service is playing this activity's playlist.

     * @return true if the playlists are the same.
     */
    private boolean isPlayingThisPlaylist() {
        // The service's playlist is compared with isSamePlaylist, not by reference, so an
        // equivalent list loaded again still counts.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the progress indicator in the actionbar.
     */
    private void showRefreshProgress() {
        // Without a menu item the request is remembered in progressPending and applied when
        // onCreateOptionsMenu finds the item.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hides the progress indicator in the actionbar.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the bar up again on every call and enables it only while the service plays this
     * playlist. It sets the maximum, progress and times from the service, and starts the
     * one-second progressUpdater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, so the bar resets to 0 and
                    // shows "0:00"; a duration of -1 likewise shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. The time label follows
                        // the drag in every case, so the user sees the target position.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates then formats a text string to indicate what's currently playing.

     * @param audioItem The audio item that is now playing.
     * @return The "listening to" text.
     */
    private String listeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                listeningToText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningToText = title + " (";
                    if (hasAlbum) {
                        listeningToText += album;
                        if (hasArtist) {
                            listeningToText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningToText += artist;
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                }
                if (audioItem.hasWebUri()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningToText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Passes the loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (! servicePlaylist.isSameAs(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item and then by URI, and -1 means not found.
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    if (playlistPosition == -1
                            || ! AudioItem.areSameTrack(servicePlaylist.getItem(playlistPosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = newPlaylist.indexOf(currentItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }

                // Set play state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    ///////////////////////////////////
    // PLAYER SERVICE UI INTERACTION //
    ///////////////////////////////////

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Get the service instance from the binder
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioService = (AudioService) binderBridge.serviceReference.get();
            playerBound = true;

            // Update the UI
            updateSeekBar();
            // A service that is already paused makes the time label start blinking, the same as a
            // Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.startBlinking();
                }
            }

            if (playlist != null && audioService != null) {

                // Check whether this is the same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours. A non-empty one is
                // adopted only when isSamePlaylist matches; otherwise it keeps playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's object means later index or shuffle changes made
                        // here take effect in the service at once.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter in case we changed the selection
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            ((AudioListAdapter) listAdapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If playlist has refreshed, start the track list from the top
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference and every use still
        // checks for null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
        }
    };

    /**
     * Updates the UI when the player service sends an update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @SuppressWarnings("UnnecessaryLocalVariable")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.dradaza.audioyasin06.broadcast.STATE_CHANGED".equals(action)) {

                    String stateStr = intent.getStringExtra("com.dradaza.audioyasin06.extra.STATE");
                    int playerTypeValue = intent.getIntExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Stopped resets the bar and the time, shows the play button and stops the
                        // blink with the time visible. It clears the title unless the title is
                        // already the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time, which stops
                        // on any other state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.startBlinking();
                            }
                            break;

                        default:
                            break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dradaza.audioyasin06.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dradaza.audioyasin06.extra.NOW_PLAYING_TEXT");
                    // Empty text is replaced by the no_track string. Non-empty text is blanked
                    // while the player is stopped and the title is not already no_track, which
                    // matches the title the Stopped branch leaves.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {

                        // Clear the text if the player has stopped
                        if (audioService != null
                                && audioService.getPlaybackState() ==
                                            AudioService.PlaybackState.Stopped
                                && statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.dradaza.audioyasin06.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Monitors status updates from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // Check for load
            if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check if the playlist was already playing
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep track of the repeat and shuffle mode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the playlist to populate the track list
                Playlist newPlaylist = Audio186872_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the activity's list and the
                // spinner unchanged in this branch.
                if (newPlaylist != null) {

                    // Associate playlist with the activity
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the state and position
                    syncServicePlaylist(playlist);

                    // Update the adapter in case we changed the selection
                    refreshAdapter();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If this is the current playlist, start playing it again
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.startBlinking();
                            }
                        }
                    }
                }

            } else if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand playlist
                expandPlaylist();

            } else if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if the playlist was already playing
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep track of the repeat and shuffle mode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the playlist to populate the track list
                Playlist newPlaylist = Audio186872_PlaylistManager.getCurrentPlaylist();
                // Same adoption as for a load, without saving, because expandPlaylist asked the
                // manager to save after expanding. The spinner is hidden even when no playlist
                // came back.
                if (newPlaylist != null) {

                    // Associate playlist with the activity
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the state and position
                    syncServicePlaylist(playlist);

                    // Update the adapter in case we changed the selection
                    refreshAdapter();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If this is the current playlist, start playing it again
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide the progress indicator if expanding failed
                String status = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS");
                // A null status, or any status other than ERROR_EXPANDING, leaves the spinner as
                // it is.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the UI with the cache service's cache contents.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs in a background thread.  Synchronizes the cache contents state with the UI state.

         * @param params Input parameters.
         * @return The result of the sync operation.  true if any cache state changed.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands
                    // in, and the samePlaylist checks below keep that case out of the
                    // current-track branch.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            // Get the track's cache item if it exists and update the track's state
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // Clear the downloaded flag if the cached file can't be found
                                if (cacheItem.downloaded) {
                                    // When the cache is disabled, fileExists is false, so every
                                    // downloaded flag is cleared. For example, with caching off,
                                    // three downloaded tracks lose their flags in a single pass.
                                    boolean fileExists = storageAvailable
                                            && cacheService != null && uri != null
                                            && uri.length() > 0
                                            && new File(cacheService.getPath(uri)).exists();
                                    if (! fileExists) {
                                        modified = true;
                                        cacheService.setDownloaded(uri, false);
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are requested again.
                                // PLAYING or STREAMING marks on any track that is not the
                                // service's current one are reset to STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.sourceType.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (! samePlaylist || ! isCurrent) {
                                        modified = true;
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        modified = true;
                                        cacheService
                                                .setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        modified = true;
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    modified = true;
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {

                    // Clear the downloaded flag of tracks whose cached files can't be found
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageAvailable
                                            && cacheService != null && uri != null
                                            && uri.length() > 0
                                            && new File(cacheService.getPath(uri)).exists();
                                    if (! fileExists) {
                                        modified = true;
                                        cacheService.setDownloaded(uri, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        /**
         * Runs in the UI thread.

         * @param isModified true if the routine made changes that affect the UI.
         */
        @Override
        protected void onPostExecute(Boolean isModified) {
            // A cancelled task never redraws, so only the newest sync updates the list.
            if (! isCancelled() && isModified && recyclerView != null) {
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Responds to a task cancel call.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Toggles the visibility of the current time while the player is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seekbar and current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the results of the set ringtone service.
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
     * Registered with the cache service's own filter. It redraws the list, starts a finished
     * download that asked for autoplay, and runs a cache sync.
     */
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
                // A URI that is not in the playlist gives -1 and plays nothing.
                int index = playlist.indexOfUri(intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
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
        cacheSyncTask.execute();
    }

    /**
     * Displays a toast message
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
     * Defines callbacks for binding to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Get the service instance from the binder
            ServiceBinder binderBridge = (ServiceBinder) binder;
            cacheService = (AudioCacheService) binderBridge.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio186872_cache.dat");
            runCacheStateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Overrides the default method for handling a custom window theme color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies theme colors, icons and text colors.

     * @param backgroundColor The control color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int backgroundColor) {

        // Replace the play/pause and repeat/shuffle icon colors based on the theme
        if (backgroundColor == -1) {

            // Set the controls bar toolbar colors based on the app theme
            int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resID));
            }
        } else {
            accentColor = backgroundColor;
        }
        iconColor = accentColor;
        int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resID), accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null){
            // Playback buttons and time texts use the accent color, while the mode indicators use
            // iconColor, which is the same pair updateShuffleIndicator and updateRepeatIndicator
            // apply later.
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null){
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sets a track as one or more sound types.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {

        // Check if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone can only be set on a phone
                        if ((! isPhone()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            // Start service to set the selected track as the chosen sound
                            Intent audioIntent = new Intent(this, SetRingtoneService.class);
                            audioIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_ITEM", audioItem);
                            audioIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_FOLDER", playlist
                                    .folder);
                            audioIntent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(audioIntent);
                        }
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

    /**
     * Returns the name string for a sound type.

     * @param type The sound type.
     * @return The sound type's name string.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Shows an alert dialog with OK and Cancel buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A dark color of -1 keeps the controls bar background. The light color goes to
     * applyThemeColors, where -1 again means the theme-derived accent.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {

        // Change the control bar background colors
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
