/*
 * Drives the started gallery app under Robolectric and checks what each main-screen tab's list
 * shows, which card plays and how playback moves on, then the help and share menu actions. One
 * media folder is built for the whole class, with three videos whose modification times are a day
 * apart. Each test starts the app, finds a tab's VideoListFragment by its TabItemType, and renders
 * that fragment's adapter rows as one string to compare. GalleryHost.idle runs between steps so
 * that posted UI work, such as tab changes and scrolling, has run before the next assertion.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.gallery.VideoListActivity.TabItemType;
import com.alsavex.gallery.adapters.VideoGalleryAdapter;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.SectionHeaderItem;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.TabInfoItem;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.VideoItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's feeds, each from its real sections and stores. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Root of the class's media folder, set once before any test and read by the first test to
     * look up c.mp4's stored record.
     */
    static File root;

    @BeforeClass
    public static void videos() throws Exception {
        // One day apart: a.mp4 is three days old, b.mp4 two and c.mp4 one, which gives the
        // newest-first order the feeds are checked against.
        root = datedFolder(1, "DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
    }

    /** A media folder whose videos were taken days apart, the last one days ago. */
    static File datedFolder(int days, String... paths) throws Exception {
        File root = GalleryHost.mediaFolder(paths);
        for (int i = 0; i < paths.length; i++) {
            // File i gets an age of (paths.length - i) × days days, so later paths are newer and
            // the last is exactly days old. For example, three paths with days = 2 give ages of 6,
            // 4 and 2 days. The 86400000L factor makes the millisecond product a long.
            new File(root, paths[i]).setLastModified(System.currentTimeMillis() - (paths.length - i) * days * 86400000L);
        }
        return root;
    }

    static VideoListFragment fragment(Activity activity, TabItemType type) {
        // Searches every fragment of the main activity's support fragment manager, which needs the
        // activity to be a VideoListActivity. The first VideoListFragment of the matching type is
        // returned; if none matches, the test fails with the type named.
        for (Fragment f : ((VideoListActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoListFragment && ((VideoListFragment) f).getTabItemType() == type) return (VideoListFragment) f;
        }
        throw new AssertionError("no " + type + " feed");
    }

    static RecyclerView list(VideoListFragment fragment) {
        // The RecyclerView is found by id inside the fragment's videoGalleryList view, and its
        // adapter is the VideoGalleryAdapter that feed() reads.
        return (RecyclerView) fragment.videoGalleryList.findViewById(R.id.video_list);
    }

    /** The feed's rows: [description], #SECTION count, and a file name per card. */
    static String feed(VideoListFragment fragment) {
        VideoGalleryAdapter adapter = (VideoGalleryAdapter) list(fragment).getAdapter();
        StringBuilder out = new StringBuilder();
        // Walks every adapter position in order. A TabInfoItem prints its title in brackets, a
        // SectionHeaderItem prints its type and video count after " #", and any other item is cast
        // to VideoItem and printed as its file's bare name after a space. The camera feed, for
        // example, reads "[Videos you recorded with your camera] b.mp4 a.mp4".
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItemAt(i);
            out.append(item instanceof TabInfoItem ? "[" + ((TabInfoItem) item).title + "]"
                    : item instanceof SectionHeaderItem ? " #" + ((SectionHeaderItem) item).sectionType + ((SectionHeaderItem) item).videoCount
                    : " " + new File(((VideoItem) item).data.videoInfo.filePath).getName());
        }
        return out.toString();
    }

    /** The window's part: the playing card's video surface becomes available. */
    static VideoCardView showSurface(VideoListFragment fragment) throws Exception {
        GalleryHost.showSurfaces(fragment.getActivity());
        GalleryHost.idle();
        return fragment.getCurrentPlayingVideo();
    }

    @Test
    public void tabsShowTheirFeedsAndTheVisibleCardPlaysOnToTheNext() throws Exception {
        // Awaited first so that the store lookup on the next line finds c.mp4's record; an empty
        // result would make get(0) throw.
        GalleryHost.awaitScan();
        String c = VideoInfoStore.getInstance(null).searchDocumentsFromPath(new File(root, "Movies/c.mp4").getPath()).get(0).docid;
        // Tagging c.mp4 as favourite before the app starts is what puts it in the FAVOURITE feed
        // checked below.
        TagsStore.getInstance(null).addFreeTextTag(c, Tags.FAVORITE_TAG_TERM);
        Activity main = GalleryHost.startApp(30000);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_view_pager);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.sliding_tabs);
        // The picks feed holds all three videos, newest first, while the camera feed leaves out
        // Movies/c.mp4.
        assertEquals("[Our picks from all your videos] c.mp4 b.mp4 a.mp4", feed(fragment(main, TabItemType.RECOMMENDED)));
        assertEquals("[Videos you recorded with your camera] b.mp4 a.mp4", feed(fragment(main, TabItemType.CAMERA)));
        // Tab 2 is selected first, so moving the pager to 3 acts as a swipe from it; the selected
        // tab must then follow the pager to position 3.
        tabs.getTabAt(2).select();
        pager.setCurrentItem(3); // a swipe on to the next tab
        GalleryHost.idle();
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals("[Videos you marked as favourite] c.mp4", feed(fragment(main, TabItemType.FAVOURITE)));
        tabs.getTabAt(2).select();
        GalleryHost.idle();

        VideoListFragment all = fragment(main, TabItemType.ALL);
        assertEquals(1, all.getCurrentPlayingVideoPosition());
        VideoCardView first = showSurface(all);
        assertTrue(first.isPlaying());
        // Runs the clock a second past HostGalleryApplication.DURATION_MS, after which the card at
        // position 2, not 1, must be the one playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostGalleryApplication.DURATION_MS + 1000));
        GalleryHost.idle();
        assertEquals(2, all.getCurrentPlayingVideoPosition());
        assertTrue(showSurface(all).isPlaying());
        LinearLayoutManager layout = (LinearLayoutManager) list(all).getLayoutManager();
        // Moving on to the next card scrolled the list, so the top row is no longer the first
        // visible one.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        tabs.getTabAt(2).select(); // reselected: back to the top
        GalleryHost.idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());

        // Robolectric only records started activities, so the tutorial is brought up by hand from
        // the recorded intent; its pager must have six pages.
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity tutorial = GalleryHost.start(help);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        assertEquals(6, ((ViewPager) tutorial.findViewById(R.id.viewpager_default)).getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.action_share_app);
        // Sharing goes through a chooser whose wrapped EXTRA_INTENT carries the app's store link
        // as its text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.alsavex.gallery",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The h1500dp qualifier makes the screen tall enough for several whole cards at once.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void withSeveralWholeCardsTheTopOnePlays() throws Exception {
        VideoListFragment picks = fragment(GalleryHost.startApp(30000), TabItemType.RECOMMENDED);
        assertEquals("[Our picks from all your videos] c.mp4 b.mp4 a.mp4", feed(picks));
        // Position 1 is c.mp4, the first card after the description row, so with all cards whole
        // the topmost one is chosen to play.
        assertEquals(1, picks.getCurrentPlayingVideoPosition());
    }
}
