/*
 * Init script, registered by InitManager under 103206, that clears both SuggestedMedia instances
 * and then reloads all media from MediaStore, so the reload runs against emptied suggestion data.
 */
package com.alsavex.gallery.init;

import android.content.Context;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.database.MediaLoader;
import com.alsavex.gallery.tags.SuggestedMedia;

public class SuggestedTagsScript implements InitManager.InitScript {
    @Override
    public void run() {
        Context context = CommonApplicationDelegate.getContext();
        SuggestedMedia.getInstance(context).reset();
        SuggestedMedia.getExtraInstance(context).reset();
        MediaLoader.loadAllMediaFromMediaStore();
    }
}
