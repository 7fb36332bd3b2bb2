/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading from a named file
 * with an age cutoff, expanding the current playlist from string-array resources, saving, and
 * cancelling. Outcomes go out as broadcasts in the default category, with extras for the file
 * name, playlist id and status. The static currentPlaylist is the shared hand-off: a successful
 * load or expand replaces it, and expand and save read it. Each status change is also written to
 * private preferences so the static helpers can query it without a service instance. A cancel is
 * handled in onStartCommand on the main thread, which flags the storage or expander that the
 * worker checks once its step returns.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186872_PlaylistManager extends IntentService {
    /**
     * Storage object of the latest load or save, replaced on each one; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL request and never cleared here, so every later LOAD or EXPAND
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; the same value is mirrored in preferences for the static
     * queries.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared by all instances and stays set after the service is destroyed.
     */
    private static Playlist currentPlaylist;
    
    public Audio186872_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio186872_PlaylistManager"); //worker thread
        // This no-argument constructor is called directly by Android.
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent is ignored and no broadcast is sent.
        if(workIntent!=null) {
            final String action = workIntent.getAction();
            if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME");
                // The default cutoff is 86400000 ms, which is 24 hours; a value of zero or less
                // turns the age check off in loadPlaylist.
                final long ageCutoff = workIntent.getLongExtra("com.dradaza.audioyasin06.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING and an error
                // broadcast carrying that name.
                if(filename!=null && !("".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, ageCutoff);
                    // Cancellation is checked after loading returns, so a playlist that was read
                    // in full is still discarded and currentPlaylist is left unchanged if a cancel
                    // arrived in the meantime.
                    if(this.cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if(playlist!=null) {
                            //Broadcast playlist loaded :)
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only here, when a load succeeds and
                            // was not cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        } else {
                            //Broadcast playlist could not be loaded :(
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist abstractPlaylist = this.currentPlaylist;
                if(abstractPlaylist!=null) {
                    final String currentPlaylistID = abstractPlaylist.id;
                    // Missing extras default to 0, but all four ids are passed to getStringArray,
                    // so each must name a string-array resource.
                    final int filesResID = workIntent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = workIntent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = workIntent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = workIntent.getIntExtra("com.dradaza.audioyasin06.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = workIntent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME");
                    // For a null file name the check passes, because "".equals(null) is false.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean save = ((!"".equals(filename)) ?
                            workIntent.getBooleanExtra("com.dradaza.audioyasin06.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                    Playlist playlist = null;
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, abstractPlaylist.id);
                        // Reported once: an expander of an earlier request is dropped
                        this.expander = null;
                    } else if(abstractPlaylist!=null) {
                        final Resources res = this.getResources();
                        if(res!=null) {
                            // The expander is stored in the field before any work starts, so a
                            // cancel handled in onStartCommand can reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(abstractPlaylist.id, abstractPlaylist.name);
                            if(this.expander!=null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                
                                // The metadata is copied from the current playlist. The track data
                                // comes from the four resource arrays, and build() returns a new
                                // playlist object.
                                this.expander.description = abstractPlaylist.description;
                                this.expander.author = abstractPlaylist.author;
                                this.expander.category = abstractPlaylist.category;
                                this.expander.icon = abstractPlaylist.icon;
                                
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander outranks a built playlist. In the cancelled branch
                    // above, the expander is set to null and playlist stays null, so none of these
                    // branches fires and that request sends only one error.
                    if(this.expander!=null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistID);
                    } else if(playlist!=null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(playlist!=null) {
                            //Broadcast new playlist expanded!
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent, so receivers that call getCurrentPlaylist see the new
                            // object.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if(save) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else if(!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistID);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if it is null, or the name is null or empty,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(this.currentPlaylist, workIntent.getStringExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME"));
            } else if ("com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts at
        // once rather than waiting behind the job now running on the worker.
        if (intent != null && "com.dradaza.audioyasin06.Audio186872.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels running or pending storage and
            // expansion.
            this.stopSelf(); //we are canceling
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Storage is not cancelled while status is SAVING, so a save under way at destruction is
        // left to finish; a load in progress is cancelled.
        if(this.status!=PlaylistStatus.SAVING
            && this.storage!=null && (this.storage.isRunning() || this.storage.isPending())) {
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if(this.expander!=null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Each load creates a new storage object and publishes it in the field so a cancel can
        // flag it.
        storage = new Playlist.PlaylistStorage();
        if(storage != null) {
            try {
                // The current time is taken before opening, so the time spent opening the file
                // does not count toward the age.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);
                // If opening ends cancelled or failed without an exception, null is returned and
                // the status is not changed here.
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    final long age = now-storage.timestamp;
                    // A stale playlist is not returned
                    if(maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = storage.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist!=null && filename!=null && !("".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new storage object replaces the field, so the storage of an earlier load can no
            // longer be reached by a cancel.
            this.storage = new Playlist.PlaylistStorage(playlist);
            if(this.storage==null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                //Broadcast playlist saved!
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty file name, or an IOException while
        // saving.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }    
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the stored status is updated before any broadcast that
        // follows.
        SharedPreferences sp = this.getSharedPreferences("com.dradaza.audioyasin06.Audio186872.PlaylistManager", MODE_PRIVATE);
        if(sp!=null) {
            SharedPreferences.Editor e = sp.edit();
            if(e!=null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradaza.audioyasin06.Audio186872.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as it stands when the error is sent; the file name and playlist
        // id extras are added only when they are not null.
        broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.STATUS", this.status.name());
        if(filename!=null) {
            broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId!=null) {
            broadcastIntent.putExtra("com.dradaza.audioyasin06.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio186872_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Lets other code set the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, not the field, so it works from any component; it returns
     * UNKNOWN if no status has ever been written. valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.dradaza.audioyasin06.Audio186872.PlaylistManager", MODE_PRIVATE);
        if(sp!=null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf((sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
        }
        return status;
    }
    
    /**
     * These helpers see the last status written. If work stops before a final status is set,
     * LOADING or EXPANDING stays stored and is still reported.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }
}
