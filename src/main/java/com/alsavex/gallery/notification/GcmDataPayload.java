/*
 * Holds the decoded JSON of a push message. type picks how AppGcmListenerService handles it:
 * appUpgradeData is read for UPGRADE and message for NOTIFICATION.
 */
package com.alsavex.gallery.notification;

import android.support.annotation.Keep;

import com.alsavex.gallery.upgrade.AppUpgradeData;

@Keep
public class GcmDataPayload {
    public enum Type {
        UPGRADE,
        NOTIFICATION
    }

    public Type type;
    public AppUpgradeData appUpgradeData;
    public String message;

    /**
     * A no-argument constructor lets the JSON mapper create the object before setting its fields.
     */
    public GcmDataPayload() {}

    public GcmDataPayload(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "GcmDataPayload{" +
                "type=" + type +
                ", appUpgradeData=" + appUpgradeData +
                ", message='" + message + '\'' +
                '}';
    }
}
