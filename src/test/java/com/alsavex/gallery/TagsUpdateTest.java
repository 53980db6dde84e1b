/*
 * Robolectric tests of the automatic tags. Each test starts the app, waits for the media scan,
 * reads the docid of the c.mp4 card on the Recommended tab and runs the services the app started.
 * It then polls TagsStore until each awaited video has a needsUpdate value. The first test answers
 * from a backend on local port 8089 and gives a.mp4 and b.mp4 GPS metadata first, so b.mp4's
 * Camera card can show location tags. The second leaves the port closed. needsUpdate is null
 * before any answer and TRUE after a failed one.
 */
package com.alsavex.gallery;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.gallery.VideoListActivity.TabItemType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import standin.TagsBackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The automatic tags: TagsUpdateService against the TL backend stand-in on 127.0.0.1:8089 (the app's properties). */
@RunWith(RobolectricTestRunner.class)
public class TagsUpdateTest {

    /**
     * The media folder is the one SearchTest builds, so the a.mp4, b.mp4 and c.mp4 paths used here
     * are its files.
     */
    @BeforeClass
    public static void videos() throws Exception {
        SearchTest.videos();
    }

    @Test
    public void backendTagsAreMergedAndShownOnTheCards() throws Exception {
        TagsBackendServer backend = TagsBackendServer.start(8089);
        try {
            AppCompatActivity main = (AppCompatActivity) GalleryHost.startApp(30000);
            GalleryHost.awaitScan();
            // Location metadata is registered after the scan and before the started services run;
            // b.mp4's value +48.8712+002.3101 reads as latitude 48.8712, longitude 2.3101.
            location("DCIM/Camera/a.mp4", "+48.8584+002.2945");
            location("DCIM/Camera/b.mp4", "+48.8712+002.3101");
            String c = SearchTest.card(SearchTest.tab(main, TabItemType.RECOMMENDED).getView(), "c.mp4").getVideoInfo().getDocid();
            GalleryHost.runStartedServices();
            // Every video is awaited, not only c, so b.mp4's Camera card checked below already
            // carries its stored tags.
            for (String id : VideoInfoStore.getInstance(null).getAllVideoDocids()) awaitTags(id);

            Tags cTags = TagsStore.getInstance(null).getTags(c);
            assertEquals("United States", cTags.address.country); // no location: the country of the locale
            assertEquals("Movies", cTags.folder);
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            TagsStore.getInstance(null).getTags(c);
            // The test expects getTags to start the update service only while the tags still need
            // an update; after a successful answer it starts none.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // no update needed any more
            String cameraCard = SearchTest.texts(SearchTest.card(SearchTest.tab(main, TabItemType.CAMERA).getView(), "b.mp4"));
            // From b.mp4's location 48.8712, 2.3101, the Block tag rounds to two decimals
            // (48.87,2.31) and the Area tag to one (48.9,2.3).
            assertTrue(cameraCard, cameraCard.endsWith("#Block 48.87,2.31 | #Area 48.9,2.3"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void backendErrorMarksTheTagsDirty() throws Exception {
        AppCompatActivity main = (AppCompatActivity) GalleryHost.startApp(30000);
        GalleryHost.awaitScan();
        String c = SearchTest.card(SearchTest.tab(main, TabItemType.RECOMMENDED).getView(), "c.mp4").getVideoInfo().getDocid();
        // Before the services run, the tags exist but hold no answer yet, which is the null state
        // awaitTags waits on.
        assertNull(TagsStore.getInstance(null).getTags(c).needsUpdate);
        GalleryHost.runStartedServices(); // nothing listens on the backend's port
        awaitTags(c);
        Tags tags = TagsStore.getInstance(null).getTags(c);
        assertEquals(Boolean.TRUE, tags.needsUpdate);
        // The folder tag is present after the failed call, so it does not come from the backend's
        // answer.
        assertEquals("Movies", tags.folder);
    }

    /**
     * Robolectric's retriever returns this value for METADATA_KEY_LOCATION of the file at that
     * path under SearchTest.root; the string is ISO 6709, signed latitude then signed longitude.
     */
    static void location(String path, String iso6709) {
        ShadowMediaMetadataRetriever.addMetadata(new File(SearchTest.root, path).getPath(), MediaMetadataRetriever.METADATA_KEY_LOCATION, iso6709);
    }

    /** Waits until the backend's answer (or error) for the video is stored. */
    static void awaitTags(String docId) throws InterruptedException {
        // Polls against a 20000 ms deadline, running GalleryHost.idle between checks so the
        // service's work can progress; any non-null needsUpdate ends the wait.
        long end = System.currentTimeMillis() + 20000;
        while (TagsStore.getInstance(null).getTags(docId).needsUpdate == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no tags update for " + docId);
            GalleryHost.idle();
        }
    }
}
