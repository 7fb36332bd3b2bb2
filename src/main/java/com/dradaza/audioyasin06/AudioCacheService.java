/*
 * Keeps a map of audio cache entries inside a background service and runs downloads, deletions,
 * and saving and loading of that map through other services, whose results come back as
 * broadcasts. Callers either use the PlaylistLoader methods, which forward to the map, or send
 * action intents handled in onStartCommand. Three receivers registered in onCreate turn
 * FileDownloader, AudioCacheSaver and AudioCacheLoader broadcasts into map updates and AudioCache
 * broadcasts for screens. Switching cache files through requestLoad saves the loaded file first
 * and loads the new one once the saver answers, tracked by the saving, loading, loaded and pending
 * file name fields.
 */
package com.dradaza.audioyasin06;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dradaza.audioyasin06.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaylistLoader itself, so a client holding the service can use it in place of the map
 * it wraps.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * The live map. A LOADED broadcast replaces it with the map read from file, and onDestroy sets
     * it to null, which is why the public methods test it before use.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    /**
     * Outside listener set through setListener; it is called after each status broadcast, and may
     * be null.
     */
    private PlaylistLoader.CacheListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from the moment saveCache starts the saver until the saver reports SAVED, CANCELLED or
     * ERROR for that same file, or until onDestroy.
     */
    private boolean saving;
    /**
     * Name of the file whose save is in flight, or an empty string when none is. Saver replies are
     * matched against it, and saveCache drops a repeat request for it.
     */
    private String savingFilename;
    private boolean loading;
    /**
     * True from loadCache starting the loader until a LOADED, CANCELLED or ERROR reply for
     * loadingFilename arrives.
     */
    private String loadingFilename;
    /**
     * Set only when a LOADED reply matches, so it stays empty until the first successful load. It
     * is the file saved before switching and in onDestroy.
     */
    private String loadedFilename = "";
    /**
     * File to load once the save of loadedFilename ends. It is set by requestLoad and consumed by
     * the saver receiver or by loadCache.
     */
    private String pendingFilename = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already made a map, so this replaces only a missing map or the
        // static EMPTY one, and the listener below is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Wrapper listener: every status change the map reports becomes a STATUS_CHANGE broadcast
        // and then reaches the outside listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String filename, final CacheState status) {
                broadcastStatus(filename, status);
                if (listener != null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter itFileDownloader = new IntentFilter(
                    "com.dradaza.audioyasin06.FileDownloader.broadcast.DOWNLOADED");
            itFileDownloader.addAction("com.dradaza.audioyasin06.FileDownloader.broadcast.DOWNLOADING");
            itFileDownloader.addAction("com.dradaza.audioyasin06.FileDownloader.broadcast.CANCELLED");
            itFileDownloader.addAction("com.dradaza.audioyasin06.FileDownloader.broadcast.ERROR");
            itFileDownloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(this, downloaderReceiver, itFileDownloader);
            }
        }

        // Saver replies are matched by file name, so the saving state starts cleared together with
        // the registration.
        if (saverReceiver == null) {
            IntentFilter itCacheSaver = new IntentFilter(
                    "com.dradaza.audioyasin06.AudioCacheSaver.broadcast.SAVED");
            itCacheSaver.addAction("com.dradaza.audioyasin06.AudioCacheSaver.broadcast.CANCELLED");
            itCacheSaver.addAction("com.dradaza.audioyasin06.AudioCacheSaver.broadcast.ERROR");
            itCacheSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, itCacheSaver);
                saving = false;
                savingFilename = "";
            }
        }

        // Loader replies likewise start from a cleared loading state.
        if (loaderReceiver == null) {
            IntentFilter itCacheLoader = new IntentFilter(
                    "com.dradaza.audioyasin06.AudioCacheLoader.broadcast.LOADED");
            itCacheLoader.addAction("com.dradaza.audioyasin06.AudioCacheLoader.broadcast.CANCELLED");
            itCacheLoader.addAction("com.dradaza.audioyasin06.AudioCacheLoader.broadcast.ERROR");
            itCacheLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, itCacheLoader);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Static so that code holding only a Context can register with the same flags. All three
     * receivers in onCreate go through it.
     */
    static void registerAppReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33. It limits these receivers to broadcasts sent
        // by this app, and older releases use the two-argument form. The screens register theirs
        // here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not handle that
        // save's reply.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final saveCache below run even if a save of
            // the same file was still in flight, since saveCache skips a name equal to
            // savingFilename.
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        //clear caches and save current to file
        saveCache(loadedFilename);
        // The save above needs cache to be non-null, so it has to come before the map is detached
        // and dropped. Afterwards the getters below return empty defaults and the setters do
        // nothing.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * From here to generatePath, each PlaylistLoader method except setListener forwards to the
     * current map. When cache is null, getters return CacheItem.empty(), an empty string, false or
     * NONE, and setters are skipped.
     */
    @Override
    public final CacheItem getItem(final String file) {
        return cache != null ? cache.getItem(file) : CacheItem
            .empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Only stores the outside listener. The map itself keeps the wrapper installed in onCreate and
     * again after each load, and that wrapper calls this listener.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String file, final int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    @Override
    public final void setStatusAndProgress(final String file,
        final int progress, final CacheState status) {
        if (cache != null) {
            cache.setStatusAndProgress(file, progress, status);
        }
    }

    @Override
    public final void setStatus(final String file, final CacheState status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    @Override
    public final void setPath(final String file, final String path) {
        if (cache != null) {
            cache.setPath(file, path);
        }
    }

    @Override
    public final void setDownloaded(final String file, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(file, downloaded);
        }
    }

    @Override
    public final boolean hasItem(final String file) {
        return cache != null ? cache.hasItem(file) : false;
    }

    @Override
    public final boolean isCached(final String filename) {
        return cache != null ? cache.isCached(filename) : false;
    }

    @Override
    public final CacheState getStatus(final String filename) {
        return cache != null ? cache.getStatus(filename) : CacheState.NONE;
    }

    @Override
    public final String getPath(final String filename) {
        return cache != null ? cache.getPath(filename) : "";
    }

    @Override
    public final String getFileName(final String filename) {
        return cache != null ? cache.getFileName(filename) : "";
    }

    @Override
    public final String generatePath(final String filename) {
        return cache != null ? cache.generatePath(filename) : "";
    }

    /**
     * Returns true when the file was already present or a download was started. It returns false
     * for a null or empty uri, a destroyed service, or caching being disabled.
     */
    public final boolean download(final String uri, boolean overwrite,
        final boolean autoPlay) {
        if (cache == null || (uri == null) || (uri.length() == 0)) {
            return false;
        }
        // With overwrite false, a cached entry whose file still exists is reported as
        // ALREADY_IN_CACHE with its path and autoPlay, and nothing is downloaded. If the entry is
        // cached but the file is gone, the code falls through and downloads it again.
        if (!overwrite && cache.isCached(uri)) {
            final String file = cache.getPath(uri);
            File fileExist = new File(file);
            if (fileExist.exists()) {
                cache.setStatus(uri, CacheState.READY);
                Intent itFileDownloaded = new Intent();
                itFileDownloaded
                    .setAction("com.dradaza.audioyasin06.AudioCache.broadcast.ALREADY_IN_CACHE");
                itFileDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                itFileDownloaded.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", uri);
                itFileDownloaded.putExtra("com.dradaza.audioyasin06.extra.TO_PATH", file);
                itFileDownloaded.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", autoPlay);
                sendBroadcast(itFileDownloaded);
                return true;
            }
        }
        // The download path runs only when CacheSettings reports caching enabled; otherwise an
        // uncached uri returns false.
        if (CacheSettings.isCacheEnabled()) {
            cache.setStatus(uri, CacheState.QUEUED);
            // The cache directory is created before the downloader is started, so the generated
            // path has an existing parent.
            new File(cache.getCacheDirectory()).mkdirs();
            // The generated path is stored on the entry first, and the TO_PATH extra then reads it
            // back from the map.
            final String path = cache.generatePath(uri);
            cache.setPath(uri, path);
            Intent itFileDownloader = new Intent(this, FileDownloader.class);
            itFileDownloader.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", uri);
            itFileDownloader.putExtra("com.dradaza.audioyasin06.extra.TO_PATH", cache.getPath(uri));
            itFileDownloader.putExtra("com.dradaza.audioyasin06.extra.ACCEPT_HEADER", "audio/*");
            itFileDownloader.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", autoPlay);
            // The downloader is always sent OVERWRITE false here. The overwrite argument only
            // decides whether the existing copy above is reused.
            itFileDownloader.putExtra("com.dradaza.audioyasin06.extra.OVERWRITE", false);
            ArrayList<String> unacceptedTypes = new ArrayList<String>();
            unacceptedTypes.add("text/html");
            itFileDownloader.putStringArrayListExtra(
                "com.dradaza.audioyasin06.extra.UNACCEPTABLE_MIME_TYPES", unacceptedTypes);
            // Progress and the outcome arrive later as FileDownloader broadcasts, which
            // FileDownloaderReceiver handles.
            startService(itFileDownloader);
            return true;
        }
        return false;
    }

    /**
     * Hands the whole live map to AudioCacheSaver together with the target name. The cast requires
     * cache to be an AudioCacheMap. Completion is reported to AudioCacheSaverReceiver, which
     * clears the saving state.
     */
    private void saveCache(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || cache == null) {
            return;
        }
        // A repeat request for a file already being saved is dropped until the saver answers.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saver = new Intent(this, AudioCacheSaver.class);
        saver.putExtra("com.dradaza.audioyasin06.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saver.putExtra("com.dradaza.audioyasin06.extra.FILENAME", filename);
        saving = true;
        savingFilename = filename;
        startService(saver);
    }

    /**
     * Starts AudioCacheLoader for the file. The loaded map replaces cache only when the loader's
     * LOADED reply names this same file.
     */
    final void loadCache(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || cache == null) {
            return;
        }
        // A second request for the file now loading is ignored. Once the reply clears
        // loadingFilename, the same file can be loaded again.
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.dradaza.audioyasin06.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(loader);
        // Once the pending file itself is being loaded, there is nothing left to wait for.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Switches to another cache file. Example: with loadedFilename a.dat, requestLoad("b.dat")
     * sets pendingFilename to b.dat and saves a.dat. The SAVED reply for a.dat then calls
     * loadCache("b.dat"), and its LOADED reply sets loadedFilename to b.dat.
     */
    public final void requestLoad(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // When nothing has been loaded yet, there is no current map worth saving, so the file is
        // loaded directly.
        if ((loadedFilename == null) || (loadedFilename.length() <= 0)) {
            loadCache(filename);
        } else {
            if (!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                saveCache(loadedFilename);
            } else {
                // Asking for the file already loaded cancels any earlier pending switch.
                pendingFilename = "";
            }
        }
    }

    /**
     * Only an entry in DOWNLOADING state gets a CANCEL request sent to FileDownloader. QUEUED and
     * every other state are left as they are, and the outcome comes back as a CANCELLED broadcast.
     */
    public final void cancelDownload(final String uri) {
        if (cache == null || (uri == null) || (uri.length() == 0)) {
            return;
        }
        final CacheState status = cache.getStatus(uri);
        if (status != CacheState.QUEUED) {
            if (status == CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.dradaza.audioyasin06.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", uri);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false when caching is disabled or the uri is not cached. Otherwise it returns true,
     * either after handling a missing file at once or as soon as the deletion is started; the
     * deletion's result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (cache == null || (uri == null) || (uri.length() == 0)) {
            return false;
        }
        if (!CacheSettings.isCacheEnabled() || !cache.isCached(uri)) {
            return false;
        }
        final String path = cache.getPath(uri);
        // An entry without a path has nothing to delete and is reported as handled without
        // changing the map.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File pathFile = new File(path);
        // A file already missing from disk needs no task; the entry is simply marked not
        // downloaded and READY.
        if (!pathFile.exists()) {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheState.READY);
            return true;
        }
        // DeleteFileTask gets the path. The callback captures the final uri and path, so its
        // broadcasts name the same entry that was requested.
        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public final void onResult(final boolean result) {
                // Runs when DeleteFileTask finishes. The entry is reset only if deletion
                // succeeded, so a failure leaves it marked as downloaded. A service destroyed in
                // the meantime has no map left to reset.
                if (result) {
                    if (cache != null) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                    }
                    Intent txtCast = new Intent();
                    txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.DELETED");
                    txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                    txtCast.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", uri);
                    txtCast.putExtra("com.dradaza.audioyasin06.extra.TO_PATH", path);
                    sendBroadcast(txtCast);
                } else {
                    final String txt = getString(R.string.unable_to_delete_file,
                        path);
                    Intent txtCast = new Intent();
                    txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.ERROR");
                    txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                    txtCast.putExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE", txt);
                    txtCast.putExtra("com.dradaza.audioyasin06.extra.FILE", uri);
                    sendBroadcast(txtCast);
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * The cache's broadcasts that a screen follows: status changes, finished downloads, deletions
     * and loads.
     */
    static IntentFilter getBroadcastFilter() {
        // ERROR, CANCELLED, SAVED and the AudioCache DOWNLOADING broadcast sent by this service
        // are not in this filter, so a screen that registers only this filter does not receive
        // them.
        IntentFilter filter = new IntentFilter("com.dradaza.audioyasin06.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.dradaza.audioyasin06.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.dradaza.audioyasin06.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.dradaza.audioyasin06.AudioCache.broadcast.DELETED");
        filter.addAction("com.dradaza.audioyasin06.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Sends the status as its enum name, so a receiver turns it back into a CacheState by that
     * name.
     */
    final void broadcastStatus(final String key, final CacheState status) {
        Intent txtCast = new Intent();
        txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.STATUS_CHANGE");
        txtCast.addCategory(Intent.CATEGORY_DEFAULT);
        txtCast.putExtra("com.dradaza.audioyasin06.extra.STATUS", status.name());
        txtCast.putExtra("com.dradaza.audioyasin06.extra.FILE", key);
        sendBroadcast(txtCast);
    }

    /**
     * A generic error without a message. FILE is set to an empty string, so receivers cannot tell
     * which entry failed.
     */
    final void broadcastError() {
        Intent txtCast = new Intent();
        txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.ERROR");
        txtCast.addCategory(Intent.CATEGORY_DEFAULT);
        txtCast.putExtra("com.dradaza.audioyasin06.extra.FILE", "");
        sendBroadcast(txtCast);
    }

    /**
     * Used for both saver and loader cancellations. It carries the cache file name under FILENAME,
     * not FILE.
     */
    final void broadcastCancelled(final String filename) {
        Intent txtCast = new Intent();
        txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.CANCELLED");
        txtCast.addCategory(Intent.CATEGORY_DEFAULT);
        txtCast.putExtra("com.dradaza.audioyasin06.extra.FILENAME", filename);
        sendBroadcast(txtCast);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM change nothing beyond the service being
     * started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dradaza.audioyasin06.AudioCache.action.START")) {
            // nothing to do for this action
        }
        else if (action.equals("com.dradaza.audioyasin06.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                // With no FILENAME extra, saving and loading both use this fixed default cache
                // file name.
                filename = "com.dradaza.audioyasin06_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.dradaza.audioyasin06.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                filename = "com.dradaza.audioyasin06_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.dradaza.audioyasin06.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }
        else if (action.equals("com.dradaza.audioyasin06.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI");
            final boolean overwrite
                = intent.getBooleanExtra("com.dradaza.audioyasin06.extra.OVERWRITE", false);
            final boolean autoPlay
                = intent.getBooleanExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
            // The boolean result is not returned to the sender, which learns the outcome only
            // through broadcasts.
            download(uri, overwrite, autoPlay);
        }
        else if (action.equals("com.dradaza.audioyasin06.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed, unless
        // start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into map updates. Each branch ignores an empty FROM_URI or a
     * uri the map does not hold, so reports about entries that are no longer in the current map
     * are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This first test stands on its own before the if/else chain below. The actions are
            // distinct strings, so at most one branch still runs per broadcast.
            if ("com.dradaza.audioyasin06.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.dradaza.audioyasin06.extra.TO_PATH");
                        cache.setStatus(from, CacheState.DOWNLOADING);
                        Intent txtCast = new Intent();
                        txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.DOWNLOADING");
                        txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                        txtCast.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", from);
                        txtCast.putExtra("com.dradaza.audioyasin06.extra.TO_PATH", to);
                        sendBroadcast(txtCast);
                    }
                }
            }
            if ("com.dradaza.audioyasin06.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.dradaza.audioyasin06.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so anything
                        // reacting to the status change already sees the file marked as
                        // downloaded.
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", false);
                        Intent txtCast = new Intent();
                        txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.DOWNLOADED");
                        txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                        txtCast.putExtra("com.dradaza.audioyasin06.extra.FROM_URI", from);
                        txtCast.putExtra("com.dradaza.audioyasin06.extra.TO_PATH", to);
                        txtCast.putExtra("com.dradaza.audioyasin06.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(txtCast);
                    }
                }
            }
            else if ("com.dradaza.audioyasin06.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (cache.hasItem(from)) {
                        // A cancelled download only updates the entry's status; no AudioCache
                        // broadcast is sent from here.
                        cache.setStatus(from, CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.dradaza.audioyasin06.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.dradaza.audioyasin06.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (cache.hasItem(from)) {
                        cache.setStatus(from, CacheState.ERROR);
                        String message = intent.getStringExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE");
                        // A downloader error that carries a message is passed on with the uri.
                        // Without a message, broadcastError sends an error naming no file.
                        if(message != null && message.length() > 0) {
                            Intent txtCast = new Intent();
                            txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.ERROR");
                            txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                            txtCast.putExtra("com.dradaza.audioyasin06.extra.ERROR_MESSAGE", message);
                            txtCast.putExtra("com.dradaza.audioyasin06.extra.FILE", from);
                            sendBroadcast(txtCast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a save started by saveCache. Only replies naming savingFilename are acted on, so a
     * reply for an older or foreign save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradaza.audioyasin06.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saved = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
                // SAVED is forwarded as an AudioCache SAVED broadcast before the saving state is
                // cleared.
                if ((saved != null) && saved.equals(savingFilename)) {
                    Intent txtCast = new Intent();
                    txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.SAVED");
                    txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                    txtCast.putExtra("com.dradaza.audioyasin06.extra.FILENAME", saved);
                    sendBroadcast(txtCast);
                    saving = false;
                    savingFilename = "";
                    // A pending switch goes ahead after any save outcome, including CANCELLED and
                    // ERROR below. In those cases the new file is loaded even though the old one
                    // was not stored.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dradaza.audioyasin06.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String csav = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
                if ((csav != null) && csav.equals(savingFilename)) {
                    broadcastCancelled(csav);
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dradaza.audioyasin06.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
                if ((err != null) && err.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Ends a load started by loadCache. Only the reply naming loadingFilename is used.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradaza.audioyasin06.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
                if ((loaded != null) && loaded.equals(loadingFilename)) {
                    loadedFilename = loaded;
                    // Replaces the whole map with the one read from file. That map is a different
                    // object from the one onCreate set up, so the wrapper listener must be
                    // attached again below, or its status changes would reach neither the
                    // broadcasts nor the outside listener.
                    cache = intent.getParcelableExtra("com.dradaza.audioyasin06.extra.AUDIO_CACHE");
                    if (loaded.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    //rebind listener!
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String filename, final CacheState status) {
                            broadcastStatus(filename, status);
                            if (listener != null) {
                                listener.onStatusChanged(filename, status);
                            }
                        }
                    });
                    // Screens learn of the switch through LOADED, which is part of
                    // getBroadcastFilter.
                    Intent txtCast = new Intent();
                    txtCast.setAction("com.dradaza.audioyasin06.AudioCache.broadcast.LOADED");
                    txtCast.addCategory(Intent.CATEGORY_DEFAULT);
                    txtCast.putExtra("com.dradaza.audioyasin06.extra.FILENAME", loaded);
                    sendBroadcast(txtCast);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.dradaza.audioyasin06.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cld = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
                // A cancelled load leaves cache and loadedFilename unchanged, so the previous map
                // stays in use.
                if ((cld != null) && cld.equals(loadingFilename)) {
                    broadcastCancelled(cld);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.dradaza.audioyasin06.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String ert = intent.getStringExtra("com.dradaza.audioyasin06.extra.FILENAME");
                // A failed load likewise keeps the previous map and loadedFilename unchanged, and
                // sends the generic error with no file named.
                if ((ert != null) && ert.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

}
