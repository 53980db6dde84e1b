/*
 * Opens settings from the main screen's menu, turns on the no-tabs preference, and relaunches the
 * main screen to check that it shows one sectioned feed instead of tabs. It then follows the
 * Camera section's "SEE ALL" link and checks that the Camera tab's fragment replaces the feed in
 * the same container.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void videos() throws Exception {
        FeedTest.datedFolder(1, "DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
    }

    @Test
    public void settingsFromTheMenuSwitchTheMainScreenToSections() throws Exception {
        Activity main = GalleryHost.startApp(30000);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings activity is started from the intent that the menu click queued.
        Activity settings = GalleryHost.start(shadowOf(main).getNextStartedActivity());
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(prefs.findPreference("pref_key_category_debug")); // this debug build shows it
        switchOn(prefs, "pref_key_no_tabs");

        // A fresh main activity reads the preference when it starts; the one already open is not
        // checked.
        Activity sections = GalleryHost.start(new Intent(settings, VideoListActivity.class));
        GalleryHost.idle();
        assertEquals(View.GONE, sections.findViewById(R.id.sliding_tabs).getVisibility());
        FragmentManager fragments = ((AppCompatActivity) sections).getSupportFragmentManager();
        VideoListFragment feed = (VideoListFragment) fragments.findFragmentById(R.id.video_list_fragment_container);
        // FeedTest.feed renders each section as its tag and video count followed by its videos;
        // the empty Shared and suggestions sections still appear.
        assertEquals(" #SHARED0 #CAMERA2 b.mp4 a.mp4 #DEVICE1 c.mp4 #EXTRA_SUGGESTIONS0", FeedTest.feed(feed));
        // The header is the parent of the title text; its right_text view holds the link.
        View cameraHeader = (View) SearchTest.find(feed.getView(), "Camera · 2 videos").getParent();
        TextView cameraSeeAll = (TextView) cameraHeader.findViewById(R.id.right_text);
        assertEquals("SEE ALL", cameraSeeAll.getText().toString());
        cameraSeeAll.performClick();
        GalleryHost.idle();
        VideoListFragment shown = (VideoListFragment) fragments.findFragmentById(R.id.video_list_fragment_container);
        // The container now holds a fragment for the Camera tab.
        assertEquals(VideoListActivity.TabItemType.CAMERA, shown.getTabItemType());
    }

    private static void switchOn(PreferenceFragment prefs, String key) {
        ((TwoStatePreference) prefs.findPreference(key)).setChecked(true);
    }
}
