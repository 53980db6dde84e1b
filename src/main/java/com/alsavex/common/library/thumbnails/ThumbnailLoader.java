package com.alsavex.common.library.thumbnails;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;

/**
 * Loads video thumbnails off the main thread into (possibly recycled) image views, keeping recent ones in memory.
 */
public class ThumbnailLoader {
    private static final String TAG = "ThumbnailLoader";

    private static final int CACHE_SIZE_BYTES = 8 * 1024 * 1024;

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Shows the thumbnail of {@code videoInfo} in {@code imageView}. The view is tagged with the video's key, and a
     * bitmap loaded later is only set if the view still shows that video.
     */
    public static void load(VideoInfo videoInfo, ImageView imageView) {
        String key = videoInfo.getDocid() != null ? videoInfo.getDocid() : videoInfo.getFilePath();
        imageView.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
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
            cache.put(key, bitmap);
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
