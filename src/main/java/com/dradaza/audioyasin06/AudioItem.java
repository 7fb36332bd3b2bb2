/*
 * Describes one playable track by its uri, source type and display text, and carries it between
 * components as a Parcelable. The source type decides how the track is opened and whether it
 * counts as a download. Two items are compared by source type and uri only, so titles and tags
 * play no part in whether they are the same sound.
 */
package com.dradaza.audioyasin06;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; each is named by its string in the _track_types arrays.
     */
    public enum SourceType {
        /**
         * Each constant keeps the lower-case string that fromTypeName matches against, which
         * differs from its enum name().
         */
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist");

        public final String typeName;

        SourceType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a _track_types string names; an unknown string is a bundled asset.
         */
        public static SourceType fromTypeName(String typeName) {
            for (SourceType type : values()) {
                if (type.typeName.equals(typeName)) {
                    return type;
                }
            }
            // No match gives ASSET, for example "video". A null name also gives ASSET, because
            // equals with null is false.
            return ASSET;
        }
    }

    /**
     * Every empty() call shares this one object, so its public fields must be left unchanged.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public String title;
    public String description;
    /**
     * The constructor never sets artist, album or year, so they stay empty until a caller assigns
     * them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /**
     * The one item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /**
     * A remote audio file, which the download cache can store.
     */
    public boolean isDownloadable() {
        // Only FILE items with an http or https uri qualify, so a STREAM with a web uri is never
        // downloadable.
        return sourceType == SourceType.FILE && hasWebUri();
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same source and uri, so the same sound.
     */
    public boolean isSameTrack(AudioItem other) {
        // Two null uris match. "a.mp3" as FILE and "a.mp3" as ASSET do not match, because the
        // source types differ.
        return other != null && sourceType == other.sourceType
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // This is true for the same reference, including two nulls. A null first item with a
        // non-null second gives false.
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // type, artist, album, year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // This writes name(), not typeName, because the reader calls valueOf. sourceType must be
        // non-null here.
        dest.writeString(sourceType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    SourceType.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
