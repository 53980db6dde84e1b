/*
 * Stores the tag record of each media item as a Couchbase Lite document whose id is the media id
 * plus a fixed suffix, and mirrors the parsed records in an in-memory map keyed by media id. Reads
 * try the map first and then the database. Every write runs inside a Document.update callback that
 * loads the stored properties, turns them into Tags with a Gson round trip, changes them, saves
 * them and refreshes the map. The constructor registers map/reduce views over selected tags, tag
 * pairs, tag types, locality and sublocality pairs, face cluster ids and face ids. The search
 * methods query those views, mostly grouped into (tag, count) pairs sorted by count, highest
 * first. Term frequency and document counts are cached along with the query enumerator that
 * produced them, and they are recomputed only once that enumerator reports it is stale.
 */
package com.alsavex.common.library.database;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.Tags.TagsSelection;
import com.alsavex.common.library.database.Tags.TagsTypes;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * The constructor is private, so an instance comes only from getInstance, which can return null.
 */
public class TagsStore {

    /**
     * Builds a per-media key by prefixing the id. For example, media id "v1" gives
     * "TAGS_UPDATE_BROADCAST:v1".
     */
    public static String getTagsUpdateBroadcastString(String mediaID) {
        return TAGS_UPDATE_BROADCAST_PREFIX + mediaID;
    }

    /**
     * This suffix is appended to a media id to form the document id, so "v1" is stored as
     * "v1_tags". getDocIDFromKey strips it back off.
     */
    private static final String kTagsRowSuffix = "_tags";
    private static final String DB_NAME = "couch_base_tags_store";

    // Couch base views
    private static final String kSearchView = "searchView";
    /**
     * Each of these view names is registered in createSearchViews and queried by the search
     * methods below.
     */
    private static final String kConcurrentTagsView = "kConcurrentTagsView";
    private static final String kTypedTagsView = "kTypedTagsView";
    private static final String kLocalitySublocalitiesView = "kLocalitySublocalitiesView";
    private static final String kSublocalityToLocalityView = "kSublocalityToLocalityView";
    private static final String kWithinClusterView = "kWithinClusterView";
    private static final String kFaceIdView = "kFaceIdView";

    private static final String TAG = "TagsStore";
    private static final String TAGS_UPDATE_BROADCAST_PREFIX = "TAGS_UPDATE_BROADCAST:";

    /**
     * Stays null until a database opens successfully. getInstance resets it to null after a failed
     * open, so the next call tries again.
     */
    private static TagsStore sInstance = null;
    private Context mContext;
    /**
     * Null only when the constructor failed to open the database. getInstance never hands out such
     * an instance.
     */
    private Database mCBDataBase;
    // tags cached by mediaId
    private Map<String, Tags> mMediaTags;
    private Gson mGson;

     /**
      * Loads one media item's tags on a background thread through getTags. Besides filling the
      * cache, this can start the update service or persist a missing dateTaken. The result is true
      * when getTags returned a non-null Tags.
      */
     public static class FetchTagsAsyncTask extends AsyncTask<String, Integer, Boolean> {
        Context context;
        String docId;

        public FetchTagsAsyncTask(Context context,String docId) {
            this.context = context;
            this.docId=docId;
        }

        @Override
        protected Boolean doInBackground(String... params) {
               // The varargs params are ignored. docId is a media id; getTags adds the document
               // suffix itself.
               Tags tags = getInstance(context).getTags(docId);
            if(tags != null)
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is only logged. No caller is notified.
            Logger.logDebug(TAG,"FetchTagsAsyncTask status " + result);

        }
    }


    // for optimizing term frequency computation
    private Map<String, Integer> mTermDocFrequency;
    /**
     * The sum of every per-term count in mTermDocFrequency, rebuilt together with that map.
     */
    private int mNumTags;
    /**
     * The number of rows returned by the all-documents query, rebuilt by computeNumDocs.
     */
    private int mNumDocs;
    /**
     * Holds the enumerator from the last successful term query. Its isStale result decides whether
     * the cached counts can be reused.
     */
    private QueryEnumerator mLastTermDocFrequencyQueryResult = null;
    /**
     * The all-documents counterpart of mLastTermDocFrequencyQueryResult, used the same way by
     * computeNumDocs.
     */
    private QueryEnumerator mLastAllDocsQueryResult = null;

    /**
     * Synchronized, so only one instance is ever built. The context argument is not used; the
     * application context comes from CommonApplicationDelegate. Callers must handle a null return
     * when the database cannot be opened.
     */
    public static synchronized TagsStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagsStore(CommonApplicationDelegate.getContext());

            // If here, then an exception was thrown and the database cannot be trusted
            if (sInstance.mCBDataBase == null)
                sInstance = null;
        }
        return sInstance;
    }

    private TagsStore(Context context) {
        // Holding the application context avoids keeping whichever component called getInstance.
        mContext = context.getApplicationContext();
        mCBDataBase = null;
        mMediaTags = new HashMap<>();
        mGson = new Gson();

        try {
            // The database name is the enum name lowercased with Locale.ENGLISH, so it stays the
            // same whatever the device locale is.
            mCBDataBase = DataStore.getManagerSingleton(mContext)
                    .getDatabase(DatabaseType.TAG_STORE.name().toLowerCase(Locale.ENGLISH));
            // Keeps only one revision of history per document, which keeps the store small since
            // revisions are never merged here.
            mCBDataBase.setMaxRevTreeDepth(1);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Error getting database", e);
            // Returning early leaves mTermDocFrequency null and no views registered. getInstance
            // discards this instance.
            return;
        }

        mTermDocFrequency = new HashMap<>();
        // The views are registered last because their mappers call tagsFromJsonMap, which needs
        // mGson already set.
        createSearchViews();
    }

    /**
     * Reads the cache only. Returns null for media that were never loaded, or that markDirty or
     * removeTags dropped from the cache.
     */
    public Tags getTagsLocally(String mediaID){
        return mMediaTags.get(mediaID);
    }

    /**
     * Looks in the cache first, then in the stored document. A missing document yields a fresh
     * empty Tags that is not cached, so later calls check the database again. In every case
     * updateBasicTagsIfNeeded runs before returning, and it may start the update service or write
     * a dateTaken.
     */
    public Tags getTags(String mediaID) {
        Tags tags = mMediaTags.get(mediaID);
        if(tags == null) {
            // getExistingDocument is used so that a read never creates a document. The writers
            // below use getDocument, which does create one.
            Document document = mCBDataBase.getExistingDocument(getTagsRowKey(mediaID));
            if(document == null) {
                tags = Tags.createEmptyTags();
            } else {
                tags = tagsFromJsonMap(document.getProperties());
                mMediaTags.put(mediaID, tags);
            }
        }

        updateBasicTagsIfNeeded(mediaID, tags);
        Logger.logVerbose(TAG, "Got tags from mediaID tags: " + mGson.toJson(tags));
        return tags;
    }

    /**
     * Makes two independent checks on the passed Tags. While needsUpdate stays true, each call
     * starts the update service again. A null dateTaken is filled from VideoInfoStore and
     * persisted through updateTags, which also posts an update event. The caller's object is
     * changed in place, so it sees the date at once.
     */
    private void updateBasicTagsIfNeeded(final String mediaID, Tags tags) {
        if (tags.isNeedsUpdate()) {
            startServiceForTagsUpdate(mContext, mediaID);
        }

        if (tags.dateTaken == null) {
            VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(mContext);
            VideoInfo videoInfo = videoInfoStore.getVideoInfo(mediaID);
            // Without video info the date stays null and nothing is written, so the next getTags
            // tries again.
            if(videoInfo == null) {
                Logger.logException(TAG, new Exception("Video info null during tag request"));
                return;
            }
            tags.setDateTaken(videoInfo.getDateTakenMillis());
            updateTags(mediaID, jsonMapFromTags(tags));
        }
    }

    /**
     * Starts TagsUpdateService with the media id in the TAGS_UPDATE_MEDIA_ID extra. Repeated calls
     * each send a new start intent.
     */
    private void startServiceForTagsUpdate(Context context, String mediaID) {
        Intent intent = new Intent(context, TagsUpdateService.class);
        intent.putExtra("TAGS_UPDATE_MEDIA_ID", mediaID);

        context.startService(intent);
    }

    /**
     * Merges only the top-level keys. Each key in updateProperties replaces the stored value
     * whole, and stored keys it lacks are kept. For example, stored {folder:"A", faceIds:[f1]}
     * merged with {faceIds:[f2]} gives {folder:"A", faceIds:[f2]}. getDocument creates the
     * document if it is absent. An exception is printed and swallowed, and then no event is
     * posted.
     */
    public void updateTags(final String mediaId, final Map<String, Object> updateProperties) {
        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try {
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    // User properties exclude the underscore-prefixed system keys such as _id and
                    // _rev, so the merged map can be set back directly.
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();
                    Logger.logVerbose(TAG, "Previous tags " + "( " + mediaId + "): "
                            + mGson.toJson(tagsFromJsonMap(previousProperties)));

                    previousProperties.putAll(updateProperties);
                    unsavedRevision.setUserProperties(previousProperties);

                    Tags newTags = tagsFromJsonMap(previousProperties);
                    // The cache gets the Tags parsed from the merged map, so it matches what was
                    // saved and not just the partial update.
                    mMediaTags.put(mediaId, newTags);
                    Logger.logVerbose(TAG, "Saved tags: " + "( " + mediaId + "): " + mGson.toJson(newTags));
                    return true;
                }
            });

            // Reached only when the update threw nothing.
            sendTagsUpdatedBroadcast(mediaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an existing document is deleted. The cache entry is dropped only if the delete
     * succeeds. No update event is posted.
     */
    public void removeTags(String mediaId) {
        Document doc = mCBDataBase.getExistingDocument(getTagsRowKey(mediaId));
        if(doc != null) {
            try {
                doc.delete();
                mMediaTags.remove(mediaId);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a Payloads.TitleHolder carrying the media id on the default EventBus. No Android
     * Intent is sent.
     */
    private void sendTagsUpdatedBroadcast(String mediaID) {
        Logger.logVerbose(TAG, "sending TagsUpdateBroadcast for:" + mediaID);
        EventBus.getDefault().post(new Payloads.TitleHolder(mediaID));
    }

    /**
     * A default Gson omits null fields. So only the fields that createEmptyTags leaves non-null
     * overwrite stored values, together with needsUpdate set to true. Stored values of fields it
     * leaves null survive. The cache entry is removed rather than replaced, so the next getTags
     * rereads the document, sees needsUpdate and starts the update service.
     */
    public void markDirty(final String mediaId) {
        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try {
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();

                    Tags emptyTags = Tags.createEmptyTags();
                    emptyTags.setNeedsUpdate(true);

                    previousProperties.putAll(jsonMapFromTags(emptyTags));
                    unsavedRevision.setUserProperties(previousProperties);

                    mMediaTags.remove(mediaId);
                    Logger.logVerbose(TAG, "Saved dirty tags: " + mGson.toJson(tagsFromJsonMap(previousProperties)));
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the stored list without removing duplicates. The saved properties are replaced by
     * the re-serialized Tags, not merged like in updateTags. Stored keys that Tags does not model
     * are therefore dropped, and so are fields that are null. No update event is posted.
     */
    public void addFreeTextTags(final String mediaId, final Collection<String> freeTextTags){
        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try{
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();
                    Tags newTags = tagsFromJsonMap(previousProperties);

                    // The list is null when no free-text tag was ever stored.
                    if(newTags.freeTextTags == null){
                        newTags.freeTextTags = new ArrayList<String>();
                    }
                    newTags.freeTextTags.addAll(freeTextTags);

                    unsavedRevision.setUserProperties(jsonMapFromTags(newTags));
                    mMediaTags.put(mediaId, newTags);
                    Logger.logVerbose(TAG, "Added free tags. tags: " + mGson.toJson(newTags));

                    return true;
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Convenience form of addFreeTextTags for a single tag.
     */
    public void addFreeTextTag(final String mediaId, final String freeTextTag){
        addFreeTextTags(mediaId, Collections.singleton(freeTextTag));
    }

    /**
     * Returning false from the updater saves nothing and leaves the cache untouched. That happens
     * when the list is absent or none of the given tags is present. removeAll drops every
     * occurrence of each match, so a partial match still saves. For example, ["a","b","a"] minus
     * {"a","c"} gives ["b"].
     */
    public void removeFreeTextTags(final String mediaId, final Collection<String> freeTextTags){
        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try{
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();
                    Tags newTags = tagsFromJsonMap(previousProperties);

                    if(newTags.freeTextTags == null){
                        Logger.logWarning(TAG, "removeFreeTextTags() null list for mediaId: " + mediaId);
                        return false;
                    }
                    if (!newTags.freeTextTags.removeAll(freeTextTags)) {
                        Logger.logWarning(TAG, "removeFreeTextTags() tags not found for mediaId: " + mediaId +
                                ", current tags: " + newTags.freeTextTags + ", removal request: " + freeTextTags);
                        return false;
                    }

                    unsavedRevision.setUserProperties(jsonMapFromTags(newTags));
                    mMediaTags.put(mediaId, newTags);
                    Logger.logVerbose(TAG, "removed free tags. tags: " + mGson.toJson(newTags));

                    return true;
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Convenience form of removeFreeTextTags for a single tag.
     */
    public void removeFreeTextTag(final String mediaId, final String freeTextTag){
        removeFreeTextTags(mediaId, Collections.singleton(freeTextTag));
    }

    /**
     * Either collection may be null, which skips that direction. Both lists are appended to
     * without removing duplicates. All properties are rewritten from the re-serialized Tags, as in
     * addFreeTextTags.
     */
    public void addSharingTags(final String mediaId,
                               final Collection<String> toCommunicationIds,
                               final Collection<String> fromCommunicationIds){
        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try{
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();
                    Tags newTags = tagsFromJsonMap(previousProperties);

                    if(toCommunicationIds != null) {
                        if (newTags.sharedToCommunicationIds == null) {
                            newTags.sharedToCommunicationIds = new ArrayList<String>();
                        }
                        newTags.sharedToCommunicationIds.addAll(toCommunicationIds);
                    }
                    if(fromCommunicationIds != null) {
                        if (newTags.sharedFromCommunicationIds == null) {
                            newTags.sharedFromCommunicationIds = new ArrayList<String>();
                        }
                        newTags.sharedFromCommunicationIds.addAll(fromCommunicationIds);
                    }

                    unsavedRevision.setUserProperties(jsonMapFromTags(newTags));
                    mMediaTags.put(mediaId, newTags);
                    Logger.logVerbose(TAG, "Added sharing tags. tags: " + mGson.toJson(newTags));

                    return true;
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds only recipients; the from side is passed as null.
     */
    public void addSharedToTags(final String mediaId, final Collection<String> toCommunicationIds) {
        addSharingTags(mediaId, toCommunicationIds, null);
    }

    /**
     * Adds only senders; the to side is passed as null.
     */
    public void addSharedFromTags(final String mediaId, final Collection<String> fromCommunicationIds) {
        addSharingTags(mediaId, null, fromCommunicationIds);
    }

    /**
     * Updates the live cache directly. Batch callers pass a temporary map instead.
     */
    public void updateFolderTag(final String mediaId, final String folder) {
        updateFolderTagInternal(mediaId, folder, mMediaTags);
    }

    /**
     * The cache parameter lets batchUpdateFolderTag collect results outside mMediaTags. A null
     * folder is left out by Gson when serializing, and setUserProperties replaces every key, so
     * the folder key disappears from the stored document. Failures are printed and swallowed per
     * document.
     */
    private void updateFolderTagInternal(final String mediaId,
                                         final String folder,
                                         final Map<String, Tags> cache) {
        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try{
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();
                    Tags newTags = tagsFromJsonMap(previousProperties);

                    newTags.folder = folder;

                    unsavedRevision.setUserProperties(jsonMapFromTags(newTags));
                    cache.put(mediaId, newTags);
                    Logger.logVerbose(TAG, "Added folder tags. tags: " + mGson.toJson(newTags));

                    return true;
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void batchUpdateFolderTag(final Map<String, String> entries) {
        // Run all updates in one transaction, collecting the new tags in a temporary cache.
        final Map<String, Tags> tempCache = new HashMap<>(entries.size());
        // Each updateFolderTagInternal call catches its own exception, so the task always returns
        // true and the successful updates are committed together.
        mCBDataBase.runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                for (Map.Entry<String, String> entry: entries.entrySet()) {
                    updateFolderTagInternal(entry.getKey(), entry.getValue(), tempCache);
                }
                return true;
            }
        });

        // Copy the collected tags into the memory cache.
        for (Map.Entry<String, Tags> entry: tempCache.entrySet()) {
            // tempCache holds only the entries whose updater ran, so failed documents keep their
            // old cache entries.
            mMediaTags.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Goes through updateTags, so only these two keys change and an update event is posted. For
     * example, faceIds [f1,f2] with version 3 replaces both stored values together.
     */
    public void updateFaceTags(final String mediaId,
                               final List<String> faceIds, final Integer FaceDetectorVersion)
    {
        Map<String, Object> updateProperties = new HashMap<String, Object> ();
        updateProperties.put(Tags.getFaceIdsTagKey(), faceIds);
        updateProperties.put(Tags.getFaceDetectorVersionTagKey(), FaceDetectorVersion);
        updateTags(mediaId, updateProperties);
    }

    /**
     * Goes through updateTags, so the stored cluster id list is replaced whole and an update event
     * is posted.
     */
    public void updateFaceClusterIds(final String mediaId, final List<String> clusterIds)
    {
        Map<String, Object> updateProperties = new HashMap<String, Object> ();
        updateProperties.put(Tags.getFaceClusterIdsTagKey(), clusterIds);
        updateTags(mediaId, updateProperties);
    }

    /**
     * Creates a TagsSelection when none is stored and leaves the merge rules to updateSelection.
     * All properties are rewritten from the re-serialized Tags. No update event is posted.
     */
    public void updateTagsSelection(final String mediaId,
                                    final Set<TypedTag> newExplicitSelection,
                                    final Set<TypedTag> newExplicitDeselection)
    {
        Logger.logVerbose(TAG, "updateTagSelection for mediaId: " + mediaId +
                ", newExplicitSelection: " + newExplicitSelection +
                ", newExplicitDeselection: " + newExplicitDeselection);

        Document doc = mCBDataBase.getDocument(getTagsRowKey(mediaId));
        try{
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision unsavedRevision) {
                    Map<String, Object> previousProperties = unsavedRevision.getUserProperties();

                    Tags newTags = tagsFromJsonMap(previousProperties);
                    Logger.logVerbose(TAG, "updateTagSelection: Tags before update: " + mGson.toJson(newTags));
                    if(newTags.tagsSelection == null) {
                        newTags.tagsSelection = new TagsSelection();
                    }
                    newTags.tagsSelection.updateSelection(newExplicitSelection, newExplicitDeselection);

                    unsavedRevision.setUserProperties(jsonMapFromTags(newTags));
                    mMediaTags.put(mediaId, newTags);
                    Logger.logVerbose(TAG, "updateTagSelection: Updated tags: " + mGson.toJson(newTags));

                    return true;
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * For example, "clip7" becomes "clip7_tags".
     */
    private static String getTagsRowKey(String mediaID) {
        return mediaID + kTagsRowSuffix;
    }

    /**
     * Cuts at the last occurrence of the suffix, so "clip_tags_tags" gives "clip_tags". The key
     * must contain the suffix, since a lastIndexOf of -1 makes substring throw. Keys built by
     * getTagsRowKey always contain it.
     */
    private static String getDocIDFromKey(String key) {
        return key.substring(0, key.lastIndexOf(kTagsRowSuffix));
    }

    // These methods below use json for conversion.
    private Tags tagsFromJsonMap(Map<String, Object> jsonMap) {
        // The map goes through a JSON string so Gson can bind it to Tags fields. Keys with no
        // matching field, such as _id and _rev in view documents, are ignored.
        String jsonString = mGson.toJson(jsonMap);
        return mGson.fromJson(jsonString, Tags.class);
    }

    /**
     * Parses into a raw HashMap, so nested objects become Gson's LinkedTreeMap and every number
     * becomes a Double. For example, a long date in millis is stored as a double, which is exact
     * only up to 2^53. Null fields are left out.
     */
    public Map<String, Object> jsonMapFromTags(Tags tags) {
        String jsonString = mGson.toJson(tags);
        Map<String, Object> jsonMap = new HashMap<>();
        return mGson.fromJson(jsonString, jsonMap.getClass());
    }
    // Create search view for couchbase (map + reduce)
    private void createSearchViews() {
        // A view's version string must change whenever its map function changes; only then does
        // Couchbase Lite discard and rebuild that index.
        createSearchView();
        createConcurrentTagsView();
        createTypedTagsView();
        createLocalitySublocalitiesView();
        createSublocalityToLocalityView();
        createWithinClusterView();
        createFaceIdView();

    }

    /**
     * Emits one row per selected tag, keyed by tagSearchStr. Grouped at level 1, the count is the
     * number of rows for each term. For example, documents {beach, dog} and {beach} give beach:2
     * and dog:1.
     */
    private void createSearchView() {
        View searchView = mCBDataBase.getView(kSearchView);
        searchView.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Tags tags = tagsFromJsonMap(document);
                Collection<TypedTag> flattenedTags = tags.getFlattenedSelectedTags();

                for (TypedTag tag : flattenedTags) {
                    emitter.emit(tag.tagSearchStr, null);
                }
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // On a first pass the count is the number of emitted rows. On a rereduce the
                // partial counts are summed with View.totalValues. Every view below uses this same
                // counting reducer.
                return rereduce ? (Object) View.totalValues(values) : values.size();
            }
        }, "2"); // DO NOT CHANGE this value unless you know what you are doing.
    }

    /**
     * Emits every ordered pair of distinct tags, so a document with n distinct tags emits n(n-1)
     * rows. For example, {a,b,c} emits six keys: [a,b], [a,c], [b,a], [b,c], [c,a], [c,b]. Grouped
     * at level 2, the count is how many documents hold both tags.
     */
    private void createConcurrentTagsView() {
        View searchView = mCBDataBase.getView(kConcurrentTagsView);

        searchView.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Tags tags = tagsFromJsonMap(document);
                Collection<TypedTag> flattenedTags = tags.getFlattenedSelectedTags();

                for (TypedTag tag1 : flattenedTags) {
                    for (TypedTag tag2 : flattenedTags) {
                        // Skipping equal tags keeps a tag from being counted as occurring together
                        // with itself.
                        if (!tag1.equals(tag2)) {
                            List<Object> keyPair = new ArrayList<>();
                            keyPair.add(tag1.tagSearchStr);
                            keyPair.add(tag2.tagSearchStr);
                            Logger.logVerbose(TAG, "emitting concurrent tags key: " + keyPair);
                            emitter.emit(keyPair, null);
                        }
                    }
                }
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return rereduce ? (Object) View.totalValues(values) : values.size();
            }
        }, "6");
        // DO NOT CHANGE this value unless you know what you are doing.
    }

    /**
     * Keys are [tagType, tagSearchStr], so they collate by type first. This lets searchTypedTags
     * select one type with a prefix range.
     */
    private void createTypedTagsView() {
        View searchView = mCBDataBase.getView(kTypedTagsView);
        searchView.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Tags tags = tagsFromJsonMap(document);

                Collection<TypedTag> flattenedTags = tags.getFlattenedSelectedTags();
                for (TypedTag tag : flattenedTags) {
                    List<Object> keyPair = new ArrayList<>();
                    keyPair.add(tag.tagType);
                    keyPair.add(tag.tagSearchStr);

                    emitter.emit(keyPair, null);
                }
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return rereduce ? (Object) View.totalValues(values) : values.size();
            }
        }, "2"); // DO NOT CHANGE this value unless you know what you are doing.
    }

    /**
     * Emits at most one [locality, sublocality] pair per document, and nothing unless both types
     * are present. Scanning stops as soon as both are set, so later tags are ignored. A second tag
     * of one type that comes before the other type replaces the first.
     */
    private void createLocalitySublocalitiesView() {
        View searchView = mCBDataBase.getView(kLocalitySublocalitiesView);
        Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Tags tags = tagsFromJsonMap(document);
                Collection<TypedTag> flattenedTags = tags.getFlattenedSelectedTags();

                String locality = null;
                String sublocality = null;
                for (TypedTag tag: flattenedTags) {
                    if (tag.tagType == TagsTypes.LOCALITY) {
                        locality = tag.tagSearchStr;
                    } else if (tag.tagType == TagsTypes.SUBLOCALITY) {
                        sublocality = tag.tagSearchStr;
                    }

                    if (locality != null && sublocality != null) {
                        break;
                    }
                }

                if (locality != null && sublocality != null) {
                    List<Object> keyPair = new ArrayList<>();
                    keyPair.add(locality);
                    keyPair.add(sublocality);

                    emitter.emit(keyPair, null);
                }
            }
        };
        Reducer reducer = new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return rereduce ? (Object) View.totalValues(values) : values.size();
            }
        };
        searchView.setMapReduce(mapper, reducer, "2");
    }

    /**
     * Same selection rule as the locality view, but the key order is reversed to [sublocality,
     * locality]. A prefix range on the sublocality then finds its localities.
     */
    private void createSublocalityToLocalityView() {
        View searchView = mCBDataBase.getView(kSublocalityToLocalityView);

        Mapper mapper = new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Tags tags = tagsFromJsonMap(document);
                Collection<TypedTag> flattenedTags = tags.getFlattenedSelectedTags();

                String locality = null;
                String sublocality = null;
                for (TypedTag tag: flattenedTags) {
                    if (tag.tagType == TagsTypes.LOCALITY) {
                        locality = tag.tagSearchStr;
                    } else if (tag.tagType == TagsTypes.SUBLOCALITY) {
                        sublocality = tag.tagSearchStr;
                    }

                    if (locality != null && sublocality != null) {
                        break;
                    }
                }

                if (locality != null && sublocality != null) {
                    List<Object> keyPair = new ArrayList<>();
                    keyPair.add(sublocality);
                    keyPair.add(locality);

                    Logger.logVerbose(TAG, "createSublocalityToLocalityView emitting key:" + keyPair);
                    emitter.emit(keyPair, null);
                }
            }
        };
        Reducer reducer = new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return rereduce ? (Object) View.totalValues(values) : values.size();
            }
        };
        searchView.setMapReduce(mapper, reducer, "2");
    }

    /**
     * Cluster ids go through a HashSet, so each document emits a given cluster at most once. A
     * null cluster id list emits nothing.
     */
    private void createWithinClusterView() {


        View searchView = mCBDataBase.getView(kWithinClusterView);
        Logger.logVerbose(TAG, "In creatWithinCluster");
        searchView.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Tags tags = tagsFromJsonMap(document);

                List<String> faceClusterIds = tags.getFaceClusterIds();

                if (faceClusterIds != null) {
                    // Without this, a video with two faces in one cluster would show up twice for
                    // that cluster.
                    Set<String>faceClusterSet = new HashSet<>();
                    for (String faceClId : faceClusterIds) {
                        faceClusterSet.add(faceClId);
                    }
                    for  (String entry  : faceClusterSet) {
                            emitter.emit(entry, null);
                        }
                    }

            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                return rereduce ? (Object) View.totalValues(values) : values.size();
            }
        }, "1"); // DO NOT CHANGE this value unless you know what you are doing.
    }

    /**
     * Emits every face id of a document, keeping repeats. getVideoIdForFaceId and
     * enumerateAllFaces read this view.
     */
    private void createFaceIdView() {
        View searchView = mCBDataBase.getView(kFaceIdView);
        searchView.setMapReduce(new Mapper() {
                                    @Override
                                    public void map(Map<String, Object> document, Emitter emitter) {
                                        Tags tags = tagsFromJsonMap(document);

                                        List<String> faceIds = tags.getFaceIds();

                                        if (faceIds != null) {

                                            for(int i= 0; i < faceIds.size(); i += 1) {
                                                emitter.emit(faceIds.get(i), null);
                                            }
                                        }

                                    }
                                }, new Reducer() {
                                    @Override
                                    public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                                        return rereduce ? (Object) View.totalValues(values) : values.size();
                                    }
                                }, "1"); // DO NOT CHANGE this value unless you know what you are doing.
    }

    /**
     * Face tags are resolved through their face cluster, and the result is copied from a HashSet,
     * so the order is not defined. All other tags are matched exactly on tagSearchStr.
     */
    public List<String> searchDocuments(TypedTag tag, int limit) {
        if (tag.tagType == TagsTypes.FACE) {
            return new ArrayList<String>(searchWithinClusterDocuments(tag, limit));
        }else {
            return searchTagDocuments(tag.tagSearchStr, limit); }
    }

    /**
     * The query is map-only, so each row is one emitted tag carrying its document id rather than a
     * reduced count. A positive limit caps the rows before duplicates are removed, so fewer ids
     * than the limit can come back. A limit of 0 or less means no limit. Returns null if the query
     * fails.
     */
    private List<String> searchTagDocuments(String searchTerm, int limit){
        Query query = mCBDataBase.getView(kSearchView).createQuery();
        List<Object> keys = new ArrayList<>();
        keys.add(searchTerm);
        query.setKeys(keys);
        if(limit > 0) {
            query.setLimit(limit);
        }
        query.setMapOnly(true);

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        List<String> docIds = new ArrayList<>();
        // Make sure duplicates are eliminated as a doc could have multiple search terms.
        Set<String> docIdSet = new HashSet<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            String videoId = getDocIDFromKey(row.getDocumentId());
            if (!docIdSet.contains(videoId)) {
                docIds.add(videoId);
                docIdSet.add(videoId);
            }
        }
        Logger.logVerbose(TAG, "Searched for docs with tag: " + searchTerm + ". Found docs: " + docIds);
        return docIds;
    }


    /**
     * First maps the face id to a cluster through two lookups: the video holding the face, then
     * that video's tags. It then collects every video emitting that cluster. The limit works as in
     * searchTagDocuments. Returns null if the query fails.
     */
    public Set<String> searchWithinClusterDocuments(TypedTag searchTerm, int limit) {

        String cluster =  getClusterIdFromFaceId(mContext, searchTerm.tagTerm);

        Query query = mCBDataBase.getView(kWithinClusterView).createQuery();
        List<Object> keys = new ArrayList<>();
        keys.add(cluster);

        Logger.logVerbose(TAG, "clusterID %d " + cluster);
        query.setKeys(keys);
        if(limit > 0) {
            query.setLimit(limit);
        }
        query.setMapOnly(true);

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        Set<String> docIds = new HashSet<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            String videoId = getDocIDFromKey(row.getDocumentId());
            docIds.add(videoId);
        }
        Logger.logVerbose(TAG, "Searched for docs with cluster: " + cluster + ". Found docs: " + docIds);
        return docIds;
    }

    /**
     * Returns null when no document lists the face. Otherwise the cluster comes from the first
     * matching video's Tags. That getTags call can start the update service or write a dateTaken.
     */
    public static String getClusterIdFromFaceId(Context context, String face_id) {
        String videoIdForTag = getInstance(context).getVideoIdForFaceId(face_id);
        if (videoIdForTag == null) {
            return null;
        }

        return getInstance(context).getTags(videoIdForTag).getClusterIdFromFaceId(face_id);
    }

    /**
     * Only the first matching row is used, so if several documents list the same face id, one of
     * them is returned. An empty result gives a null row and then a null return.
     */
    public String getVideoIdForFaceId(String faceId) {
        // Assumes the faceId is indexed in the DB.
        Query query = mCBDataBase.getView(kFaceIdView).createQuery();
        List<Object> keys = new ArrayList<>();
        keys.add(faceId);
        query.setKeys(keys);
        query.setMapOnly(true);

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }
        QueryRow row = results.next();
        if (row == null) {
            return null;
        }
        String videoId = getDocIDFromKey(row.getDocumentId());
        Logger.logVerbose(TAG, "docid returned" + videoId);

        return videoId;
    }

    /**
     * Returns every emitted face id in key order, with repeats kept when a document lists one face
     * twice. Returns null if the query fails.
     */
    public List<String> enumerateAllFaces(){
        Query query = mCBDataBase.getView(kFaceIdView).createQuery();
        query.setMapOnly(true);

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }
        List<String> faceIds = new ArrayList<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            faceIds.add((String)row.getKey());
        }
        return faceIds;
    }


    // Returns concurrent tags for search tag
    public List<Pair<TypedTag, Integer>> searchConcurrentTags(TypedTag searchTag) {
        Query query = mCBDataBase.getView(kConcurrentTagsView).createQuery();
        query.setGroupLevel(2);

        // [tag, tag]
        query.setStartKey(Collections.singletonList(searchTag.tagSearchStr));
        // [tag, tag_highest]
        query.setEndKey(Arrays.asList(searchTag.tagSearchStr, new HashMap<>()));

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        List<Pair<TypedTag, Integer>> concurrentTags = new ArrayList<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            List<Object> keyPair = (List<Object>) row.getKey();
            concurrentTags.add(new Pair<>(TypedTag.fromTagSearchStr((String)keyPair.get(1)), (Integer)row.getValue()));
            Logger.logVerbose(TAG, "Found concurrent tag for: "
                    + searchTag + " -- ("
                    + keyPair.get(1) + ", "
                    + row.getValue() + ")");
        }
        // The sort is stable, so tags with equal counts keep the key order returned by the query.
        Collections.sort(concurrentTags, new DescendingPairSecond());
        return concurrentTags;
    }

    /**
     * Selects every tag of one type with the [type] to [type, {}] range. Each tag is paired with
     * the number of rows it emitted, highest first.
     */
    public List<Pair<TypedTag, Integer>> searchTypedTags(TagsTypes tagType) {
        Query query = mCBDataBase.getView(kTypedTagsView).createQuery();
        query.setGroupLevel(2);

        // [type, key]
        query.setStartKey(Collections.singletonList(tagType));
        // [type, type_highest]
        query.setEndKey(Arrays.asList(tagType, new HashMap<>()));

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        List<Pair<TypedTag, Integer>> tags = new ArrayList<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            List<Object> keyPair = (List<Object>) row.getKey();
            tags.add(new Pair<>(TypedTag.fromTagSearchStr((String)keyPair.get(1)), (Integer)row.getValue()));
            Logger.logVerbose(TAG, "Found tags for type: "
                    + tagType + " -- ("
                    + keyPair.get(1) + ", "
                    + row.getValue() + ")");
        }
        Collections.sort(tags, new DescendingPairSecond());
        return tags;
    }

    // Returns sublocalities of the given locality tag
    public List<Pair<TypedTag, Integer>> searchSublocalities(TypedTag searchTag) {
        Query query = mCBDataBase.getView(kLocalitySublocalitiesView).createQuery();
        query.setGroupLevel(2);

        // [tag, tag]
        query.setStartKey(Collections.singletonList(searchTag.tagSearchStr));
        // [tag, tag_highest]
        query.setEndKey(Arrays.asList(searchTag.tagSearchStr, new HashMap<>()));

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        List<Pair<TypedTag, Integer>> sublocalities = new ArrayList<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            List<Object> keyPair = (List<Object>) row.getKey();
            sublocalities.add(new Pair<>(TypedTag.fromTagSearchStr((String)keyPair.get(1)), (Integer)row.getValue()));
            Logger.logVerbose(TAG, "Found sublocalities for type: "
                    + searchTag + " -- ("
                    + keyPair.get(1) + ", "
                    + row.getValue() + ")");
        }
        Collections.sort(sublocalities, new DescendingPairSecond());
        return sublocalities;
    }

    // Returns parent localities of the given sublocality tag
    public List<Pair<TypedTag, Integer>> searchParentLocalities(TypedTag searchTag) {
        Query query = mCBDataBase.getView(kSublocalityToLocalityView).createQuery();
        query.setGroupLevel(2);

        // [tag, tag]
        query.setStartKey(Collections.singletonList(searchTag.tagSearchStr));
        // [tag, tag_highest]
        query.setEndKey(Arrays.asList(searchTag.tagSearchStr, new HashMap<>()));

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        List<Pair<TypedTag, Integer>> localities = new ArrayList<>();
        while (results.hasNext()) {
            QueryRow row = results.next();
            List<Object> keyPair = (List<Object>) row.getKey();
            localities.add(new Pair<>(TypedTag.fromTagSearchStr((String) keyPair.get(1)),
                    (Integer) row.getValue()));
            Logger.logVerbose(TAG, "Found locality for sublocality: "
                    + searchTag + " -- ("
                    + keyPair.get(1) + ", "
                    + row.getValue() + ")");
        }
        Collections.sort(localities, new DescendingPairSecond());
        return localities;
    }

    /**
     * Recomputes when nothing is cached or the last term query has gone stale. An empty map with a
     * fresh enumerator, as for an empty database, makes computeTermDocFrequency return early. The
     * result is rebuilt from the map and sorted by count, highest first.
     */
    public List<Pair<TypedTag, Integer>> getAllTags() {
        if (mTermDocFrequency.size() == 0) {
            computeTermDocFrequency();
        }
        if (mLastTermDocFrequencyQueryResult != null && mLastTermDocFrequencyQueryResult.isStale()) {
            computeTermDocFrequency();
        }

        List<Pair<TypedTag, Integer>> allTags = new ArrayList<>(mTermDocFrequency.size());
        for (Map.Entry<String, Integer> entry: mTermDocFrequency.entrySet()) {
            String tagStr = entry.getKey();
            Integer count = entry.getValue();
            allTags.add(Pair.create(TypedTag.fromTagSearchStr(tagStr), count));
        }
        Collections.sort(allTags, new DescendingPairSecond());
        return allTags;
    }

    /**
     * Skips the query while the last enumerator is not stale, and keeps the old values when the
     * new result equals the old one. Otherwise it clears and refills the map and the total. For
     * example, rows beach:2 and dog:1 give mNumTags 3. A failed query keeps the previous values.
     */
    private void computeTermDocFrequency() {
        if (mLastTermDocFrequencyQueryResult != null && !mLastTermDocFrequencyQueryResult.isStale()) {
            Logger.logVerbose(TAG, "Last term frequency query is not stale. Reuse old computations.");
            return;
        }

        Query query = mCBDataBase.getView(kSearchView).createQuery();
        // Group level 1 collapses all rows of one term into one count. The null start key and the
        // {} end key together span every key.
        query.setGroupLevel(1);    // counting frequencies

        // all keys
        query.setStartKey(null);
        query.setEndKey(new HashMap<>());

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return;
        }

        if (mLastTermDocFrequencyQueryResult != null &&
                mLastTermDocFrequencyQueryResult.equals(results)) {
            Logger.logVerbose(TAG, "Last term frequency query results unchanged. Reuse old computations.");
            return;
        }

        mLastTermDocFrequencyQueryResult = results;
        mTermDocFrequency.clear();
        mNumTags = 0;
        while (results.hasNext()) {
            QueryRow row = results.next();
            String term = (String) row.getKey();
            Integer termFreq = (Integer) row.getValue();
            mTermDocFrequency.put(term, termFreq);
            mNumTags += termFreq;
        }
        Logger.logVerbose(TAG, "num_tags: " + mNumTags);
        Logger.logVerbose(TAG, "mTermDocFrequency: " + mTermDocFrequency);
    }

    /**
     * Uses the same reuse rules as computeNumDocs's term counterpart. It walks the all-documents
     * result once, counting rows, so three documents give 3. A failed query keeps the previous
     * count.
     */
    private void computeNumDocs() {
        if (mLastAllDocsQueryResult != null && !mLastAllDocsQueryResult.isStale()) {
            Logger.logVerbose(TAG, "Last all docs query is not stale. Reuse old computations.");
            return;
        }

        Query query = mCBDataBase.createAllDocumentsQuery();

        QueryEnumerator results;
        try {
            results = query.run();
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return;
        }

        if (mLastAllDocsQueryResult != null && mLastAllDocsQueryResult.equals(results)) {
            Logger.logVerbose(TAG, "Last all docs query results unchanged. Reuse old computations.");
            return;
        }

        mLastAllDocsQueryResult = results;
        mNumDocs = 0;
        while (results.hasNext()) {
            mNumDocs++;
            results.next();
        }
        Logger.logVerbose(TAG, "num_docs: " + mNumDocs);
    }

    /**
     * Returns the field itself, not a copy. A later recomputation clears and refills this same
     * map.
     */
    public Map<String, Integer> getTermDocFrequency() {
        computeTermDocFrequency();
        return mTermDocFrequency;
    }
    /**
     * Recounts only when the all-documents result has gone stale or changed.
     */
    public int getNumDocs() {
        computeNumDocs();
        return mNumDocs;
    }
    /**
     * Recomputes only when the term query result has gone stale or changed.
     */
    public int getNumTags() {
        computeTermDocFrequency();
        return mNumTags;
    }

    /**
     * Compaction discards old revision bodies. A failure is only logged.
     */
    public void compact(){
        Logger.logVerbose(TAG, "Compacting");
        try {
            mCBDataBase.compact();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Database compaction failed.", e);
        }
    }

    /**
     * Sorts pairs by their Integer second value, highest first. For example, counts 5, 2 and 9
     * sort as 9, 5, 2. Equal counts compare as 0, so the stable Collections.sort keeps their input
     * order. A null second would throw when unboxed.
     */
    public static class DescendingPairSecond<T> implements Comparator<Pair<T, Integer>> {
        @Override
        public int compare(Pair<T, Integer> pair1, Pair<T, Integer> pair2) {
            if (pair1.second < pair2.second) {
                return 1;
            } else if (pair1.second.equals(pair2.second)) {
                return 0;
            } else {
                return -1;
            }
        }
    }
};
