/*
 * Keeps VideoInfo records in a Couchbase Lite database behind a process-wide singleton, storing
 * each one under its docid plus "_videoinfo" and converting records to and from property maps
 * through a Gson JSON round-trip. Three views index the documents by date taken (with the whole
 * record as the value), by day of year and by file path. A static docid-to-record map caches
 * records. Every successful write also updates it, and the bulk readers call prefetchData, which
 * loads every record through the date view once and then sets sAllVideosInCache. batchUpdate
 * writes inside a transaction and copies the results into the cache only afterwards.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.utils.TimeUtils;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * This class is responsible for reading and writing the video info database and keeps an in-memory cache of it.
 */
public class VideoInfoStore {

    public static final String TAG = VideoInfoStore.class.getSimpleName();
    /**
     * Example: docid "abc" is stored under "abc_videoinfo", and getDocIDFromKey strips the suffix
     * again.
     */
    private static final String kVideoInfoStoreKeySuffix = "_videoinfo";
    /**
     * View names are used both to register map functions and to run queries, so each name must
     * match in both places.
     */
    public static final String kMediaInfoView = "kMediaInfoView";
    public static final String kDayInYearView = "kDayInYearView";

    public static final String kMediaPathInfoView = "kMediaPathInfoView";

    /* Various types of media supported in UI. */
    public enum MediaType {
        CAMERA,
        SHARED,
        DEVICE,
        ALL, // Virtual type, used as filter.
    }

    private static VideoInfoStore sInstance;

    private Database mCBDataBase;
    private Context mContext;
    private Gson mGson;

    /**
     * Static, so it is shared by all callers; keyed by docid without the suffix. getInstance
     * replaces it with an empty map whenever it creates an instance.
     */
    private static Map<String, VideoInfo> sDocidToVideoInfoMap = null;
    /**
     * Set after a successful full load; reset only when getInstance creates an instance.
     */
    private static boolean sAllVideosInCache = false;

    /**
     * The context argument is not used; the application context comes from
     * CommonApplicationDelegate. If the database could not be opened, this returns null and the
     * next call tries again.
     */
    public static synchronized VideoInfoStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoInfoStore(CommonApplicationDelegate.getContext());
            if (sInstance.mCBDataBase == null) {
                sInstance = null;
            }
            sDocidToVideoInfoMap = new HashMap<>();
            sAllVideosInCache = false;
        }

        return sInstance;
    }

    /**
     * On failure mCBDataBase stays null and no views are created, which getInstance detects.
     */
    private VideoInfoStore(Context context) {
        mContext = context.getApplicationContext();
        mCBDataBase = null;
        mGson = new Gson();

        try {
            // The database name is the lowercased enum name, for example "video_info_store".
            String databaseName = DatabaseType.VIDEO_INFO_STORE.name().toLowerCase(Locale.ENGLISH);
            mCBDataBase = DataStore.getManagerSingleton(mContext).getDatabase(databaseName);

            // Keep only the latest revision of each document.
            mCBDataBase.setMaxRevTreeDepth(1);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Error getting database", e);
            return;
        }
        createViews();
    }

    public Database db() {
        return mCBDataBase;
    }

    /* Views used by this store. */
    private void createViews() {
        createVideoInfoView();
        createDayInYearView();
        createFilePathView();
    }

    private void createFilePathView() {
        // Create a view and register its map function:
        com.couchbase.lite.View filePathView = mCBDataBase.getView(kMediaPathInfoView);
        // The last argument is the map version. Couchbase Lite rebuilds a view's index when the
        // version string changes, so editing a map function needs a new version string.
        filePathView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                VideoInfo videoInfo = videoInfoFromJsonMap(document);
                emitter.emit(videoInfo.getFilePath(), null);
            }
        }, "1");
    }

    private void createVideoInfoView() {
        // Create a view and register its map function:
        com.couchbase.lite.View videoInfoView = mCBDataBase.getView(kMediaInfoView);
        videoInfoView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                VideoInfo videoInfo = videoInfoFromJsonMap(document);
                // The key is the date taken and the value is the full property map, so
                // loadAllVideoInfos rebuilds records from rows without reading documents; rows
                // come back in ascending date order.
                emitter.emit(videoInfo.getDateTakenMillis().longValue(), jsonMapFromVideoInfo(videoInfo));
            }
        }, "3");
    }

    private void createDayInYearView() {
        // Create a view and register its map function:
        com.couchbase.lite.View dayInYearView = mCBDataBase.getView(kDayInYearView);
        dayInYearView.setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                VideoInfo videoInfo = videoInfoFromJsonMap(document);
                String dayOfYear = TimeUtils.formatDate(videoInfo.getDateTakenMillis(),
                        TimeUtils.DatePattern.DAY_OF_YEAR);
                emitter.emit(dayOfYear, null);
            }
        }, "2");
    }

    public List<VideoInfo> searchDocumentsFromPath(String filePath) {
        Query query = mCBDataBase.getView(kMediaPathInfoView).createQuery();
        List<Object> filePaths = new ArrayList<>();
        filePaths.add(filePath);
        query.setKeys(filePaths);
        QueryEnumerator result;
        try {
            result = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            // A failed query returns null, while no match gives an empty list.
            return null;
        }

        List<VideoInfo> ret = new ArrayList<>();
        for (Iterator<QueryRow> it = result; it.hasNext(); ) {
            QueryRow row = it.next();
            // Row ids carry the suffix, which must be removed before the id is used with the cache
            // or getVideoInfo.
            String docid = getDocIDFromKey(row.getDocumentId());
            VideoInfo info = getVideoInfo(docid);
            ret.add(info);
            Logger.logVerbose(TAG, "searchDocumentsFromPath. filePath: " + filePath + ", key: " + row.getDocumentId()
                    + ", docid: " + docid + ", info: " + info);
        }
        return ret;
    }

    /*
     * Remove the video info from database and local cache.
     * @param info
     * @return false if the document was not in the database.
     */
    public boolean removeVideoInfo(VideoInfo info) {
        // getExistingDocument returns null instead of creating an empty document for an unknown
        // id.
        Document document = mCBDataBase.getExistingDocument(getVideoInfoKey(info.getDocid()));
        if (document == null) {
            /* Requested to remove a doc not in db. */
            return false;
        }

        try {
            document.delete();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return false;
        }
        // The cache entry is removed only after a successful delete; on failure the cache is left
        // untouched.
        sDocidToVideoInfoMap.remove(info.getDocid());
        return true;
    }

    private void addVideoInfoToCache(VideoInfo info) {
        sDocidToVideoInfoMap.put(info.getDocid(), info);
    }

    /**
     * With replace, the stored properties become exactly the new map; without it, the keys are
     * merged. Gson leaves out null fields by default, so a merge keeps stored values for fields
     * that are null in info; for example, a null title keeps the saved title.
     */
    public void updateVideoInfo(VideoInfo info, boolean replace) {
        updateInternal(info.getDocid(), jsonMapFromVideoInfo(info), null, replace);
    }

    // If cache is null the updated info goes straight into the shared cache.
    private void updateInternal(String docid, final Map<String, Object> properties, Map<String, VideoInfo> cache,
            final boolean replace){
        String documentId = getVideoInfoKey(docid);
        try {
            // getDocument creates the document when it is missing, so an update also inserts.
            Document document = mCBDataBase.getDocument(documentId);

            // Couchbase Lite may call the updater again on a conflict, so it starts from the
            // revision's current properties each time rather than keeping state.
            SavedRevision savedRevision = document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> userProperties = unsavedRevision.getUserProperties();
                    if (replace) {
                        userProperties.clear();
                    }

                    userProperties.putAll(properties);
                    unsavedRevision.setUserProperties(userProperties);
                    return true;
                }
            });
            Assert.assertNotNull(savedRevision);
            // The cached record is rebuilt from the saved properties, so it reflects the merged
            // result rather than the caller's object.
            VideoInfo info = videoInfoFromJsonMap(savedRevision.getProperties());
            if (cache != null) {
                cache.put(docid, info);
            } else {
                addVideoInfoToCache(info);
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Update failed", e);
            // Any failure surfaces as a RuntimeException; inside batchUpdate it escapes the
            // transaction task.
            throw new RuntimeException("Update failed");
        }
    }

    /**
     * The map keys decide which document ids are written. Writes go to tempCache, so the shared
     * cache is untouched until the transaction task has run.
     */
    public void batchUpdate(final Map<String, VideoInfo> updatedVideoInfos, final boolean replace) {
        // Cache corresponding updated VideoInfo during method call below.
        final Map<String, VideoInfo> tempCache = new HashMap<>(updatedVideoInfos.size());

        mCBDataBase.runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                for (Map.Entry<String, VideoInfo> entry : updatedVideoInfos.entrySet()) {
                    Map<String, Object> updatePropertiesMap = jsonMapFromVideoInfo(entry.getValue());
                    updateInternal(entry.getKey(), updatePropertiesMap, tempCache, replace);
                }
                return true;
            }
        });

        // Update local cache with the updated infos.
        for (Map.Entry<String, VideoInfo> entry : tempCache.entrySet()) {
            // Entries are keyed by the docid held in each saved record.
            addVideoInfoToCache(entry.getValue());
        }
    }

    private static String getVideoInfoKey(String docid) {
        return docid + kVideoInfoStoreKeySuffix;
    }

    /* Given the key in couchbase table return docid. */
    public static String getDocIDFromKey(String key) {
        // Uses the last occurrence, so "a_videoinfo_videoinfo" gives "a_videoinfo"; a key without
        // the suffix makes lastIndexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return key.substring(0, key.lastIndexOf(kVideoInfoStoreKeySuffix));
    }

    /**
     * Queries the date view with no key filter, so every document comes back in date order. A
     * failed query returns before the cache is cleared, leaving the cache and the flag unchanged.
     */
    private void loadAllVideoInfos(DataUtility.DataUpdateListener loadingListener) {
        long dbStartTime = System.currentTimeMillis();

        Logger.logDebug(TAG, "Start Db request loadAllVideoInfos");
        com.couchbase.lite.View view = mCBDataBase.getView(VideoInfoStore.kMediaInfoView);
        Query query = view.createQuery();
        QueryEnumerator result;
        try {
            result = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return;
        }

        long dbEndTime = System.currentTimeMillis();
        Logger.logDebug(TAG, "Db request end here loadAllVideoInfos time: " + (dbEndTime - dbStartTime));

        sDocidToVideoInfoMap.clear();

        // The listener first gets the total row count, then the running count after each row.
        if (loadingListener != null) {
            loadingListener.notifyTotalMediaCount(result.getCount(), DataUtility.DataType.COUCHBASE_DB);
        }

        int currentCount = 0;
        while (result.hasNext()) {
            QueryRow doc = result.next();
            VideoInfo videoInfo = videoInfoFromJsonMap((Map<String, Object>) doc.getValue());
            Logger.logDebug(TAG, doc.getKey() + " | " + videoInfo.getDocid());
            addVideoInfoToCache(videoInfo);

            currentCount++;
            if (loadingListener != null) {
                loadingListener.notifyCurrentMediaCount(currentCount);
            }
        }
        sAllVideosInCache = true;
        long completeTime = System.currentTimeMillis();
        Logger.logDebug(TAG, "result push in VideoInfo Array" + (completeTime - dbEndTime));
    }

    // Preloads data from database into our memory. Returns number of videos in the cache.
    public int prefetchData(DataUtility.DataUpdateListener loadingListener) {
        if (!sAllVideosInCache) {
            loadAllVideoInfos(loadingListener);
        }
        return sDocidToVideoInfoMap.size();
    }

    public List<VideoInfo> getFavoriteInfos() {
        // This does nothing if all videos are already cached.
        prefetchData(null);

        // Docids come from TagsStore for the favorite tag. The list follows that order, and docids
        // missing from the cache are logged and skipped.
        List<String> favDocids = TagsStore.getInstance(mContext).searchDocuments(Tags.FAVORITE_TAG, -1);

        List<VideoInfo> videoInfoList = new ArrayList<>(favDocids.size());

        for (String docid : favDocids) {
            VideoInfo info = sDocidToVideoInfoMap.get(docid);
            if (info == null) {
                Logger.logException(TAG, new Exception("VideoInfo null for favorite doc: " + docid));
            } else {
                videoInfoList.add(info);
            }
        }
        return videoInfoList;
    }

    public List<VideoInfo> getVideoInfos(MediaType mediaType) {
        // This does nothing if all videos are already cached.
        prefetchData(null);

        List<VideoInfo> matchMediaTypeList = new ArrayList<>();
        Collection<VideoInfo> videoInfoList = sDocidToVideoInfoMap.values();

        for (VideoInfo video : videoInfoList) {
            // valueOf throws for a type string that is not a constant name. A record with the
            // default type ALL matches only the ALL filter; for example, it is left out of a
            // CAMERA request.
            MediaType type = MediaType.valueOf(video.type);

            if (mediaType.equals(MediaType.ALL) || type.equals(mediaType)) {
                matchMediaTypeList.add(video);
            }
        }

        return matchMediaTypeList;
    }

    // Return null if not found.
    public VideoInfo getVideoInfo(String docid) {
        VideoInfo info = sDocidToVideoInfoMap.get(docid);
        if (info == null) {
            // On a cache miss this falls back to the document; a record read this way is not added
            // to the cache.
            Document document = mCBDataBase.getExistingDocument(getVideoInfoKey(docid));
            if (document == null) {
                Logger.logError(TAG, "Requested doc for getVideoInfo not in db yet. docid: " + docid);
                return null;
            } else {
                info = videoInfoFromJsonMap(document.getProperties());
            }
        }
        return info;
    }

    public Set<String> getAllVideoDocids() {
        // This does nothing if all videos are already cached.
        prefetchData(null);
        // Returns the live key view of the shared map, so later cache changes show through.
        return sDocidToVideoInfoMap.keySet();
    }

    public Collection<VideoInfo> getAllVideoInfos() {
        // This does nothing if all videos are already cached.
        prefetchData(null);
        return sDocidToVideoInfoMap.values();
    }

    public static List<String> getMediaIds(List<VideoInfo> videoInfoList) {
        List<String> documentIdList = new ArrayList<>();
        for (VideoInfo videoInfo : videoInfoList) {
            documentIdList.add(videoInfo.docid);
        }
        return documentIdList;
    }

    public Map<String, Object> jsonMapFromVideoInfo(VideoInfo info) {
        // The JSON round-trip gives a plain map keyed by serialized names, such as "r" for rotate.
        // Gson decodes numbers in such a map as Double, and videoInfoFromJsonMap turns them back
        // into the field types.
        String asString = mGson.toJson(info);
        HashMap map = new HashMap<String, Object>();
        return mGson.fromJson(asString, map.getClass());
    }

    private VideoInfo videoInfoFromJsonMap(Map<String, Object> json) {
        String asString = mGson.toJson(json);
        return mGson.fromJson(asString, VideoInfo.class);
    }

    public void compact() {
        Logger.logVerbose(TAG, "Compacting");
        try {
            mCBDataBase.compact();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Database compaction failed.", e);
        }
    }
}
