/*
 * Tracks each uri's CacheState, progress, file path and downloaded flag in insertion order. The
 * same binary format serves both the cache file and parcels. Setters create an entry on first use,
 * while getters never do and fall back to CacheItem.empty(). Only setStatus notifies the listener,
 * so progress, path and downloaded changes are silent.
 */
package com.dradaza.audioyasin06;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradaza.audioyasin06.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache in memory, keyed by uri; its files are in the app's cache folder.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    /** Stands for no cache; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write() emits entries in the order they were first
     * set and read() rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * A single listener; setListener(null) stops notifications. It is neither written by write()
     * nor restored from a parcel.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry, made when the uri has none. */
    private CacheItem entry(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String file) {
        CacheItem item = items.get(file);
        // An unknown uri gets CacheItem.empty() and no entry is added, so hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Resolved on every call from the application context's cache directory plus "audio";
        // nothing here creates the folder.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String file, int progress) {
        entry(file).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String file, int progress, CacheState status) {
        // Progress is stored first, so a listener reacting to the status change already sees the
        // new progress.
        setProgress(file, progress);
        setStatus(file, status);
    }

    @Override
    public void setStatus(String file, CacheState status) {
        entry(file).state = status;
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    }

    @Override
    public void setPath(String file, String path) {
        entry(file).path = path;
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {
        entry(file).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String file) {
        return items.containsKey(file);
    }

    @Override
    public boolean isCached(String filename) {
        return getItem(filename).downloaded;
    }

    @Override
    public CacheState getStatus(String filename) {
        return getItem(filename).state;
    }

    @Override
    public String getPath(String filename) {
        return getItem(filename).path;
    }

    @Override
    public String getFileName(String filename) {
        // Only the last path segment; for example, a path ending in "/audio/1a2b.mp3" gives
        // "1a2b.mp3".
        return new File(getPath(filename)).getName();
    }

    /** A name made from the uri's hash, keeping the extension of its last path segment. */
    @Override
    public String generatePath(String filename) {
        String name = filename.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return new File(getCacheDirectory(), Integer.toHexString(filename.hashCode()) + extension).getPath();
    }

    /** Writes the entries; read back by read(). */
    void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry the key, state name, progress, path and
        // downloaded flag; read() consumes them in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            // writeUTF rejects null and strings over 65535 encoded bytes, so every saved entry
            // needs a non-null state and path of bounded length.
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            // Goes through entry(), so a duplicate key overwrites the earlier fields in place and
            // keeps its first position.
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The entries as write() writes them. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The binary form is built in memory and sent as one byte array. An IOException, such as
        // UTFDataFormatException for an over-long string, is rethrown unchecked because
        // writeToParcel cannot throw checked exceptions.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    /**
     * Rebuilds a new map from the byte array through read(); the listener is not carried over, so
     * the copy starts without one.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
