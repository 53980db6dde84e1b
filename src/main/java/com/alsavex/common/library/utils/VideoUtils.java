/*
 * Probes video files for size, rotation, duration and title, decides whether the platform media
 * player can play a file, and tallies format and codec statistics. fillMetadata reads metadata
 * with the ijk player when it is available and falls back to MediaMetadataRetriever for anything
 * still missing. It then writes rotation-adjusted values into a VideoInfo and feeds each ijk
 * result into a MetadataStats. MetadataStats saves its counts as JSON in app preferences through
 * commit, and logAndReset later reports the stored counts as tracker events and clears them.
 */
package com.alsavex.common.library.utils;

import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoUtils {

    public static void fillMetadata(VideoInfo videoInfo, MetadataStats stats) {
        String TAG = "VideoUtils";
        // These defaults stay when the path is empty or both probes fail: a 1x1 size, rotation 0,
        // duration 0 and a null title.
        int width = 1, height = 1, rotate = 0;
        long duration = 0;
        String title = null;

        boolean hasDimensions = false;
        if (!videoInfo.filePath.isEmpty()) {
            boolean ijkSuccess = false;
            if (CommonApplicationDelegate.getInstance().ijkAvailable) {
                try {
                    IjkMediaMeta ijkMediaMeta = IjkMediaMeta.parse(IjkMediaPlayer.readMediaMeta(videoInfo.filePath, false));
                    width = ijkMediaMeta.mVideoStream.mWidth;
                    height = ijkMediaMeta.mVideoStream.mHeight;
                    rotate = ijkMediaMeta.mVideoStream.mRotate;
                    // ijk reports duration in microseconds; dividing by 1000 gives milliseconds,
                    // matching the fallback below.
                    duration = ijkMediaMeta.mDurationUS / 1000L;
                    title = ijkMediaMeta.mTitle;
                    // A width or height of zero or less counts as missing, so the fallback below
                    // replaces all three size values.
                    hasDimensions = width > 0 && height > 0;

                    if (!hasDimensions) {
                        Logger.logException(TAG, new Exception("Could not find width, height for file: " + videoInfo.filePath));
                    }

                    if (duration == 0) {
                        Logger.logException(TAG, new Exception("Could not find duration for file: " + videoInfo.filePath));
                    }

                    // Only files that ijk parsed reach the statistics; files handled only by the
                    // fallback are not counted.
                    stats.accumulate(ijkMediaMeta);

                    // Set only after every step above has run. An exception anywhere leaves it
                    // false and forces the fallback, even if some fields were already assigned.
                    ijkSuccess = true;
                } catch (Throwable e) {
                    Logger.logErrorWithThrowable(TAG, "Error: from IjkMediaMeta for file: " + videoInfo.filePath, e);
                }
            }

            // fall back to MediaMetadataRetriever if ijk failed or left values missing
            if (!ijkSuccess || !hasDimensions || duration == 0) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(videoInfo.filePath);

                    // extractMetadata returns null for an absent key, so parseInt throws and the
                    // catch logs it; values assigned before the failure are kept.
                    if (!hasDimensions) {
                        width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        rotate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    }

                    if (duration == 0) {
                        duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    }

                    // A title from ijk is kept; only a missing one is taken from the retriever.
                    if (title == null) {
                        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    }
                } catch (Exception e) {
                    Logger.logErrorWithThrowable(TAG, "Error: from MediaMetadataRetriever for file: " + videoInfo.filePath, e);
                } finally {
                    try {
                        // Runs in finally, so the retriever is released whether or not extraction
                        // failed.
                        retriever.release();
                    } catch (java.io.IOException e) {
                        Logger.logErrorWithThrowable(TAG, "Error releasing MediaMetadataRetriever", e);
                    }
                }
            }
        }

        Logger.logVerbose(TAG, "size of " + videoInfo.filePath + ": (" + width + ", " + height + "), rotation: " + rotate + ", title: " + title);

        Point rotationAdjustedSize = new Point();

        // no swap needed for 0 or 180 rotation
        if (rotate == 0 || rotate == 180) {
            rotationAdjustedSize.x = width;
            rotationAdjustedSize.y = height;
        } else {
            // any other rotation: swap width and height
            rotationAdjustedSize.x = height;
            rotationAdjustedSize.y = width;
        }
        Logger.logDebug(TAG, "Rotation adjusted size computed for " + videoInfo.filePath + ". Dimensions: X : " + rotationAdjustedSize.x + " Y : " + rotationAdjustedSize.y);
        // For example, a 1920x1080 stream with rotation 90 is stored as 1080x1920, while rotate
        // keeps 90.
        videoInfo.width = rotationAdjustedSize.x;
        videoInfo.height = rotationAdjustedSize.y;
        videoInfo.rotate = rotate;
        // Milliseconds narrowed to int, which holds durations up to about 24 days.
        videoInfo.duration = (int)duration;
        videoInfo.title = title;
    }

    /**
     * Returns true without probing when ijk is unavailable, and false when the pref_key_ijkplayer
     * preference is set. Otherwise the result comes from probing the file's metadata.
     */
    public static boolean canUseAndroidPlayer(String filePath) {
        if (!CommonApplicationDelegate.getInstance().ijkAvailable) {
            return true;
        }
        if (AppPreferences.getInstance(null).getBoolean("pref_key_ijkplayer", false)) {
            return false;
        }

        Bundle metaData = IjkMediaPlayer.readMediaMeta(filePath, true);
        IjkMediaMeta ijkMeta = IjkMediaMeta.parse(metaData);

        Logger.logVerbose("VideoUtils", "file: " + filePath + ", mediaMeta: " + metaData);

        return isAndroidPlayerCompatible(ijkMeta);
    }

    /**
     * Accepts only a format name containing "mp4", h264 video, aac audio or no audio, and exactly
     * one video stream plus one stream for audio when audio is present. For example, an mp4 with
     * h264, aac and a subtitle track has 3 streams against 2 expected and is rejected. Any
     * exception, such as a missing video stream, also gives false.
     */
    private static boolean isAndroidPlayerCompatible(IjkMediaMeta ijkMeta) {
        boolean result = false;
        try {
            if (!ijkMeta.mFormat.contains("mp4")) {
                Logger.logVerbose("VideoUtils", "canUseAndroidMediaPlayer: format not mp4. format: " + ijkMeta.mFormat);
            } else if (!ijkMeta.mVideoStream.mCodecName.equals("h264")) {
                Logger.logVerbose("VideoUtils", "canUseAndroidMediaPlayer: video codec not h264. codec: " + ijkMeta.mVideoStream.mCodecName);
            } else if (ijkMeta.mAudioStream != null && !ijkMeta.mAudioStream.mCodecName.equals("aac")) {
                Logger.logVerbose("VideoUtils", "canUseAndroidMediaPlayer: audio codec not aac. codec: " + ijkMeta.mAudioStream.mCodecName);
            } else {
                int desiredNumStreams = ((ijkMeta.mAudioStream == null) ? 0 : 1) + 1;
                if (ijkMeta.mStreams.size() != desiredNumStreams) {
                    Logger.logVerbose("VideoUtils", "canUseAndroidMediaPlayer: number of streams != desiredNumStreams. num_streams: " + ijkMeta.mStreams.size() + ", desiredNumStreams: " + desiredNumStreams);
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("VideoUtils", "canUseAndroidMediaPlayer", e);
        }
        return result;
    }

    /**
     * Counts files by container format, video codec, audio codec and stream count, plus how many
     * passed or failed the platform-player check. Instances are summed with merge and saved as
     * JSON under one preference key.
     */
    public static class MetadataStats {
        Map<String, Integer> formatCounts;
        Map<String, Integer> videoCodecCounts;
        Map<String, Integer> audioCodecCounts;
        Map<Integer, Integer> streamCounts;
        /**
         * Only accumulate calls that ran to the end raise these. Their sum decides whether commit
         * saves and whether logAndReset reports.
         */
        int canUseCount;
        int cannotUseCount;
        public MetadataStats() {
            this.canUseCount = 0;
            this.cannotUseCount = 0;
            this.formatCounts = new HashMap<>();
            this.videoCodecCounts = new HashMap<>();
            this.audioCodecCounts = new HashMap<>();
            this.streamCounts = new HashMap<>();
        }

        /**
         * Returns null when serialization fails, in which case commit passes null as the
         * preference value.
         */
        private String toJson() {
            String json;
            try {
                json = JsonMapper.getMapper().writeValueAsString(this);
            } catch (Exception e) {
                json = null;
                Logger.logErrorWithThrowable("VideoUtils", "Failure while writing MetadataStats to prefs.", e);
            }
            return json;
        }

        /**
         * Adds the previously stored counts into this instance before saving, so the saved JSON
         * holds the total across runs; this instance's own counts change as a result.
         */
        public void commit() {
            try {
                // check if there are older stats from previous runs.
                MetadataStats stats = load();
                merge(stats);
                if (canUseCount + cannotUseCount > 0) {
                    // Only store stats when there is something to store.
                    AppPreferences.getInstance(null).setString("PREFS_METADATA_STATS_KEY", toJson());
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable("VideoUtils", "Exception while commit stats. Should not happend.", e);
            }
        }

        /**
         * Returns null when nothing is stored or the stored JSON can't be parsed. An unparseable
         * value is cleared so later loads skip it.
         */
        private static MetadataStats load() {
            MetadataStats stats;
            String statsJson =  AppPreferences.getInstance(null).getString("PREFS_METADATA_STATS_KEY", null);
            if (statsJson != null) {
                try {
                    stats = JsonMapper.getMapper().readValue(statsJson, MetadataStats.class);
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("VideoUtils", "Failure while reading MetadataStats from prefs.", e);
                    AppPreferences.getInstance(null).setString("PREFS_METADATA_STATS_KEY", null);
                    stats = null;
                }
            } else {
                stats = null;
            }
            return stats;
        }

        /**
         * Sends one tracker event per map entry plus the two compatibility totals, then clears the
         * stored value so the next commit starts from zero. Nothing is sent or cleared when the
         * stored total is zero.
         */
        public static void logAndReset() {
            try {
                // check if there are older stats from previous runs.
                MetadataStats stats = load();
                if (stats != null && stats.canUseCount + stats.cannotUseCount != 0) {
                    logCounts(stats.formatCounts, "format");
                    logCounts(stats.videoCodecCounts, "video_codec");
                    logCounts(stats.audioCodecCounts, "audio_codec");
                    logCounts(stats.streamCounts, "num_streams");
                    logEvent("VideoMetadataStats", "CanUseAndroidMediaPlayer", null, stats.canUseCount);
                    logEvent("VideoMetadataStats", "CannotUseAndroidMediaPlayer", null, stats.cannotUseCount);
                    AppPreferences.getInstance(null).setString("PREFS_METADATA_STATS_KEY", null);
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable("VideoUtils", "Exception while logging stats. Should not happend.", e);
            }
        }

        private static <T> void logCounts(Map<T, Integer> map, String category) {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                // The key, converted to a string, becomes the event label and its count the event
                // value; stream-count keys give labels such as "2".
                logEvent("VideoMetadataStats", category, pair.getKey() + "", (Integer)pair.getValue());
            }
        }

        private static void logEvent(String category, String action, String label, long value) {
            CommonApplicationDelegate.getTracker().trackEvent(category, action, label, value);
            Logger.logVerbose("VideoUtils", "LoggingEvent. category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
        }

        /**
         * The first occurrence of a key stores 1 and each later one adds 1; a null key is allowed
         * by HashMap and gets its own count.
         */
        private static <T> void increment(Map<T, Integer> map, T key) {
            Integer val = map.get(key);
            if (val == null) {
                map.put(key, 1);
            } else {
                map.put(key, val+1);
            }
        }

        /**
         * Counting stops where an exception hits. A missing video stream, for instance, leaves the
         * format counted but no codec, stream or compatibility count.
         */
        public void accumulate(IjkMediaMeta ijkMeta) {
            try {
                increment(formatCounts, ijkMeta.mFormat);
                increment(videoCodecCounts, ijkMeta.mVideoStream.mCodecName);
                if (ijkMeta.mAudioStream != null) {
                    increment(audioCodecCounts, ijkMeta.mAudioStream.mCodecName);
                } else {
                    increment(audioCodecCounts, "NO_AUDIO");
                }
                increment(streamCounts, Math.min(ijkMeta.mStreams.size(), 100)); // stream count is capped at 100
                if (isAndroidPlayerCompatible(ijkMeta)) {
                    canUseCount += 1;
                } else {
                    cannotUseCount += 1;
                }
            } catch (Throwable e) {
                Logger.logErrorWithThrowable("VideoUtils", "accumulateMetadataStats", e);
            }
        }

        /**
         * Adds each of b's counts into a and copies keys that a lacks; b is left unchanged.
         */
        private static <T> void mergeCounts(Map<T, Integer> a, Map<T, Integer> b) {
            Iterator<Map.Entry<T, Integer>> it = b.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<T, Integer> bKv = it.next();
                T key = bKv.getKey();
                Integer bValue = bKv.getValue();
                Integer aValue = a.get(key);
                if (aValue == null) {
                    a.put(key, bValue);
                } else {
                    a.put(key, aValue + bValue);
                }
            }
        }

        /**
         * A null argument, as load returns when nothing is stored, leaves this instance unchanged.
         */
        public void merge(MetadataStats other) {
            if (other != null) {
                mergeCounts(this.formatCounts, other.formatCounts);
                mergeCounts(this.videoCodecCounts, other.videoCodecCounts);
                mergeCounts(this.audioCodecCounts, other.audioCodecCounts);
                mergeCounts(this.streamCounts, other.streamCounts);
                this.canUseCount += other.canUseCount;
                this.cannotUseCount += other.cannotUseCount;
            }
        }
    }
}
