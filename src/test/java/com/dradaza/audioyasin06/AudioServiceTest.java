/*
 * Robolectric tests of AudioService and SoundboardService, created through a ServiceController and
 * reached through the ServiceBinder they return from onBind. Each test binds and sends play,
 * pause, next and other actions as start commands. It then lets the main looper run for a set time
 * and reads the STATE_CHANGED sequence, the service's getters, the playlist and the foreground
 * notification. ShadowMediaPlayer replaces real decoding, so every track lasts exactly two
 * seconds.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService bound and driven as the screens drive it, on the bundled playlist of Audio185141.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.dradaza.audioyasin06.";
    /**
     * Registered when each test instance is built, so it listens before any service starts.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR",
            PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        // Every source decodes as two seconds of audio, ready 10 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        playlist = bundled();
    }

    /**
     * Builds the Audio185141 playlist from its four parallel resource arrays; id and owner class
     * are set on the expander before build.
     */
    static Playlist bundled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .addTracks(RuntimeEnvironment.getApplication(), R.array.Audio185141_track_files,
                        R.array.Audio185141_track_titles, R.array.Audio185141_track_descriptions, R.array.Audio185141_track_types);
        expander.id = "Audio185141/playlist_660051_647135_185141";
        expander.ownerClassName = "com.dradaza.audioyasin06.Audio185141";
        return expander.build();
    }

    private void bind(Class<? extends AudioService> type) {
        Intent start = new Intent(PREFIX + "audio.action.START", null, RuntimeEnvironment.getApplication(), type);
        controller = Robolectric.buildService(type, start).create();
        // onBind returns a ServiceBinder, and the service comes from its weak reference, which
        // stays valid while controller holds the service.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Starting at 0 with auto play off keeps the service idle until a test sends an action.
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        // Each command gets a new, increasing start id, as successive starts would.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Advances the main looper's clock by the given time so that player callbacks and broadcasts
     * due by then run, returns the STATE_CHANGED states seen, and clears every received broadcast,
     * other actions included.
     */
    private List<String> states(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        broadcasts.received.clear();
        return states;
    }

    @Test
    public void playsTheChosenTrackWithItsNotification() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);
        // 50 ms covers the 10 ms preparation, so both Preparing and Playing have been sent.
        assertEquals(List.of("Preparing", "Playing"), states(50));
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertEquals("Tone 2", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(2000, service.getDuration());
        // The position follows the simulated clock, so it is at least 500 ms into the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.getCurrentPosition() >= 500);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The foreground notification text is the title with the state in brackets.
        assertEquals("Tone 2 (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pauseResumeStopNextAndPreviousActAndBroadcast() {
        bind(AudioService.class);
        send(service.getPlayAction(), 0);
        states(50);
        send(service.getPauseAction(), -1);
        // Pause and resume each send a single state, with no Preparing step.
        assertEquals(List.of("Paused"), states(10));
        send(service.getPlayAction(), -1);
        assertEquals(List.of("Playing"), states(10));
        send(service.getNextAction(), -1);
        assertEquals(List.of("Preparing", "Playing"), states(50));
        // Next and previous move the playlist index and prepare the new track.
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(List.of("Preparing", "Playing"), states(50));
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states(10));
        assertFalse(service.isPrepared());
        // After stop the service is unprepared, reports a duration of -1 and has no foreground
        // notification.
        assertEquals(-1, service.getDuration());
        assertEquals(null, shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        bind(AudioService.class);
        send(service.getPlayAction(), 2);
        states(50);
        // With the default repeat mode, track 2 playing past its two seconds leaves the service
        // stopped.
        states(2100);
        assertTrue(service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        states(50);
        // ONE_TRACK restarts the same track at its end: a new Preparing and Playing, with the
        // index still 2.
        assertEquals(List.of("Preparing", "Playing"), states(2100));
        assertEquals(2, playlist.getCurrentIndex());

        // Switching to ALL_TRACKS through the service while track 2 plays makes its end wrap to
        // index 0, which shows track 2 is the list's last track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        states(2100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedBroadcastsError() throws InterruptedException {
        // A one-track playlist built from parallel arrays whose only asset does not exist, so
        // preparing it fails.
        playlist = new Playlist.PlaylistExpander("Audio185141/missing", "Missing").expand(new String[] {"missing.ogg"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        bind(AudioService.class);
        send(service.getPlayAction(), 0);
        // The error text names the track's title, and the service ends stopped.
        assertEquals("Unable to play Missing", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheSoundAgain() {
        // SoundboardService goes through the same binding helper because it is used as an
        // AudioService.
        bind(SoundboardService.class);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states(50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(service.getCurrentPosition() >= 800);
        // Playing the same track again rewinds it to near zero and keeps playing, instead of
        // pausing or ignoring the request.
        send(service.getPlayAction(), 0);
        assertTrue(service.getCurrentPosition() < 100);
        assertTrue(service.isPlaying());
    }
}
