/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands it with track
 * data from string-array resources, and saves it back. Requests arrive as intents and are handled
 * one at a time on the IntentService worker thread. Each step records a status both in a field and
 * in SharedPreferences, so the static helpers can report progress to any context. Outcomes go out
 * as broadcasts that carry the filename, playlist id or status name. The result is kept in a
 * static field read through getPlaylist, so a load or setPlaylist must come before an expand or
 * save.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185098_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.LOAD";
    static final String PLAYLIST_LOADED_ACTION = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED_ACTION = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_NOT_LOADED_ACTION = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ERROR_ACTION = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.ERROR";
    static final String ACTION_CANCEL = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.action.EXPAND";
    static final String PLAYLIST_EXPANDED_ACTION = "com.dradaza.audioyasin06.Audio185098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dradaza.audioyasin06.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default freshness limit for a loaded file: 24 × 60 × 60 × 1000 ms, which is one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * Mirrors the last value given to setStatus, so broadcastError and the not-loaded broadcast
     * can report it without reading preferences again.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, which is why it is volatile.
     */
    private volatile boolean cancelled;

    static final String PREF_PREF_FILE_NAME = "com.dradaza.audioyasin06.Audio185098.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance and can be read by other components
     * through getPlaylist once a loaded or expanded broadcast arrives.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
     * thread, can cancel the job the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage loader;

    public Audio185098_PlaylistManager() {
        super("Audio185098_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when storage opens without cancellation or failure and the file's
     * timestamp is within maxAge. Otherwise it returns null and leaves the reason in the status:
     * STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if storage reports failure without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. For example, with now =
                    // 1000, timestamp = 400 and maxAge = 500, the age is 600 and the file counts
                    // as STALE. A timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences, so it sees what the worker wrote even from another
     * component. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null or empty filename, or a null playlist, is reported as ERROR_SAVING without touching
     * storage. A successful save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED_ACTION);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is already in place before any broadcast
     * that follows this call reaches a receiver that calls getStatus.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREF_PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra holds whatever setStatus last recorded, so callers set the error status
     * first and then broadcast.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is under way, so a save in progress is not
        // marked cancelled when the service is destroyed.
        if (!(status == PlaylistStatus.SAVING || loader == null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist expandedPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default. Passing 0 or a negative value
                // accepts a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancellation check runs after loading, because a CANCEL request can mark the
                // loader cancelled from the main thread while the load is running.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers stale, missing or unreadable files. Receivers tell these apart by the
                    // status extra.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so isExpanding and
                // isLoadingOrExpanding return true for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thisPlaylist = currentPlaylist;
                if (thisPlaylist != null) {
                    String id = thisPlaylist.id;
                    // Each of these four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // resolve.
                    int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int namesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int infosid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving needs the flag to be set and the filename not to be empty. A null
                    // filename passes this check, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        expandedPlaylist = null;
                        // Reported once: an expander of an earlier request is dropped
                        expander = null;
                    } else if (thisPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesid);
                                String[] names = res.getStringArray(namesid);
                                String[] infos = res.getStringArray(infosid);
                                String[] types = res.getStringArray(typesid);
                                expander.author = thisPlaylist.author;
                                expander.description = thisPlaylist.description;
                                expander.category = thisPlaylist.category;
                                expander.icon = thisPlaylist.icon;
                                // The expander copies the author, description, category and icon
                                // from the current playlist, then builds a new playlist with the
                                // same id and name from the four arrays.
                                expandedPlaylist = expander.expand(files, names, infos, types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // The expander can be cancelled from the main thread while expand runs. In
                    // that case the cancellation is reported in place of any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the expanded playlist has been published and
                        // PLAYLIST_EXPANDED sent, so receivers can get a SAVED or ERROR broadcast
                        // after the expanded one.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, which may come from a load,
                // an expand or setPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancellation is handled here on the main thread because onHandleIntent runs queued
            // requests one by one, so a CANCEL would otherwise wait until the job it should stop
            // had finished. The flag is set and any storage or expander in use is cancelled right
            // away, and stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent matches no
        // branch for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
