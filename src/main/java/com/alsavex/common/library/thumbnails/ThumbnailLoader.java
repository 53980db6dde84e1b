package com.alsavex.common.library.thumbnails;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;

/**
 * Loads video thumbnails off the main thread into (possibly recycled) image views.
 */
public class ThumbnailLoader {
    private static final String TAG = "ThumbnailLoader";

    /**
     * Shows the thumbnail of {@code videoInfo} in {@code imageView}. The view is tagged with the video's key, and a
     * bitmap loaded later is only set if the view still shows that video.
     */
    public static void load(VideoInfo videoInfo, ImageView imageView) {
        String key = videoInfo.getDocid() != null ? videoInfo.getDocid() : videoInfo.getFilePath();
        imageView.setTag(key);
        new LoadTask(key, videoInfo.getFilePath(), imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String key;
        private final String filePath;
        private final ImageView imageView;

        LoadTask(String key, String filePath, ImageView imageView) {
            this.key = key;
            this.filePath = filePath;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                Logger.logVerbose(TAG, "No thumbnail for: " + filePath);
                return null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && key.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
