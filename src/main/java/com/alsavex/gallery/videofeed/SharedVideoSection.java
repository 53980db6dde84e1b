/*
 * Builds the SHARED section either as the full sorted list of shared videos or as a recent slice
 * whose cutoff depends on the previous slice load. That load time is kept in app preferences under
 * svs_v1_ts and is overwritten by every loadSharedSection call, so each call narrows or widens the
 * window of the next.
 */
package com.alsavex.gallery.videofeed;

import android.text.format.DateUtils;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SharedVideoSection implements VideoSection {
  private VideoInfoStore videoInfoStore;
  private VideoStatsStore statsStore;
  private AppPreferences preferences;

  public SharedVideoSection() {
    videoInfoStore = VideoInfoStore.getInstance(AppBootstrap.appContext);
    statsStore = VideoStatsStore.getInstance();

    preferences = AppPreferences.getInstance(AppBootstrap.appContext);
  }

  public SectionData loadSharedSection() {
    Date date = new Date();
    long curts = date.getTime();
    // This is zero when no load has been recorded, so on first use the cutoff is the four-week
    // bound.
    long prevts = preferences.getLong("svs_v1_ts", 0);
    Logger.logDebug("SharedVideoSection", "curts: " + curts + " prevts: " + prevts);
    List<VideoInfo> videoInfos = new ArrayList<>(videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.SHARED));
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());

    List<VideoInfo> shared = new ArrayList<>();
    // Videos since the previous load, but reaching back at least two days and at most four weeks
    long thresholdts = curts - 4*DateUtils.WEEK_IN_MILLIS;
    // Worked example: with prevts one week back, the max and the min both leave one week back;
    // with prevts one hour back, the max gives one hour back and the min widens it to two days.
    thresholdts = Math.max(prevts, thresholdts);
    thresholdts = Math.min(curts - 2*DateUtils.DAY_IN_MILLIS, thresholdts);
    Logger.logDebug("SharedVideoSection", "thresholdts : " + thresholdts);
    for (int i = 0; i < videoInfos.size(); i++) {
      VideoInfo info = videoInfos.get(i);
      Logger.logDebug("SharedVideoSection", "idx: " + i + " info: " + info.toString());
      Logger.logDebug("SharedVideoSection", "videots: " + info.getDateTakenMillis());
      // The loop stops at the first video older than the cutoff, which assumes the sort above puts
      // later date-taken values first.
      if (info.getDateTakenMillis() < thresholdts) break;
      Logger.logDebug("SharedVideoSection", "Added");
      shared.add(videoInfos.get(i));
    }
    // Append one older video after the recent ones, if there is any
    int extra = shared.size();
    // With no recent videos nothing is appended, so an empty slice stays empty.
    if (shared.size() > 0 && videoInfos.size() > extra) {
      Logger.logDebug("SharedVideoSection", "Adding idx: " + extra);
      shared.add(videoInfos.get(extra));
    }

    preferences.setLong("svs_v1_ts", curts);

    return new SectionData(Type.SHARED, shared);
  }

  public SectionData loadAllSharedVideos() {
    List<VideoInfo> videoInfos = new ArrayList<>(videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.SHARED));
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());
    return new SectionData(Type.SHARED, videoInfos);
  }

}
