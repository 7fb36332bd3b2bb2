/*
 * Declares per-file cache bookkeeping: a CacheItem per key with its CacheState, progress, local
 * path and downloaded flag, plus one listener for status changes. Callers set fields by key and
 * read them back. generatePath and getCacheDirectory place the files in the cache folder.
 */
package com.dradaza.audioyasin06;

import com.dradaza.audioyasin06.CacheItem.CacheState;

/**
 * The download cache: an entry per uri with its status, progress, path and downloaded flag.
 */
public interface PlaylistLoader {

    /** Told of every status change. */
    interface CacheListener {
        void onStatusChanged(String filename, CacheState status);
    }

    CacheItem getItem(String file);

    /** The folder that holds the downloaded files. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String file, int progress);

    /**
     * Sets progress and status together in one call.
     */
    void setStatusAndProgress(String file, int progress, CacheState status);

    void setStatus(String file, CacheState status);

    void setPath(String file, String path);

    void setDownloaded(String file, boolean downloaded);

    boolean hasItem(String file);

    /** Downloaded, so a copy is stored. */
    boolean isCached(String filename);

    CacheState getStatus(String filename);

    String getPath(String filename);

    String getFileName(String filename);

    /** A path in the cache folder for the uri's download. */
    String generatePath(String filename);
}
