package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app-private file FILENAME and broadcasts LOADED
 * with it as AUDIO_CACHE, or ERROR, or CANCELLED when the service is destroyed first.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.dradaza.audioyasin06.";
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
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename);
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED").putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        if (destroyed) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.CANCELLED");
        }
        sendBroadcast(result.setPackage(getPackageName()));
    }
}
