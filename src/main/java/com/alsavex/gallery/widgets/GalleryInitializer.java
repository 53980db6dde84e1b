/*
 * Starts the gallery module: gets the shared application context, runs bootstrap setup, subscribes
 * to the media load stream, starts the new media service and creates the new media notification
 * instance. Pending init scripts run from the subscriber's onCompleted, so they wait for the media
 * stream to finish and are not run by this path when it ends with an error.
 */
package com.alsavex.gallery.widgets;

import android.content.Context;
import android.content.Intent;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.MediaLoader;
import com.alsavex.gallery.data.NewMediaService;
import com.alsavex.gallery.init.InitManager;
import com.alsavex.gallery.notification.NewMediaNotification;
import com.alsavex.gallery.utils.AppBootstrap;

import rx.Subscriber;

/**
 * Starts up the gallery module: loads media and starts the new media service.
 */
public class GalleryInitializer {

    public static void start() {
        Context context = CommonApplicationDelegate.getContext();

        AppBootstrap.init(context);
        loadMedia();

        context.startService(new Intent(context, NewMediaService.class));

        // Called only to create the notification singleton; the returned instance is discarded.
        NewMediaNotification.getInstance();
    }

    private static void loadMedia(){
        // The subscriber is raw, so onNext casts each emitted item to DataUtility.DataType; an
        // item of any other type throws ClassCastException.
        MediaLoader.loadMediaObservable().subscribe(new Subscriber() {
            @Override
            public void onNext(Object dataType) {
                onMediaLoaded((DataUtility.DataType)dataType);
            }

            @Override
            public void onCompleted() {
                Logger.logVerbose("GalleryInitializer", "Load media completed. Starting Init scripts.");
                // Runs only after every media item has been emitted; onError does not reach this
                // line.
                InitManager.getInstance().runPendingScripts();
            }

            @Override
            public void onError(Throwable e) {
                Logger.logVerbose("GalleryInitializer", "Load media error: " + e);
            }

            public void onMediaLoaded(DataUtility.DataType dataType) {
                Logger.logVerbose("GalleryInitializer", "Load media onNext: " + dataType);
            }
        });
    }
}
