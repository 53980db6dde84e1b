package com.alsavex.common.library.video;

import android.content.Context;
import android.media.AudioManager;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;

/******************************************************************
 File:        VolumeUtils.java
 Description: Volume manipulation utils
 ******************************************************************/

public class VolumeUtils {

    /*******************************************************************
     Name:        ensureMinimumVolume
     Input:       Context c - current context
     Output:      none
     Description: Ensures the volume level is above a minimum
     *******************************************************************/
    public static void ensureMinimumVolume(Context c) {
        AudioManager manager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        float streamVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: with a maximum of 15, a level of 1 gives about 0.067, which is below 0.1. The
        // volume is then raised to (int) 4.5 = 4.
        float volumeFraction = streamVolume / maxVolume;

        if (volumeFraction < 0.1f) {
            int newVolume = (int)(0.3f * maxVolume);
            try {
                // Flags 0 change the volume without showing the system volume UI. A refusal is
                // logged, not thrown.
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            } catch (Exception ex) {
                Logger.logException("VolumeUtils", ex);
            }
        }
    }

    /*******************************************************************
     Name:        setVolumeFraction
     Input:       float fraction - fraction of the maximum volume
     Output:      none
     Description: Sets the volume to a fraction of the maximum volume
     *******************************************************************/
    public static void setVolumeFraction(float fraction) {
            Logger.logVerbose("VolumeUtils", "Setting volume to " + fraction + " of max volume");

        AudioManager manager = (AudioManager)CommonApplicationDelegate.getContext().getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Truncates, so 0.5 with a maximum of 15 gives 7. The fraction is not range-checked here.
        int newVolume = (int)(fraction * maxVolume);
        try {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        } catch (Exception ex) {
            Logger.logException("VolumeUtils", ex);
        }
    }
}
