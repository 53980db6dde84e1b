/*
 * Loads the DEVICE section from the video store, copies it into a local list and sorts it with the
 * reverse date-taken comparator.
 */
package com.alsavex.gallery.videofeed;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceVideoSection implements VideoSection{
  private VideoInfoStore videoInfoStore;
  private VideoStatsStore statsStore;
  private AppPreferences preferences;

  public DeviceVideoSection() {
    // Each store is obtained once per instance through its getInstance call, and two of the calls
    // use the application context from AppBootstrap.
    videoInfoStore = VideoInfoStore.getInstance(AppBootstrap.appContext);
    statsStore = VideoStatsStore.getInstance();
    preferences = AppPreferences.getInstance(AppBootstrap.appContext);
  }

  public SectionData load() {
    List<VideoInfo> videoInfos = new ArrayList<>(videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.DEVICE));
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());
    return new SectionData(Type.DEVICE, videoInfos);
  }
}
