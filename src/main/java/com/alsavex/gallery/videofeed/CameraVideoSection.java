/*
 * Builds the CAMERA section either as the full sorted list of camera videos or as a recent slice
 * whose cutoff depends on the previous slice load. That load time is kept in app preferences under
 * cvs_v1_ts and is overwritten by every loadCameraSection call, so each call shapes the window of
 * the next.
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

public class CameraVideoSection implements VideoSection {
  private VideoInfoStore videoInfoStore;
  private VideoStatsStore statsStore;
  private AppPreferences preferences;

  public CameraVideoSection() {
    videoInfoStore = VideoInfoStore.getInstance(AppBootstrap.appContext);
    statsStore = VideoStatsStore.getInstance();

    preferences = AppPreferences.getInstance(AppBootstrap.appContext);
  }

  public SectionData loadCameraSection() {
    Date date = new Date();
    long curts = date.getTime();
    // This is zero when no load has been recorded, so on first use the max step falls back to the
    // four-week bound.
    long prevts = preferences.getLong("cvs_v1_ts", 0);
    Logger.logDebug("CameraVideoSection", "curts: " + curts + " prevts: " + prevts);
    List<VideoInfo> videoInfos = new ArrayList<>(videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.CAMERA));
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());

    List<VideoInfo> camera = new ArrayList<>();
    // Videos since the previous load, but reaching back at least one week and at most four weeks
    long thresholdts = curts - 4*DateUtils.WEEK_IN_MILLIS;
    // Worked example: with prevts two weeks back, the max gives two weeks back and the min keeps
    // it; with prevts two days back, the max gives two days back and the min widens it to one
    // week.
    thresholdts = Math.max(prevts, thresholdts);
    thresholdts = Math.min(curts - DateUtils.WEEK_IN_MILLIS, thresholdts);
    Logger.logDebug("CameraVideoSection", "thresholdts : " + thresholdts);
    for (int i = 0; i < videoInfos.size(); i++) {
      VideoInfo info = videoInfos.get(i);
      Logger.logDebug("CameraVideoSection", "idx: " + i + " info: " + info.toString());
      Logger.logDebug("CameraVideoSection", "videots: " + info.getDateTakenMillis());
      // The loop stops at the first video older than the cutoff, which assumes the sort above puts
      // later date-taken values first.
      if (info.getDateTakenMillis() < thresholdts) break;
      Logger.logDebug("CameraVideoSection", "Added");
      camera.add(videoInfos.get(i));
    }
    // Append one older video after the recent ones, if there is any
    int extra = camera.size();
    // With no recent videos nothing is appended, so an empty slice stays empty.
    if (camera.size() > 0 && videoInfos.size() > extra) {
      Logger.logDebug("CameraVideoSection", "Adding idx: " + extra);
      camera.add(videoInfos.get(extra));
    }

    preferences.setLong("cvs_v1_ts", curts);

    return new SectionData(Type.CAMERA, camera);
  }

  public SectionData loadAllCameraVideos() {
    List<VideoInfo> videoInfos = new ArrayList<>(videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.CAMERA));
    Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());
    return new SectionData(Type.CAMERA, videoInfos);
  }
}
