/*
 * Content provider whose only active behaviour is in openFile, where a file request becomes a
 * widget update report carrying a frame number taken from the URI; no file is ever served, and the
 * other operations return null or zero.
 */
package com.draravio.musicvu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class BitmapProvider extends ContentProvider {
    private UriMatcher uriMatcher;

    public boolean onCreate() {
        // Any single path segment matches code 1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.draravio.musicvu.provider", "*", 1);
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int frameNumber;
        try {
            // A URI ending in 17 gives frame 17; a non-numeric or missing last segment falls back
            // to 0.
            frameNumber = Integer.parseInt(uri.getLastPathSegment());
        } catch (Exception e) {
            frameNumber = 0;
        }
        MusicVUAppWidgetProvider.trackUpdate(-2, frameNumber);
        // From API level 28 the method throws instead of returning null; either way the caller
        // gets no descriptor.
        if (Build.VERSION.SDK_INT >= 28) {
            throw new FileNotFoundException("This exception can safely be ignored");
        }
        return null;
    }
}
