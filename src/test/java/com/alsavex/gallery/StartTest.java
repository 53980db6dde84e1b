package com.alsavex.gallery;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void videos() throws Exception {
        FeedTest.datedFolder(1, "DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
    }

    @Test
    public void launcherReachesTheMainScreenWithTheFolderVideos() throws Exception {
        Activity main = GalleryHost.startApp(30000);
        String screen = GalleryHost.describe(main);
        assertTrue(screen, screen.contains("Tabs: [RECOMMENDED] [CAMERA VIDEOS] [ALL VIDEOS] [FAVOURITE]"));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        GalleryHost.idle();
        assertEquals("[All your videos, newest first] c.mp4 b.mp4 a.mp4",
                FeedTest.feed(FeedTest.fragment(main, VideoListActivity.TabItemType.ALL)));
    }
}
