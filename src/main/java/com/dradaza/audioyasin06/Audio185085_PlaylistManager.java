/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time. LOAD reads
 * a stored playlist and checks its age, EXPAND rebuilds the cached playlist from string-array
 * resources, and SAVE writes the cached playlist out. CANCEL is intercepted in onStartCommand on
 * the main thread so it can flag work that is already running. Each status change is persisted to
 * private SharedPreferences, which lets the static isLoading/isSaving/getStatus queries work
 * without a service instance, and outcomes are announced through broadcasts. LOAD and EXPAND store
 * their result in a static cache that EXPAND and SAVE read, so those two need a prior LOAD or
 * setCachedPlaylist call.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service (thread) that can load, expand and save playlists in a background thread.
 */
public class Audio185085_PlaylistManager extends IntentService {

    /** The name of the SharedPreferences file used to store the playlist manager's status. */
    protected static final String STATUS_PREFS = "com.dradaza.audioyasin06.Audio185085.PlaylistManager";

    /** The name of the SharedPreferences entry used to save the playlist manager's status. */
    protected static final String STATUS_PREF_NAME = "STATUS";

    /** The name of a broadcast that will be sent when a playlist has just been loaded. */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** The name of a broadcast that will be sent when a playlist couldn't be loaded. */
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** The name of a broadcast that will be sent when a playlist has just been expanded. */
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** The name of a broadcast that will be sent when a playlist has just been saved. */
    public static final String PLAYLIST_SAVED_BROADCAST = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** The name of a broadcast that will be sent when an error occurs. */
    public static final String ERROR_BROADCAST = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.broadcast.ERROR";

    /**
     * Intent actions accepted by this service; onHandleIntent dispatches on them, and CANCEL is
     * acted on only in onStartCommand.
     */
    protected static final String ACTION_LOAD = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.dradaza.audioyasin06.Audio185085.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared between request intents and result broadcasts; the filename, status and
     * playlist id keys are reused in outgoing broadcasts.
     */
    protected static final String PARAM_FILENAME = "com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME";
    protected static final String PARAM_MAX_AGE = "com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String PARAM_STATUS = "com.dradaza.audioyasin06.PlaylistManager.extra.STATUS";
    protected static final String PARAM_PLAYLIST_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String PARAM_FILES_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID";
    protected static final String PARAM_TITLES_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String PARAM_DESCRIPTIONS_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String PARAM_TRACK_TYPES_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String PARAM_SAVE_AFTER_EXPANDING = "com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives the service instance and is shared with callers through the
     * static getters.
     */
    private static Playlist cachedPlaylist;

    /**
     * Volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy; status mirrors the value last persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Determines whether a playlist manager is loading or not.
     *
     * @param context the context.
     * @return {@code true} if a playlist manager is loading; {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // Status is read from the persisted preference, so this reflects the last state written by
        // any instance of the service.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts as loading in isLoading and as saving in isSaving, so a caller sees
        // both as true during an expand.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist cached by the playlist manager.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    public Audio185085_PlaylistManager() {
        super("Audio185085_PlaylistManager");
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Without a stored entry the result is UNKNOWN; otherwise the stored enum name is
        // converted back with valueOf.
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS_PREF_NAME)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, with the status recording which.
     * When storage reports cancelled or failed, nothing is read and the status stays unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The storage is kept in a field so that a cancel from onStartCommand or onDestroy can
        // mark it CANCELLED while open or read is in progress.
        playlistFile = new Playlist.PlaylistStorage();

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();

                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // The age is measured against the time taken before open, so slow opens do not
                    // add to the age.
                    long fileAge = now - playlistFile.timestamp;
                    // A max age of zero or less turns the staleness check off. A negative age
                    // means a timestamp in the future, which is also treated as stale. Example:
                    // with the one-day default of 86,400,000 ms, a file written 90,000,000 ms ago
                    // is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // Stale file
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read file
                        playlist = playlistFile.readPlaylist(this);
                        // FRESH is set even if readPlaylist returns null, so a null playlist with
                        // FRESH status is reported as not loaded.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or
                // NOT_FOUND would never be recorded.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty or null filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStorage(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                // Success returns early so the error status and broadcast after the if block run
                // only for invalid arguments or an IOException.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast success
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PARAM_FILENAME, filename);
                sendBroadcast(intent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the in-memory status, so callers must call setStatus before
        // broadcastError for the right reason to be sent.
        intent.putExtra(PARAM_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * The field is updated first for in-process reads, and then commit writes the preference
     * synchronously so static readers see the new state immediately.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(STATUS_PREF_NAME, newStatus.name());
                statusPrefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel file operations but not if SAVING because we don't want to corrupt the file.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        // The expander is cancelled whatever the status, unlike storage, which is left alone while
        // SAVING.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validating the filename, so isLoading turns true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PARAM_FILENAME);
                // The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A result is broadcast only if no cancel was requested, storage was not cancelled
                    // and the expander was not cancelled; otherwise the load is reported as
                    // CANCELLED_LOADING.
                    if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast success
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is replaced before sending, so receivers that call
                                // getCachedPlaylist see the new playlist.
                                cachedPlaylist = playlist;
                                loadedIntent.putExtra(PARAM_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Broadcast failure
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which lets receivers tell why nothing
                            // loaded.
                            notLoadedIntent.putExtra(PARAM_STATUS, status.name());
                            notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast cancelled
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast filename error
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static cache, so without a prior LOAD or setCachedPlaylist
                // it goes to ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist allPlaylist = cachedPlaylist;
                if (allPlaylist != null) {
                    final String playlistId = allPlaylist.id;
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // The save flag requires a non-empty filename; a null filename passes this
                    // check, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
                    Playlist newAllPlaylist = null;

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast cancelled
                        broadcastError(null, allPlaylist.id);
                        // Reported once: an expander of an earlier request is dropped
                        playlistExpander = null;
                    } else if (allPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(allPlaylist.id, allPlaylist.name);

                            if (playlistExpander != null) {
                                // Get expansion data from resources
                                String[] entries = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                // Copy core properties from playlist
                                playlistExpander.author = allPlaylist.author;
                                playlistExpander.description = allPlaylist.description;
                                playlistExpander.icon = allPlaylist.icon;
                                playlistExpander.category = allPlaylist.category;

                                // Expand the playlist
                                newAllPlaylist = playlistExpander
                                        .expand(entries, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand is checked first, so it is reported as
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newAllPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast success
                        if (newAllPlaylist != null) {
                            Intent savedIntent = new Intent();
                            savedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before broadcasting the new id, and before the
                            // optional save, which reads the same playlist.
                            cachedPlaylist = newAllPlaylist;
                            savedIntent.putExtra(PARAM_PLAYLIST_ID, newAllPlaylist.id);
                            sendBroadcast(savedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newAllPlaylist, filename);
                        }
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast error
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(PARAM_FILENAME);

                // SAVE always writes whatever is in the static cache; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(cachedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // already running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service; onDestroy then cancels any storage or expander still
                // running. The CANCEL intent is still passed to super and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
