/*
 * Abstract Robolectric tests for one playlist screen. A subclass gives the screen's number, its
 * launcher row and a hook that sets its manager's playlist, and inherits every test. ScreenRig
 * opens the screen from the launcher and exposes the audio service, the activity controller and a
 * service host, and rig.settle is called with a number of milliseconds after each action. The
 * helpers find rows in the RecyclerView, click views, pick context menu entries by group id, and
 * hand the screen a one-track playlist by setting the manager's playlist and sending its
 * PLAYLIST_LOADED broadcast. HttpFixture serves remote files and stream status pages,
 * MediaStoreFixture captures ringtone files, and Broadcasts waits for result actions.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * A playlist screen, reached from the launcher, doing each of its jobs; a subclass names the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlaylistScreenJobs {
    /**
     * JUnit makes a new instance for each test, so every test gets its own rig.
     */
    private final ScreenRig rig = new ScreenRig();
    /**
     * Set by open and again after recreation; every helper reads it, so each test has to call open
     * first.
     */
    private Activity screen;

    /** The screen's number, as in its class name AudioNNNNNN. */
    abstract String number();

    /** The screen's row on the launcher. */
    abstract int launcherRow();

    /** Hands the playlist to the screen's PlaylistManager, as its loads do. */
    abstract void setManagerPlaylist(Playlist playlist);

    private Activity open() throws Exception {
        screen = rig.open(launcherRow());
        return screen;
    }

    /** The row view of the track; the list holds its rows in one column. */
    private View row(int position) {
        // The position counts children of the RecyclerView's first child, that is rows that are
        // laid out, not adapter positions.
        return ((ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        rig.settle(50);
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void contextItem(int position, int group) throws InterruptedException {
        // Builds the menu the way a long press would, by calling the row's own listener, then
        // selects the first entry whose group matches. The tests use group 4 for share, 6 for
        // track info, 1 to 3 for sounds, 11 for download and play, 12 for download, 13 for cancel,
        // 18 for back to start and 19 for delete.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        shadowOf(row(position)).getOnCreateContextMenuListener().onCreateContextMenu(menu, row(position), null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                rig.settle(50);
                return;
            }
        }
        // If no entry has that group, the test fails here and does not go on silently.
        throw new AssertionError("No context menu entry of group " + group);
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        rig.settle(100);
    }

    @Test
    public void listsItsTracks() throws Exception {
        open();
        Screens.screenshot(screen, "audio" + number() + "_list");
        List<String> texts = Screens.texts(screen.findViewById(R.id.recycler));
        // Each track row gives its title and then its description, so three tracks give six texts.
        assertEquals(List.of("Tone 1", "Sample sound 1", "Tone 2", "Sample sound 2", "Tone 3", "Sample sound 3"), texts);
        // Its receivers take no other app's broadcasts.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Every receiver registered with the app must carry RECEIVER_NOT_EXPORTED, and the
            // message names any receiver that does not.
            assertTrue(receiver.broadcastReceiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        // The second row holds Tone 2, which the assertions below expect to last about two seconds
        // ("0:02").
        play(1);
        Screens.screenshot(screen, "audio" + number() + "_playing");
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
        Notification notification = shadowOf(rig.audioService).getLastForegroundNotification();
        // The foreground notification's text is the track title plus " (playing)".
        assertEquals("Tone 2 (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void controlsAndSeekbarActOnTheService() throws Exception {
        open();
        play(0);
        click(R.id.pause);
        assertTrue(rig.audioService.isPaused());
        click(R.id.play);
        assertTrue(rig.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Tone 2", rig.audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone 1", rig.audioService.getNowPlayingText());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 1500 ms, so the service position must
        // reach 1500 and the current time shows 0:01, since 1.5 s is cut to whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        rig.settle(10);
        assertTrue(rig.audioService.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        rig.settle(10);
        assertTrue(rig.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatSwitchAndOutliveRecreation() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // The indicator first switches to repeating one track; the menu item then moves to
        // repeating all.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));

        // recreate tears the activity down and builds a new one, so the modes below have to be
        // restored in the new instance.
        rig.controller.recreate();
        screen = rig.controller.get();
        // A menu is built and prepared by hand, so the checked states can be read without a real
        // action bar.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        play(0);
        // Playing after recreation shows that the restored modes reached the service too.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audioService.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        play(2);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 3", share.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(0, 4);
        share = shadowOf(screen).getNextStartedActivity();
        // Only the start is checked, so the row share may add more text after the title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone 1"));
    }

    private List<String> trackInfoTexts() throws Exception {
        // Dialog id 2 is the one track info opens.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return Screens.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio" + number() + "/tone_1.ogg");
        // The shadow retriever matches metadata to a data source, so the source is built from the
        // same asset descriptor, offset and length the screen will open. This has to happen before
        // open.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        contextItem(0, 6);
        rig.settle(200);
        Screens.screenshot(shadowOf(screen).getDialogById(2).getWindow().getDecorView(), "audio" + number() + "_track_info");
        List<String> texts = trackInfoTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Tone 1", "Artist", "Test Tones", "Album", "Sample Sounds", "Year", "2017", "Sample sound 1")));
    }

    /** Opens the track info of a one-stream list, the stream at the address. */
    private List<String> streamTrackInfo(String url) throws Exception {
        open();
        // Type "stream" marks the single track as a live stream and not as a file.
        handOneTrack("Radio", url, "Radio", "A live stream", "stream");
        contextItem(0, 6);
        rig.settle(500);
        return trackInfoTexts();
    }

    @Test
    public void trackInfoShowsAStreamsStatus() throws Exception {
        // Only the status page is served and the stream address itself gets 404. The expected text
        // reads 3 as listeners, 8 as peak, 50 as maximum, 2 as unique and 96 as bitrate, and takes
        // the last field as the title.
        try (HttpFixture http = new HttpFixture().serve("/7.html", "text/html", "<html><body>3,1,8,50,2,96,Night Show</body></html>")) {
            List<String> texts = streamTrackInfo(http.url("/stream"));
            assertTrue(texts.toString(), texts.contains("Radio\n\nNight Show"));
            assertTrue(texts.toString(), texts.contains("Server online\nListeners: 3 (2 unique)\nPeak listeners: 8\nMaximum listeners: 50\nBitrate: 96 kbps"));
        }
    }

    @Test
    public void trackInfoOfAStreamWithNoStatusPageShowsItsTitleAndDescription() throws Exception {
        // No paths are registered, so every request gets 404 and the dialog must fall back to
        // exactly the title, the description and OK.
        try (HttpFixture http = new HttpFixture()) {
            List<String> texts = streamTrackInfo(http.url("/stream"));
            assertEquals(List.of("Radio", "Description", "A live stream", "OK"), texts);
        }
    }

    /** Gives or takes the right to change system settings, as the settings screen would. */
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED refuses the operation, and MODE_ALLOWED grants it, for this app's uid and
        // package.
        shadowOf((AppOpsManager) screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                screen.getApplicationInfo().uid, screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks the row's sound entry and answers the write-settings and storage questions. */
    private void setSound(int group, boolean allow) throws Exception {
        // Shares the rig's host, so the broadcast from SetRingtoneService is seen.
        Broadcasts result = new Broadcasts("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
        result.host = rig.host;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The test starts without the write-settings right, so the screen has to ask for it first.
        setCanWrite(false);
        contextItem(0, group);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        rig.settle(10);
        if (!allow) {
            return;
        }
        // After the question is accepted, the screen is expected to open the system write-settings
        // page for a result. The test grants the right and returns RESULT_OK, then expects a
        // storage permission request, grants it and replies with the group as the request code.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(group, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        result.await("com.dradaza.audioyasin06.SetRingtoneService.RINGTONE_SET");
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaults() throws Exception {
        // Installed before the screen opens, so every insert the ringtone service makes lands
        // here.
        MediaStoreFixture mediaStore = MediaStoreFixture.install();
        open();
        // Groups 1, 2 and 3 pair with the ringtone, notification and alarm types.
        int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] groupAndType : groupsAndTypes) {
            setSound(groupAndType[0], true);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, groupAndType[1]));
        }

        // A track at a web address is read from there.
        try (HttpFixture http = serveTone()) {
            handDownloadable(http, "/tone.ogg");
            setSound(2, true);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
            // mediaStore.file maps the inserted Uri's id to the file that was written, and its
            // bytes must equal the served tone byte for byte.
            assertArrayEquals(tone(), Files.readAllBytes(mediaStore.file(sound).toPath()));
        }
    }

    @Test
    public void refusingThePermissionSetsNothing() throws Exception {
        open();
        setSound(1, false);
        // Drains every started activity, and none of them may be the write-settings page.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()));
        }
        rig.settle(100);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // When the question is refused, the ringtone service must never have been started.
        assertFalse(rig.host.running.containsKey(SetRingtoneService.class.getName()));
    }

    /**
     * Prefix of the cache service's broadcasts; its extras use ScreenRig.PREFIX + "extra."
     * instead.
     */
    private static final String CACHE = ScreenRig.PREFIX + "AudioCache.broadcast.";

    /** Hands the screen a playlist with one remote audio file, as its PlaylistManager would. */
    private String handDownloadable(HttpFixture http, String path) throws Exception {
        handOneTrack("Files", http.url(path), "Remote tone", "A remote file", "file");
        return http.url(path);
    }

    /** Hands the screen a one-track playlist, as its PlaylistManager would. */
    private void handOneTrack(String name, String url, String title, String description, String type) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio" + number() + "/playlist_660051_647135_" + number(), name);
        setManagerPlaylist(expander.expand(new String[] {url}, new String[] {title},
                new String[] {description}, new String[] {type}).build());
        // setPackage limits the broadcast to this app, which the not-exported receivers require.
        screen.sendBroadcast(new Intent(ScreenRig.PREFIX + "Audio" + number() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .setPackage(screen.getPackageName()));
        rig.settle(50);
    }

    private Broadcasts cacheBroadcasts() {
        Broadcasts broadcasts = new Broadcasts(CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "DELETED", CACHE + "STATUS_CHANGE");
        broadcasts.host = rig.host;
        return broadcasts;
    }

    private AudioCacheService cache() {
        return (AudioCacheService) rig.host.controller(AudioCacheService.class.getName()).get();
    }

    private static byte[] tone() throws Exception {
        // The same asset is used for every screen, so each subclass serves identical bytes.
        return RuntimeEnvironment.getApplication().getAssets().open("Audio185141/tone_1.ogg").readAllBytes();
    }

    private HttpFixture serveTone() throws Exception {
        byte[] tone = tone();
        // /slow.ogg waits 5000 ms before answering, which keeps a download running long enough to
        // cancel it. While it waits, the single handler thread holds up other requests.
        return new HttpFixture().serve("/tone.ogg", "audio/ogg", tone, 0).serve("/slow.ogg", "audio/ogg", tone, 5000);
    }

    @Test
    public void downloadStoresTheFileOutlivesTheCacheServiceAndDeleteRemovesIt() throws Exception {
        try (HttpFixture http = serveTone()) {
            open();
            String uri = handDownloadable(http, "/tone.ogg");
            Broadcasts broadcasts = cacheBroadcasts();
            contextItem(0, 12);
            // TO_PATH gives the path where the downloaded file was stored.
            String path = broadcasts.await(CACHE + "DOWNLOADED").getStringExtra(ScreenRig.PREFIX + "extra.TO_PATH");
            assertTrue(new File(path).exists());
            assertTrue(cache().isCached(uri));
            // A plain download (group 12) must not start playback.
            assertFalse(rig.audioService.isPlaying());

            // Leaving the screen unbinds the cache, which Android then destroys; it saves on the way.
            rig.controller.pause().stop().destroy();
            // The cache service is taken out of the host's running services and destroyed by hand,
            // and it is expected to save Audio<number>_cache.dat as it goes.
            rig.host.running.remove(AudioCacheService.class.getName()).destroy();
            rig.settle(100);
            assertTrue(new File(screen.getFilesDir(), "Audio" + number() + "_cache.dat").exists());
            rig.bindCache();
            // Created before the new screen opens, so the cache's LOADED broadcast is not missed;
            // the delete below depends on the cache having read the saved entry.
            Broadcasts loaded = new Broadcasts(CACHE + "LOADED");
            loaded.host = rig.host;
            open();
            loaded.await(CACHE + "LOADED");
            // A new screen starts without the remote track, so it has to be handed the track
            // again.
            handDownloadable(http, "/tone.ogg");
            contextItem(0, 19);
            broadcasts.await(CACHE + "DELETED");
            assertFalse(new File(path).exists());
            assertFalse(cache().isCached(uri));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception {
        try (HttpFixture http = serveTone()) {
            open();
            handDownloadable(http, "/tone.ogg");
            Broadcasts broadcasts = cacheBroadcasts();
            // Group 11 downloads the file and then plays it, so the service must play the stored
            // copy and not stream it.
            contextItem(0, 11);
            broadcasts.await(CACHE + "DOWNLOADED");
            rig.settle(100);
            assertTrue(rig.audioService.isPlaying());
            assertEquals("Remote tone", rig.audioService.getNowPlayingText());
            assertFalse(rig.audioService.isStreaming());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        try (HttpFixture http = serveTone()) {
            open();
            String uri = handDownloadable(http, "/slow.ogg");
            Broadcasts broadcasts = cacheBroadcasts();
            contextItem(0, 12);
            // Waits until the download is running, so the cancel hits a job in progress; the slow
            // path keeps that job pending.
            broadcasts.await(CACHE + "DOWNLOADING");
            contextItem(0, 13);
            String status;
            // Other status changes can come before CANCELLED, so they are skipped.
            do {
                status = broadcasts.await(CACHE + "STATUS_CHANGE").getStringExtra(ScreenRig.PREFIX + "extra.STATUS");
            } while (!"CANCELLED".equals(status));
            assertFalse(cache().isCached(uri));
        }
    }

    @Test
    public void backToStartSeeksThePlayingTrackToZero() throws Exception {
        open();
        play(0);
        // Lets at least 800 ms play; after group 18 the position must be under 100 ms while
        // playback goes on.
        rig.settle(800);
        assertTrue(rig.audioService.getCurrentPosition() >= 800);
        contextItem(0, 18);
        assertTrue(rig.audioService.getCurrentPosition() < 100);
        assertTrue(rig.audioService.isPlaying());
    }
}
