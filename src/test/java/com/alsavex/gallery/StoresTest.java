/*
 * Runs the tag store's queries on a real Couchbase Lite database, along with the daily compaction
 * task for three stores. Tags are written through updateTags as maps of folder, free text, address
 * and faces, then read back as counts or document ids. The compaction test grows each database
 * with a large document that it then deletes, and checks that the scheduled task shrinks it.
 */
package com.alsavex.gallery;

import android.content.Context;
import android.support.v4.util.Pair;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.DatabaseType;
import com.alsavex.common.library.database.Tags.TagsTypes;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.gallery.data.GcmTaskServiceImpl;
import com.couchbase.lite.Database;
import com.google.android.gms.gcm.TaskParams;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stores' queries on the real Couchbase Lite, as the search runs them, and their compaction. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @BeforeClass
    public static void noVideos() throws Exception {
        // An empty media folder keeps scanned videos out of the store counts.
        GalleryHost.mediaFolder();
    }

    static Context context() throws Exception {
        // Waits for the initial scan before returning the context, so the stores are not changed
        // by it mid-test.
        GalleryHost.awaitScan();
        return CommonApplicationDelegate.getContext();
    }

    static void tag(TagsStore tags, String docid, String folder, String locality, String sublocality, String... free) {
        Map<String, Object> update = new HashMap<>();
        update.put("folder", folder);
        // The varargs become the freeTextTags list; with no extra arguments the list is empty.
        update.put("freeTextTags", Arrays.asList(free));
        Map<String, Object> address = new HashMap<>();
        address.put("locality", locality);
        // A null locality and sublocality add no address tags, as v3 shows.
        address.put("sublocality", sublocality);
        update.put("address", address);
        tags.updateTags(docid, update);
    }

    static String counts(List<Pair<TypedTag, Integer>> tags) {
        StringBuilder out = new StringBuilder();
        // Each pair prints as tagSearchStr=count, separated by spaces and trimmed at the end.
        for (Pair<TypedTag, Integer> tag : tags) out.append(tag.first.tagSearchStr).append('=').append(tag.second).append(' ');
        return out.toString().trim();
    }

    @Test
    public void tagsSearchTypesCoOccurrenceLocalitiesAndCounts() throws Exception {
        TagsStore tags = TagsStore.getInstance(context());
        tag(tags, "v1", "Camera", "Paris", "Montmartre", "beach", "sun");
        tag(tags, "v2", "Camera", "Paris", "Marais", "beach");
        tag(tags, "v3", "Movies", null, null, "beachball");
        TypedTag beach = TypedTag.fromTagSearchStr("FREETEXT:beach");

        // With -1 as the limit the result holds v1 and v2 but not v3, whose tag beachball only
        // starts with beach.
        assertEquals(Arrays.asList("v1", "v2"), tags.searchDocuments(beach, -1));
        assertEquals("FOLDER:Camera=2 FOLDER:Movies=1", counts(tags.searchTypedTags(TagsTypes.FOLDER)));
        // [tag] .. [tag, {}] groups what occurs with "beach", not with "beachball" (a longer key); most first.
        assertEquals("FOLDER:Camera=2 LOCALITY:Paris=2 FREETEXT:sun=1 SUBLOCALITY:Marais=1 SUBLOCALITY:Montmartre=1",
                counts(tags.searchConcurrentTags(beach)));
        assertEquals("SUBLOCALITY:Marais=1 SUBLOCALITY:Montmartre=1",
                counts(tags.searchSublocalities(TypedTag.fromTagSearchStr("LOCALITY:Paris"))));
        assertEquals("LOCALITY:Paris=1", counts(tags.searchParentLocalities(TypedTag.fromTagSearchStr("SUBLOCALITY:Marais"))));
        assertEquals(3, tags.getNumDocs());
        // 11 equals one entry per tag per document: five for v1, four for v2 and two for v3.
        assertEquals(11, tags.getNumTags());
        // getAllTags lists the commonest tag first.
        assertEquals("FOLDER:Camera=2", counts(tags.getAllTags().subList(0, 1)));

        // a face finds the videos of its cluster (a limit of 0 meaning no limit); a face not indexed finds nothing
        Map<String, Object> faces = new HashMap<>();
        faces.put("faceIds", Arrays.asList("f1"));
        faces.put("faceClusterIds", Arrays.asList("c1"));
        tags.updateTags("v1", faces);
        // The shared map keeps faceClusterIds c1, so v3 joins v1's cluster under a different face.
        faces.put("faceIds", Arrays.asList("f2"));
        tags.updateTags("v3", faces);
        List<String> found = tags.searchDocuments(TypedTag.fromTypeAndTerm(TagsTypes.FACE, "f1"), 0);
        // Sorted because the search order is not part of the check.
        Collections.sort(found);
        assertEquals(Arrays.asList("v1", "v3"), found);
        assertEquals(0, tags.searchDocuments(TypedTag.fromTypeAndTerm(TagsTypes.FACE, "f9"), 0).size());
    }

    @Test
    public void dailyTaskCompactsTheThreeStores() throws Exception {
        Context context = context();
        // Getting each store's instance creates its database, which getExistingDatabase then
        // finds.
        VideoInfoStore.getInstance(context);
        TagsStore.getInstance(context);
        VideoStatsStore.getInstance();
        // 1 << 18 is 262144 characters, so the deleted data is large next to the rest of the file,
        // which the half-size check relies on.
        char[] big = new char[1 << 18];
        Arrays.fill(big, 'x');
        Map<DatabaseType, Long> sizes = new HashMap<>();
        List<DatabaseType> stores = Arrays.asList(DatabaseType.VIDEO_INFO_STORE, DatabaseType.TAG_STORE, DatabaseType.VIDEO_STATS_STORE);
        for (DatabaseType type : stores) {
            // Locale.ENGLISH keeps the lower-casing of enum names independent of the device
            // locale.
            Database db = DataStore.getManagerSingleton(context).getExistingDatabase(type.name().toLowerCase(Locale.ENGLISH));
            db.getDocument("big").putProperties(Collections.<String, Object>singletonMap("big", new String(big)));
            // Deleting leaves the old revision's data in the file until compaction.
            db.getDocument("big").delete();
            sizes.put(type, db.totalDataSize());
        }
        // Runs the task directly with the compaction tag instead of waiting for the scheduler.
        Robolectric.setupService(GcmTaskServiceImpl.class).onRunTask(new TaskParams("TASK_TAG_COMPACT_DB_PLAYER"));
        for (DatabaseType type : stores) {
            Database db = DataStore.getManagerSingleton(context).getExistingDatabase(type.name().toLowerCase(Locale.ENGLISH));
            // Each store must shrink to under half its size before the task.
            assertTrue(type + " compacted", db.totalDataSize() < sizes.get(type) / 2);
        }
    }
}
