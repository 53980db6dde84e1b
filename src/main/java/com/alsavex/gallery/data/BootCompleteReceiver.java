/*
 * On a broadcast, starts NewMediaService so its media observers get registered, then asks
 * GcmTaskServiceImpl to schedule its registered periodic tasks; the receiver keeps no state
 * between broadcasts.
 */
package com.alsavex.gallery.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsavex.common.library.Logger;

/**
 * BroadcastReceiver to handle boot completed.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("BootCompleteReceiver", "BootCompleteReceiver onReceive ");

        Logger.logDebug("BootCompleteReceiver", "Starting NewMediaService");
        context.startService(new Intent(context, NewMediaService.class));

        Logger.logDebug("BootCompleteReceiver", "Schedule Periodic Tasks");
        // Only tasks already in GcmTaskServiceImpl's static map at this point get scheduled.
        GcmTaskServiceImpl.scheduleAll();
    }
}
