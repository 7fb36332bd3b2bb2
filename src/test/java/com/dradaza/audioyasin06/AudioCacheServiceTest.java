/*
 * Robolectric tests of AudioCacheService, driven only through start intents and observed through
 * its broadcasts. A local HttpFixture serves a bundled Ogg tone, an HTML page under an .ogg name
 * and a third copy of the tone used for cancelling. ServiceHost starts the service and keeps its
 * instance, which cache() fetches for direct state checks. Each test sends actions, waits for the
 * matching broadcast with Broadcasts.await, then checks files on disk and the cache's own state.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AudioCacheService started by the intents the screens send, with its downloads served on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.dradaza.audioyasin06.";
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    /**
     * Keeps the running service controllers by class name; the same object is run by Broadcasts
     * while it waits.
     */
    private final ServiceHost host = new ServiceHost();
    private Broadcasts broadcasts;
    private HttpFixture http;
    private byte[] tone;

    @Before
    public void setUp() throws IOException {
        // The served bytes are a real bundled tone, so the length check after a download compares
        // against a real audio file.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio185141/tone_1.ogg")) {
            tone = in.readAllBytes();
        }
        // /page.ogg answers with an HTML content type under an audio name, which the error test
        // expects to be refused.
        http = new HttpFixture().serve("/tone.ogg", "audio/ogg", tone, 0)
                .serve("/page.ogg", "text/html; charset=utf-8", "<html></html>".getBytes(), 0)
                .serve("/slow.ogg", "audio/ogg", tone, 5000);
        broadcasts = new Broadcasts(CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "STATUS_CHANGE", CACHE + "SAVED", CACHE + "LOADED");
        // Running the host during each await lets started services handle their intents while the
        // test waits.
        broadcasts.host = host;
    }

    @After
    public void tearDown() {
        http.close();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.controller(AudioCacheService.class.getName()).get();
    }

    private void send(String action, String uri) {
        // Commands are addressed to the component by class, and every cache action carries the
        // source uri in FROM_URI.
        host.start(new Intent(PREFIX + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
    }

    private String download(String uri) throws InterruptedException {
        send("DOWNLOAD", uri);
        // Returns the local path that the DOWNLOADED broadcast reports in TO_PATH.
        return broadcasts.await(CACHE + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    }

    @Test
    public void downloadStoresTheFileOnceAndDeleteRemovesIt() throws Exception {
        String uri = http.url("/tone.ogg");
        String path = download(uri);
        // The stored file has exactly the served length, and the item is marked DOWNLOADED.
        assertEquals(tone.length, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri));
        assertTrue(cache().getItem(uri).downloaded);

        // A second download of a cached uri answers ALREADY_IN_CACHE with the same path instead of
        // fetching again.
        send("DOWNLOAD", uri);
        assertEquals(path, broadcasts.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));

        send("DELETE", uri);
        assertEquals(uri, broadcasts.await(CACHE + "DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));

        // A direct deleteItem followed by destroying the service still yields DELETED and removes
        // the file, so the deletion completes while the service shuts down.
        path = download(uri);
        cache().deleteItem(uri);
        host.running.remove(AudioCacheService.class.getName()).destroy();
        assertEquals(uri, broadcasts.await(CACHE + "DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndStoresNothing() throws Exception {
        String uri = http.url("/page.ogg");
        send("DOWNLOAD", uri);
        // The error message names the rejected content type, and neither the target file nor its
        // .part file is left behind.
        assertTrue(broadcasts.await(CACHE + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(uri));
        assertFalse(new File(cache().getPath(uri)).exists());
        assertFalse(new File(cache().getPath(uri) + ".part").exists());
    }

    @Test
    public void cancellingARunningDownloadEndsCancelled() throws Exception {
        String uri = http.url("/slow.ogg");
        send("DOWNLOAD", uri);
        broadcasts.await(CACHE + "DOWNLOADING");
        // The download must end CANCELLED within four seconds of the cancel request; any other
        // STATUS_CHANGE broadcasts before that are skipped.
        long start = System.currentTimeMillis();
        cache().cancelDownload(uri);
        Intent status;
        do {
            status = broadcasts.await(CACHE + "STATUS_CHANGE");
        } while (!"CANCELLED".equals(status.getStringExtra(PREFIX + "extra.STATUS")));
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertFalse(new File(cache().getPath(uri)).exists());
    }

    @Test
    public void aSavedCacheLoadsIntoANewServiceInstance() throws Exception {
        String uri = http.url("/tone.ogg");
        String path = download(uri);
        // Neither SAVE_CACHE nor LOAD_CACHE names a file here, so both use the service's default
        // cache file.
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, RuntimeEnvironment.getApplication(), AudioCacheService.class));
        broadcasts.await(CACHE + "SAVED");

        host.running.remove(AudioCacheService.class.getName()).destroy();
        // Clearing old broadcasts means the next await only sees what the new instance sends.
        broadcasts.received.clear();
        host.start(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, RuntimeEnvironment.getApplication(), AudioCacheService.class));
        broadcasts.await(CACHE + "LOADED");
        assertTrue(cache().isCached(uri));
        assertEquals(path, cache().getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri));
    }

    @Test
    public void aCacheFileThatCannotBeReadIsALoadError() throws Exception {
        String uri = http.url("/tone.ogg");
        download(uri);
        // A short file that cannot be read as a saved cache, under its own name so the default
        // file stays untouched.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("broken_cache.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 5});
        }
        host.start(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "broken_cache.dat"));
        broadcasts.await(CACHE + "ERROR");
        // A failed load keeps the entries already held in memory.
        assertTrue(cache().isCached(uri));
    }
}
