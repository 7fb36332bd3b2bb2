/*
 * Callback through which a metadata task delivers a file's tags.
 */
package com.dradaza.audioyasin06;

/**
 * Gets a file's tags, or null when none could be read.
 */
interface MetadataListener {
    void handleMetadata(TrackMetadata trackMetadata);
}
