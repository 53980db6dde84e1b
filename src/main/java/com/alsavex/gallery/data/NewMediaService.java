/*
 * Watches the external video and image MediaStore tables while the service runs and reacts to
 * their changes. onStartCommand registers one observer per table, and onDestroy unregisters them.
 * Image changes trigger a tag refresh through TagsBinderHolder unless the app is in player-only
 * mode. Video changes start a background task that first refreshes the location and then scans
 * MediaStore for new videos.
 */
package com.alsavex.gallery.data;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.common.library.tags.TagsBinderHolder;

/**
 * Service which will listen to new videos / images added to camera roll while the app is running
 */
public class NewMediaService extends Service {
    public static final String TAG = NewMediaService.class.getSimpleName();

    /**
     * Null until the first onStartCommand; the null checks there keep repeated starts from
     * registering a second observer.
     */
    VideoObserver videoObserver;
    ImageObserver imageObserver;

    public NewMediaService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set observer for new videos
        if (videoObserver == null) {
            videoObserver = new VideoObserver();
            // With notifyForDescendants false, only notifications on this exact URI are delivered
            // here.
            getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
        }

        // Set observer for new images
        if (imageObserver == null) {
            imageObserver = new ImageObserver();
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Either observer may still be null if onStartCommand never ran, hence the checks.
        if (videoObserver != null) {
            getContentResolver().unregisterContentObserver(videoObserver);
        }
        if (imageObserver != null) {
            getContentResolver().unregisterContentObserver(imageObserver);
        }
        super.onDestroy();
    }


    // Class to handle any change in gallery:
    private class ImageObserver extends ContentObserver {

        public ImageObserver() {
            // A main-looper Handler makes onChange run on the UI thread.
            super (new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // In player-only mode image changes are ignored entirely.
            if (!CommonApplicationDelegate.getInstance().playerOnly) {
                // auto refresh
                Logger.logVerbose(TAG, "Media Changed (Image) " + uri.toString());

                TagsBinderHolder.getBinder().refresh();
            }
        }
    }

    // Class to handle any change in gallery:
    private class VideoObserver extends ContentObserver {

        public VideoObserver() {
            super (new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // This runs on the main thread, so the scan is moved into an AsyncTask; each change
            // notification starts a new task.
            Logger.logVerbose(TAG, "Media Changed (Video) " + uri.toString());

            new AsyncTask<String, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(String... params) {
                    return scanVideos(params);
                }

                @Override
                protected void onPostExecute(Boolean scanStatus) {
                    onScanFinished(scanStatus);
                }

                protected Boolean scanVideos(String... params) {
                    // The location is refreshed before the scan, on the same background thread.
                    LocationHandler.getInstance().refreshLocation();
                    DataUtility.scanNewVideosFromMediaStore(NewMediaService.this);
                    return null;
                }

                protected void onScanFinished(Boolean scanStatus) {
                    super.onPostExecute(scanStatus);
                }
            }.execute();
        }
    }
}
