/*
 * IntentService that writes one AudioCacheMap, received as a parcelable extra, to an app-private
 * file on its worker thread. It then sends a broadcast limited to this app's package. The action
 * names SAVED, ERROR or CANCELLED, and the FILENAME extra lets a receiver match the reply to its
 * request.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED, or ERROR, or
 * CANCELLED when the service is destroyed first.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.dradaza.audioyasin06.";
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any existing file rather than appending to it.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            cache.write(out);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // Destruction only changes the reported action; by then the write has already finished or
        // failed.
        sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + (destroyed ? "CANCELLED" : result))
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename).setPackage(getPackageName()));
    }
}
