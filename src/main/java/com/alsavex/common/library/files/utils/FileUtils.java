/*
 * Turns a Uri into a file path. On KitKat and later, document Uris from three known providers are
 * mapped by their document id, and other document Uris give null. Plain content Uris go through
 * the DATA column, file Uris give their own path, and anything else gives null. getDataColumn does
 * every cursor read.
 */
package com.alsavex.common.library.files.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves a content, document or file Uri to a file system path.
 */
public class FileUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";

    /**
     * @return the path of the file behind the uri, or null if it cannot be told.
     */
    public static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
                // Limit 2 keeps any later colons in the path: "primary:Movies/a:b.mp4" gives the
                // external storage directory plus "/Movies/a:b.mp4". Volumes other than primary
                // give null.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if (DOWNLOADS_AUTHORITY.equals(authority)) {
                // A "raw:" id already carries the path after the prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                // Only an all-digit id is treated as a row id in the public downloads table.
                if (!docId.matches("\\d+")) {
                    return null;
                }
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if (MEDIA_AUTHORITY.equals(authority)) {
                String[] split = docId.split(":", 2);
                // Only video documents are looked up: "video:42" queries the MediaStore videos for
                // _ID 42.
                if (!"video".equals(split[0])) {
                    return null;
                }
                return getDataColumn(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        // A content Uri that is not a document is queried directly.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; an empty result gives null.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
