/*
 * A content provider registered under the "media" authority for tests. insert records the values
 * and hands back a numeric id, and openFile maps that id to a file in the cache directory. Code
 * that inserts a row and then writes through the returned Uri therefore leaves bytes a test can
 * read back with file(uri). Queries, type lookups, deletes and updates do nothing.
 */
package com.dradaza.audioyasin06;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for tests: keeps the rows inserted and a file for each.
 */
public class MediaStoreFixture extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    static MediaStoreFixture install() {
        // Registering under "media", the MediaStore authority, sends the app's media Uris to this
        // provider.
        return Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
    }

    File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // Ids are the list size after adding, so they run 1, 2, 3 and are never reused, because
        // rows only grow.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the mode string into flags. A read-only open of an id that was never
        // written has no file and throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
