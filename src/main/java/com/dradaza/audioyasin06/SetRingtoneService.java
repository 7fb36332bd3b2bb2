/*
 * Handles each request on the IntentService worker thread. onHandleIntent opens the sound through
 * open and hands the stream to store. store writes a copy into shared media storage and returns
 * its MediaStore uri, which then becomes the system default for the requested type. One reply
 * broadcast, limited to this package, goes out after the attempt; its action becomes the error
 * action if opening, copying or inserting throws an IOException or RuntimeException.
 */
package com.dradaza.audioyasin06;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE: RingtoneManager's
 * 1, 2 or 4): copies it to public storage, adds it to MediaStore as that kind of sound and sets it
 * as the default. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action is this prefix plus a short name, so senders and receivers must build
     * them the same way.
     */
    private static final String PREFIX = "com.dradaza.audioyasin06.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without RINGTONE_TYPE sets the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply is built before the work, so the error path only swaps the action and adds a
        // message; RINGTONE_TYPE goes back either way.
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type).setPackage(getPackageName());
        // try-with-resources closes the source stream whether store succeeds or fails. A null item
        // throws a NullPointerException inside open, which is caught here as a RuntimeException
        // and reported.
        try (InputStream in = open(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null" instead of a null extra.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result);
    }

    /** The sound: a bundled asset under the folder, a web address, or a file by its path or uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder prefixes the asset path, e.g. folder "Audio185141" and uri
            // "tone_1.ogg" open "Audio185141/tone_1.ogg"; a null or empty folder uses the uri as
            // the whole asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasWebUri()) {
            return new URL(item.uri).openStream();
        }
        // A leading slash marks a plain file path; anything else is parsed as a uri for the
        // content resolver.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        InputStream in = getContentResolver().openInputStream(Uri.parse(item.uri));
        // openInputStream can return null, which is turned into an IOException carrying the uri so
        // the caller reports an error.
        if (in == null) {
            throw new IOException(item.uri);
        }
        return in;
    }

    /** Copies the sound into the type's public folder and MediaStore; returns its MediaStore uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than alarm or notification goes to the ringtones folder, matching the
        // ringtone default above.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Keeps the last path segment, e.g. "sounds/tone_1.ogg" gives "tone_1.ogg"; a uri without
        // a slash is used whole because lastIndexOf returns -1 and -1 + 1 is 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only a .ogg suffix is typed as Ogg; every other name is declared MPEG audio.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
        // For type 1, 2 or 4 exactly one of these three flags is true; any other type sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // From Android 10 on, the row is inserted first and the bytes are written through its uri,
        // with RELATIVE_PATH choosing the public folder. Older versions write the file directly
        // and register its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            // A null insert result stops the work before anything is copied.
            if (uri == null) {
                throw new IOException(name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        // mkdirs creates the public folder if it is missing; FileOutputStream replaces any file of
        // the same name.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // DATA ties the new MediaStore row to the file just written, and getContentUriForPath
        // picks the audio table for that path.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here, because the
        // callers own them.
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}
