/*
 * Fixed cache switches. Both return true, so storing downloads and restarting queued ones are
 * always on.
 */
package com.dradaza.audioyasin06;

/**
 * How the app uses its download cache.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloads are stored. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left queued start again when a screen checks its cache. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
