/*
 * Launches the app on three dated videos and checks that the main screen shows the four default
 * tabs with a video card right after them.
 */
package com.alsavex.gallery;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // "\nCard:" requires a card on the line right after the tabs.
        assertTrue(screen, screen.contains("Tabs: [RECOMMENDED] [CAMERA VIDEOS] [ALL VIDEOS] [FAVOURITE]\nCard:"));
    }
}
