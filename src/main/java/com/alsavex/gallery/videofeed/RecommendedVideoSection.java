/*
 * Loads the RECOMMENDED section from the suggestion instance, with the flag set to true and an
 * empty exclusion set, and passes the pair's second value through as resultsUpdated.
 */
package com.alsavex.gallery.videofeed;

import android.util.Pair;

import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.gallery.tags.SuggestedMedia;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.HashSet;
import java.util.List;

public class RecommendedVideoSection implements VideoSection {

  public RecommendedVideoSection() {
  }

  public SectionData load() {
    Pair<List<VideoInfo>, Boolean> results = SuggestedMedia.getInstance(AppBootstrap.appContext).getSuggestedVideos(true, new HashSet<String>());
    return new SectionData(Type.RECOMMENDED, results.first, results.second);
  }
}
