/*
 * Runs the same scenarios against all five PlaylistManager services, which differ only in their
 * class, their screen number and the names of their static playlist accessors. Manager builds the
 * action intents from a prefix derived from the number, finds the track resource arrays by
 * reflection, and starts the service through a Robolectric ServiceController. Results are observed
 * three ways: through Broadcasts, built with the result actions before the service starts, through
 * the static playlist, and through the manager's shared preferences. Each test loops over MANAGERS
 * and repeats the steps for every manager.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each PlaylistManager, started with the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names carry no screen number and are the same for every manager; only the action and
     * broadcast names differ.
     */
    private static final String EXTRA = "com.dradaza.audioyasin06.PlaylistManager.extra.";

    /** One manager: its screen's number, its class and its static playlist accessors. */
    private static final class Manager {
        final String number;
        final Class<? extends Service> type;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Counts up on every start, so each onStartCommand gets a new start id as Android would
         * give, even when one controller is reused.
         */
        private int startId;

        Manager(String number, Class<? extends Service> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            this.number = number;
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }

        String prefix() {
            // For example, 185085 gives "com.dradaza.audioyasin06.Audio185085.PlaylistManager.",
            // so LOAD becomes that prefix plus "action.LOAD".
            return "com.dradaza.audioyasin06.Audio" + number + ".PlaylistManager.";
        }

        String filename() {
            // The file name inside the app's files directory, for example
            // "Audio185085_playlist.json", which the tests find with getFileStreamPath.
            return "Audio" + number + "_playlist.json";
        }

        int array(String name) throws ReflectiveOperationException {
            // Reads the static field R.array.AudioNNNNNN_track_<name>, for example
            // Audio185085_track_files. A missing array throws NoSuchFieldException; getInt takes
            // null because the field is static.
            Field field = R.array.class.getField("Audio" + number + "_track_" + name);
            return field.getInt(null);
        }

        Intent intent(String action) {
            // An explicit intent: the action is named by the prefix, there is no data Uri, and the
            // component is the manager's class.
            return new Intent(prefix() + "action." + action, null, RuntimeEnvironment.getApplication(), type)
                    .putExtra(EXTRA + "FILENAME", filename());
        }

        Intent expand() throws ReflectiveOperationException {
            Playlist.PlaylistExpander start = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            // This id is what the test expects back as the PLAYLIST_ID extra of PLAYLIST_EXPANDED.
            start.id = "Audio" + number + "/playlist_660051_647135_" + number;
            start.name = "Playlist " + number;
            start.author = "Author";
            start.description = "About it";
            // Seeds the static playlist with the name, author and description but no tracks. The
            // EXPAND intent then points at the four resource arrays, and the test expects the
            // tracks to come from those arrays and the result to be saved afterwards.
            setPlaylist.accept(start.build());
            return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        ServiceController<? extends Service> start(ServiceController<? extends Service> controller, Intent intent) {
            // A flags value of 0 means a normal start that is not a redelivery or a retry.
            return controller.withIntent(intent).startCommand(0, ++startId);
        }

        ServiceController<? extends Service> start(Intent intent) {
            // create runs onCreate, so each call gets a new service instance; the overload that
            // takes a controller reuses an existing instance.
            return start(Robolectric.buildService(type).create(), intent);
        }

        Broadcasts broadcasts() {
            // Registers for all five result actions, so a test can await any of them.
            return new Broadcasts(prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_LOADED",
                    prefix() + "broadcast.PLAYLIST_NOT_LOADED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
        }
    }

    /**
     * The accessor names differ from manager to manager, which is why each entry passes its own
     * method references.
     */
    private static final Manager[] MANAGERS = {
        new Manager("185085", Audio185085_PlaylistManager.class, Audio185085_PlaylistManager::setCachedPlaylist, Audio185085_PlaylistManager::getCachedPlaylist),
        new Manager("185098", Audio185098_PlaylistManager.class, Audio185098_PlaylistManager::setPlaylist, Audio185098_PlaylistManager::getPlaylist),
        new Manager("185108", Audio185108_PlaylistManager.class, Audio185108_PlaylistManager::setCurrentPlaylist, Audio185108_PlaylistManager::getCurrentPlaylist),
        new Manager("185141", Audio185141_PlaylistManager.class, Audio185141_PlaylistManager::setCurrentPlaylist, Audio185141_PlaylistManager::getCurrentPlaylist),
        new Manager("186872", Audio186872_PlaylistManager.class, Audio186872_PlaylistManager::setCurrentPlaylist, Audio186872_PlaylistManager::getCurrentPlaylist),
    };

    @Test
    public void expandSavesAndLoadReadsTheSameTracks() throws Exception {
        for (Manager manager : MANAGERS) {
            Broadcasts broadcasts = manager.broadcasts();
            manager.start(manager.expand());
            assertEquals("Audio" + manager.number + "/playlist_660051_647135_" + manager.number,
                    broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Expansion is asked to save afterwards, so the test waits for both broadcasts before
            // reading the playlist and the file.
            broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_SAVED");
            Playlist expanded = manager.getPlaylist.get();
            // Three tracks, one per entry in the resource arrays.
            assertEquals(3, expanded.size());
            assertEquals(List.of("Playlist " + manager.number, "Author", "About it"), List.of(expanded.name, expanded.author, expanded.description));
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(manager.filename()).exists());

            // Clearing the cached playlist means the LOAD below can only get its tracks from the
            // saved file.
            manager.setPlaylist.accept(null);
            manager.start(manager.intent("LOAD"));
            broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_LOADED");
            Playlist loaded = manager.getPlaylist.get();
            // The screen number is the assertion message, so a failure shows which manager broke.
            assertTrue(manager.number, loaded.hasSameOrder(expanded) && loaded.isSamePlaylist(expanded));
            assertEquals(PlaylistStatus.FRESH, statusOf(manager));

            manager.start(manager.intent("SAVE"));
            broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, statusOf(manager));
        }
    }

    private static PlaylistStatus statusOf(Manager manager) {
        // The preferences are named with the prefix minus its trailing dot, and mode 0 is private.
        // When STATUS is missing, "UNKNOWN" goes to valueOf, which throws unless PlaylistStatus
        // has a constant of that name.
        return PlaylistStatus.valueOf(RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.dradaza.audioyasin06.Audio" + manager.number + ".PlaylistManager", 0)
                .getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        for (Manager manager : MANAGERS) {
            Broadcasts broadcasts = manager.broadcasts();
            // No playlist file exists yet in this test, so the first LOAD must report NOT_FOUND.
            manager.start(manager.intent("LOAD"));
            assertEquals("NOT_FOUND", broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            manager.start(manager.expand());
            broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_SAVED");
            File file = RuntimeEnvironment.getApplication().getFileStreamPath(manager.filename());
            // Backdates the file by 2 h, which is 7,200,000 ms, and the LOAD below allows only
            // 3,600,000 ms, so STALE is expected. setLastModified returns false when the time
            // cannot be set, which is why it is asserted.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
            manager.start(manager.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60 * 60 * 1000L));
            assertEquals("STALE", broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelEndsTheJobsOfThatServiceCancelled() throws Exception {
        for (Manager manager : MANAGERS) {
            Broadcasts broadcasts = manager.broadcasts();
            // CANCEL goes first, and EXPAND and LOAD then go to the same service instance, which
            // the test expects to report both jobs as cancelled.
            ServiceController<? extends Service> service = manager.start(manager.intent("CANCEL"));
            manager.start(service, manager.expand());
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(manager.prefix() + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
            manager.start(service, manager.intent("LOAD"));
            // Other ERROR broadcasts may come before CANCELLED_LOADING, so the loop skips them
            // until it finds that status.
            String status;
            do {
                status = broadcasts.await(manager.prefix() + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS");
            } while (!status.equals("CANCELLED_LOADING"));
        }
    }
}
