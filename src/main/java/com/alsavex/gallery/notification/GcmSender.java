/*
 * Declares only a package-private enum with two message kinds.
 */
package com.alsavex.gallery.notification;

public class GcmSender {
    enum MessageType {
        APP_UPGRADE,
        USER_NOTIFICATION
    }
}
