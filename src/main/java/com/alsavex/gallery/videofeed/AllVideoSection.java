/*
 * Loads every video from the video store for the ALL section and sorts it with the store's reverse
 * date-taken comparator.
 */
package com.alsavex.gallery.videofeed;

import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllVideoSection implements VideoSection{
  private VideoInfoStore videoInfoStore;

  public AllVideoSection() {
    videoInfoStore = VideoInfoStore.getInstance(AppBootstrap.appContext);
  }

  public SectionData load() {
    // The store's result is copied into a new list, so the sort below only reorders this local
    // list.
    List<VideoInfo> videoInfos = new ArrayList<>(videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.ALL));
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());
    return new SectionData(Type.ALL, videoInfos);
  }
}
