package com.alsavex.gallery;

import android.content.Context;
import android.support.v4.util.Pair;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.DatabaseType;
import com.alsavex.common.library.database.Tags.TagsTypes;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.TripInfo;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStats;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.gallery.data.GcmTaskServiceImpl;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.google.android.gms.gcm.TaskParams;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3: the stores' queries on the real Couchbase Lite, as the feed, the suggestions and the search run them. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @BeforeClass
    public static void noVideos() throws Exception {
        GalleryHost.mediaFolder();
    }

    static Context context() throws Exception {
        GalleryHost.awaitScan();
        return CommonApplicationDelegate.getContext();
    }

    static List<String> docids(Query query) throws Exception {
        List<String> docids = new ArrayList<>();
        for (QueryEnumerator rows = query.run(); rows.hasNext(); ) {
            docids.add(VideoInfoStore.getDocIDFromKey(rows.next().getDocumentId()));
        }
        return docids;
    }

    @Test
    public void videosByDateDayOfYearAndPath() throws Exception {
        VideoInfoStore store = VideoInfoStore.getInstance(context());
        Map<String, VideoInfo> videos = new HashMap<>();
        long[] dates = new long[4];
        int[][] days = {{2020, 0, 10}, {2021, 2, 5}, {2022, 2, 20}, {2019, 2, 1}};
        for (int i = 0; i < dates.length; i++) {
            VideoInfo info = new VideoInfo();
            info.docid = "v" + i;
            info.filePath = "/videos/v" + i + ".mp4";
            info.dateTakenMillis = dates[i] = new GregorianCalendar(days[i][0], days[i][1], days[i][2], 12, 0).getTimeInMillis();
            info.type = VideoInfoStore.MediaType.DEVICE.name();
            videos.put(info.docid, info);
        }
        store.batchUpdate(videos, false);

        // Newest first, down to the last seen date (SuggestedMedia.getNewVideos).
        Query byDate = store.db().getView(VideoInfoStore.kMediaInfoView).createQuery();
        byDate.setDescending(true);
        byDate.setStartKey(null);
        byDate.setEndKey(dates[0] + 1);
        assertEquals(Arrays.asList("v2", "v1"), docids(byDate));
        // Days after 1 March up to 15 March of any year (SuggestedMedia.getPreviousYearsVideos).
        Query byDay = store.db().getView(VideoInfoStore.kDayInYearView).createQuery();
        byDay.setStartKey("0301" + "0");
        byDay.setEndKey("0315");
        assertEquals(Collections.singletonList("v1"), docids(byDay));

        assertEquals("v3", store.searchDocumentsFromPath("/videos/v3.mp4").get(0).docid);
    }

    static void tag(TagsStore tags, String docid, String folder, String locality, String sublocality, String... free) {
        Map<String, Object> update = new HashMap<>();
        update.put("folder", folder);
        update.put("freeTextTags", Arrays.asList(free));
        Map<String, Object> address = new HashMap<>();
        address.put("locality", locality);
        address.put("sublocality", sublocality);
        update.put("address", address);
        tags.updateTags(docid, update);
    }

    static String counts(List<Pair<TypedTag, Integer>> tags) {
        StringBuilder out = new StringBuilder();
        for (Pair<TypedTag, Integer> tag : tags) out.append(tag.first.tagSearchStr).append('=').append(tag.second).append(' ');
        return out.toString().trim();
    }

    @Test
    public void tagsSearchTypesCoOccurrenceLocalitiesAndCounts() throws Exception {
        TagsStore tags = TagsStore.getsInstance(context());
        tag(tags, "v1", "Camera", "Paris", "Montmartre", "beach", "sun");
        tag(tags, "v2", "Camera", "Paris", "Marais", "beach");
        tag(tags, "v3", "Movies", null, null, "beachball");
        TypedTag beach = TypedTag.fromTagSearchStr("FREETEXT:beach");

        assertEquals(Arrays.asList("v1", "v2"), tags.searchDocuments(beach, -1));
        assertEquals("FOLDER:Camera=2 FOLDER:Movies=1", counts(tags.searchTypedTags(TagsTypes.FOLDER)));
        // [tag] .. [tag, {}] groups what occurs with "beach", not with "beachball" (a longer key); most first.
        assertEquals("FOLDER:Camera=2 LOCALITY:Paris=2 FREETEXT:sun=1 SUBLOCALITY:Marais=1 SUBLOCALITY:Montmartre=1",
                counts(tags.searchConcurrentTags(beach)));
        assertEquals("SUBLOCALITY:Marais=1 SUBLOCALITY:Montmartre=1",
                counts(tags.searchSublocalities(TypedTag.fromTagSearchStr("LOCALITY:Paris"))));
        assertEquals("LOCALITY:Paris=1", counts(tags.searchParentLocalities(TypedTag.fromTagSearchStr("SUBLOCALITY:Marais"))));
        assertEquals(3, tags.getNumDocs());
        assertEquals(11, tags.getNumTags());
        assertEquals("FOLDER:Camera=2", counts(tags.getAllTags().subList(0, 1)));
    }

    @Test
    public void statsAndTripsThroughDataStore() throws Exception {
        context();
        VideoStatsStore stats = VideoStatsStore.getsInstance();
        assertEquals(0, stats.getOrDefault("v1").getImpressionsCount());
        stats.update("v1", new VideoStats(6, 3, 7, 1));
        assertEquals(3, stats.get("v1").getImpressionsCount());
        assertNull(stats.get("v2"));

        TripInfo trip = new TripInfo("t1");
        trip.caption = "Alps";
        trip.followerCommunicationIdList = Collections.singletonList("f1");
        TripInfoStore.getInstance().updateCurrentTrip(trip);
        assertEquals("Alps", TripInfoStore.getInstance().getCurrentTrip().caption);
        assertTrue(TripInfoStore.getInstance().isTripModeOn());
    }

    @Test
    public void dailyTaskCompactsAllFourDatabases() throws Exception {
        Context context = context();
        VideoInfoStore.getInstance(context);
        TagsStore.getsInstance(context);
        VideoStatsStore.getsInstance();
        TripInfoStore.getInstance();
        char[] big = new char[1 << 18];
        Arrays.fill(big, 'x');
        Map<DatabaseType, Long> sizes = new HashMap<>();
        for (DatabaseType type : DatabaseType.values()) {
            Database db = DataStore.getManagerSingleton(context).getExistingDatabase(type.name().toLowerCase(Locale.ENGLISH));
            db.getDocument("big").putProperties(Collections.<String, Object>singletonMap("big", new String(big)));
            db.getDocument("big").delete();
            sizes.put(type, db.totalDataSize());
        }
        Robolectric.setupService(GcmTaskServiceImpl.class).onRunTask(new TaskParams("TASK_TAG_COMPACT_DB_PLAYER"));
        for (DatabaseType type : DatabaseType.values()) {
            Database db = DataStore.getManagerSingleton(context).getExistingDatabase(type.name().toLowerCase(Locale.ENGLISH));
            assertTrue(type + " compacted", db.totalDataSize() < sizes.get(type) / 2);
        }
    }
}
