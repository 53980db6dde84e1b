package com.alsavex.gallery;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alsavex.common.library.utils.VideoUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void videos() throws Exception {
        GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
    }

    @Test
    public void settingsFromTheMenuSwitchTheMainScreenToSectionsAndToTheFolderTab() throws Exception {
        Activity main = GalleryHost.startApp(30000);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = GalleryHost.start(shadowOf(main).getNextStartedActivity());
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(prefs.findPreference("pref_key_category_debug")); // this debug build shows it
        switchOn(prefs, "pref_key_no_tabs");
        switchOn(prefs, "pref_key_ijkplayer");
        assertTrue(VideoUtils.canUseAndroidPlayer(null)); // no ijk library here: Android's player still plays

        Activity sections = GalleryHost.start(new Intent(settings, VideoListActivity.class));
        GalleryHost.idle();
        assertEquals(View.GONE, sections.findViewById(R.id.sliding_tabs).getVisibility());
        List<String> headers = new ArrayList<>();
        TextView cameraSeeAll = null;
        View list = sections.findViewById(R.id.video_list_fragment_container);
        for (TextView text : GalleryHost.find(list, TextView.class, new ArrayList<>())) {
            if (text.getId() != R.id.left_text || !text.isShown()) continue;
            headers.add(text.getText().toString());
            if (text.getText().toString().startsWith("Camera")) cameraSeeAll = (TextView) ((View) text.getParent()).findViewById(R.id.right_text);
        }
        assertTrue(headers.toString(), headers.contains("Shared · 0 videos") && headers.contains("Camera · 2 videos"));
        assertEquals("SEE ALL", cameraSeeAll.getText().toString());
        cameraSeeAll.performClick();
        GalleryHost.idle();
        VideoListFragment shown = (VideoListFragment) ((AppCompatActivity) sections).getSupportFragmentManager()
                .findFragmentById(R.id.video_list_fragment_container);
        assertEquals(VideoListActivity.TabItemType.CAMERA, shown.getTabItemType());

        prefs.getPreferenceManager().getSharedPreferences().edit().putBoolean("pref_key_no_tabs", false).commit();
        switchOn(prefs, settings.getString(R.string.pref_key_add_folder_tab));
        switchOn(prefs, settings.getString(R.string.pref_key_folder_tab_as_home_tab));
        Activity folders = GalleryHost.startApp(30000);
        TabLayout tabs = (TabLayout) folders.findViewById(R.id.sliding_tabs);
        assertEquals("FOLDERS", tabs.getTabAt(0).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    private static void switchOn(PreferenceFragment prefs, String key) {
        ((TwoStatePreference) prefs.findPreference(key)).setChecked(true);
    }
}
