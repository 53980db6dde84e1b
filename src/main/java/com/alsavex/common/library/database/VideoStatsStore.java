/*
 * Process-wide access to the VideoStats database, built on DataStore with the VIDEO_STATS_STORE
 * type and no views.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.CommonApplicationDelegate;

public class VideoStatsStore extends DataStore<VideoStats> {
    private static VideoStatsStore sInstance;

    /**
     * Returns null when the database could not be opened, and the next call tries again.
     */
    public static synchronized VideoStatsStore getInstance() {
        if (sInstance == null) {
            sInstance = new VideoStatsStore(CommonApplicationDelegate.getContext());
            if (sInstance.mCBDataBase == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private VideoStatsStore(Context context) {
        super(context, DatabaseType.VIDEO_STATS_STORE, VideoStats.class);
    }

    @Override
    protected void createViews() {
    }

    /**
     * Passes a fresh all-zero VideoStats as the fallback for this docid.
     */
    public VideoStats getOrDefault(String docid) {
        return super.getOrDefault(docid, new VideoStats(0, 0, 0, 0));
    }
}
