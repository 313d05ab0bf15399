/*
 * Stand-in for the content provider of the calling app (com.ss.android.ugc.boom), another program
 * that can't be had here. It serves only what the wallpaper service calls, and only what whoever
 * runs it gives it: video files for video_path and fall_back_video_path, the values that getType
 * answers for video_width, video_height and source. It keeps and prints each set_wp_result.
 */
package com.ss.android.ugc.boom.wallpapercaller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallPaperCallerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.ss.android.ugc.boom.wallpapercaller";

    /** Every set_wp_result received, in order: result, source and message. */
    public final List<ContentValues> results = new ArrayList<>();
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    /** Serves a file under a path such as video_path. */
    public void serveFile(String path, File file) {
        files.put(path, file);
    }

    /** Serves the value that getType answers for a path such as source. */
    public void serveType(String path, String value) {
        types.put(path, value);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("set_wp_result".equals(uri.getLastPathSegment())) {
            results.add(new ContentValues(values));
            System.out.println("set_wp_result: " + values);
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
