/*
 * Loads the FAVOURITE section from the store's favorite list, copies it into a local list and
 * sorts it with the reverse date-taken comparator; the store is looked up on each load rather than
 * held in a field.
 */
package com.alsavex.gallery.videofeed;

import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavouriteVideoSection implements VideoSection {

  public FavouriteVideoSection() {
  }

  public SectionData load() {
    List<VideoInfo> videoInfos = new ArrayList<>(VideoInfoStore.getInstance(AppBootstrap.appContext).getFavoriteInfos());
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());
    return new SectionData(Type.FAVOURITE, videoInfos);
  }
}
