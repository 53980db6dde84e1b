/*
 * Drives the search flow on the real main screen: a tag list opened from the menu and filtered by
 * typed text, and a breadcrumb bar whose tag picks narrow the current tab's feed. The helpers walk
 * the view tree through GalleryHost.find and turn it into text, so the assertions compare visible
 * strings and file names. Three videos of different ages fix the feed order, newest first.
 */
package com.alsavex.gallery;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.gallery.VideoListActivity.TabItemType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static File root;

    @BeforeClass
    public static void videos() throws Exception {
        root = GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
        // Ages of 3, 2 and 1 hours make c.mp4 newest and a.mp4 oldest, the order the unfiltered
        // feed shows.
        age(root, "DCIM/Camera/a.mp4", 3);
        age(root, "DCIM/Camera/b.mp4", 2);
        age(root, "Movies/c.mp4", 1);
    }

    @Test
    public void searchListsTagsSortedFiltersAndShowsTheCurrentTabsResultsForATag() throws Exception {
        AppCompatActivity main = (AppCompatActivity) GalleryHost.startApp(30000);
        GalleryHost.awaitScan();
        // Taps the favourite button with touch events, which adds the #favourite tag that the list
        // shows first.
        touch(card(tab(main, TabItemType.RECOMMENDED).getView(), "c.mp4").findViewById(R.id.fav_button)); // a free-text tag
        GalleryHost.idle();

        shadowOf(main).clickMenuItem(R.id.action_search);
        GalleryHost.idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.tags_list_recycler_view);
        String rows = texts(list);
        // Rows come from texts, joined with " | "; the last tag's name is matched by a pattern,
        // not literally.
        assertTrue(rows, rows.matches("#favourite \\| 1 videos \\| folder: Camera \\| 2 videos \\| folder: Movies \\| 1 videos"
                + " \\| \\w+ \\d+ \\| 3 videos"));
        ((android.support.v7.widget.SearchView) main.findViewById(R.id.search_view)).setQuery("Mov", false);
        GalleryHost.idle();
        // Typing "Mov" leaves only the Movies folder row.
        assertEquals("folder: Movies | 1 videos", texts(list));

        // Picking a tag closes the list and opens the breadcrumb bar, which filters the
        // Recommended feed.
        list.getChildAt(0).findViewById(R.id.tag_item_row).performClick();
        GalleryHost.idle();
        assertNull(main.findViewById(R.id.tags_list_recycler_view));
        View crumbs = main.findViewById(R.id.serch_view);
        assertEquals("[c.mp4]", feed(main, TabItemType.RECOMMENDED));
        assertEquals("folder: Movies", texts(crumbs.findViewById(R.id.search_items)));
        assertTrue(texts(crumbs), texts(crumbs.findViewById(R.id.search_suggest_items)).startsWith("folder: Camera"));
        // The app bar stays hidden while a search is shown.
        assertEquals(View.GONE, main.findViewById(R.id.app_bar_layout).getVisibility());

        // A related tag searches again; closing the breadcrumb reloads the feed.
        ((View) find(crumbs.findViewById(R.id.search_suggest_items), "folder: Camera").getParent()).performClick();
        GalleryHost.idle();
        // The Camera folder holds b and a, newest first.
        assertEquals("[b.mp4, a.mp4]", feed(main, TabItemType.RECOMMENDED));
        assertEquals("folder: Camera", texts(crumbs.findViewById(R.id.search_items)));
        crumbs.findViewById(R.id.search_button).performClick();
        GalleryHost.idle();
        assertEquals(View.GONE, crumbs.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_bar_layout).getVisibility());
        // Closing restores the full feed, led by a row that is no video, shown as "-".
        assertEquals("[-, c.mp4, b.mp4, a.mp4]", feed(main, TabItemType.RECOMMENDED));

        // A card's tag chip starts the same search.
        find(card(tab(main, TabItemType.RECOMMENDED).getView(), "c.mp4").findViewById(R.id.tag_holder), "folder: Movies").performClick();
        GalleryHost.idle();
        assertEquals("[c.mp4]", feed(main, TabItemType.RECOMMENDED));
        assertEquals("folder: Movies", texts(crumbs.findViewById(R.id.search_items)));
    }

    static void age(File root, String path, int hours) {
        // hours * 3600000L gives milliseconds in long arithmetic.
        new File(root, path).setLastModified(System.currentTimeMillis() - hours * 3600000L);
    }

    /**
     * Returns the first fragment showing the given tab; throws if there is none.
     */
    static VideoListFragment tab(AppCompatActivity activity, TabItemType type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoListFragment && ((VideoListFragment) f).getTabItemType() == type) return (VideoListFragment) f;
        }
        throw new AssertionError("no tab " + type);
    }

    /** The file names of a feed's rows ("-" for a row that is no video). */
    static String names(List<String> docIds) {
        List<String> names = new ArrayList<>();
        // Each id is looked up in VideoInfoStore and reduced to its file name.
        for (String id : docIds) names.add(id == null ? "-" : new File(VideoInfoStore.getInstance(null).getVideoInfo(id).filePath).getName());
        return names.toString();
    }

    static String feed(AppCompatActivity activity, TabItemType type) {
        return names(tab(activity, type).getMediaIds());
    }

    static VideoCardView card(View root, String fileName) {
        for (VideoCardView card : GalleryHost.find(root, VideoCardView.class, new ArrayList<>())) {
            // Matching "/" plus the name keeps "a.mp4" from matching a card for "ba.mp4".
            if (card.getVideoInfo().filePath.endsWith("/" + fileName)) return card;
        }
        throw new AssertionError("no card for " + fileName);
    }

    /** The text shown under the view. */
    static View find(View root, String text) {
        for (TextView view : GalleryHost.find(root, TextView.class, new ArrayList<>())) {
            // Hidden views are skipped, so text in a closed panel cannot match.
            if (view.isShown() && view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** The texts shown under the view, in order. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : GalleryHost.find(view, TextView.class, new ArrayList<>())) {
            // Empty and hidden TextViews are skipped, and separators go only between entries, so a
            // single entry comes back as its text alone.
            if (text.isShown() && text.getText().length() > 0) out.append(out.length() > 0 ? " | " : "").append(text.getText());
        }
        return out.toString();
    }

    /** A finger's tap on the view. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event comes 50 ms after the down, at the same point inside the view, which makes
        // a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
