/*
 * Counters for one video: how many impressions and happy views it has had and the last time of
 * each, set through the constructor or the public fields and read back through getters.
 * VideoStatsStore passes the four-argument constructor with all zeros as its fallback in
 * getOrDefault.
 */
package com.alsavex.common.library.database;

public final class VideoStats {
    public long lastImpressionTime;
    public int impressionsCount;
    public long lastHappyViewTime;
    public int happyViewCount;

    public VideoStats() {}

    public VideoStats(long lastImpressionTime, int impressionsCount, long lastHappyViewTime, int happyViewCount) {
        this.lastImpressionTime = lastImpressionTime;
        this.impressionsCount = impressionsCount;
        this.lastHappyViewTime = lastHappyViewTime;
        this.happyViewCount = happyViewCount;
    }

    public long getLastImpressionTime() {
        return lastImpressionTime;
    }

    public int getImpressionsCount() {
        return impressionsCount;
    }

    public long getLastHappyViewTime() {
        return lastHappyViewTime;
    }

    public int getHappyViewCount() {
        return happyViewCount;
    }

    @Override
    public String toString() {
        return "VideoStats{" +
                "lastImpressionTime=" + lastImpressionTime +
                ", impressionsCount=" + impressionsCount +
                ", lastHappyViewTime=" + lastHappyViewTime +
                ", happyViewCount=" + happyViewCount +
                '}';
    }
}
