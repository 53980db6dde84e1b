/*
 * Listens for the system headset-plug broadcast once register has been called, and turns its
 * "state" extra into onPlugged or onUnplugged calls on the listener given at construction.
 * register and unregister wrap the context calls; unregister on a context the receiver was never
 * registered with throws IllegalArgumentException.
 */
package com.alsavex.common.library.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alsavex.common.library.Logger;

/**
 * Tells its listener when a headset is plugged in or out. The sticky broadcast delivered on registration is ignored,
 * so only real changes are reported.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetReceiver";

    public interface HeadsetListener {
        void onPlugged();

        void onUnplugged();
    }

    private final HeadsetListener listener;

    public HeadsetReceiver(HeadsetListener listener) {
        this.listener = listener;
    }

    public static void register(Context context, HeadsetReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public static void unregister(Context context, HeadsetReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        // The default is -1 when the extra is missing; any value other than 1 or 0 is only logged.
        int state = intent.getIntExtra("state", -1);
        Logger.logVerbose(TAG, "Headset state: " + state);
        if (state == 1) {
            listener.onPlugged();
        } else if (state == 0) {
            listener.onUnplugged();
        }
    }
}
