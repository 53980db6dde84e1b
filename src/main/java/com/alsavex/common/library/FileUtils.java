/*
 * Supplies file helpers: an existence check, extraction of a file name, resolution of a Uri to a
 * filesystem path, and a shared instance that creates folders under external storage named after
 * the app's label. The shared instance takes its context from CommonApplicationDelegate, not from
 * the argument, and caches the label once in its constructor. getOrCreateDirectory uses that label
 * for every path it builds.
 */
package com.alsavex.common.library;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    private Context context;
    private String appName;
    private static FileUtils instance;

    public static synchronized FileUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FileUtils(CommonApplicationDelegate.getContext());
        }
        return instance;
    }

    private FileUtils(Context context) {
        this.context = context.getApplicationContext();
        // Requires the manifest label to be a string resource. Its text becomes the top folder
        // name under external storage.
        this.appName = this.context.getString(this.context.getApplicationInfo().labelRes);
    }

    public static boolean fileExists(String filePath) {
        if (filePath == null) {
            return false;
        }

        File f = new File(filePath);
        // exists() is also true for directories, so a directory path returns true.
        if (f.exists()) {
            return true;
        }

        return false;
    }

    public String getOrCreateDirectory(String path) {
        // For example, with the label "Player" and the path "Media/Player-Videos", this resolves
        // to <external storage>/Player/Media/Player-Videos.
        File dir = new File(Environment.getExternalStorageDirectory(), appName + "/" + path);
        // An existing directory is returned without calling mkdirs. Null is returned only when the
        // directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.reportError("FileUtils", "failed to create directory");
            return null;
        }

        return dir.getAbsolutePath();
    }

    public static String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    public static String getPath(Uri uri) {
        Context context = CommonApplicationDelegate.getContext();
        String path = null;

        // Any exception from the library resolver gives null, without falling back to the raw Uri
        // path.
        try {
            path = com.alsavex.common.library.files.utils.FileUtils.getPath(context, uri);
        }
        catch(Exception e) {
            Logger.logErrorWithThrowable("FileUtils", "getPath error: " + uri, e);
            return null;
        }

        if (path != null) {
            return path;
        }

        // When the resolver returns null, the Uri's own path component is used instead; for a file
        // Uri this is the filesystem path.
        return uri.getPath();
    }
}
