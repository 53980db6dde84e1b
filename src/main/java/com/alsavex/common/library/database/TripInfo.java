/*
 * Plain data for one trip: its id, caption, video file paths and follower communication ids.
 * toString leaves out the video paths.
 */
package com.alsavex.common.library.database;

import java.util.List;

public class TripInfo {
    public String id;
    public String caption;
    public List<String> videoFilePaths;
    public List<String> followerCommunicationIdList;

    private TripInfo() {
    }

    public TripInfo(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TripInfo{" +
                "id='" + id + '\'' +
                ", caption='" + caption + '\'' +
                ", followerCommunicationIdList=" + followerCommunicationIdList +
                '}';
    }
}
