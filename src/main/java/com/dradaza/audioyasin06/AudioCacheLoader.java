/*
 * IntentService that reads a saved AudioCacheMap on its worker thread and reports the outcome in a
 * broadcast limited to this app's package. Every reply carries the FILENAME extra back so a
 * receiver can match it to its request. Only LOADED is meant to carry the map, which
 * AudioCacheMap.read rebuilds from the binary format that AudioCacheMap.write produces.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app-private file FILENAME and broadcasts LOADED
 * with it as AUDIO_CACHE (an empty map while the file does not exist yet), or ERROR, or CANCELLED
 * when the service is destroyed first.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.dradaza.audioyasin06.";
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Built before reading, so ERROR and CANCELLED replies still carry the filename.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename);
        try {
            // No file yet is an empty cache; the file is written when the cache is first saved.
            AudioCacheMap cache = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                    cache = AudioCacheMap.read(in);
                }
            }
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED").putExtra(PREFIX + "extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        // Checked after the work is done, so it only relabels the reply; a map already attached
        // for LOADED stays on the CANCELLED intent.
        if (destroyed) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.CANCELLED");
        }
        // setPackage keeps the broadcast within this app.
        sendBroadcast(result.setPackage(getPackageName()));
    }
}
