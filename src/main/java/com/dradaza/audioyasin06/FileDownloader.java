/*
 * Queued download intents are handled one at a time on IntentService's worker thread. CANCEL
 * intents are handled at once on the main thread in onStartCommand and are never queued. The two
 * threads share runningUri, cancelled and connection, which are volatile so the copy loop sees a
 * cancel. The body is written to path + ".part" and renamed onto the target only after a complete,
 * uncancelled copy.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL for the running uri is acted on at once.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.dradaza.audioyasin06.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    private volatile String runningUri;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel is ignored when the service is idle or busy with another uri, including one
            // that is queued but not yet started.
            if (uri != null && uri.equals(runningUri)) {
                cancelled = true;
                HttpURLConnection running = connection;
                if (running != null) {
                    // Disconnecting from the main thread makes the worker's blocked connect or
                    // read throw IOException.
                    running.disconnect();
                }
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(path);
        // The success broadcast is built up front so every success path sends the same intent,
        // with the caller's AUTOPLAY echoed back.
        Intent downloaded = result("DOWNLOADED", uri, path)
                .putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        runningUri = uri;
        // Cleared for each download, so an earlier cancel does not carry over.
        cancelled = false;
        send(result("DOWNLOADING", uri, path));
        // An existing target without OVERWRITE is reported DOWNLOADED without any network call,
        // right after the DOWNLOADING broadcast.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            send(downloaded);
            return;
        }
        File part = new File(path + ".part");
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.connect();
            // A cancel that came before the connection was open could not disconnect it.
            if (cancelled) {
                throw new IOException(uri);
            }
            // Only 200 is accepted, so for example 206 or 404 becomes an ERROR whose message
            // includes the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_error_status, connection.getResponseCode(), uri));
            }
            // "audio/mpeg; charset=x" gives "audio/mpeg", and a missing type gives "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(getString(R.string.download_error_type, type, uri));
            }
            // The .part file sits beside the target, so creating the target's folders covers it
            // too.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before every read, so a cancel stops the copy within one
                // 8192-byte buffer.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // A cancel or a failed rename falls through to the code after the try, which sends
            // CANCELLED or ERROR.
            if (!cancelled && part.renameTo(target)) {
                send(downloaded);
                return;
            }
        } catch (IOException e) {
            // An exception caused by a cancel's disconnect is not reported as ERROR. It falls
            // through and is reported as CANCELLED.
            if (!cancelled) {
                part.delete();
                send(result("ERROR", uri, path).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
                return;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every exit, so later cancels for this uri are ignored.
            runningUri = null;
        }
        part.delete();
        // A failed rename without a cancel sends ERROR with no message.
        send(result(cancelled ? "CANCELLED" : "ERROR", uri, path));
    }

    private static Intent result(String name, String uri, String path) {
        // "DOWNLOADED" gives the action PREFIX + "FileDownloader.broadcast.DOWNLOADED". The
        // default category lets receivers match through intent filters.
        return new Intent(PREFIX + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TO_PATH, path);
    }

    private void send(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
