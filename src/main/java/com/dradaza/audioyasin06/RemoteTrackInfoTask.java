/*
 * Asks the host of a stream's uri for its status page, strips the HTML tags and parses the seven
 * values into a TrackInfo. doInBackground keeps the uri and an error code in fields. onPostExecute
 * then calls handleTrackInfo on success, or handleTrackInfoNotFound with the uri and the code on
 * failure.
 */
package com.dradaza.audioyasin06;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a SHOUTcast server's status page, /7.html on the stream's host: seven comma-separated
 * values, current listeners, status, peak listeners, max listeners, unique listeners, bitrate and
 * song title.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    /** The page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    interface Listener {
        void handleTrackInfo(TrackInfo trackInfo);

        void handleTrackInfoNotFound(String uri, int errorCode);
    }

    private final Listener listener;
    private String uri;
    /**
     * Stays 0 on success. It is set to ERROR_FETCH or ERROR_NOT_STATUS_PAGE only when the result
     * is null.
     */
    private int errorCode;

    RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // Keeps the stream's scheme, host and port and replaces the path. A uri without a port
            // gives getPort() -1, which the URL constructor takes as the default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server answers a browser with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // Any IOException here, including an error status reported by getInputStream,
                // becomes ERROR_FETCH.
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        // The limit of 7 keeps commas inside the song title. For example,
        // "12,1,30,100,9,128,Artist - Song, Live" gives bitrate 128 and title "Artist - Song,
        // Live". Fewer than seven values fail below.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            // A non-number among the first six values, or too few values, marks the page as not a
            // status page.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.streamTitle = values[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            listener.handleTrackInfo(trackInfo);
        } else {
            listener.handleTrackInfoNotFound(uri, errorCode);
        }
    }
}
