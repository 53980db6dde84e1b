/*
 * Builds and creates, through FileUtils, the folder <external
 * storage>/<label>/Media/<label>-Videos, returning null when it cannot be created.
 */
package com.alsavex.common.library;

import android.content.Context;

public class MediaFolders {
    public static String getMediaDirectory() {
        Context context = CommonApplicationDelegate.getContext();
        String folder = "Media/" + context.getString(context.getApplicationInfo().labelRes) + "-Videos";
        return FileUtils.getInstance(context).getOrCreateDirectory(folder);
    }
}
