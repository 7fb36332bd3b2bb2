/*
 * Checks how a Playlist moves its cursor under each shuffle and repeat mode, how two playlists
 * compare, and how online M3U and PLS entries expand into tracks. The bundled helper builds a
 * fresh three-track playlist from the Audio185141 resource arrays, so no test sees another's
 * cursor. The online tests serve playlist bodies from a local HttpFixture. They expect a failed
 * fetch or a cancel to make build return null.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The id, shuffle and repeat values are set on the expander before build, so build sees them.
     * The first test expects the id's leading segment, "Audio185141", to come back as the
     * playlist's folder.
     */
    private static Playlist bundled(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .addTracks(RuntimeEnvironment.getApplication(), R.array.Audio185141_track_files,
                        R.array.Audio185141_track_titles, R.array.Audio185141_track_descriptions, R.array.Audio185141_track_types);
        expander.id = "Audio185141/playlist_660051_647135_185141";
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void sequentialCursorStopsOrWrapsAtTheEndsByRepeatMode() {
        Playlist off = bundled(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals("Audio185141", off.folder);
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        // With OFF the sequential cursor goes 0, then 1 (completed), then 2 (manual). The next
        // step from the last track returns false and leaves the cursor on 2.
        assertFalse(off.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // With OFF, stepping back from the first track leaves the cursor on 0 rather than
        // wrapping.
        off.moveToPrevious();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = bundled(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats the current track only when it completed: moveToNext still returns
        // true but stays on 0. A MANUAL step moves on to 1.
        assertTrue(one.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = bundled(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 lands on the last index, 2, and a completed
        // step from 2 returns to 0.
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffledCursorPlaysEveryTrackOnceThenStopsOrReshuffles() {
        Playlist off = bundled(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<>();
        played.add(off.getCurrentIndex());
        // Set.add returns false for an index already played, so any repeat fails the assert. The
        // loop ends when moveToNext reports there is nothing left, and three distinct indices then
        // mean each of the three tracks played exactly once.
        while (off.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(off.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        int last = off.getCurrentIndex();
        // After the shuffled order runs out, stepping back is expected to reach a different track
        // rather than stay on the last one.
        off.moveToPrevious();
        assertTrue(off.getCurrentIndex() != last);

        Playlist all = bundled(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Two manual steps from the start reach the third and last track of the shuffled order.
        // With ALL_TRACKS a completed step from there must return true and land on a track other
        // than the one just played.
        for (int i = 0; i < 2; i++) {
            all.moveToNext(Playlist.AdvanceReason.MANUAL);
        }
        last = all.getCurrentIndex();
        assertTrue(all.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertTrue(all.getCurrentIndex() != last);
    }

    @Test
    public void playlistsCompareByIdentityIdAndOrder() {
        Playlist first = bundled(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist second = bundled(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Two playlists built from the same arrays and id count as the same playlist and keep the
        // same order, yet isSameAs tells them apart.
        assertTrue(first.isSamePlaylist(second));
        assertFalse(first.isSameAs(second));
        assertTrue(first.hasSameOrder(second));
        // indexOf finds an item taken from the other instance. indexOfUri matches the bare file
        // name and gives -1 for a name that is not in the list.
        assertEquals(1, first.indexOf(second.getItem(1)));
        assertEquals(2, first.indexOfUri("tone_3.ogg"));
        assertEquals(-1, first.indexOfUri("missing.ogg"));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio185141_track_types, R.array.Audio185141_track_files));
    }

    @Test
    public void onlinePlaylistsExpandFromM3uAndPls() throws Exception {
        try (HttpFixture http = new HttpFixture()
                .serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,First Station\nhttp://127.0.0.1:1/first\nhttp://127.0.0.1:1/second\n")
                .serve("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/third\nTitle1=Third Station\nLength1=-1\n")) {
            // The four arrays are parallel: file or URL, title, description and type per entry.
            // The "asset" entry is expected to stay as it is, and each "playlist" entry is fetched
            // and replaced by the tracks it lists.
            Playlist playlist = new Playlist.PlaylistExpander("online", "Online").expand(
                    new String[] {"tone_1.ogg", http.url("/radio.m3u"), http.url("/radio.pls")},
                    new String[] {"Tone", "M3U", "PLS"}, new String[] {"", "", ""},
                    new String[] {"asset", "playlist", "playlist"}).build();

            // Worked count: one asset plus two URLs from the M3U plus one from the PLS gives 4.
            // The first M3U line takes its EXTINF title. The second has no EXTINF, so it keeps the
            // parent entry's title "M3U" and is expected to be a live stream. The PLS entry takes
            // Title1.
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("First Station", playlist.getItem(1).title);
            assertEquals("http://127.0.0.1:1/first", playlist.getUri(1));
            assertEquals("M3U", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).sourceType.isLiveStream());
            assertEquals("Third Station", playlist.getItem(3).title);
            assertEquals("http://127.0.0.1:1/third", playlist.getUri(3));
        }
    }

    @Test
    public void expandingFailsOn404AndStopsWhenCancelled() throws Exception {
        try (HttpFixture http = new HttpFixture().serve("/slow.m3u", "audio/x-mpegurl", "http://a/b\n".getBytes(), 5000)) {
            // "/missing.m3u" is not served, and one playlist entry that cannot be fetched is
            // expected to make build return null.
            assertNull(new Playlist.PlaylistExpander("online", "Online").expand(new String[] {http.url("/missing.m3u")},
                    new String[] {"Missing"}, new String[] {""}, new String[] {"playlist"}).build());

            Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("online", "Online");
            // Cancel comes from a second thread after 300 ms while expand blocks on this one.
            // Restoring the interrupt flag keeps an interrupted sleep from being lost.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                slow.cancel();
            }).start();
            long start = System.currentTimeMillis();
            slow.expand(new String[] {http.url("/slow.m3u")}, new String[] {"Slow"}, new String[] {""}, new String[] {"playlist"});
            // The slow response is the only thing expand is waiting on, so returning within 4000
            // ms shows that cancel cut the fetch short. The cancelled expander is then expected to
            // build null.
            assertTrue(System.currentTimeMillis() - start < 4000);
            assertTrue(slow.isCancelled());
            assertNull(slow.build());
        }
    }
}
