/*
 * Init script, registered by InitManager under 102118, that loads every stored VideoInfo, applies
 * three date fixes to each and writes each one back. It counts fixes per date field and logs the
 * totals verbosely. It logs them again as an error when any field was fixed.
 */
package com.alsavex.gallery.init;

import android.content.Context;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;

import java.util.Collection;

public class VideoInfoCompatScript implements InitManager.InitScript {
    private static ScriptHelper helper = new ScriptHelper();

    private Context context;

    VideoInfoCompatScript(Context context) {
        // Keeps the application context rather than the caller's.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        Collection<VideoInfo> videoInfos = VideoInfoStore.getInstance(context).getAllVideoInfos();
        VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(context);

        int numDateTakenFixes = 0;
        int numDateAddedFixes = 0;
        int numDateModifiedFixes = 0;

        for (VideoInfo videoInfo : videoInfos) {
            // A single video can be counted in all three totals; each fix method's return value
            // decides whether it counts as a fix.
            if (videoInfo.fixDateTakenMillis()) {
                numDateTakenFixes++;
            }

            if (videoInfo.fixDateAddedMillis()) {
                numDateAddedFixes++;
            }

            if (videoInfo.fixDateModifiedMillis()) {
                numDateModifiedFixes++;
            }

            // Every video is written back, whether or not any fix applied.
            videoInfoStore.updateVideoInfo(videoInfo, true);
        }

        String logMsg = "Fixed VideoInfo compatibility. "
                + "numDateTakenFixes: " + numDateTakenFixes + ", "
                + "numDateAddedFixes: " + numDateAddedFixes + ", "
                + "numDateModifiedFixes: " + numDateModifiedFixes;
        Logger.logVerbose("InitScript_102118", logMsg);

        // Also log this as an error if anything was fixed
        if (numDateTakenFixes + numDateAddedFixes + numDateModifiedFixes > 0) {
            Logger.logError("InitScript_102118", logMsg);
        }

    }

    public static class ScriptHelper {
        private ScriptHelper() {

        }
    }
}
