/*
 * Builds and persists a rolling list of up to 50 suggested video ids. The list, the recently
 * watched ids and two timestamps live in SuggestionsData, stored as JSON in SharedPreferences
 * under prefsKey. That data is loaded by init and saved after every refresh and every viewed-video
 * event. getSuggestedVideos calls refreshSuggestions, which may add the newest videos and, at most
 * once per six hours, regenerates from year-old videos in a date window, videos related to
 * recently watched ones and random picks, then carries over earlier suggestions up to the limit.
 * Viewed-video events arrive through EventBus into a 10-entry LRU cache that feeds the
 * related-video step.
 */
package com.alsavex.gallery.tags;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.util.LruCache;
import android.util.Pair;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStats;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.common.library.utils.TimeUtils;
import com.alsavex.gallery.utils.AppBootstrap;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.QueryRow;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SuggestedMedia {

  @Keep
  class SuggestionsData {
    /**
     * lastViewedTime is the newest kMediaInfoView key already seen and bounds the next new-videos
     * query. lastGeneratedTime is when the last regeneration ran, and it is 0 before the first.
     */
    long lastViewedTime = 0;
    long lastGeneratedTime = 0;
    ArrayList<String> last_suggested_docids = new ArrayList<>();
    ArrayList<String> recently_watched_docids = new ArrayList<>();
  }

  private static SuggestedMedia sInstance = null;
  private static SuggestedMedia sExtraInstance = null;

  private RelatedMedia relatedMedia;

  /**
   * The keys are docids of recently watched videos, listed least recently used first in a
   * snapshot; the Boolean values are never read.
   */
  private LruCache<String, Boolean> recentlyWatchedCache;
  private Context context;
  private VideoInfoStore videoInfoStore;
  private VideoStatsStore videoStatsStore;
  private Gson gson = new Gson();
  private SuggestionsData suggestionsData;
  private String prefsKey;
  private String prefsName;
  private SharedPreferences prefs;

  public SuggestedMedia(Context context, String prefsKey) {
    Logger.logDebug("SuggestedMedia", "SuggestedMedia created");
    this.context = context;
    this.prefsKey = prefsKey;
    videoInfoStore = VideoInfoStore.getInstance(AppBootstrap.appContext);
    videoStatsStore = VideoStatsStore.getInstance();
    // Both singletons use this same file; only prefsKey keeps their data apart.
    prefsName = context.getPackageName() + SuggestedMedia.this.getClass().getName();
    Logger.logDebug("SuggestedMedia", prefsName);
    prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    init();
    // Registration lets onEvent receive viewed-video events. It happens after init, so the cache
    // exists when the first event arrives.
    EventBus.getDefault().register(this);
  }

  /**
   * The cache must be created before loadIntoCache refills it. A new RelatedMedia also rereads the
   * tag frequencies from the store.
   */
  private void init() {
    this.relatedMedia = new RelatedMedia();
    this.recentlyWatchedCache = new LruCache(10);
    suggestionsData = loadIntoCache();
  }

  /**
   * Lazily creates one shared instance; the context passed on the first call is the one kept.
   */
  public static synchronized SuggestedMedia getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new SuggestedMedia(context, "suggestions_data_v2");
    }
    return sInstance;
  }

  // Separate instance with its own stored suggestions data
  public static synchronized SuggestedMedia getExtraInstance(Context context) {
    if (sExtraInstance == null) {
      sExtraInstance = new SuggestedMedia(context, "extra_suggestions_data_v2");
    }
    return sExtraInstance;
  }

  private ArrayList<VideoInfo> toVideoInfos(List<String> docids) {
    ArrayList<VideoInfo> videoInfos = new ArrayList<>(docids.size());
    for (String docid : docids) {
      VideoInfo videoInfo = videoInfoStore.getVideoInfo(docid);
      if (videoInfo != null) {
        videoInfos.add(videoInfo);
      }
    }
    return videoInfos;
  }

  /**
   * The Boolean reports whether this call added any newly found ids; carried-over suggestions
   * alone give false. Ids without a VideoInfo are dropped from the returned list.
   */
  public Pair<List<VideoInfo>, Boolean> getSuggestedVideos(boolean getNextVideos, Set<String> videosToAvoid) {
    Logger.logDebug("SuggestedMedia", "getSuggestedVideos");
    boolean regenerated = refreshSuggestions(getNextVideos, videosToAvoid);
    return Pair.create(toVideoInfos(suggestionsData.last_suggested_docids), regenerated);
  }

  /**
   * Stores an empty SuggestionsData first so init reloads it, leaving the cache, suggestions and
   * timestamps empty. The next refresh then regenerates because lastGeneratedTime is 0.
   */
  public void reset() {
    saveToPrefs(new SuggestionsData());
    init();
  }

  private boolean refreshSuggestions(boolean addNewVideos, Set<String> videosToAvoid) {
    long ts = new Date().getTime();
    // Six hours in milliseconds is 21,600,000.
    long regenerationInterval = 6 * 60 * 60 * 1000;
    // Copies the cache into recently_watched_docids so step 3 sees the views made since the last
    // regeneration.
    syncRecentlyWatched();
    final SuggestionsData suggestionsData = this.suggestionsData;
    HashSet<String> newDocIdsSet = new HashSet<>(50);
    ArrayList<String> newDocIds = new ArrayList<>(50);
    boolean regenerateSuggestions = false;
    // Stays unchanged unless step 1 runs and its query returns rows.
    Long updatedTs = suggestionsData.lastViewedTime;
    // Step 1: Add the recent additions
    if (addNewVideos) {
      Pair<List<String>,Long> newVideosData = getNewVideos(suggestionsData.lastViewedTime, 10);
      List<String> newVideos = newVideosData.first;
      updatedTs = newVideosData.second;
      addUniqueDocids(newVideos, newDocIds, newDocIdsSet);
    }
    // Regeneration aims at 10 ids beyond the new ones. With 4 new videos the target is 14, and if
    // steps 2 and 3 bring the list to 12, step 4 asks for 2 random videos. Steps 2 and 3 add at
    // most 3 + 5, so the random request is at least 2.
    int remainingToSuggest = 10;
    remainingToSuggest += newDocIdsSet.size();
    Logger.logDebug("SuggestedMedia", "Size of next videos " + newDocIdsSet.size());
    // Step 2: Add one month ago and previous years
    if (ts - suggestionsData.lastGeneratedTime > regenerationInterval) {
      Logger.logDebug("SuggestedMedia", "Regenerating suggested videos");
      // Excluding the previous suggestions and the caller's ids keeps regenerated picks fresh. The
      // set grows after each step, so later steps skip ids already chosen.
      Set<String> avoid = new HashSet<>(100+videosToAvoid.size());
      avoid.addAll(videosToAvoid);
      avoid.addAll(suggestionsData.last_suggested_docids);
      avoid.addAll(newDocIds);
      List<String> oneMonthAgoAndPreviousYears =
        getPreviousYearsVideos(ts, suggestionsData.lastGeneratedTime, 3, avoid);
      addUniqueDocids(oneMonthAgoAndPreviousYears, newDocIds, newDocIdsSet);
      regenerateSuggestions = true;
      Logger.logDebug("SuggestedMedia", "Size of next videos " + newDocIdsSet.size());
      avoid.addAll(newDocIds);
      // Step 3: Add related videos to the recently viewed videos
      List<String> relatedVideos =
        getRelatedVideos(suggestionsData.recently_watched_docids, 5, avoid);
      addUniqueDocids(relatedVideos, newDocIds, newDocIdsSet);
      Logger.logDebug("SuggestedMedia", "Size of next videos " + newDocIdsSet.size());
      // Step 4: Fill in with a few random
      avoid.addAll(newDocIds);
      List<String> randomVideos =
        getRandomVideos(remainingToSuggest - newDocIdsSet.size(), avoid);
      addUniqueDocids(randomVideos, newDocIds, newDocIdsSet);
      Logger.logDebug("SuggestedMedia", "Size of next videos " + newDocIdsSet.size());
    }

    // This is computed before the carry-over step, so only ids found in this call count.
    boolean gotNewVideos = newDocIds.size() > 0;
    // Step 5: Add videos from last set to fill in the suggested videos while maintaining the
    // size limit.
    int numCarryOverDocIds = 50 - newDocIds.size();
    // Carry-over fills the list to at most 50 from the front of the previous list. With 14 new
    // ids, up to the first 36 old ones are taken, and duplicates among them are skipped, so the
    // result may be shorter. Older suggestions at the tail fall off first.
    int numCarryOverDocIdsAdded =
      Math.min(numCarryOverDocIds, suggestionsData.last_suggested_docids.size());
    addUniqueDocids(suggestionsData.last_suggested_docids.subList(0, numCarryOverDocIdsAdded), newDocIds, newDocIdsSet);
    this.suggestionsData.lastViewedTime = updatedTs;
    if (regenerateSuggestions) {
      // Clearing the cache means the next related-video step only uses videos watched after this
      // regeneration; persist below also writes the emptied list.
      this.recentlyWatchedCache.evictAll();
      this.suggestionsData.lastGeneratedTime = ts;
    }
    this.suggestionsData.last_suggested_docids = newDocIds;
    persist();
    return gotNewVideos;
  }

  private void addUniqueDocids(List<String> docids, List<String> uniqueDocIds, Set<String> uniqueDocIdsSet) {
    for (String docid : docids) {
      if (!uniqueDocIdsSet.contains(docid)) {
        uniqueDocIdsSet.add(docid);
        uniqueDocIds.add(docid);
      }
    }
  }

  /**
   * Reads up to 100 rows of kMediaInfoView, newest key first, scores them with applyScoreBoosts,
   * and returns the top num ids together with the newest key seen. On a query error it returns no
   * ids and the old timestamp, so the next call queries the same range again.
   */
  private Pair<List<String>, Long> getNewVideos(long lastViewedTime, int num) {
    Logger.logDebug("SuggestedMedia", "getNewVideos ts "+lastViewedTime+" num "+num);
    Database db = videoInfoStore.db();
    com.couchbase.lite.View view = db.getView("kMediaInfoView");
    com.couchbase.lite.Query query = view.createQuery();
    query.setDescending(true);
    query.setStartKey(null);
    // In a descending query the end key is the lower bound; adding 1 keeps the key already
    // recorded as seen out of the range.
    query.setEndKey(lastViewedTime + 1);
    query.setLimit(100);
    java.util.Iterator<QueryRow> rows = null;
    try {
      rows = query.run();
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
      return new Pair<List<String>, Long>(Collections.<String>emptyList(), lastViewedTime);
    }
    ArrayList<ScoredDoc> scoredDocs = new ArrayList<>(100);
    long now = new Date().getTime();
    boolean computeUpdatedTs = true;
    while (rows.hasNext()) {
      com.couchbase.lite.QueryRow row = rows.next();
      if (computeUpdatedTs) {
        // Rows arrive in descending key order, so the first key is the newest and becomes the
        // returned timestamp. Keys are cast to Long.
        lastViewedTime = (Long) row.getKey();
        Logger.logDebug("SuggestedMedia", "newVideo updatedTs: " + lastViewedTime);
        computeUpdatedTs = false;
      }
      String docid = VideoInfoStore.getDocIDFromKey(row.getDocumentId());
      ScoredDoc scoredDoc = new ScoredDoc(docid, 1.0);
      applyScoreBoosts(scoredDoc, now);
      if (scoredDoc.score >= 0) {
        scoredDocs.add(scoredDoc);
      } else {
        Logger.logDebug("SuggestedMedia", "Dropping low scoring doc " + scoredDoc);
      }
    }
    Collections.sort(scoredDocs, new ScoredDoc.DescendingScoreComparator());
    Logger.logDebug("SuggestedMedia", "Retrieved " + scoredDocs);
    // Taking min(num, size) keeps subList from going past the end when fewer docs qualify.
    List<String> topDocIds = toDocIds(scoredDocs).subList(0, Math.min(num, scoredDocs.size()));
    Logger.logDebug("SuggestedMedia", "Top docids " + topDocIds);
    return new Pair<>(topDocIds, lastViewedTime);
  }

  /**
   * Looks for videos in kDayInYearView between the window start and the current day. It keeps
   * those taken more than 365 days before endTs and not in avoid, and returns the num
   * highest-scoring after boosts. The window starts at the later of 30 days ago and the last
   * generation time.
   */
  private List<String> getPreviousYearsVideos(long endTs, long startTs, int num, Set<String> avoid) {
    Logger.logDebug("SuggestedMedia", "getPreviousYearsVideos num " + num + " lastts " + startTs + " curts " + endTs);
    Database db = videoInfoStore.db();
    // 30 days in milliseconds is 2,592,000,000; the L suffix keeps the product in long arithmetic.
    startTs = Math.max(endTs - 30*24*60*60L*1000L, startTs);
    String start = TimeUtils.formatDate(startTs, TimeUtils.DatePattern.DAY_OF_YEAR);
    String end = TimeUtils.formatDate(endTs, TimeUtils.DatePattern.DAY_OF_YEAR);
    Logger.logDebug("SuggestedMedia", "start key " + start + " end key " + end);
    // If the formatted start sorts after the end, this ascending range would be empty, so the
    // start is replaced by a fixed key.
    if (start.compareTo(end) > 0) {
      start = "0101";
      Logger.logDebug("SuggestedMedia", "Modified start key " + start);
    }
    com.couchbase.lite.View view = db.getView("kDayInYearView");
    com.couchbase.lite.Query query = view.createQuery();
    query.setDescending(false);
    query.setStartKey(start + "0");
    query.setEndKey(end);
    query.setLimit(100);
    java.util.Iterator<QueryRow> rows = null;
    try {
      rows = query.run();
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
      return new ArrayList<>();
    }
    ArrayList<ScoredDoc> scoredDocs = new ArrayList<>(100);
    while (rows.hasNext()) {
      com.couchbase.lite.QueryRow row = rows.next();
      String docid = VideoInfoStore.getDocIDFromKey(row.getDocumentId());
      if (avoid.contains(docid)) {
        Logger.logDebug("SuggestedMedia", "Dropping video because it is in ignore set.");
        continue;
      }
      VideoInfo videoInfo = videoInfoStore.getVideoInfo(docid);
      long timeTaken = videoInfo.getDateTakenMillis();
      // 365 days is 31,536,000,000 ms, so videos from the last year are discarded even when their
      // key falls in the window.
      if (endTs - timeTaken > 365L*24*60*60*1000L) {
        ScoredDoc scoredDoc = new ScoredDoc(docid, 1.0);
        applyScoreBoosts(scoredDoc, endTs);
        scoredDocs.add(scoredDoc);
      } else {
        Logger.logDebug("SuggestedMedia", "Discarding docid " + docid + " datetaken " + timeTaken + " diff " + (endTs - timeTaken) + " threshold "+365L*24*60*60*1000L);
      }
    }
    Collections.sort(scoredDocs, new ScoredDoc.DescendingScoreComparator());
    Logger.logDebug("SuggestedMedia", "Retrieved " + scoredDocs);
    List<String> topDocIds = toDocIds(scoredDocs).subList(0, Math.min(num, scoredDocs.size()));
    Logger.logDebug("SuggestedMedia", "Top docids " + topDocIds);
    return topDocIds;
  }

  /**
   * Walks the recently watched docids newest first and asks RelatedMedia for up to 3 related
   * videos each, drawn from at most 100 candidates. It returns the num best after boosts. Each
   * related doc's score is reset to 1.0 so only the boosts rank them. Collections.sort is stable,
   * so ties keep the order of the watched videos.
   */
  private List<String> getRelatedVideos(List<String> recentDocIds, int num, Set<String> avoid) {
    Logger.logDebug("SuggestedMedia", "getRelatedVideos num " + num);
    // The LRU snapshot lists the least recently used first, so reversing puts the newest first.
    // This reverses the caller's list in place, which here is the stored recently_watched_docids.
    Collections.reverse(recentDocIds);
    ArrayList<ScoredDoc> allRelatedDocs = new ArrayList(num);
    Set<String> allRelatedDocIds = new HashSet(num);
    long now = new Date().getTime();
    for (String recentDocId : recentDocIds) {
      VideoInfo videoInfo = videoInfoStore.getVideoInfo(recentDocId);
      if (videoInfo == null) {
        Logger.logDebug("SuggestedMedia", "Recently watched video has been deleted.");
        continue;
      }
      List<ScoredDoc> relatedDocs = relatedMedia.findRelated(recentDocId, 3, 100);
      Logger.logDebug("SuggestedMedia", "Found "+relatedDocs.size()+" related videos for  docid " + recentDocId);
      for (ScoredDoc scoredDoc : relatedDocs) {
        Logger.logDebug("SuggestedMedia", "Related doc " + scoredDoc);
        scoredDoc.score = 1.0;
        if (allRelatedDocIds.contains(scoredDoc.docId) || avoid.contains(scoredDoc.docId)) {
          Logger.logDebug("SuggestedMedia", "Dropping video because it is already in the set.");
          continue;
        }
        applyScoreBoosts(scoredDoc, now);
        allRelatedDocs.add(scoredDoc);
        allRelatedDocIds.add(scoredDoc.docId);
      }
    }
    Collections.sort(allRelatedDocs, new ScoredDoc.DescendingScoreComparator());
    Logger.logDebug("SuggestedMedia", "Retrieved " + allRelatedDocs);
    List<String> topDocIds = toDocIds(allRelatedDocs).subList(0, Math.min(num, allRelatedDocs.size()));
    Logger.logDebug("SuggestedMedia", "Top docids " + topDocIds);
    return topDocIds;
  }

  /**
   * Shuffles a copy of all videos, leaving the store's list order untouched, and scans at most 100
   * of them. It keeps those not avoided whose boosted score is at least 0.01, stopping once num
   * are collected.
   */
  private List<String> getRandomVideos(int num, Set<String> avoid) {
    Logger.logDebug("SuggestedMedia", "getRandomVideos num " + num);
    List<VideoInfo> allDocsUnsafe = videoInfoStore.getVideoInfos(VideoInfoStore.MediaType.ALL);
    List<VideoInfo> allDocs = new ArrayList<>(allDocsUnsafe);
    final int maxRetrievals = 100;
    int numToScan = Math.min(maxRetrievals, allDocs.size());
    Collections.shuffle(allDocs, new Random());
    ArrayList<ScoredDoc> randomDocs = new ArrayList(num);
    long now = new Date().getTime();
    for (int i = 0; i < numToScan; ++i) {
      VideoInfo videoInfo = allDocs.get(i);
      String docid = videoInfo.getDocid();
      if (avoid.contains(docid)) {
        Logger.logDebug("SuggestedMedia", "Dropping video because it is in ignore set.");
        continue;
      }
      ScoredDoc scoredDoc = new ScoredDoc(docid, 1.0);
      applyScoreBoosts(scoredDoc, now);
      // A video shown within the last two days gets demotion 0, so it is always dropped here.
      if (scoredDoc.score >= 0.01) {
        randomDocs.add(scoredDoc);
      } else {
        Logger.logDebug("SuggestedMedia", "Dropping low scoring doc " + scoredDoc);
      }
      if (randomDocs.size() >= num) {
        break;
      }
    }
    Logger.logDebug("SuggestedMedia", "Retrieved " + randomDocs);
    List<String> topDocIds = toDocIds(randomDocs).subList(0, Math.min(num, randomDocs.size()));
    Logger.logDebug("SuggestedMedia", "Top docids " + topDocIds);
    return topDocIds;
  }

  private void syncRecentlyWatched() {
    // snapshot copies the cache, ordered from least to most recently used, so later cache changes
    // don't alter this list.
    Set<String> docids = this.recentlyWatchedCache.snapshot().keySet();
    ArrayList<String> recentlyWatched = new ArrayList<>(docids.size());
    recentlyWatched.addAll(docids);
    suggestionsData.recently_watched_docids = recentlyWatched;
  }

  /**
   * Replaying the stored ids in order rebuilds the same LRU order they were saved with.
   */
  private SuggestionsData loadIntoCache() {
    SuggestionsData data = loadFromPrefs();
    recentlyWatchedCache.evictAll();
    for (String docid : data.recently_watched_docids) {
      recentlyWatchedCache.put(docid, true);
    }
    return data;
  }

  /**
   * Syncing first stores the cache as it is now, alongside the suggestions.
   */
  private void persist() {
    syncRecentlyWatched();
    saveToPrefs(suggestionsData);
  }

  private SuggestionsData loadFromPrefs() {
    String json = prefs.getString(prefsKey, new String());
    Logger.logDebug("SuggestedMedia", "Loaded suggestions data: " + json);
    SuggestionsData data = gson.fromJson(json, SuggestionsData.class);
    // When nothing usable is stored, a default SuggestionsData with zero timestamps and empty
    // lists is used.
    return data != null ? data : new SuggestionsData();
  }

  private void saveToPrefs(SuggestionsData data) {
    String json = gson.toJson(data);
    Logger.logDebug("SuggestedMedia", "Storing suggestions data: " + json);
    // apply writes the preferences in the background without blocking the caller.
    prefs.edit().putString(prefsKey, json).apply();
  }

  /** On event handlers **/
  @Subscribe
  public void onEvent (Payloads.NameHolder videoViewedEvent) {
    // Each view moves the docid to most recent; once the cache passes 10 entries, the least recent
    // is evicted. Persisting right away keeps the view across restarts.
    Logger.logDebug("SuggestedMedia", "Received recently watched video event " + videoViewedEvent.docid);
    this.recentlyWatchedCache.put(videoViewedEvent.docid, true);
    Logger.logDebug("SuggestedMedia", "Updated cache: " + this.recentlyWatchedCache + " keys: " +
      this.recentlyWatchedCache.snapshot().keySet());
    persist();
  }

  private static List<String> toDocIds(List<ScoredDoc> scoredVideos) {
    ArrayList<String> docids = new ArrayList<>(scoredVideos.size());
    for (ScoredDoc scoredDoc : scoredVideos) {
      docids.add(scoredDoc.docId);
    }
    return docids;
  }

  /**
   * Maps 0 to 0 and 1 to 1 along a concave curve for factor above 1. With factor 1.1, 0.5 becomes
   * 0.55 / 0.6 ≈ 0.92 and 0.1 becomes 0.55.
   */
  private static double saturate(double value, double factor) {
    return factor * value / (factor - 1.0 + value);
  }

  /**
   * Returns 0 below rampStart, 1 above rampEnd, and in between the linear fraction, saturated when
   * factor is at least 1. A factor below 1 keeps it linear, and exactly 1 turns any positive
   * fraction into 1.
   */
  private static double ramp(double value, double rampStart, double rampEnd, double factor) {
    if (value < rampStart) {
      return 0;
    }
    if (value > rampEnd) {
      return 1.0;
    }
    value = (value - rampStart) / (rampEnd - rampStart);
    if (factor >= 1.0) {
      value = saturate(value, factor);
    }
    return value;
  }

  /**
   * A start greater than the end flips the ramp, so the result falls from 1 at rampEnd to 0 at
   * rampStart.
   */
  private static double rampInverse(double value, double rampStart, double rampEnd, double factor) {
    if (rampStart < rampEnd) {
      return ramp(value, rampStart, rampEnd, factor);
    } else {
      return 1.0 - ramp(value, rampEnd, rampStart, factor);
    }
  }

  /**
   * Multiplies the score by three factors, so a 1.0 input ends between 0 and 1.95. For example, a
   * video last shown 16 days ago with 5 impressions and 5 happy views gets 0.5 × 1.042 × 1.275 ≈
   * 0.66.
   */
  private void applyScoreBoosts(ScoredDoc scoredDoc, long now) {
    VideoStats videoStats = videoStatsStore.getOrDefault(scoredDoc.docId);
    Logger.logDebug("SuggestedMedia", videoStats + "");
    double age = now - videoStats.getLastImpressionTime();
    // Rises linearly from 0 for a last impression under 2 days old to 1 beyond 30 days; factor 0
    // skips saturation.
    double demotion = rampInverse(age, 2L * 24 * 60 * 60 * 1000, 30L * 24 * 60 * 60 * 1000, 0);
    Logger.logDebug("SuggestedMedia", "age " + age + " demotion " + demotion);
    scoredDoc.score *= demotion;
    double impressions = videoStats.getImpressionsCount();
    // No impressions gives 1.5 and 10 or more gives 1.0. The saturated ramp makes the boost drop
    // quickly, to about 1.04 at 5 impressions.
    double boost = 0.5 * rampInverse(impressions, 10, 0, 1.1) + 1; // Upto 50% boost.
    Logger.logDebug("SuggestedMedia", "ic " + impressions + " boost " + boost);
    scoredDoc.score *= boost;
    double happyViews = videoStats.getHappyViewCount();
    // Rises from 1.0 with no happy views to 1.3 at 10 or more, and is already about 1.27 at 5.
    double happyViewsBoost = 0.3 * rampInverse(happyViews, 0, 10, 1.1) + 1; // Upto 30% boost.
    Logger.logDebug("SuggestedMedia", "hc " + happyViews + " boost " + happyViewsBoost);
    scoredDoc.score *= happyViewsBoost;
  }
}
