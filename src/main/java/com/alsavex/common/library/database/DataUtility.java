/*
 * Copies the videos the MediaStore lists into VideoInfoStore and their folder names into
 * TagsStore. Both entry paths build two maps keyed by docid, one of VideoInfo and one of folder
 * names, through newVideoInfo, filling metadata with a shared MetadataStats that is committed once
 * after the cursor is read, then hand both maps to store as one batch. storeMediaStoreVideos
 * compares each row's docid with every stored docid to pick the new rows, or with refreshAll also
 * rebuilds stored ones while keeping their playback state. loadVideoInfo answers for a single path
 * and falls back to the file itself when the MediaStore has no row for it.
 */
package com.alsavex.common.library.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.utils.VideoUtils;
import com.alsavex.common.library.video.DocIdGenerator;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.QueryEnumerator;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Brings the videos of the MediaStore into VideoInfoStore (with their folder tags in TagsStore).
 */
public class DataUtility {
    private static final String TAG = DataUtility.class.getSimpleName();

    /* Where the media loading currently reads from. */
    public enum DataType {
        /**
         * Reported by storeMediaStoreVideos while it walks the MediaStore cursor.
         */
        CURSOR,
        COUCHBASE_DB
    }

    /**
     * storeMediaStoreVideos calls notifyTotalMediaCount once with the cursor's row count before
     * the loop, then notifyCurrentMediaCount after each row with a 1-based count, so current ends
     * equal to total.
     */
    public interface DataUpdateListener {
        void notifyTotalMediaCount(int total, DataType type);

        void notifyCurrentMediaCount(int current);
    }

    /**
     * Every column here is read through getColumnIndexOrThrow in addVideoFromCursor, so dropping
     * one makes that call throw; both queries share this projection.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
    };

    /* Stores the MediaStore videos that are not stored yet and announces them. */
    public static void scanNewVideosFromMediaStore(Context context) {
        // refreshAll is false, so only rows whose docid is not stored yet are built, and the
        // returned list holds exactly those new infos.
        List<VideoInfo> newVideos = storeMediaStoreVideos(context, false, null);
        Logger.logVerbose(TAG, "scanNewVideosFromMediaStore. new videos: " + newVideos.size());
        // Nothing is posted when the scan found nothing new.
        if (!newVideos.isEmpty()) {
            EventBus.getDefault().post(new Payloads.VideoListHolder(newVideos));
        }
    }

    /* Returns the stored info of the file, else a new one (stored if persist). Null on failure. */
    public static VideoInfo loadVideoInfo(String filePath, boolean persist) {
        // Any exception here, from the store, the query or the file fallback, is logged and turns
        // into a null result.
        try {
            Context context = CommonApplicationDelegate.getContext();
            List<VideoInfo> stored = VideoInfoStore.getInstance(context).searchDocumentsFromPath(filePath);
            // A stored info for the path wins, and the MediaStore is not queried at all.
            if (stored != null && !stored.isEmpty() && stored.get(0) != null) {
                return stored.get(0);
            }

            // Only one row or one file is ever added, so these maps hold a single entry.
            Map<String, VideoInfo> videoInfos = new HashMap<>();
            Map<String, String> folders = new HashMap<>();
            VideoUtils.MetadataStats stats = new VideoUtils.MetadataStats();
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    MediaStore.Video.Media.DATA + "=?", new String[] {filePath}, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    addVideoFromCursor(cursor, null, videoInfos, folders, stats);
                } else {
                    // Fallback when the MediaStore has no row: the folder is the parent
                    // directory's name, date taken and date modified both come from the file's
                    // lastModified, and id and location stay unset.
                    File file = new File(filePath);
                    VideoInfo info = newVideoInfo(filePath, file.getParentFile().getName(), file.lastModified(),
                            videoInfos, folders, stats);
                    info.dateModifiedMillis = file.lastModified();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Committed only after the single info has its metadata filled.
            stats.commit();

            // Without persist the info is returned but not written; when it is written, replace is
            // false.
            if (persist) {
                store(context, videoInfos, folders, false);
            }
            // The map holds exactly the one info built above, so the first value is it.
            return videoInfos.values().iterator().next();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "loadVideoInfo failed for: " + filePath, e);
            return null;
        }
    }

    /**
     * Both stores are keyed by the same docid, so removing from only one leaves an orphan entry in
     * the other.
     */
    public static void deleteVideoDataItem(Context context, VideoInfo videoInfo) {
        VideoInfoStore.getInstance(context).removeVideoInfo(videoInfo);
        TagsStore.getInstance(context).removeTags(videoInfo.getDocid());
    }

    /*
     * Stores the MediaStore videos missing from VideoInfoStore, or all of them (keeping the playback state of
     * stored ones) if refreshAll, with their folder tags. Returns the stored infos.
     */
    static synchronized List<VideoInfo> storeMediaStoreVideos(Context context, boolean refreshAll,
            DataUpdateListener listener) {
        VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(context);
        // Read once, before the query, so rows added to the store during the loop do not change
        // which rows count as new.
        Set<String> storedDocids = getStoredDocids(videoInfoStore);

        // Insertion order follows the cursor, so the returned list keeps the MediaStore row order.
        Map<String, VideoInfo> videoInfos = new LinkedHashMap<>();
        Map<String, String> folders = new HashMap<>();
        VideoUtils.MetadataStats stats = new VideoUtils.MetadataStats();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                null, null, null);
        // With no cursor the listener is never called, nothing is stored and the result is empty.
        if (cursor == null) {
            Logger.logError(TAG, "MediaStore query returned null");
            return new ArrayList<>();
        }
        try {
            if (listener != null) {
                listener.notifyTotalMediaCount(cursor.getCount(), DataType.CURSOR);
            }
            while (cursor.moveToNext()) {
                // The docid comes from the path through the same docidOf that newVideoInfo uses,
                // so it matches the ids stored by earlier scans.
                String docid = docidOf(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                // Example: stored {A}, rows A and B. B is always built as new; A is skipped,
                // unless refreshAll, which rebuilds it from its row and carries over A's stored
                // startPositionMs and selectedAudioTrack.
                if (!storedDocids.contains(docid)) {
                    addVideoFromCursor(cursor, null, videoInfos, folders, stats);
                } else if (refreshAll) {
                    addVideoFromCursor(cursor, videoInfoStore.getVideoInfo(docid), videoInfos, folders, stats);
                }
                if (listener != null) {
                    // getPosition is 0-based: after the first row it is 0, so 1 is reported.
                    listener.notifyCurrentMediaCount(cursor.getPosition() + 1);
                }
            }
        } finally {
            // Closed even when a row throws; the exception still reaches the caller.
            cursor.close();
        }
        stats.commit();

        // replace follows refreshAll, so only a full rescan asks the store to overwrite existing
        // documents.
        store(context, videoInfos, folders, refreshAll);
        Logger.logVerbose(TAG, "Stored " + videoInfos.size() + " videos from MediaStore. refreshAll: " + refreshAll);
        return new ArrayList<>(videoInfos.values());
    }

    private static Set<String> getStoredDocids(VideoInfoStore videoInfoStore) {
        Set<String> docids = new HashSet<>();
        try {
            // Runs a query over all documents; each document id is mapped back to a docid with
            // getDocIDFromKey.
            QueryEnumerator rows = videoInfoStore.db().createAllDocumentsQuery().run();
            while (rows.hasNext()) {
                docids.add(VideoInfoStore.getDocIDFromKey(rows.next().getDocumentId()));
            }
        } catch (CouchbaseLiteException e) {
            // After a failed read the set keeps whatever was read so far, possibly nothing, and
            // every missing docid then counts as new.
            Logger.logErrorWithThrowable(TAG, "Reading stored docids failed", e);
        }
        return docids;
    }

    private static void store(Context context, Map<String, VideoInfo> videoInfos, Map<String, String> folders,
            boolean replace) {
        // An empty batch touches neither store.
        if (videoInfos.isEmpty()) {
            return;
        }
        VideoInfoStore.getInstance(context).batchUpdate(videoInfos, replace);
        TagsStore.getInstance(context).batchUpdateFolderTag(folders);
    }

    private static String docidOf(String filePath) {
        // This one strategy serves both the membership test and new infos; if the two ever
        // differed, every row would look new on every scan.
        return DocIdGenerator.generateDocId(filePath, DocIdGenerator.DocIdStrategy.FILE_PATH_AS_NAME_NO_TIME);
    }

    /* Builds the info of the cursor's row; a stored info passes on its playback state. */
    private static void addVideoFromCursor(Cursor cursor, VideoInfo stored, Map<String, VideoInfo> videoInfos,
            Map<String, String> folders, VideoUtils.MetadataStats stats) {
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        String folder = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        // When the bucket name is null, the parent directory's name stands in as the folder.
        if (folder == null) {
            folder = new File(filePath).getParentFile().getName();
        }
        // DATE_MODIFIED is in seconds: 1000 becomes 1,000,000 ms.
        long dateModifiedMillis = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000L;
        int dateTakenIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
        // DATE_TAKEN is used as is, already in milliseconds; when it is null, the modified time in
        // milliseconds takes its place.
        long dateTakenMillis = cursor.isNull(dateTakenIndex) ? dateModifiedMillis : cursor.getLong(dateTakenIndex);

        // The maps hold this same object, so the fields set below also show up in the batch.
        VideoInfo info = newVideoInfo(filePath, folder, dateTakenMillis, videoInfos, folders, stats);
        info.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        info.dateModifiedMillis = dateModifiedMillis;
        info.dateAddedMillis = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000L;
        int latitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
        int longitudeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
        // The location is set only when both coordinates are present; otherwise both keep their
        // defaults.
        if (!cursor.isNull(latitudeIndex) && !cursor.isNull(longitudeIndex)) {
            info.latitude = cursor.getDouble(latitudeIndex);
            info.longitude = cursor.getDouble(longitudeIndex);
        }
        // Only start position and audio track carry over; everything else is rebuilt from the row.
        if (stored != null) {
            info.startPositionMs = stored.startPositionMs;
            info.selectedAudioTrack = stored.selectedAudioTrack;
        }
    }

    /* A new info for the file, with its metadata, added to videoInfos and its folder to folders. */
    private static VideoInfo newVideoInfo(String filePath, String folder, long dateTakenMillis,
            Map<String, VideoInfo> videoInfos, Map<String, String> folders, VideoUtils.MetadataStats stats) {
        VideoInfo info = new VideoInfo();
        info.docid = docidOf(filePath);
        info.filePath = filePath;
        info.dateTakenMillis = dateTakenMillis;
        // CAMERA only on an exact, case-sensitive match of the folder name with the camera tag
        // name, else DEVICE; stored as the enum's name.
        info.type = (Tags.CAMERA_FOLDER_TAG_NAME.equals(folder)
                ? VideoInfoStore.MediaType.CAMERA : VideoInfoStore.MediaType.DEVICE).name();
        // Metadata counts go into stats, and the caller commits them after all rows.
        VideoUtils.fillMetadata(info, stats);

        // Keyed by docid, so a second row with the same path replaces the first in both maps.
        videoInfos.put(info.docid, info);
        folders.put(info.docid, folder);
        return info;
    }
}
