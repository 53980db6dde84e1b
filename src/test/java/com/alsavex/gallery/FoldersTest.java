/*
 * Covers the folder screens reached from the main screen: the folder list from the menu or as a
 * tab, a folder's own video list, full screen from one of its cards, and the folder's tag search.
 * It reuses SearchTest's media and its helpers for view text, cards, touches and id-to-name lists.
 * Screens started by an activity are brought up by hand through next(), which pauses the opener
 * and starts the intent the application recorded.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alsavex.common.library.experiments.AdLayer;
import com.alsavex.common.library.experiments.ExperimentManager;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.gallery.folders.FolderListActivity;
import com.alsavex.gallery.folders.FolderListFragment;
import com.alsavex.gallery.folders.FolderVideosActivity;
import com.alsavex.gallery.widgets.VideoGalleryListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    @BeforeClass
    public static void videos() throws Exception {
        // Shares SearchTest's media: as the checks below show, Camera holds a.mp4 and b.mp4, and
        // Movies holds c.mp4.
        SearchTest.videos();
    }

    @Test
    public void folderMenuListsFoldersAndOpensAFoldersVideosWithItsOwnSearchAndFullScreen() throws Exception {
        AppCompatActivity main = (AppCompatActivity) GalleryHost.startApp(30000);
        GalleryHost.awaitScan();
        // Layer 3's flags are set only after the app has started, with nast = 1; the "-" rows in
        // the lists below come from this.
        AdLayer.LayerExperimentFlags ads = ((AdLayer) ExperimentManager.getInstance().getLayer(3)).flags;
        ads.sa = ads.sna = true; // the native ads experiment: an ad row after the first video
        ads.nast = 1;

        shadowOf(main).clickMenuItem(R.id.action_folder_view);
        Activity folders = next(main);
        assertTrue(folders instanceof FolderListActivity);
        // The window's texts, joined by " | ", give the title and then each folder with its count.
        assertEquals("Folders | Camera | 2 videos | Movies | 1 videos", SearchTest.texts(folders.getWindow().getDecorView()));

        ((View) SearchTest.find(folders.findViewById(R.id.folder_list_recycler_view), "Camera").getParent().getParent()).performClick();
        // The click went two levels up from the "Camera" text view; the folder's screen is then
        // brought up by next().
        Activity camera = next(folders);
        assertTrue(camera instanceof FolderVideosActivity);
        VideoGalleryListView list = (VideoGalleryListView) camera.findViewById(R.id.video_gallery_list_view);
        assertEquals("[b.mp4, -, a.mp4]", SearchTest.names(list.getMediaIds())); // newest first
        View toolbar = camera.findViewById(R.id.folder_videos_view_toolbar);
        assertEquals("Camera", SearchTest.texts(toolbar));

        // Full screen from the second video: its adapter position, in the paths of the rows.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.video_list);
        // a.mp4 sits at row 2, behind the ad row, so the list is scrolled there to bind its card
        // before it is touched.
        rows.scrollToPosition(2);
        GalleryHost.idle();
        SearchTest.touch(SearchTest.card(list, "a.mp4").findViewById(R.id.full_screen_enter_container));
        Intent fullScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        FullScreenData data = fullScreen.getParcelableExtra("FS_FULL_SCREEN_DATA_TAG");
        // The full-screen data keeps the ad row as a null path, printed "-", so its indexes match
        // the adapter's.
        assertEquals("[b.mp4, -, a.mp4]", names(data));
        // Index 2 is a.mp4's adapter position, with the ad row counted at 1.
        assertEquals(2, data.getCurrentIndex());

        // The folder's own tag search: a card's chip, then a related tag; closing shows the folder again.
        rows.scrollToPosition(0);
        GalleryHost.idle();
        // Clicking the card's "folder: Camera" chip opens the search view over the folder and
        // hides the folder toolbar.
        SearchTest.find(SearchTest.card(list, "b.mp4").findViewById(R.id.tag_holder), "folder: Camera").performClick();
        GalleryHost.idle();
        // The search view lists suggestions; picking "folder: Movies" narrows the list to Movies'
        // only video and shows the tag as the current search item.
        View crumbs = camera.findViewById(R.id.search_view);
        assertEquals(View.GONE, toolbar.getVisibility());
        ((View) SearchTest.find(crumbs.findViewById(R.id.search_suggest_items), "folder: Movies").getParent()).performClick();
        GalleryHost.idle();
        assertEquals("[c.mp4]", SearchTest.names(list.getMediaIds()));
        assertEquals("folder: Movies", SearchTest.texts(crumbs.findViewById(R.id.search_items)));
        // The search button closes the search, bringing back the folder's own list and its
        // toolbar.
        crumbs.findViewById(R.id.search_button).performClick();
        GalleryHost.idle();
        assertEquals("[b.mp4, -, a.mp4]", SearchTest.names(list.getMediaIds()));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void folderTabSettingShowsTheFolderListAsATab() throws Exception {
        // Written with commit, which finishes before returning, so the setting is in place when
        // the app reads it at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_add_folder_tab", true).commit();
        AppCompatActivity main = (AppCompatActivity) GalleryHost.startApp(30000);
        GalleryHost.awaitScan();
        // describe(main) is both the message and the text checked, so a failure prints the whole
        // screen description; the FOLDERS tab must come before RECOMMENDED.
        assertTrue(GalleryHost.describe(main), GalleryHost.describe(main).contains("Tabs: [FOLDERS] [RECOMMENDED]"));
        View tab = null;
        // Keeps the view of the last FolderListFragment found; tab stays null if there is none.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FolderListFragment) tab = f.getView();
        }
        assertEquals("Camera | 2 videos | Movies | 1 videos", SearchTest.texts(tab));
    }

    /** The activity the given one started, shown as the user sees it (the given one paused). */
    static Activity next(Activity from) throws Exception {
        // The opener is paused first, the state it would be in when covered, and then the recorded
        // intent is started.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        return GalleryHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static String names(FullScreenData data) {
        ArrayList<String> names = new ArrayList<>();
        // Null paths are written as "-", so the list keeps one entry per row.
        for (String path : data.getMediaPaths()) names.add(path == null ? "-" : new File(path).getName());
        return names.toString();
    }
}
