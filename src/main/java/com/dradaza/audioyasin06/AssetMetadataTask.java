/*
 * Reads tags from a bundled asset. doInBackground opens a MediaMetadataRetriever on the asset's
 * byte range, lets FileMetadataTask.read extract the tags and releases the retriever.
 * onPostExecute then hands the result, possibly null, to the listener.
 */
package com.dradaza.audioyasin06;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled asset's tags and hands them, or null when none can be read, to the listener.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; offset and length limit the retriever to the
            // asset's bytes inside the larger file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // FileMetadataTask.release runs on every path, failures included.
            FileMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.handleMetadata(metadata);
    }
}
