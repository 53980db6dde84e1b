/*
 * Runs the launcher activity and checks its progress display, its timed tutorial and the start tab
 * it passes to the main screen. The start tab depends on how many videos are camera videos and on
 * two folder-tab preferences. Each splash call launches again, and started takes the next queued
 * intent, so each launch is checked once.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.DataUtility;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen, and the tab it opens the main screen on (SplashScreenActivity.pickStartTab). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    static File root;

    @BeforeClass
    public static void videos() throws Exception {
        String[] camera = new String[15];
        // Fifteen camera videos make every video a camera video.
        for (int i = 0; i < camera.length; i++) camera[i] = "DCIM/Camera/v" + i + ".mp4";
        root = GalleryHost.mediaFolder(camera);
    }

    static Activity splash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the package's launch intent, so the activity the manifest marks as launcher
        // runs.
        Activity splash = GalleryHost.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        GalleryHost.idle();
        return splash;
    }

    /** The main screen that the splash started, with its start tab. */
    static Intent started() {
        // getNextStartedActivity removes the intent from the queue, so the next call sees the next
        // launch.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void firstRunShowsProgressAndTutorialThenTheTabTheVideoCountsChoose() throws Exception {
        GalleryHost.awaitScan();
        Activity splash = splash();
        TextView text = (TextView) splash.findViewById(R.id.progress_type_text_view);
        View bar = splash.findViewById(R.id.progressBar);
        assertEquals(splash.getString(R.string.splash_screen_progress_type_initializing), text.getText().toString());
        // The bar's progress field is read by reflection; before any scan event it stands at 100.
        assertEquals(100f, ReflectionHelpers.<Float>getField(bar, "progress"), 0);
        EventBus.getDefault().postSticky(new Payloads.TypedIndex(4, DataUtility.DataType.CURSOR)); // as a scan does
        // Progress 1 of 4 gives 1 / 4 = 25 percent and switches the label to organizing.
        EventBus.getDefault().postSticky(new Payloads.DataRequest(1, 4, DataUtility.DataType.CURSOR));
        GalleryHost.idle();
        assertEquals(splash.getString(R.string.splash_screen_progress_type_organizing), text.getText().toString());
        assertEquals(25f, ReflectionHelpers.<Float>getField(bar, "progress"), 0);

        ViewPager tutorial = (ViewPager) splash.findViewById(R.id.viewpager_default);
        assertEquals(0, tutorial.getCurrentItem());
        // Six seconds of main-looper time move the tutorial to its second page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, tutorial.getCurrentItem());
        // Nothing starts until the launch button is pressed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        splash.findViewById(R.id.launch_button).performClick();
        assertEquals("CAMERA", started().getStringExtra("TAB_TYPE")); // 15 camera videos of 15

        // Adding 15 movies makes 30 videos, only half of them camera videos, so the camera tab is
        // no longer picked.
        for (int i = 0; i < 15; i++) GalleryHost.addVideo(root, "Movies/m" + i + ".mp4");
        DataUtility.scanNewVideosFromMediaStore(RuntimeEnvironment.getApplication());
        splash(); // 30 videos; no tutorial this time
        assertEquals("RECOMMENDED", started().getStringExtra("TAB_TYPE"));

        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the next splash reads both values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_add_folder_tab), true)
                .putBoolean(app.getString(R.string.pref_key_folder_tab_as_home_tab), true).commit();
        splash();
        Intent intent = started();
        assertEquals("FOLDER", intent.getStringExtra("TAB_TYPE"));
        Activity main = GalleryHost.start(intent);
        GalleryHost.idle();
        String screen = GalleryHost.describe(main);
        assertTrue(screen, screen.contains("Tabs: [FOLDERS] [RECOMMENDED] [CAMERA VIDEOS] [ALL VIDEOS] [FAVOURITE]"));
        // The folder tab comes first, so the pager opens at index 0.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
    }
}
