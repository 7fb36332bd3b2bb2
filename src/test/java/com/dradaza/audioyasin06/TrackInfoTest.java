/*
 * Covers three background jobs: RemoteTrackInfoTask reading a stream server's status page, the
 * asset and file metadata tasks, and SetRingtoneService making a bundled track a default sound.
 * The tasks deliver to their listener on the main thread. Results therefore records each callback,
 * and await idles the main looper until the first one arrives. setSound starts the service on a
 * fresh ServiceHost and waits for one of its two broadcasts. A MediaStoreFixture records the rows
 * and files the service writes.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a listener was handed, once the task has delivered it on the main thread. */
    private static final class Results implements RemoteTrackInfoTask.Listener, MetadataListener {
        final List<Object> results = new ArrayList<>();

        @Override
        public void handleTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }

        @Override
        public void handleTrackInfoNotFound(String uri, int errorCode) {
            results.add(errorCode);
        }

        @Override
        public void handleMetadata(TrackMetadata trackMetadata) {
            results.add(trackMetadata == null ? "none" : trackMetadata);
        }

        Object await() throws InterruptedException {
            // Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds in all. Idling
            // before the check runs any callback the task has posted.
            for (int waited = 0; waited < 10000; waited += 10) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!results.isEmpty()) {
                    return results.get(0);
                }
                Thread.sleep(10);
            }
            fail("No result");
            // Never reached, because fail throws; the return only satisfies the compiler.
            return null;
        }
    }

    /**
     * Each lookup gets its own Results, so an earlier lookup's answer can't be read as this one's.
     */
    private static Object lookUp(String uri) throws InterruptedException {
        Results results = new Results();
        new RemoteTrackInfoTask(results).execute(uri);
        return results.await();
    }

    @Test
    public void remoteLookupReadsTheStatusPageOrReportsWhyNot() throws Exception {
        try (HttpFixture http = new HttpFixture()
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Some Artist - A Song, Live</body></html>")) {
            // The lookup names /stream, but only /7.html is served, so the task is expected to
            // fetch /7.html on the same host. The comma list maps to current 12, status 1, peak
            // 40, max 100, unique 9 and bitrate 128. The title is expected to keep everything
            // after the sixth comma, its own comma included.
            TrackInfo info = (TrackInfo) lookUp(http.url("/stream"));
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Some Artist - A Song, Live", info.getStreamTitle());
        }
        try (HttpFixture http = new HttpFixture().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            // A page without the comma list is reported as not being a status page.
            assertEquals(RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE, lookUp(http.url("/stream")));
        }
        int closedPort;
        // Binding port 0 gets a free port. Closing it at once leaves nothing listening there, so
        // the lookup's connection fails and ERROR_FETCH is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(RemoteTrackInfoTask.ERROR_FETCH, lookUp("http://127.0.0.1:" + closedPort + "/stream"));
    }

    @Test
    public void metadataTasksReadTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio185141/tone_2.ogg");
        // The tags are registered under a DataSource built from the asset's descriptor, offset and
        // length, the same source the task is expected to read the asset through.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2017");
        Results results = new Results();
        new AssetMetadataTask(results).execute(asset);
        TrackMetadata metadata = (TrackMetadata) results.await();
        assertEquals("Tone 2", metadata.title);
        assertEquals("Test Tones", metadata.artist);
        assertEquals("Sample Sounds", metadata.album);
        // No YEAR tag was added for the asset, yet year is expected to be "2017", taken from the
        // DATE tag.
        assertEquals("2017", metadata.year);

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.ogg");
        // The shadow keys metadata by path, so the file need not exist. Here the YEAR tag is the
        // one expected to give year.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        results = new Results();
        new FileMetadataTask(results).execute(file.getPath());
        assertEquals("1999", ((TrackMetadata) results.await()).year);

        results = new Results();
        // No tags are registered for this path, so the listener is expected to get null, which
        // Results records as "none".
        new FileMetadataTask(results).execute(new File(file.getParentFile(), "untagged.ogg").getPath());
        assertEquals("none", results.await());
    }

    private static Intent setSound(AudioItem item, int type) throws InterruptedException {
        Broadcasts broadcasts = new Broadcasts("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET",
                "com.dradaza.audioyasin06.SetRingtoneService.ERROR");
        ServiceHost host = new ServiceHost();
        host.start(new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.dradaza.audioyasin06.SetRingtoneService.AUDIO_FOLDER", "Audio185141")
                .putExtra("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_TYPE", type));
        // Waits up to about ten seconds. If neither broadcast arrives, received.get(0) throws and
        // the test fails.
        for (int waited = 0; broadcasts.received.isEmpty() && waited < 10000; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return broadcasts.received.get(0);
    }

    @Test
    public void aBundledTrackBecomesEachDefaultSound() throws Exception {
        MediaStoreFixture mediaStore = MediaStoreFixture.install();
        long size = RuntimeEnvironment.getApplication().getAssets().openFd("Audio185141/tone_1.ogg").getLength();
        AudioItem tone = new AudioItem("tone_1.ogg", "Tone 1", "", AudioItem.SourceType.ASSET);
        // For each sound type the default starts unset. After the service runs, the default is
        // expected to point at a media store entry whose file has the asset's byte length, showing
        // the whole track was copied.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type));
            assertEquals("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET", setSound(tone, type).getAction());
            android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
            assertEquals(size, mediaStore.file(sound).length());
        }
        // Rows are recorded in insert order: ringtone 0, notification 1, alarm 2. The third row is
        // therefore the alarm's and must carry IS_ALARM.
        assertEquals(Boolean.TRUE, mediaStore.rows.get(2).getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void anUnreadableTrackEndsInError() throws Exception {
        // An asset name that does not exist is expected to end with the ERROR broadcast and leave
        // the default ringtone unset.
        AudioItem missing = new AudioItem("missing.ogg", "Missing", "", AudioItem.SourceType.ASSET);
        assertEquals("com.dradaza.audioyasin06.SetRingtoneService.ERROR", setSound(missing, RingtoneManager.TYPE_RINGTONE).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
