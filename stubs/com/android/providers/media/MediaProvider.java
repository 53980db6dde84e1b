// Stand-in for Android's MediaStore provider (authority "media"; Robolectric has none): serves the video files found
// under one folder (system property "media.root", searched recursively) as MediaStore.Video rows computed from each file.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {
    public static final String ROOT_PROPERTY = "media.root";

    // "column=?" is the only selection form the callers use.
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("3gpp", "video/3gpp");
        MIME_TYPES.put("3g2", "video/3gpp2");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("avi", "video/avi");
        MIME_TYPES.put("ts", "video/mp2ts");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("flv", "video/x-flv");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String selectColumn = null;
        if (selection != null) {
            Matcher matcher = SELECTION.matcher(selection);
            if (!matcher.matches()) {
                // Only a single column=? test is accepted here, and anything else throws; the real
                // MediaProvider passes the selection to its SQLite query as a WHERE clause.
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            selectColumn = matcher.group(1);
        }

        List<String> segments = uri.getPathSegments();
        String uriId = segments.size() > 3 ? segments.get(3) : null;

        List<File> files = new ArrayList<>();
        String root = System.getProperty(ROOT_PROPERTY);
        if (root != null && segments.size() > 1 && "video".equals(segments.get(1))) {
            findVideos(new File(root), files);
        }
        Collections.sort(files);

        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            if (uriId != null && !uriId.equals(String.valueOf(column(MediaStore.Video.Media._ID, file)))) {
                continue;
            }
            if (selectColumn != null && !selectionArgs[0].equals(String.valueOf(column(selectColumn, file)))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(projection[i], file);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void findVideos(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findVideos(child, files);
            } else if (mimeType(child) != null) {
                files.add(child);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName();
        return MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
    }

    private static Object column(String column, File file) {
        switch (column) {
            case MediaStore.Video.Media._ID:
                // The _ID here is a hash of the absolute path, whereas the real provider uses the
                // row id from its database.
                return (long) (file.getAbsolutePath().hashCode() & 0x7fffffff);
            case MediaStore.Video.Media.DATA:
                return file.getAbsolutePath();
            case MediaStore.Video.Media.BUCKET_DISPLAY_NAME:
                return file.getAbsoluteFile().getParentFile().getName();
            case MediaStore.Video.Media.DATE_MODIFIED:
            case MediaStore.Video.Media.DATE_ADDED:
                return file.lastModified() / 1000L;
            case MediaStore.Video.Media.DATE_TAKEN:
                return file.lastModified();
            case MediaStore.Video.Media.LATITUDE:
            case MediaStore.Video.Media.LONGITUDE:
                // Not read from the file here (no location).
                return null;
            default:
                throw new IllegalArgumentException("Unknown column: " + column);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the real provider returns a MIME type for the media
        // URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused here, while the real provider accepts insert, update and delete on
        // its media URIs.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }
}
