/*
 * Gathers counts over every stored video and its tags, then reports them to Google Analytics as
 * separate events and, when an Amazon manager exists, as two metric events. It also reports
 * whether a last known location exists and forwards a newly saved install referrer. The work runs
 * in an AsyncTask's background thread. A static flag makes later passes return early, so only the
 * first completed pass reports. AppBootstrap.appContext must be set before the task runs.
 */
package com.alsavex.gallery.utils;

import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.analytics.AnalyticsHandler;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.common.library.utils.VideoUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InitialStats {
  public static final String logTag = InitialStats.class.getSimpleName();
  /**
   * Set only after a full pass finishes, so an exception partway through leaves it false and a
   * later call runs the pass again.
   */
  private static boolean initialStatsLogged = false;

  public static void logInitialStatsAsync() {
    // The string argument reaches runInitialStats, which ignores it.
    new InitialStatsTask().execute("Execute logInitialStats");
  }

  private static void doLogInitialStats(AnalyticsHandler analyticsHandler) {
    if (initialStatsLogged) {
      return;
    }

    Logger.logVerbose(logTag, "Start logging initial stats");

    // Wrapped in a new ArrayList so the loop works over its own copy of the store's result.
    List<VideoInfo> videos = new ArrayList<>(VideoInfoStore.getInstance(AppBootstrap.appContext).getVideoInfos(VideoInfoStore.MediaType.ALL));

    // Counts every media type the store returns for ALL, not only camera videos.
    int totalVideos = videos.size();
    int withLocation = 0;
    int withWeather = 0;
    int withFreeTextTags = 0;
    int totalFreeTextTags = 0;
    int withHolidays = 0;
    int camera = 0;
    int cameraWithLocation = 0;
    int withFaceDetection = 0;
    int withFaces = 0;
    int totalFaces = 0;

    TagsStore tagsStore = TagsStore.getInstance(AppBootstrap.appContext);
    for (VideoInfo video : videos) {
      Tags metadataAndTags = tagsStore.getTags(video.getDocid());

      boolean hasLocation = false;
      // A video counts as located only when its address has a non-empty country; hasLocation also
      // feeds the camera-with-location count below.
      if (metadataAndTags.getAddress() != null && !metadataAndTags.getAddress().country.isEmpty()) {
        ++withLocation;
        hasLocation = true;
      }

      // Only the first weather entry is checked. It is lower-cased with the English locale so
      // blacklist matching does not depend on the device's locale.
      if (metadataAndTags.getWeather() != null && metadataAndTags.getWeather().size() > 0
          && !Tags.weatherTagsBlackList.contains(metadataAndTags.getWeather().get(0).toLowerCase(Locale.ENGLISH))) {
        ++withWeather;
      }

      if (metadataAndTags.getFreeTextTags() != null && metadataAndTags.getFreeTextTags().size() > 0) {
        ++withFreeTextTags;
        totalFreeTextTags += metadataAndTags.getFreeTextTags().size();
      }

      if (metadataAndTags.getHolidays() != null && !metadataAndTags.getHolidays().isEmpty()) {
        ++withHolidays;
      }

      // Enum.valueOf throws if the stored type string matches no MediaType constant.
      if (VideoInfoStore.MediaType.valueOf(video.getType()) == VideoInfoStore.MediaType.CAMERA) {
        ++camera;
        if (hasLocation) {
          ++cameraWithLocation;
        }
      }

      // A non-null face list means detection ran, even when it holds zero faces; only lists with
      // entries add to withFaces and totalFaces.
      if (metadataAndTags.getFaceIds() != null) {
        ++withFaceDetection;
        int faceCount = metadataAndTags.getFaceIds().size();
        if (faceCount > 0) {
          ++withFaces;
          totalFaces += faceCount;
        }
      }
    }


    // Each figure goes out as its own event in category VideoInitStats, with the count as the
    // event value.
    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("TotalVideos")
        .setValue(totalVideos)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumVideosWithLocation")
        .setValue(withLocation)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumVideosWithWeather")
        .setValue(withWeather)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumVideosWithFreeTextTags")
        .setValue(withFreeTextTags)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumVideosWithHolidays")
        .setValue(withHolidays)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumCameraVideos")
        .setValue(camera)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumCameraVideosWithLocation")
        .setValue(cameraWithLocation)
        .build());

    // This averages over tagged videos only, not all videos, scaled by 100 in integer math: 7 tags
    // over 2 tagged videos gives 100*7/2 = 350. With no tagged videos it stays 0, which avoids
    // dividing by zero.
    int freeTextTagsPer100Videos = 0;
    if (withFreeTextTags > 0) {
      freeTextTagsPer100Videos = 100 * totalFreeTextTags / withFreeTextTags;
    }
    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("FreeTextTagsPer100Videos")
        .setValue(freeTextTagsPer100Videos)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumVideosWithFaceDetection")
        .setValue(withFaceDetection)
        .build());

    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("NumVideosWithFaces")
        .setValue(withFaces)
        .build());

    // Uses the same scaling over videos that have at least one face: 5 faces in 2 videos gives
    // 250.
    int facesPer100Videos = 0;
    if (withFaces > 0) {
      facesPer100Videos = 100 * totalFaces / withFaces;
    }
    analyticsHandler.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("VideoInitStats")
        .setAction("FacesPer100Videos")
        .setValue(facesPer100Videos)
        .build());

    // When the Amazon manager is absent, each Amazon event below is skipped, but the Google events
    // above have already been sent.
    MobileAnalyticsManager analyticsManager = analyticsHandler.getAnalyticsManager();
    if (analyticsManager != null) {
      AnalyticsEvent initStatsEvent = analyticsManager.getEventClient().createEvent("VideoInitStats");
      initStatsEvent.addMetric("TotalVideos", (double) totalVideos);
      initStatsEvent.addMetric("NumVideosWithLocation", (double) withLocation);
      initStatsEvent.addMetric("NumVideosWithWeather", (double) withWeather);
      initStatsEvent.addMetric("NumVideosWithFreeTextTags", (double) withFreeTextTags);
      initStatsEvent.addMetric("NumVideosWithHolidays", (double) withHolidays);
      initStatsEvent.addMetric("NumCameraVideos", (double) camera);
      initStatsEvent.addMetric("NumCameraVideosWithLocation", (double) cameraWithLocation);
      initStatsEvent.addMetric("FreeTextTagsPer100Videos", (double) freeTextTagsPer100Videos);
      analyticsManager.getEventClient().recordEvent(initStatsEvent);
    }

    if (analyticsManager != null) {
      AnalyticsEvent initStatsEvent = analyticsManager.getEventClient().createEvent("FaceInitStats");
      initStatsEvent.addMetric("NumVideosWithFaceDetection", (double) withFaceDetection);
      initStatsEvent.addMetric("NumVideosWithFaces", (double) withFaces);
      initStatsEvent.addMetric("FacesPer100Videos", (double) facesPer100Videos);
      analyticsManager.getEventClient().recordEvent(initStatsEvent);
    }

    // The boolean is passed as its string form, true or false.
    analyticsHandler.trackEvent("LocationServices", "InitState", "" + LocationHandler.getInstance().hasLastKnownLocation());

    // newreferrer marks a referrer not yet reported. It is cleared even when the referrer is empty
    // or no Amazon manager exists, so each stored referrer is forwarded at most once.
    if (AppPreferences.getInstance(AppBootstrap.appContext).getBoolean("newreferrer", false)) {
      String referrer = AppPreferences.getInstance(AppBootstrap.appContext).getString("referrer", "");
      if (!referrer.isEmpty()) {
        // Each key-value pair of the query becomes one attribute of the INSTALL_REFERRER event.
        Map<String, String> referrerKeyValuePairs = AnalyticsHandler.parseQuery(referrer);

        if (analyticsManager != null) {
          AnalyticsEvent referrerEvent = analyticsManager.getEventClient().createEvent("INSTALL_REFERRER");
          for (Map.Entry<String, String> entry : referrerKeyValuePairs.entrySet()) {
            referrerEvent.addAttribute(entry.getKey(), entry.getValue());
          }
          analyticsManager.getEventClient().recordEvent(referrerEvent);
        }
      }
      AppPreferences.getInstance(AppBootstrap.appContext).setBoolean("newreferrer", false);
    }

    initialStatsLogged = true;
    Logger.logVerbose(logTag, "End logging initial stats");
  }

  /**
   * Runs the stats pass off the main thread; onPostExecute then logs the outcome on the main
   * thread.
   */
  private static class InitialStatsTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
      return runInitialStats(params);
    }

    protected Boolean runInitialStats(String... params) {
      doLogInitialStats(CommonApplicationDelegate.getTracker());
      // Metadata stats are logged and reset on every run, even when doLogInitialStats returned
      // early.
      VideoUtils.MetadataStats.logAndReset();
      return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      reportResult(success);
    }

    protected void reportResult(Boolean success) {
      super.onPostExecute(success);
      if (success) {
        Logger.logDebug(logTag, "Successfully completed logInitialStats");
      } else {
        Logger.logDebug(logTag, "Failed to logInitialStats");
      }
    }
  }
}
