/*
 * Declares the section types and SectionData, the holder that section loaders return and the feed
 * builder reads: a type, a list of videos held by reference, and a resultsUpdated flag.
 */
package com.alsavex.gallery.videofeed;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;

import java.util.List;

public interface VideoSection {

  enum Type {
    CAMERA, SHARED, RECOMMENDED, DEVICE, FAVOURITE, EXTRA_SUGGESTIONS, SEARCH, ALL
  }

  class SectionData {
    private static final String TAG = SectionData.class.getSimpleName();
    public Type type;
    List<VideoInfo> videoInfos;
    public boolean resultsUpdated;

    public SectionData(Type type, List<VideoInfo> videoInfos) {
      // Sections built without a flag count as updated.
      this(type, videoInfos, true);
    }

    public SectionData(Type type, List<VideoInfo> videoInfos, boolean resultsUpdated) {
      this.type = type;
      this.videoInfos = videoInfos;
      this.resultsUpdated = resultsUpdated;
    }

    public int total() {
      return videoInfos.size();
    }

    public Type type() {
      return type;
    }

    public VideoInfo getVideoInfo(int i) {
      return videoInfos.get(i);
    }

    public void removeVideo(String docid) {
      // The loop walks backwards so that removing an entry does not shift the ones still to check,
      // and every entry with a matching docid is removed.
      for (int i = videoInfos.size() - 1; i >= 0; i--) {
        if (videoInfos.get(i).getDocid().equals(docid)) {
          Logger.logVerbose(TAG, "Removing docid: " + docid + " index: " + i + " section: " + type.toString());
          videoInfos.remove(i);
        }
      }
    }
  }
}
