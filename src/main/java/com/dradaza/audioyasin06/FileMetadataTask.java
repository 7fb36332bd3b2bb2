/*
 * Reads a local audio file's title, artist, album and year with MediaMetadataRetriever in
 * doInBackground and passes the result to the MetadataListener in onPostExecute. The result may be
 * null. read() and release() are static and take the retriever as an argument, so neither depends
 * on a task instance. The finally block in doInBackground makes release() run after read() on
 * every path.
 */
package com.dradaza.audioyasin06;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a local file's tags and hands them, or null when none can be read, to the listener.
 */
class FileMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    FileMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is used. A path the retriever cannot open throws a
            // RuntimeException such as IllegalArgumentException, which the catch turns into a null
            // result.
            retriever.setDataSource(paths[0]);
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs after both a result and a failure, so each call releases its retriever
            // exactly once.
            release(retriever);
        }
    }

    /** The tags the retriever holds, or null when it has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When there is no year tag, the first four characters of the date tag are used. For
        // example, a date of "20190315" gives "2019". A date shorter than four characters leaves
        // the year null.
        if (metadata.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            metadata.year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        // An empty result and an unreadable file both give null, so the listener cannot tell them
        // apart.
        boolean none = metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null;
        return none ? null : metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is held any more.
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.handleMetadata(metadata);
    }
}
