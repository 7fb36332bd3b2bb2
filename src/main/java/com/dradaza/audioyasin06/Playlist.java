/*
 * Holds a playlist's tracks, its metadata and a cursor, and moves the cursor for next and previous
 * under the shuffle and repeat modes. playOrder is a permutation of item indices used only in
 * SHUFFLE mode. currentIndex always names a position in items, not in playOrder, so playPosition()
 * maps it back. PlaylistExpander builds a Playlist from resource arrays, fetching M3U or PLS files
 * over HTTP for online entries. PlaylistStorage writes a Playlist to an app-private JSON file and
 * reads it back. Both nested classes share StorageState, which moves from PENDING to RUNNING and
 * then to DONE, FAILED or CANCELLED.
 */
package com.dradaza.audioyasin06;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor. The list keeps its order; shuffling makes a separate
 * play order that the cursor follows in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator is shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    public final String id;
    public String name;
    public String author;
    public String category;
    public String description;
    public String icon;
    /** The assets folder of the bundled tracks: the id up to its last '/'. */
    public final String folder;
    /** The screen that shows this playlist. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Playlist itself never changes the list's size. The move methods rely on that size staying
     * equal to playOrder.length.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1. It is the identity order until shuffle() runs.
     */
    private int[] playOrder;
    /**
     * An index into items, starting at 0. For an empty list this index is invalid, which
     * getCurrentIndex() reports as -1.
     */
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        int slash = id == null ? -1 : id.lastIndexOf('/');
        // For example, id "radio/jazz" gives folder "radio". An id with no slash, or a null id,
        // gives "".
        this.folder = slash < 0 ? "" : id.substring(0, slash);
        playOrder = new int[items.size()];
        // Starting with the identity order means SHUFFLE mode walks the list in order until
        // shuffle() is called.
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
    }

    /**
     * True when the track types hold an online playlist, which must be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only entries present in both arrays are checked, so an extra type with no file is
        // ignored. The result is true at the first PLAYLIST type.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.SourceType.fromTypeName(types[i]) == AudioItem.SourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands a playlist to the service; the lists hold their own state, so
     * there is nothing to check.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        // Returns -1 instead of a stale index when the list is empty.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the cursor keeps its place.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with isSameTrack, not equals, and the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so indexOfUri(null) returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, as a screen's list and the service's copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, even when one is compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared pairwise by position with isSameTrack, so the same tracks in
            // another order give false.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Every index except the current one is shuffled, and then the current one is put first.
        // For example, with 4 tracks and current 2, the order may become [2, 0, 3, 1]. The cursor
        // then sits at play position 0 and the rest follow.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        // When the cursor is invalid, as for an empty list, nothing is put first.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        for (int i = 0; i < order.size(); i++) {
            playOrder[i] = order.get(i);
        }
    }

    private int playPosition() {
        // Searches playOrder linearly for the cursor and returns 0 when it is not there.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Moves to the next track: the next in the list, or in the play order when shuffling. A track
     * that completed under ONE_TRACK is played again. After the last track the cursor wraps to the
     * first under ALL_TRACKS (reshuffling when shuffling); otherwise it stays and false is
     * returned.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A completed track under ONE_TRACK keeps its index so it plays again. A MANUAL advance
        // still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        // position counts in playOrder when shuffling and in items otherwise. Both run from 0 to
        // size-1.
        int position = shuffling ? playPosition() : currentIndex;
        // For example, with 3 tracks, position 1 moves to position 2. At position 2 the list has
        // ended.
        if (position + 1 < items.size()) {
            currentIndex = shuffling ? playOrder[position + 1] : position + 1;
            return true;
        }
        // Under OFF, or ONE_TRACK with a MANUAL advance, the cursor stays on the last track.
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffling) {
            shuffle();
            // The new order starts with the track just played, so index 1 is taken to avoid
            // replaying it at once. For example, [1, 2, 0] after track 1 gives track 2. A single
            // track is simply played again.
            currentIndex = playOrder[items.size() > 1 && playOrder[0] == currentIndex ? 1 : 0];
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /**
     * Moves to the track before the current one in the list, or in the play order when
     * shuffling; from the first it wraps to the last under ALL_TRACKS, otherwise it stays.
     */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        int position = shuffling ? playPosition() : currentIndex;
        // At the start without ALL_TRACKS, position stays 0.
        if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wrapping goes to the last list index, or to the last play position when shuffling.
            position = items.size() - 1;
        }
        currentIndex = shuffling ? playOrder[position] : position;
    }

    /**
     * Builds a playlist from the four parallel resource arrays, expanding online playlists.
     */
    public static class PlaylistExpander {
        /**
         * These fields, with the modes below, are copied onto the Playlist by build().
         */
        public String id;
        public String name;
        public String author;
        public String category;
        public String description;
        public String icon;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks() and expand() in call order; build() copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() made on another thread is seen by the loop in expand() and
         * by fetchTracks().
         */
        private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;
        /**
         * The connection of the fetch in progress, kept so that cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays as they are, without fetching anything. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The other arrays are indexed by position in the files array, so each must be at
            // least as long. A shorter one throws ArrayIndexOutOfBoundsException. This method
            // leaves the state PENDING.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.fromTypeName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each online playlist entry replaced by the tracks it lists. A failed
         * fetch makes build() return null; cancel() stops the work.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING expander starts. After DONE, FAILED or CANCELLED the loop below does
            // not run, so a second expand() adds nothing.
            if (state == PlaylistStorage.StorageState.PENDING) {
                state = PlaylistStorage.StorageState.RUNNING;
            }
            // The state is checked before each entry, so a cancel or a failed fetch stops the
            // remaining entries from being added.
            for (int i = 0; i < files.length && state == PlaylistStorage.StorageState.RUNNING; i++) {
                AudioItem.SourceType type = AudioItem.SourceType.fromTypeName(types[i]);
                if (type != AudioItem.SourceType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // The fetched tracks take the place of the playlist entry, which is not added
                    // itself.
                    items.addAll(fetchTracks(files[i], titles[i], descriptions[i]));
                } catch (IOException e) {
                    // A fetch ended by cancel() also lands here. Keeping CANCELLED instead of
                    // FAILED lets isCancelled() report that the stop was requested.
                    if (state == PlaylistStorage.StorageState.RUNNING) {
                        state = PlaylistStorage.StorageState.FAILED;
                    }
                }
            }
            // The state reaches DONE only when every entry was handled without a cancel or a
            // failure.
            if (state == PlaylistStorage.StorageState.RUNNING) {
                state = PlaylistStorage.StorageState.DONE;
            }
            return this;
        }

        /** Reads an M3U or PLS playlist; its entries are live streams. */
        private List<AudioItem> fetchTracks(String url, String title, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // Stored in the field before connecting so that cancel() can reach it.
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.connect();
                // A cancel that came before the connection was open could not disconnect it.
                if (isCancelled()) {
                    throw new IOException(url);
                }
                // Any status other than 200 ends in an IOException, and so in a FAILED expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // An #EXTINF title applies only to the next plain uri line and is then reset.
                String entryTitle = null;
                // PLS titles are stored by entry number minus one. Each File line adds a null
                // placeholder, so this list grows with the PLS tracks.
                List<String> plsTitles = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // For example, "#EXTINF:-1,Jazz Radio" titles the next uri "Jazz Radio". An
                    // #EXTINF line with no comma is skipped as a comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        tracks.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(), title, description, AudioItem.SourceType.STREAM));
                        plsTitles.add(null);
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        // The digits sit between "title" (five characters) and '='. For example,
                        // "Title3=News" gives number 3 and sets slot 2, padding with nulls when
                        // the title comes before its file.
                        int number = Integer.parseInt(line.substring(5, line.indexOf('=')));
                        while (plsTitles.size() < number) {
                            plsTitles.add(null);
                        }
                        plsTitles.set(number - 1, line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        tracks.add(new AudioItem(line, entryTitle == null ? title : entryTitle, description, AudioItem.SourceType.STREAM));
                        entryTitle = null;
                    }
                }
                // PLS titles are applied by position in tracks, so they pair with the Nth track
                // read, whatever line it came from.
                for (int i = 0; i < tracks.size() && i < plsTitles.size(); i++) {
                    if (plsTitles.get(i) != null && plsTitles.get(i).length() > 0) {
                        tracks.get(i).title = plsTitles.get(i);
                    }
                }
            } finally {
                // Disconnects on every path, including an IOException thrown above.
                connection.disconnect();
            }
            return tracks;
        }

        /**
         * Sets CANCELLED first so that expand() and fetchTracks() see it, then disconnects any
         * open fetch to end it. The local copy keeps the field from changing between the null
         * check and the call.
         */
        public void cancel() {
            state = PlaylistStorage.StorageState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.StorageState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.StorageState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStorage.StorageState.PENDING;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander, filled only by addTracks(), still builds.
            if (state == PlaylistStorage.StorageState.FAILED || state == PlaylistStorage.StorageState.CANCELLED) {
                return null;
            }
            // The list is copied, so later adds to the expander do not reach the playlist.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.name = name;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.icon = icon;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffling here happens with the cursor at 0, so the first track stays first in the
            // play order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist's app-private JSON file; its timestamp is the time the file was saved.
     */
    public static class PlaylistStorage {
        public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED while open() reads.
         */
        public volatile StorageState state = StorageState.PENDING;
        /**
         * The file's last-modified time in milliseconds. open() sets it once the bytes are read,
         * even if the JSON then fails to parse.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file. It is null until open() parses one, and readPlaylist() needs it.
         */
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one leaves
         * hasFailed().
         */
        public void open(Context context, String filename) throws IOException {
            // A cancel made before the call keeps the state CANCELLED and nothing is read.
            if (isCancelled()) {
                return;
            }
            state = StorageState.RUNNING;
            File file = context.getFileStreamPath(filename);
            byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file's length. The loop fills it in as many reads
                // as it takes, or stops early on a cancel or the end of the stream.
                bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length && !isCancelled()) {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            }
            // A cancelled read leaves json and timestamp unchanged.
            if (isCancelled()) {
                return;
            }
            timestamp = file.lastModified();
            try {
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
            }
        }

        /** The playlist that open() read, or null. */
        public Playlist readPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // items, uri, sourceType, shuffleMode and repeatMode are required. getJSONArray or
                // getString throws JSONException when any is missing, which fails the whole read.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing optional track fields read back as empty strings. save() drops null
                    // values, because JSONObject.put with null removes the key, and optString()
                    // without a default gives "".
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.SourceType.valueOf(track.getString("sourceType")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // Playlist fields pass null as the default, so a name that was null when saved
                // reads back as null rather than "".
                Playlist read = new Playlist(json.optString("id", null), items);
                read.name = json.optString("name", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.description = json.optString("description", null);
                read.icon = json.optString("icon", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // caught below together with the JSON errors.
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The play order is not saved, so a SHUFFLE playlist gets a new one that starts
                // from track 0.
                if (read.shuffleMode == ShuffleMode.SHUFFLE) {
                    read.shuffle();
                }
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            // Uses the playlist passed to the one-argument constructor.
            state = StorageState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("description", playlist.description);
                out.put("icon", playlist.icon);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                // Reads the private items list directly. The play order and the cursor are not
                // written.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("sourceType", item.sourceType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", tracks);
                // FileOutputStream replaces any earlier file of that name in the app's files
                // folder.
                try (OutputStream stream = new FileOutputStream(context.getFileStreamPath(filename))) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = StorageState.DONE;
            } catch (JSONException e) {
                // A JSON error is marked FAILED and rethrown as an IOException, so callers handle
                // a single exception type.
                state = StorageState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
