package com.dradaza.audioyasin06;

import android.Manifest;
import android.app.Activity;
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

/**
 * The activity passes itself to AudioListAdapter as both track click and context menu listener, so
 * row taps arrive in onTrackSelected and row long-presses in onCreateTrackContextMenu.
 */
public class Audio185108 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * The same file name goes into the FILENAME extra of savePlaylist, loadPlaylist and
	 * expandPlaylist, so all three requests act on one stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio185108_playlist.json";

	private static boolean isFirstLaunch = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * shows the spinner once it finds the item. Saved and restored across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
	 * no_track string.
	 */
	private String statusText;

	/**
	 * Replaced by the service's own instance in onServiceConnected when both are the same
	 * playlist, and by the manager's playlist when PlaylistManagerReceiver gets PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheSession;

	/**
	 * True when the track arrays need the playlist manager to load or expand them; it decides
	 * whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once the service connects or the list is refreshed;
	 * both places clear it afterwards. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingConfig;

	/**
	 * Holds -1 until onCreate stores AppUtils.getAppNameResId in it; the share actions pass it on
	 * to AppUtils.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 means nothing
	 * is pending. Cancel, denial and completion all reset it to -1.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Playlist index of the track to use as the pending system sound; -1 when nothing is pending.
	 */
	private int pendingPermissionItem = -1;

	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * At most one task is kept here; runCacheStateTask cancels the old one before starting another
	 * and onStop cancels it.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * Track whose info is being looked up; its presence is what makes dialog 3 start a lookup in
	 * onPrepareDialog. Saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml treats a uri equal to this string as not new, which makes dialog 3 show empty
	 * info for that live stream instead of running a remote lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog (id 2) is open; its OK button and cancel clear it, and it
	 * is saved so recreation can show the dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
	 * applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog text; an empty or null value hides the matching
	 * heading, divider line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private int toolbarColor;

	/**
	 * Colour for active controls and labels; applyThemeColors replaces it from the toolbar theme
	 * or the toolbar swatch.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Colour for inactive shuffle and repeat indicators; applyThemeColors derives it from the
	 * theme's secondary text colour.
	 */
	private int dimTintColor = 0xdfffffff;

	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
	 * second time while waiting for onServiceConnected.
	 */
	private boolean serviceBindPending = false;

	/**
	 * These flags gate both the adding of context menu entries and the handling of their
	 * selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareItemVisible = true;

	/**
	 * One Toast is reused by showToast, so a quick series of taps replaces the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Phase of the blink: the runnable shows the time label when true, hides it when false, then
	 * flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with no looper argument, so it posts to the thread that built the activity; dialog
	 * work from track info lookups is posted through it.
	 */
	private final Handler handler = new Handler();

	private PlayerType streamMode = PlayerType.STREAM;

	private int lastRotation = -1;

	/**
	 * Once bound, the service's playlist and the activity's are reconciled and the transport UI is
	 * brought up to date.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder is a ServiceBinder whose serviceReference yields the running service,
			// cast here to AudioService.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// Reconnecting to a paused service starts the blink at once, so the paused time
			// flashes without waiting for a STATE_CHANGED broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.startBlinking();
				}
			}

			// Three outcomes: the service holds the same non-empty playlist, so its instance is
			// adopted and the list shows its current track; the service holds an empty or null
			// playlist, so ours is handed over; or it holds a different playlist, which is left
			// playing untouched.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						// Reset before any play request so the service starts from the beginning
						// and does not start on its own.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)Audio185108.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Redrawn here because the shuffle and repeat indicators may have been drawn before
			// the service existed.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheServiceBound = true;

			// The cache is loaded from its data file and the cache state task then reconciles the
			// entries with the playlist.
			cacheService.requestLoad("Audio185108_cache.dat");
			runCacheStateTask();
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	// Toggles the current time label on each tick while blinking
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label from the service position, then reposts itself 1000 ms
	 * later only while the service is playing; pausing, stopping, or onStop nulling seekBar ends
	 * the loop. A position of -1 means none is known and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isParentReachable() {
		return parentResolver.isParentReachable(this, "material");
	}

	/**
	 * A header label colour of -1 leaves the music controls background as it was; any other value
	 * paints it. primaryColor is then passed on, where -1 again means fall back to the theme.
	 */
	@Override protected void onToolbarSwatchReady(int pageHeaderLabelsColor, int primaryColor) {
		if (pageHeaderLabelsColor != -1) {
			toolbarColor = pageHeaderLabelsColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * Inflates the control bar, wires its buttons, restores saved state and then either starts a
	 * playlist load, builds the playlist directly, or waits for a manager that is already busy.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio185108_activity_title);

		// The control bar layout is swapped into the stub; -1 equals View.NO_ID, so the inflated
		// root keeps the id from its own layout.
		final ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(-1);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Each control is null-checked, so a layout without one of them still starts; the cached
		// play and pause buttons are reused if already found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleToggle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			shuffleToggle.setOnClickListener(this);
		}

		final ImageButton repeatToggle = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			repeatToggle.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAppNameResId(this);
		}

		boolean startPlayback = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a lookup was running or the info dialog was open; its only effect is to
			// force a fresh load with a max age of 0 below.
			startPlayback = this.pendingTrackInfoItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the restored now-playing text back into the title view before the service
			// reconnects.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.pendingAutoPlay = false;

		// When the manager is idle the playlist is requested or built here; when it is busy its
		// broadcast will deliver the playlist, so only flags and the spinner are set.
		if (!Audio185108_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio185108_track_types,
					R.array.Audio185108_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to
				// one day old is reused; 0 is passed when dialog state was restored.
				loadPlaylist(this.showingTrackInfo || startPlayback ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// A playlist that needs no expanding is built synchronously from the four track
				// arrays with the stored shuffle and repeat modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio185108/playlist_660051_647135_185108";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio185108_track_files,
						R.array.Audio185108_track_titles, R.array.Audio185108_track_descriptions,
						R.array.Audio185108_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				this.playlist = trackExpander.build();

				refreshTrackList();
			}
		}
		else {
			// After recreation the saved expandable and refresh flags are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio185108_track_types,
						R.array.Audio185108_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// The spinner goes onto the refresh item, or is deferred through progressPending if
			// the menu is not built yet.
			if (Audio185108_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colours from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * With -1 the tint is the toolbar theme's primary text colour, if the theme attribute
	 * resolves; any other value is used as the tint directly. The dim colour starts equal to the
	 * tint and becomes the theme's secondary text colour when the theme resolves. Transport
	 * buttons and time labels get the tint, shuffle and repeat get the dim colour until their
	 * indicators mark them active.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTitleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTitleId != 0) {
				this.tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTitleId));
			}
		}
		else {
			this.tintColor = primaryColor;
		}
		this.dimTintColor = this.tintColor;
		int dimTitleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (dimTitleId != 0) {
			this.dimTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, dimTitleId), this.tintColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	/**
	 * Only an expandable playlist is refreshed: an EXPANDED status runs a new expansion, a SAVED
	 * status reloads a copy up to one day old, and other statuses do nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio185108_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Saves everything onCreate reads back. The scroll offset is written only while the info
	 * dialog is open and its view exists; otherwise onCreate reads its default of 0.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Saves the first fully visible row and the playlist's state so refreshTrackList can scroll
	 * back to it later.
	 */
	@Override protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		this.retainingConfig = false;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels any running track info lookup and drops the item; the service itself was already
	 * unbound in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override protected void onStart() {
		super.onStart();

		// The cache service and its broadcasts, until onStop
		if (!cacheServiceBound) {
			bindService(new Intent("com.dradaza.audioyasin06.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection,
						Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			AudioCacheService.registerAppReceiver(this, cacheReceiver, AudioCacheService.getBroadcastFilter());
		}

		// Reads the player type preference into streamMode each time the activity starts.
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already waiting; the bind intent carries player type
		// 0.
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;

			Intent intent = new Intent("com.dradaza.audioyasin06.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and unregistered and nulled in
		// onStop, so a start after a stop registers it again.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dradaza.audioyasin06.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradaza.audioyasin06.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradaza.audioyasin06.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				AudioCacheService.registerAppReceiver(this, this.playlistManagerReceiver, intentFilter);
			}
		}

		// Finds the seek bar again, since onStop dropped the reference.
		updateSeekBar();
	}

	/**
	 * Releases, in turn, the cache service and its receiver, saves an expandable playlist, stops
	 * the cache task, unbinds the audio service and unregisters the remaining receivers.
	 */
	@Override protected void onStop() {
		super.onStop();

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Skipped while the manager is already saving or expanding, so a save does not overlap one
		// already under way.
		if (this.playlistExpandable && !Audio185108_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);
			this.cacheStateTask = null;
		}

		// A pending bind is unbound too, because bindService has already registered the connection
		// even before onServiceConnected runs.
		if (this.serviceBound || this.serviceBindPending) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Nulled so the views are looked up again after the next start; a null seekBar also stops
		// progressUpdater from reposting.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown during a
	 * lookup; any other id goes to the base class.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int arg1) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progress_dialog = new ProgressDialog(this);
			dialog = progress_dialog;
			progress_dialog.setMessage(getString(R.string.getting_track_info));
			progress_dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next showDialog(3) builds a new one.
			progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	 * Runs before each display of a managed dialog. For dialog 2 it copies the trackInfo fields
	 * into the views; for dialog 3 it starts the lookup for pendingTrackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title string instead.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							textView.setText(this.trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream and description sections each follow one rule:
					// with text, heading, divider and text are visible; without, all three are
					// GONE.
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog is laid out; it is
							// restored only when a description is shown.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams whose uri is new get a remote lookup; other live streams show empty
			// info at once. Asset tracks are read through a file descriptor, other tracks by uri,
			// and a missing item posts the failure notifier.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.sourceType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackInfoItem = item;

						RemoteTrackInfoTask.Listener tiListener = new Audio185108TrackLookupHandler(this, item);

						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tiListener);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					this.pendingTrackInfoItem = item;

					final MetadataListener listener = new Audio185108MetadataHandler(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						this.trackInfoTask = assetTask;

						try {
							String path = item.uri;
							String folder = this.playlist.folder;
							// The playlist folder is prefixed to the asset path; for example
							// folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
							// empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;

							if (this.handler != null) {
								this.handler.post(new Audio185108TrackInfoFallback(this, item));
							}
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						this.trackInfoTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			}
			else {
				if (this.handler != null) {
					this.handler.post(new Audio185108LookupFailureNotifier(this));
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared activity preferences, defaulting to OFF; setRepeatMode
	 * writes mode.name(), so RepeatMode.valueOf gets back one of the enum names.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		// The setting from the preferences is the one we use, if it exists at all.
		// Otherwise fall back to the playlist or service setting.
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Pushes the mode to the service, the playlist, the indicator and the preferences in that
	 * order. commit writes the preference synchronously. Menu choices pass null text and so show
	 * no toast; the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		// Save the new repeat mode
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		// Update the indicator
		updateRepeatIndicator(mode);

		// Save the new mode in the preferences
		SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ only by colour (dim versus tint);
	 * ONE_TRACK uses the repeat-one icon in the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Update the indicator
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; setShuffleMode stores mode.name(), so
	 * valueOf gets an enum name back.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// The setting from the preferences is the one we use, if it exists at all.
		// Otherwise fall back to the playlist or service setting.
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist, and the service's playlist is
	 * shuffled separately only when there is no activity playlist or hasSameOrder reports a
	 * different order. Switching to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Save the new shuffle mode
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// If there is a service, make the ShuffleMode correspond to that. The
		// service may have a different playlist loaded than the one the activity
		// is using.
		Playlist p = null;
		if (this.audioService != null) {
			p = this.audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null) {
					p.shuffle();
				}
				else if (!p.hasSameOrder(this.playlist)) {
					p.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(mode);

		// Save the new mode in the preferences
		SharedPreferences prefs = getSharedPreferences("com.dradaza.audioyasin06.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the drawable already set; SEQUENTIAL and other
	 * values reset the icon and dim it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Update the indicator
		final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Builds the options menu: the share item is forced onto the toolbar with its icon or removed,
	 * and the refresh item is kept and cached for the spinner only when needRefreshAction is set.
	 * A spinner requested earlier is shown now that the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareItemVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				showRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat sub-items follow the
	 * current modes even after they were changed with the indicator buttons.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share, stop and refresh are handled here, along with the shuffle and repeat choices;
	 * anything left with handled false goes on to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			handled = true;

			String listeningText = "";
			// A prepared service gives the now-playing text, unless it is empty or equals
			// no_track, plus the item's uri after a space when the item has a web uri. Otherwise
			// the playlist's current item is formatted; with neither, the text names the app.
			if (this.audioService != null && this.audioService.isPrepared()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, title);
				}

				AudioItem item2 = this.audioService.getCurrentItem();
				if (item2 != null && item2.hasWebUri()) {
					if (listeningText.length() > 0) {
						listeningText = listeningText + " ";
					}
					listeningText = listeningText + item2.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				listeningText = buildListeningText(this.playlist.getCurrentItem());
			}
			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			break;
		case R.id.stop:
			handled = true;

			if (this.audioService != null) {
				Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(i);
			}
			break;
		case R.id.refresh:
			handled = true;

			// The scroll position is saved first, so the list returns to the same row after the
			// expanded playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			break;
		// handled stays false for the shuffle choices, so the base class also receives the item
		// after the mode is set.
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			if (item.getItemId() == R.id.shuffle_mode_off) {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
		// The repeat choices act only when a playlist exists; without one they fall through to the
		// base class.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		// This entry always shows the no_current_track message.
		case R.id.goto_current_track:
			handled = true;

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
	 * request starts; the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradaza.audioyasin06.Audio185108.PlaylistManager.action.SAVE", null, this,
				Audio185108_PlaylistManager.class);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio185108_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
	 * latter into expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dradaza.audioyasin06.Audio185108.PlaylistManager.action.LOAD", null, this,
				Audio185108_PlaylistManager.class);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager with a new expander playlist carrying the stored modes, passes the four
	 * track array ids and asks it to save after expanding; the result arrives as
	 * PLAYLIST_EXPANDED, which also hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dradaza.audioyasin06.Audio185108.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio185108_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio185108/playlist_660051_647135_185108";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio185108_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185108_track_files);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185108_track_titles);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio185108_track_descriptions);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio185108_track_types);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Writes listIndex, playerState and currentTrack into this activity's private preferences;
	 * refreshTrackList reads listIndex back.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			// NO_POSITION means no row is fully visible; position 0 is stored instead.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Negative indexes from the adapter are ignored.
	 */
	@Override public final void onTrackSelected(int curIndex) {
		if (curIndex >= 0) {
			playTrackAt(curIndex);
		}
	}

	/**
	 * The playlist's index is moved first so the service receives a playlist already pointing at
	 * the track. Nothing is sent without an adapter item or a bound service. The title view is
	 * nulled so the next updateSeekBar fetches the new now-playing text; when not yet bound, the
	 * play intent is also used to bind.
	 */
	private void playTrackAt(int curIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(curIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(curIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);

			Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			i.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", curIndex);
			startService(i);

			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.serviceBindPending = true;
				bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Entries carry the track index as their item id and a group id for the action: 6 info, 1
	 * ringtone (only on devices with telephony), 2 notification, 3 alarm, 4 share.
	 * DownloadMenu.add gets the playlist and both services to add its own entries.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int curIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(curIndex)) {
			AudioItem trackItem = this.playlist.getItem(curIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);

				menu.add(6, curIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, curIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, curIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, curIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, curIndex, 0, R.string.audio_context_menu_share);
			}

			DownloadMenu.add(menu, curIndex, playlist, audioService, cacheService);
		}
	}

	/**
	 * The item id is the track index from onCreateTrackContextMenu; -1 goes to the base class. The
	 * group id picks the action.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		Intent intent;

		int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		}
		else {
			switch (item.getGroupId()) {
			case 1:
				handled = true;
				if (this.ringtoneMenuEnabled) {
					// Sound entries first make sure system settings may be written, then storage;
					// the group number (1, 2 or 3) travels as the request code and later picks the
					// sound type.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				handled = true;
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				handled = true;
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				handled = true;
				if (this.shareMenuEnabled) {
					intent = null;

					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(index);
						if (trackItem != null) {
							String listeningText = buildListeningText(trackItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
										AppUtils.getAppName(Audio185108.this, Audio185108.this.accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				handled = true;
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if (trackItem != null) {
						trackItem.sourceType.isLiveStream();
						this.pendingTrackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Download with autoplay: uses the bound cache service, or starts it with a DOWNLOAD
			// intent; the AUTOPLAY extra later comes back in a cache broadcast that starts the
			// track. Live streams and non-downloadable items are skipped.
			case 11:
				handled = true;

				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.sourceType.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item2.uri, false, true);
						}
						else {
							intent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", item2.uri);
							intent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				handled = true;

				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.sourceType.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item2.uri, false, false);
						}
						else {
							intent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", item2.uri);
							intent.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				handled = true;

				// Cancelling needs a bound cache service; without one nothing happens.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						this.cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 14:
				handled = true;
				playTrackAt(index);
				break;
			case 15:
				handled = true;
				playTrackAt(index);
				break;
			case 16:
				handled = true;

				// Pause and stop are sent only when the service plays this playlist and the chosen
				// row is its current track.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);

					Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(i);
				}
				break;
			case 17:
				handled = true;

				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);

					Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(i);
				}
				break;
			case 18:
				handled = true;

				// Rewinds: for the current track of this playlist the service seeks to 0 and the
				// cached progress is reset; for another track only the cached progress is reset,
				// which needs the cache service. The list is redrawn when anything was reset.
				if (this.audioService != null && this.playlist != null) {
					boolean ok;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(index), 0);
						}
						ok = true;
					}
					else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(index), 0);
						ok = true;
					}
					else {
						ok = false;
					}

					if (ok) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				handled = true;

				// Deletes through the bound cache service, or starts it with a DELETE intent for
				// the track's uri.
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(item2.uri);
						}
						else {
							intent = new Intent("com.dradaza.audioyasin06.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		return handled;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when asking for the write settings permission
		if (requestCode == 50) {
			// Back from the write settings screen: if writing is now allowed and a request is
			// pending, it moves on to the storage permission step; otherwise the pending request
			// is dropped.
			if (canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingPermissionItem != -1) {
					requestStoragePermission(this.pendingPermissionCode, this.pendingPermissionItem);
				}
			}
			else {
				this.pendingPermissionCode = -1;
				this.pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Asks for the storage permission if needed, otherwise sets the requested system sound
	private void requestStoragePermission(final int requestCode, int index) {
		// Stored first because the result may arrive later in onRequestPermissionsResult, which
		// needs the track index.
		this.pendingPermissionCode = requestCode;
		this.pendingPermissionItem = index;

		// Without the storage permission a rationale dialog or a direct request is shown, with the
		// sound type as request code; with it the sound is set at once. For example a ringtone on
		// track 4 becomes setSystemSound(4, TYPE_RINGTONE).
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingPermissionItem = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio185108.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									break;
								default:
									pendingPermissionCode = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			switch (requestCode) {
			case 1:
				setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// We've handled the request, so clear the pending request details
			this.pendingPermissionCode = -1;
			this.pendingPermissionItem = -1;
		}
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm; the track comes from
	 * pendingPermissionItem. A denied or cancelled request (empty results) does nothing, and the
	 * pending request is cleared whatever the code.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// We've handled the request, so clear the pending request details
		this.pendingPermissionCode = -1;
		this.pendingPermissionItem = -1;
	}

	@Override public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and sends the play action with the
			// playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = 0;
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}

					i.putExtra("com.dradaza.audioyasin06.extra.TRACK_INDEX", index);
					i.putExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the list's current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(i);
				}
				else {
					if (this.playlist != null) {
						this.playlist.moveToPrevious();

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(i);
				}
				else {
					if (this.playlist != null) {
						this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes with a toast naming the new
				// one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
				// with its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones, that the device has telephony; each
	 * failure shows its own message. Otherwise SetRingtoneService gets the item, the playlist
	 * folder and the sound type.
	 */
	private void setSystemSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem trackItem = null;
				if (this.playlist.isValidIndex(index)) {
					trackItem = this.playlist.getItem(index);
				}
				if (trackItem != null) {
					if (trackItem.sourceType.isLiveStream()) {
						Toast.makeText(Audio185108.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio185108.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(Audio185108.this, SetRingtoneService.class);

							intent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(Audio185108.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio185108.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio185108.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass one of the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int itemGroup) {
		String typeName;
		switch (itemGroup) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + itemGroup);
		}
		return typeName;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dradaza.audioyasin06.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcasts from the audio service are ignored unless it is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.dradaza.audioyasin06.broadcast.STATE_CHANGED".equals(action)) {
					String strValue = intent.getStringExtra("com.dradaza.audioyasin06.extra.STATE");
					intent.getIntExtra("com.dradaza.audioyasin06.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strValue);
					switch (playbackState) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the seek bar and time to zero.
					case Preparing:
						if (Audio185108.this.audioService != null) {
							setTrackTitle(Audio185108.this.audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (Audio185108.this.blinkController != null && Audio185108.this.currentTimeView != null) {
							Audio185108.this.blinkController.stopBlinking();
							Audio185108.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Audio185108.this.seekBar != null) {
							Audio185108.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop drops the reference.
						if (Audio185108.this.seekBar == null) {
							Audio185108.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (Audio185108.this.seekBar != null) {
							Audio185108.this.seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (Audio185108.this.blinkController != null && Audio185108.this.currentTimeView != null) {
							Audio185108.this.blinkController.stopBlinking();
							Audio185108.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if (Audio185108.this.statusText != null
								&& !Audio185108.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing restarts the periodic seek bar updates and the button state;
						// Paused shows the play button and starts the blink.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (Audio185108.this.blinkController != null && Audio185108.this.currentTimeView != null) {
							Audio185108.this.blinkController.stopBlinking();
							Audio185108.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (Audio185108.this.blinkController != null) {
							Audio185108.this.blinkController.startBlinking();
						}
						break;
					default:
						break;
					}

					// After any state change the rows are redrawn so they show the new playing
					// state.
					RecyclerView.Adapter adapter = Audio185108.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.dradaza.audioyasin06.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio185108.this.seekBar != null) {
						int seekPos = intent.getIntExtra("com.dradaza.audioyasin06.extra.SEEK_POSITION", 0);
						Audio185108.this.seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.dradaza.audioyasin06.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. A real title arriving while the service is
					// stopped and the label already shows a title is blanked instead.
					String newStatusText = intent.getStringExtra("com.dradaza.audioyasin06.extra.NOW_PLAYING_TEXT");
					if (newStatusText == null || newStatusText.length() == 0) {
						newStatusText = getString(R.string.no_track);
					}
					else {
						if (Audio185108.this.audioService != null
								&& Audio185108.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& Audio185108.this.statusText != null
								&& !Audio185108.this.statusText.equals(getString(R.string.no_track))) {
							newStatusText = "";
						}
					}
					setTrackTitle(newStatusText);
				}
				else if ("com.dradaza.audioyasin06.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.dradaza.audioyasin06.broadcast.ERROR".equals(action)) {
					// The error message replaces the title line.
					String statusText = intent.getStringExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE");
					if (statusText != null) {
						setTrackTitle(statusText);
					}
				}
			}
		}
	}

	// Adopts the service's playback position when it is playing the same playlist, then hands the playlist to it
	private void syncWithServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// When the service's playlist is not already the activity's and is a different
				// playlist, the method returns early without handing anything to the service.
				if (!servicePlaylist.isSameAs(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Sync up the playlist with the track we are playing
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem serviceTrackItem = this.audioService.getCurrentItem();
						if (serviceTrackItem != null) {
							index = playlist.indexOf(serviceTrackItem);
							if (index == -1) {
								index = playlist.indexOfUri(serviceTrackItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the playlist's current index as it
					// was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached also when the service has no playlist, so the new one is handed over in that
			// case too.
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into a new activity playlist, a fresh expansion, or
	 * a hidden spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If there is a service already running and the playlist is the same, refresh the tracks
				boolean refreshPlaylist = false;
				if (Audio185108.this.audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(Audio185108.this.playlist)) {
						refreshPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist takes the stored modes, is synced with the service, drawn,
				// saved again and, when refreshPlaylist is set, handed to the service; the seek
				// bar and blink are then brought up to date.
				Playlist p = Audio185108_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio185108.this.playlist = p;
					Audio185108.this.playlist.repeatMode = repeatMode;
					Audio185108.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(Audio185108.this.playlist);

					refreshTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (refreshPlaylist) {
						Audio185108.this.audioService.setPlaylist(Audio185108.this.playlist);
						Audio185108.this.audioService.startPosition = 0;
					}

					updateSeekBar();

					if (Audio185108.this.audioService != null && isPlayingThisPlaylist()
							&& Audio185108.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio185108.this.blinkController != null) {
							Audio185108.this.blinkController.startBlinking();
						}
					}
				}
			}
			else if ("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing suitable was stored, so the playlist is built again by expansion.
				expandPlaylist();
			}
			else if ("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If there is a service already running and the playlist is the same, refresh the tracks
				boolean refreshPlaylist = false;
				if (Audio185108.this.audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(Audio185108.this.playlist)) {
						refreshPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Handled like a load, but without saving, since expandPlaylist already asked the
				// manager to save; the spinner is hidden whether or not a playlist arrived.
				Playlist p = Audio185108_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio185108.this.playlist = p;
					Audio185108.this.playlist.repeatMode = repeatMode;
					Audio185108.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(Audio185108.this.playlist);

					refreshTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (refreshPlaylist) {
						Audio185108.this.audioService.setPlaylist(Audio185108.this.playlist);
						Audio185108.this.audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dradaza.audioyasin06.Audio185108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// Only an ERROR_EXPANDING status acts, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// A status change redraws the list. The other broadcasts bring the entries up to date,
			// and a download asked to play starts its track.
			if ("com.dradaza.audioyasin06.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				return;
			}
			if (intent.getBooleanExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false) && playlist != null) {
				// The download's uri is mapped back to a track; an unknown uri (-1) starts
				// nothing.
				int index = playlist.indexOfUri(intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}
			runCacheStateTask();
		}
	}

	/**
	 * Runs a new CacheStateTask in place of one still running.
	 */
	private void runCacheStateTask() {
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
		}
		cacheStateTask = new CacheStateTask();
		// The task reads this activity's playlist and services through this reference on its
		// background thread.
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into saved state;
	 * the view is found lazily and cached.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Without the menu item yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu applies it.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		}
		else {
			this.progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		this.progressPending = false;
	}

	/**
	 * False when there is no service or no playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The pause button is shown and play hidden only when show is true and the service plays this
	 * playlist; otherwise play is shown, so a service busy with another playlist leaves the play
	 * button visible.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean playing = show && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is enabled only for this playlist. A prepared service sets max to the duration,
	 * the position and both time labels, with -1 shown as "0:00", and starts the one-second
	 * updates while playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when the title view is not cached,
					// which playTrackAt and onStop arrange by nulling it.
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int seekPosition = this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// User drags seek the service only while it still plays this playlist, but the
				// time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio185108.this.audioService != null) {
							if (isPlayingThisPlaylist()) {
								Audio185108.this.audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
	 * the row saved by savePlaylistPosition (0 if none).
	 */
	private void refreshTrackList() {
		if (this.recyclerView != null) {
			boolean needAdapter = this.recyclerView.getAdapter() == null;
			if (needAdapter) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio185108));
			}
			else {
				AudioListAdapter adapter = ((AudioListAdapter)this.recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = Audio185108.this.getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending autoplay starts track 0 only if the service is stopped, or paused on
			// another playlist, so a paused track of this playlist is not restarted.
			if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * With non-empty info the title becomes the item title, a blank line and the stream title, and
	 * the stream text has five lines: online or offline (status 0 is offline), current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are blanked so the dialog hides
	 * them; the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		if (info != null && info != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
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
	 * Clears the lookup state at once, then on the handler thread removes the progress dialog,
	 * fills the fields, resets the scroll and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override public final void run() {
					Audio185108.this.removeDialog(3);
					fillTrackInfo(item, info);
					Audio185108.this.trackInfoScrollY = 0;
					Audio185108.this.showingTrackInfo = true;
					Audio185108.this.showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so true
	 * is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE have no telephony; if no TelephonyManager is returned,
	 * telephony is assumed.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * OK opens the system write settings screen for this app with request code 50, answered in
	 * onActivityResult; Cancel, other buttons and dismissal drop the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, int index) {
		this.pendingPermissionCode = requestCode;
		this.pendingPermissionItem = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dradaza.audioyasin06"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionCode = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String contextMessage,
			DialogInterface.OnClickListener dialogListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(contextMessage)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A title gets artist, album and year joined by ", " in brackets, skipping empty ones; for
	 * example title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web uri
	 * is appended after a space. Without a title the uri alone is used. The result is wrapped in
	 * the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String itemText = "";

		if (item != null) {
			itemText = item.title;
			if (itemText != null && itemText.length() > 0) {
				String artistInfo = item.artist;
				String albumInfo = item.album;
				String yearInfo = item.year;
				boolean hasArtist = (artistInfo != null && artistInfo.length() > 0);
				boolean hasAlbum = (albumInfo != null && albumInfo.length() > 0);
				boolean hasYear = (yearInfo != null && yearInfo.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";
					if (hasArtist) {
						itemText += artistInfo;

						if (hasAlbum) {
							itemText += ", " + albumInfo;
						}

						if (hasYear) {
							itemText += ", " + yearInfo;
						}
					}
					else if (hasAlbum) {
						itemText += albumInfo;

						if (hasYear) {
							itemText += ", " + yearInfo;
						}
					}
					else if (hasYear) {
						itemText += yearInfo;
					}
					itemText += ")";
				}

				if (item.hasWebUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
			else {
				String uriText = item.uri;
				if (uriText != null && uriText.length() > 0) {
					itemText = item.uri;
				}
				else {
					itemText = "";
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and playback on a background thread. A downloaded
	 * entry is marked not downloaded unless caching is enabled and its file exists. Queued entries
	 * start downloading when auto-download is on, and PLAYING or STREAMING marks on tracks other
	 * than the current one become STOPPED. The current track gets STREAMING, PLAYING or PAUSED
	 * from the service.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		Audio185108 activity;

		@Override protected final Boolean doInBackground(Void... params) {
			boolean groupChanged = false;

			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean purgeDeleted = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				int count = this.activity.playlist.size();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and currentTrack is only acted on together with samePlaylist.
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on each pass, so runCacheStateTask or onStop can
					// stop it partway.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);

							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean remove = false;

									if (purgeDeleted) {
										remove = this.activity.cacheService != null && uri != null && uri.length() > 0
												&& new File(this.activity.cacheService.getPath(uri)).exists();
									}

									if (!remove) {
										this.activity.cacheService.setDownloaded(uri, false);
										groupChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								}
								else {
									if (cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING) {
										if (!samePlaylist || !currentTrack) {
											this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											groupChanged = true;
										}
									}
								}
							}
							if (samePlaylist && currentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										groupChanged = true;
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										groupChanged = true;
									}
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									groupChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the downloaded flags are checked; states are
					// left untouched.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean remove = false;

									if (purgeDeleted) {
										remove = this.activity.cacheService != null && uri != null && uri.length() > 0
												&& new File(this.activity.cacheService.getPath(uri)).exists();
									}

									if (!remove) {
										this.activity.cacheService.setDownloaded(uri, false);
										groupChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return groupChanged;
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final void onPostExecute(Boolean groupChanged) {
			// The list is redrawn only when an entry changed and the task was not cancelled in the
			// meantime.
			if (!isCancelled() && groupChanged) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
