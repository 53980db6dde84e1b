/*
 * Builds the EXTRA_SUGGESTIONS section from the extra suggestion instance, excluding every video
 * whose docid already appears in the sections passed to the constructor.
 */
package com.alsavex.gallery.videofeed;

import android.util.Pair;

import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.gallery.tags.SuggestedMedia;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtraSuggestionsVideoSection implements VideoSection {
  private List<SectionData> sections;

  public ExtraSuggestionsVideoSection(List<SectionData> sections) {
    this.sections = sections;
  }

  public SectionData load() {
    // Summing the sizes first sets the exclusion set's initial capacity, and docids shared by
    // several sections collapse to one entry.
    int total = 0;
    for (SectionData section : sections) {
      total += section.total();
    }
    Set<String> videosToExclude = new HashSet<>(total);
    for (SectionData section : sections) {
      for (int idx = 0; idx < section.total(); idx++) {
        videosToExclude.add(section.getVideoInfo(idx).getDocid());
      }
    }
    Pair<List<VideoInfo>, Boolean> results = SuggestedMedia.getExtraInstance(AppBootstrap.appContext).getSuggestedVideos(false, videosToExclude);
    // The pair's second value becomes resultsUpdated.
    return new SectionData(Type.EXTRA_SUGGESTIONS, results.first, results.second);
  }
}
