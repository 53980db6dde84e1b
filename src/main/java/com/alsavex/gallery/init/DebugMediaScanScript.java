/*
 * Init script that logs its run and then reloads all media from MediaStore; InitManager registers
 * it under 104137 only in player-only mode.
 */
package com.alsavex.gallery.init;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.MediaLoader;

public class DebugMediaScanScript implements InitManager.InitScript {
    @Override
    public void run() {
        Logger.logVerbose("InitScript_104137", "running InitScript_104137");
        MediaLoader.loadAllMediaFromMediaStore();
    }
}
