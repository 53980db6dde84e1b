/*
 * Tests the media scan at app start and later rescans over three videos in a temporary folder,
 * checking what ends up in the video info and tag stores. Recorder collects, in order, the bus
 * events and the observable items that a rescan produces, so a test can compare the whole sequence
 * as one string. Each test calls context(), which waits for the start scan, before it reads any
 * store.
 */
package com.alsavex.gallery;

import android.content.Context;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.MediaLoader;
import com.alsavex.common.library.database.Tags.TagsTypes;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoInfoStore.MediaType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The media scan over the media stand-in, into the real stores. */
@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {
    /**
     * Made once for the class. The first test adds d.mp4 and e.mp4 to it.
     */
    static File root;

    @BeforeClass
    public static void videos() throws Exception {
        root = GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
    }

    /** What a scan emits and posts. */
    public static class Recorder extends Subscriber<DataUtility.DataType> {
        /**
         * The list is synchronized because bus events and observable items may be added from
         * background threads while the test reads it.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        boolean completed;

        /**
         * Indexing is recorded as type and total, for example "CURSOR:5".
         */
        @Subscribe public void on(Payloads.TypedIndex e) { events.add(e.dataType + ":" + e.totalCount); }
        /**
         * Progress is recorded as current/total, for example "3/5".
         */
        @Subscribe public void on(Payloads.DataRequest e) { events.add(e.currentCount + "/" + e.totalCount); }
        /**
         * Each newly stored video is recorded by its file path.
         */
        @Subscribe public void on(Payloads.VideoListHolder e) { for (VideoInfo v : e.videos) events.add(v.filePath); }
        /**
         * The observable's items are recorded as the enum values themselves, which print their
         * names.
         */
        @Override public void onNext(DataUtility.DataType type) { events.add(type); }
        @Override public void onCompleted() { completed = true; }
        @Override public void onError(Throwable e) { events.add(e); }
    }

    /**
     * Blocks until the start scan has posted its sticky events, so callers get a context only
     * after the stores hold the scan's result.
     */
    static Context context() throws Exception {
        GalleryHost.awaitScan();
        return CommonApplicationDelegate.getContext();
    }

    static List<String> inFolder(String folder) {
        // Folder tags use the last part of the path: DCIM/Camera is found as "Camera".
        return TagsStore.getInstance(null).searchDocuments(TypedTag.fromTypeAndTerm(TagsTypes.FOLDER, folder), -1);
    }

    @Test
    public void scanAtStartStoresTheFolderAndRescansAddOnlyNewVideos() throws Exception {
        VideoInfoStore store = VideoInfoStore.getInstance(context());
        assertEquals(3, store.getVideoInfos(MediaType.ALL).size());
        // Both videos under DCIM/Camera count as camera media; Movies/c.mp4 does not.
        assertEquals(2, store.getVideoInfos(MediaType.CAMERA).size());
        assertEquals(2, inFolder("Camera").size());
        File c = new File(root, "Movies/c.mp4");
        VideoInfo info = store.searchDocumentsFromPath(c.getPath()).get(0);
        // The stored date taken is the file's modification time. Width, height and duration are
        // HostGalleryApplication's fixed 640x360 and 10000 ms.
        assertEquals("DEVICE 640x360 10000ms at " + c.lastModified(),
                info.type + " " + info.width + "x" + info.height + " " + info.duration + "ms at " + info.dateTakenMillis);
        assertEquals(Collections.singletonList(info.docid), inFolder("Movies"));
        Payloads.DataRequest progress = EventBus.getDefault().getStickyEvent(Payloads.DataRequest.class);
        // The start scan's last progress event covered all three videos.
        assertEquals("COUCHBASE_DB 3/3", progress.dataType + " " + progress.currentCount + "/" + progress.totalCount);

        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        File d = GalleryHost.addVideo(root, "Movies/d.mp4");
        DataUtility.scanNewVideosFromMediaStore(context());
        DataUtility.scanNewVideosFromMediaStore(context()); // nothing new: posts nothing
        // The list holds only d's path: the first rescan posted just a VideoListHolder, and the
        // second posted nothing.
        assertEquals(Collections.singletonList(d.getPath()), recorder.events);
        recorder.events.clear();

        GalleryHost.addVideo(root, "Movies/e.mp4");
        MediaLoader.loadMediaObservable().subscribe(recorder);
        // Allows up to 100 idle rounds of at least 300 ms each, about 30 seconds, for the
        // observable to complete.
        for (int i = 0; i < 100 && !recorder.completed; i++) GalleryHost.idle();
        assertTrue(recorder.completed);
        // The full load counts all five files, reports progress from 1/5 to 5/5, and then emits
        // its two data types in this order.
        assertEquals("[CURSOR:5, 1/5, 2/5, 3/5, 4/5, 5/5, CURSOR, COUCHBASE_DB]", recorder.events.toString());
        // The full load stored e.mp4, bringing the total to five.
        assertEquals(5, store.getVideoInfos(MediaType.ALL).size());
    }

    @Test
    public void fullRescanKeepsThePlaybackState() throws Exception {
        VideoInfoStore store = VideoInfoStore.getInstance(context());
        VideoInfo info = store.searchDocumentsFromPath(new File(root, "DCIM/Camera/a.mp4").getPath()).get(0);
        // A saved playback position must survive a full load from the media store and not be
        // overwritten by the scanned values.
        info.startPositionMs = 1234;
        store.updateVideoInfo(info, false);
        MediaLoader.loadAllMediaFromMediaStore();
        assertEquals(1234, store.getVideoInfo(info.docid).startPositionMs);
    }
}
