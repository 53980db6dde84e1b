/*
 * Init script that logs its run and then reloads all media from MediaStore; InitManager registers
 * it under 104139 when not in player-only mode.
 */
package com.alsavex.gallery.init;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.MediaLoader;

public class MediaScanScript implements InitManager.InitScript {
    @Override
    public void run() {
        Logger.logVerbose("InitScript_104139", "running InitScript_104139");
        MediaLoader.loadAllMediaFromMediaStore();
    }
}
