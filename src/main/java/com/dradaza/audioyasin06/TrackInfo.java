/*
 * A plain holder for a server's status: numeric fields start at zero and the title starts empty,
 * which is also what empty() returns.
 */
package com.dradaza.audioyasin06;

/**
 * A stream server's status: whether it is up, its listeners, bitrate and the song it plays.
 */
public class TrackInfo {
    /**
     * empty() hands every caller this one instance, so a change to its public fields is seen by
     * all of them.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero when the server is up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /** The one status that stands for none. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
