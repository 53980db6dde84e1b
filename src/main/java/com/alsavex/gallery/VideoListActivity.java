/*
 * Hosts the gallery's video list screen. It builds the app bar, an optional bottom bar, a banner
 * ad, and either a swipeable tab pager or a single fragment container, then routes nearly every
 * action to whichever VideoListFragment the tab switcher reports as current. EventBus events drive
 * search results, reloads, full-screen launches, section titles and tab jumps; the activity
 * registers for them in onResume and unregisters in onPause, so they are only handled in between.
 * Full-screen playback is started for a result, and the returned index and position are restored
 * on the next message-loop pass. Inline playback is paused before dialogs, search and full screen,
 * and resumed when they close.
 */
package com.alsavex.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.ads.AdmobBannerAd;
import com.alsavex.common.library.broadcastreceivers.HeadsetReceiver;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.experiments.AdLayer;
import com.alsavex.common.library.experiments.ExperimentManager;
import com.alsavex.common.library.feedback.FeedbackActivity;
import com.alsavex.common.library.feedback.RatingRequest;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.common.library.tags.TagsBinderHolder;
import com.alsavex.common.library.utils.ShareUtils;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.common.library.widgets.BottomBarHelper;
import com.alsavex.gallery.events.VideoSectionEvents;
import com.alsavex.gallery.folders.FolderListActivity;
import com.alsavex.gallery.notification.NewMediaNotification;
import com.alsavex.gallery.upgrade.AppUpgradeDialog;
import com.alsavex.gallery.upgrade.AppUpgradeManager;
import com.alsavex.gallery.utils.AppBootstrap;
import com.alsavex.gallery.utils.FlingBehavior;
import com.alsavex.gallery.widgets.SearchView;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarBadge;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoListActivity extends AppCompatActivity {

    /**
     * Tab identities handed to the tab switcher. onCreate parses the "TAB_TYPE" extra with
     * valueOf, so renaming a constant changes which strings that extra may carry, and an unmatched
     * string throws IllegalArgumentException.
     */
    public enum TabItemType {
        FOLDER,
        RECOMMENDED,
        CAMERA,
        SHARED,
        DEVICE,
        FAVOURITE,
        ALL
    }

    //Views
    public Toolbar toolbar;
    AppBarLayout appBarLayout;
    CoordinatorLayout coordinatorLayout;
    TabLayout tabLayout;
    View topContentContainer;
    BottomBar bottomBar;
    BottomBarBadge bottomBarBadge;
    /**
     * Cached search fragment reused by openSearch. onRestoreInstanceState re-reads it by tag, so
     * after recreation openSearch shows the restored instance instead of creating and adding
     * another.
     */
    SearchFragment searchFragment;

    private SearchView searchView;
    private AdmobBannerAd adBannerController;

    // Module
    private VideoListTabs.TabSwitcher tabSwitcher;
    /**
     * Registered in onResume and unregistered in onPause, so headset plug changes only affect
     * playback while this screen is in the foreground.
     */
    private HeadsetReceiver headsetReceiver;

    /**
     * Running total that only grows through addPlayedVideos; nothing in this class resets it.
     */
    private int playedVideoCount;
    /**
     * Set true right after FullScreenActivity is started and set false only when it returns
     * RESULT_OK for request code 10. onPause reads it so an externally launched instance is not
     * finished while full screen covers it.
     */
    private boolean fullScreenOpen;
    /**
     * Epoch seconds passed to the rating dialog. onResume overwrites it with the current time
     * whenever it is older than the session start, so it holds the first resume of each session.
     * Example: it starts at 0, the first resume sees 0 < sessionStartSecs and stores now, and
     * later resumes in the same session leave it alone.
     */
    private long ratingRequestTime;
    /**
     * Epoch seconds of the most recent onResume, computed as currentTimeMillis / 1000.
     */
    private long lastResumeTime;

    /**
     * True when the launch extras carry FS_EXTERNAL_INTENT_KEY. It changes tab selection in
     * onCreate, the tracker label in onResume and the finish-on-pause rule.
     */
    private boolean fromExternalIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logVerbose("VideoListActivity", "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_list);
        toolbar = (Toolbar) findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);

        // The title is blanked so that only the logo icon identifies the screen. Section headings
        // replace it later only in no-tabs mode.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setIcon(R.drawable.action_bar_logo);

        // Views
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        topContentContainer = findViewById(R.id.top_content_container);

        // Content starts tied to the app bar's scrolling. The tag-search handler detaches it and
        // ReloadEvent reattaches it.
        setContentScrollBehavior(true);

        // BottomBar is not shown in player-only mode.
        if (!CommonApplicationDelegate.getInstance().playerOnly) {
            // In player-only mode no bottom bar is attached and the field stays null, which the
            // helpers below receive as is.
            bottomBar = BottomBarHelper.attachBottomBar(coordinatorLayout, topContentContainer, null, BottomBarHelper.MasterTab.GALLERY, false);
        }
        // The badge sits on the messaging tab. updateNotificationBadge skips all work when this is
        // null.
        bottomBarBadge = BottomBarHelper.makeTabBadge(bottomBar, BottomBarHelper.MasterTab.MESSAGING);

        searchView = (SearchView) findViewById(R.id.serch_view);
        headsetReceiver = new HeadsetReceiver(new HeadsetCallback());

        // The ad unit depends on the experiment flag bba_type: a value of 1 selects the smart-size
        // unit string and any other value selects the default-size one. The same flag is also
        // passed to the controller.
        AdLayer experiment = (AdLayer) ExperimentManager.getInstance().getLayer(3);
        String adUnitId = (experiment.flags.bba_type == 1) ? getString(R.string.admob_bottom_banner_gallery_smart_size_ad_unit_id) : getString(R.string.admob_bottom_banner_gallery_default_size_ad_unit_id);
        adBannerController = new AdmobBannerAd(this, adUnitId, experiment.flags.bba_type);

        Logger.logVerbose("VideoListActivity", "Should show bottom banner ad: " + (experiment.flags.sa && experiment.flags.sbba));
        // The banner view is inserted and loaded only when both sa and sbba are true. The
        // controller itself is always created, because onPause, onResume and onDestroy call it
        // unconditionally.
        if (experiment.flags.sa && experiment.flags.sbba) {
            ((FrameLayout) findViewById(R.id.bottom_banner_ad_container)).addView(adBannerController.getView());
            adBannerController.load();
        }

        // Tabs
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Scroll flags of 0 pin the tabs in place. The else branch uses SCROLL plus ENTER_ALWAYS,
        // so the tabs slide away while scrolling down and come back on any upward scroll.
        if (CommonApplicationDelegate.getInstance().playerOnly) { // Without a BottomBar the app bar stays static.
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
            params.setScrollFlags(0);
            tabLayout.setLayoutParams(params);
        } else {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            tabLayout.setLayoutParams(params);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        // The "pref_key_no_tabs" preference chooses between a ViewPager-backed switcher and a
        // single fragment container. In the latter case both the pager and the tab strip are
        // hidden.
        if (!AppBootstrap.preferences.getBoolean("pref_key_no_tabs", false)) {
            tabSwitcher = new VideoListTabs.ViewPagerTabSwitcher(getSupportFragmentManager(), viewPager, tabLayout);
        } else {
            // Tabs are being disabled
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            tabSwitcher = new VideoListTabs.FragmentTabSwitcher(getSupportFragmentManager(), R.id.video_list_fragment_container);
        }



        Bundle extras = getIntent().getExtras();

        TabItemType tabSelected = TabItemType.RECOMMENDED; // Default tab
        String tabTypeStr = tabSelected.toString();

        if (extras != null)
        {
            // An id of -1, the default, means the launch did not come from a notification.
            // Otherwise the open is tracked with the label "id:tag".
            int notificationId = extras.getInt("EXTRA_NOTIFICATION_ID", -1);
            if (notificationId != -1) {
                String notificationTag = extras.getString("EXTRA_NOTIFICATION_TAG", "");
                CommonApplicationDelegate.getTracker().logEventWithLabel("Notification", "appOpen", notificationId + ":" + notificationTag);
            }

            fromExternalIntent = extras.getBoolean("FS_EXTERNAL_INTENT_KEY", false);
            // An external launch returns early, skipping the default tab selection below, because
            // handleExternalIntent picks the tab from the media type itself.
            if (fromExternalIntent) {
                handleExternalIntent(extras);
                return;
            }

            // Notification launches always land on RECOMMENDED, even if TAB_TYPE is present. Other
            // launches use TAB_TYPE, falling back to RECOMMENDED.
            tabTypeStr = (notificationId != -1) ? TabItemType.RECOMMENDED.toString()
                    : extras.getString("TAB_TYPE", TabItemType.RECOMMENDED.toString());
        }



        // Only a fresh start switches tabs here; when savedInstanceState is non-null the switch is
        // skipped.
        if (savedInstanceState == null) {
            showTab(TabItemType.valueOf(tabTypeStr));
        }
    }

    /**
     * Chooses the tab for media that was playing in an external full-screen view, then scrolls
     * that tab to the same item and playback position. Missing extras default to the CAMERA media
     * type and a position of 0.
     */
    private void handleExternalIntent(Bundle extras) {
        final String docId = extras.getString("FS_EXTERNAL_MEDIA_DOCID_KEY", "");
        String mediaType = extras.getString("FS_EXTERNAL_MEDIA_TYPE", VideoInfoStore.MediaType.CAMERA.toString());
        final int playbackPosition = extras.getInt("FS_EXTERNAL_MEDIA_PLAYBACK_POSITION", 0);

        // MediaType.valueOf throws for a string that names no constant, so the media type extra
        // must match a constant exactly.
        TabItemType selectedTabItem = tabTypeForMedia(VideoInfoStore.MediaType.valueOf(mediaType));

        // A null tab occurs for the ALL media type or an unmatched one, and the activity closes
        // instead of showing a list.
        if (selectedTabItem == null) {
            finish();
        } else {
            showTab(selectedTabItem);

            // Restore the position on the next pass of the message loop.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The fragment is looked up when the posted task runs, after onCreate and
                    // showTab have returned, not at the moment of posting.
                    VideoListFragment fragment = tabSwitcher.getCurrentFragment();
                    if (fragment == null) {
                        Logger.logError("VideoListActivity", "Fragment null on coming back from external intent fs.");
                        return;
                    }

                    // If the document is not in the current list, the list falls back to index 0
                    // but still receives the saved playback position.
                    int pos = fragment.getMediaIds().indexOf(docId);
                    if (pos == -1)
                        pos = 0; // Not found

                    fragment.restorePosition(pos, playbackPosition);
                    Logger.logDebug("VideoListActivity", "External Intent");
                }
            });
        }
    }

    /**
     * Maps a media source to the tab that lists it. CAMERA and SHARED map to their own tabs,
     * DEVICE maps to the ALL tab, and ALL or any other value yields null; only the other values
     * are also logged as errors.
     */
    TabItemType tabTypeForMedia(VideoInfoStore.MediaType mediaType) {
        TabItemType tabType = null;
        if (mediaType == VideoInfoStore.MediaType.CAMERA)
            tabType = TabItemType.CAMERA;
        else if (mediaType == VideoInfoStore.MediaType.SHARED)
            tabType = TabItemType.SHARED;
        else if (mediaType == VideoInfoStore.MediaType.DEVICE)
            tabType = TabItemType.ALL;
        else if (mediaType == VideoInfoStore.MediaType.ALL)
            tabType = null;
        else
            Logger.logError("VideoListActivity", "Unknown mediaType: " + mediaType.toString());
        return tabType;
    }

    @Subscribe
    public void onEvent(VideoSectionEvents.RefreshEvent event) {
        // A section refresh collapses the app bar and bottom bar so the refreshed list gets the
        // full height.
        collapseAppBar();
    }

    @Subscribe
    public void onEvent(Payloads.RefreshTask event) {
        // Refresh the badge count.
        updateNotificationBadge();
    }

    /**
     * Collapses the top bar by faking a nested fling on its behavior. The layout must give
     * appBarLayout a FlingBehavior, or the cast throws ClassCastException.
     */
    public void collapseAppBar() {
        FlingBehavior behavior = (FlingBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        behavior.setScrollingDown(true);
        // The fling has zero horizontal velocity and a vertical velocity of 1000, and is marked
        // consumed, after the behavior is told the scroll is heading down.
        behavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, 1000, true);

        BottomBarHelper.flingBottomBar(coordinatorLayout, bottomBar);
    }

    // Adds or removes the scrolling behavior of the top content container.
    private void setContentScrollBehavior(boolean enable) {

        // ScrollingViewBehavior keeps the container laid out below the app bar and scrolling with
        // it. Setting null detaches it, which the tag search does while the app bar is hidden.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) topContentContainer.getLayoutParams();
        if (enable) {
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        } else {
            params.setBehavior(null);
        }
    }

    /**
     * Shows tag search results inside the current list. The handler collapses and then hides the
     * app bar, shows the search view with the tag, and detaches the scrolling behavior;
     * ReloadEvent undoes all three.
     */
    @Subscribe
    public void onEvent(Payloads.TagHolder payload) {
        collapseAppBar();

        Tags.TypedTag tag = payload.getTag();
        List<String> results = TagsStore.getInstance(VideoListActivity.this).searchDocuments(tag, -1);

        VideoListFragment fragment = tabSwitcher.getCurrentFragment();
        // With no current fragment, the handler switches to RECOMMENDED and asks again, so the
        // results always go to some list.
        if (fragment == null) {
            tabSwitcher.switchTo(TabItemType.RECOMMENDED);
            fragment = tabSwitcher.getCurrentFragment();
        }

        // The results are stored first and then refreshVideos is called, so the redraw sees the
        // new document ids.
        fragment.updateSearchResults(results);
        fragment.refreshVideos();

        searchView.show(tag);
        appBarLayout.setVisibility(View.GONE);

        setContentScrollBehavior(false);
        // The tracked count is the number of document ids returned for the tag.
        CommonApplicationDelegate.getTracker().logSearchResultCount(results.size());
    }

    @Subscribe
    public void onEvent(VideoSectionEvents.ReloadEvent event) {
        appBarLayout.setVisibility(View.VISIBLE);
        setContentScrollBehavior(true);

        VideoListFragment fragment = tabSwitcher.getCurrentFragment();
        if (fragment == null) {
            Logger.logException("VideoListActivity", new Exception("currentFragment null on SearchCancelEvent"));
            return;
        }

        fragment.reloadVideos();
        fragment.refreshVideos();
    }

    @Subscribe
    public void onEvent(Payloads.VideoPosition event) {
        onFullScreenRequested(event.getVideo(), event.getPosition());
    }

    @Subscribe
    public void onEvent(VideoSectionEvents.SectionScrollEvent event) {
        // Section titles only matter in no-tabs mode. With more than one section in view, the
        // title is blanked and the up arrow hidden. With one section, the up arrow appears and its
        // heading is shown. A null section type keeps the current title.
        if (AppBootstrap.preferences.getBoolean("pref_key_no_tabs", false)) {
            if (event.sectionCount > 1) {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (event.sectionType != null) {
                    switch (event.sectionType)
                    {
                        case CAMERA:
                            getSupportActionBar().setTitle(R.string.camera_section_heading);
                            break;

                        case SHARED:
                            getSupportActionBar().setTitle(R.string.shared_section_heading);
                            break;

                        case DEVICE:
                            getSupportActionBar().setTitle(R.string.device_section_heading);
                            break;

                        case SEARCH:
                            getSupportActionBar().setTitle(R.string.search_section_heading);
                            break;

                        default:
                            Logger.logError("VideoListActivity", "Unexpected section");
                            getSupportActionBar().setTitle("");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pauses inline playback and opens full screen over the whole current list, starting at the
     * requested video and playback position.
     */
    public void onFullScreenRequested(VideoInfo video, long playbackPosition) {

        VideoListFragment fragment = tabSwitcher.getCurrentFragment();
        if (fragment == null) {
            Logger.logException("VideoListActivity", new Exception("currentFragment null on onFullScreenRequested"));
            return;
        }

        int currentIndex = fragment.getCurrentPlayingVideoPosition();
        fragment.pausePlayback();

        Intent fsIntent = new Intent(this, FullScreenActivity.class);

        int indexToStart = 0;
        List<String> videoDocIds = fragment.getMediaIds();

        // An out-of-range playing index cannot be trusted, so the start index comes from looking
        // up the video's doc id.
        if (currentIndex < 0 || currentIndex >= videoDocIds.size()) {
            Logger.logError("VideoListActivity", "Current video index out of range.");
            indexToStart = videoDocIds.indexOf(video.getDocid());
        } else {
            String videoId = videoDocIds.get(currentIndex);
            // The playing index is used only if it points at the requested video; otherwise the
            // doc id is looked up. Example: ids [a, b, c], playing index 1, requested c: "b" does
            // not equal "c", so indexOf gives 2. A doc id missing from the list gives -1, which is
            // passed on unchanged.
            indexToStart = (videoId != null && videoId.equals(video.getDocid())) ? currentIndex : videoDocIds.indexOf(video.getDocid());
        }


        FullScreenData data = new FullScreenData(videoDocIds, null, indexToStart, playbackPosition);

        fsIntent.putExtra("FS_FULL_SCREEN_DATA_TAG", data);
        // Request code 10 is the one onActivityResult checks before restoring the list position.
        startActivityForResult(fsIntent, 10);
        fullScreenOpen = true;
    }

    @Subscribe
    public void onEvent(VideoSectionEvents.SectionSeeAllEvent event) {
        TabItemType tabItemType;
        switch (event.sectionType) {
            case CAMERA:
                tabItemType = TabItemType.CAMERA;
                break;

            case SHARED:
                tabItemType = TabItemType.SHARED;
                break;

            case DEVICE:
                tabItemType = TabItemType.DEVICE;
                break;

            default:
                Logger.logError("VideoListActivity", "Unexpected type in SectionExpandEvent: " + event.sectionType);
                return;
        }

        showTab(tabItemType);
    }

    /**
     * All tab changes in this class go through here and then through the active switcher
     * implementation.
     */
    private void showTab(TabItemType tabItemType) {
        tabSwitcher.switchTo(tabItemType);
    }

    /**
     * Back handling runs in priority order. An added search fragment is popped by the base class
     * and playback resumes. Otherwise a visible search view is closed. Otherwise a rating request
     * may be shown, and the activity is left only if no dialog appeared.
     */
    @Override
    public void onBackPressed() {
        Logger.logDebug("VideoListActivity", "onBackPressed");

        SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("kSearchFragmentTag");
        if (searchFragment != null)
        {
            Logger.logDebug("VideoListActivity", "Backing out from search fragment");
            super.onBackPressed();

            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
            if (fragment != null) {
                fragment.resumePlayback();
            }

        }
        else if (searchView.getVisibility() == View.VISIBLE) {
            searchView.close();

        } else if (!maybeShowRatingRequest(false /*forceShow*/)) {
            super.onBackPressed();
        }
    }

    /**
     * Returns whether the rating dialog was shown, passing the session's ratingRequestTime. When
     * the dialog is shown, playback pauses, and onDialogDismissed resumes it on dismissal.
     */
    private boolean maybeShowRatingRequest(boolean forceShow) {
        boolean dialogShown = RatingRequest.getInstance().maybeShowRatingRequestDialog(forceShow, this, ratingRequestTime, this::onDialogDismissed);
        if (dialogShown) {
            // Pause playback when the dialog is shown.
            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
            if (fragment != null) {
                fragment.pausePlayback();
            }
        }
        return dialogShown;
    }

    /**
     * Passed as the rating dialog's dismiss listener, so playback resumes however the dialog is
     * closed.
     */
    void onDialogDismissed(DialogInterface dialog) {
        // Resume playback in dismiss!
        VideoListFragment fragment = tabSwitcher.getCurrentFragment();
        if (fragment != null) {
            fragment.resumePlayback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem analyticsMenuItem = menu.findItem(R.id.action_visualize);
        MenuItem settingsMenuItem = menu.findItem(R.id.action_settings);

        // The visualize and settings entries appear only when isDebugEnabled() is true.
        if (CommonApplicationDelegate.isDebugEnabled()) {
            analyticsMenuItem.setVisible(true);
            settingsMenuItem.setVisible(true);
        } else {
            analyticsMenuItem.setVisible(false);
            settingsMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logVerbose("VideoListActivity", "VideoListActivity::onOptionsItemSelected");
        Logger.logDebug("VideoListActivity", "Selected item: " + item.getItemId());

        int id = item.getItemId();

        // The up arrow, shown in single-section mode, acts exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Folder, search and settings report the item as handled with true. The remaining items
        // run their action and then return the base class's result.
        if (id == R.id.action_folder_view) {
            CommonApplicationDelegate.getTracker().logEvent("Menu", "ClickFolder");
            openFolderList();
        } else if (id == R.id.action_search) {
            openSearch();
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

        } else {
            if (id == R.id.action_visualize) {
                // The visualize entry only shows a toast, and only while debug is enabled.
                if (CommonApplicationDelegate.isDebugEnabled()) {
                    Toast toast = Toast.makeText(this, "Vision module disabled", Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.action_help) {
                startActivity(new Intent(this, TutorialActivity.class));
                CommonApplicationDelegate.getTracker().logEvent("Menu", "ClickHelp");

            } else if (id == R.id.action_share_app) {
                CommonApplicationDelegate.getTracker().logEvent("Menu", "ClickShare");
                ShareUtils.shareApp(this);

            } else if (id == R.id.action_send_feedback) {
                CommonApplicationDelegate.getTracker().logEvent("Menu", "ClickFeedback");
                startActivity(new Intent(this, FeedbackActivity.class));

            }
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("VideoListActivity", "onActivityResult " + requestCode + ":" + resultCode);

        // Only a successful full-screen return is processed. fullScreenOpen is cleared here, so
        // onPause may finish an externally launched instance again.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            fullScreenOpen = false;

            Bundle extras = data.getExtras();
            String resultType = extras.getString("RESULT_TYPE_KEY");
            // Only a normal exit restores the list; other result types are ignored.
            switch (resultType) {
                case "FS_RESULT_TYPE_NORMAL_EXIT":
                    final FullScreenData fsData = extras.getParcelable("FS_RESULT_FULL_SCREEN_DATA_KEY");

                    // Restore the position on the next pass of the message loop.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
                            if (fragment == null) {
                                Logger.logException("VideoListActivity", new Exception("fragment null"));

                            } else {
                                // The list scrolls back to the item full screen ended on, and the
                                // long playing position is narrowed to int for restorePosition.
                                fragment.restorePosition(fsData.getCurrentIndex(), (int) fsData.getCurrentPlayingPosition());
                            }

                        }
                    });

                    break;
            }
        }
    }

    private void openFolderList() {
        Intent folderIntent = new Intent(this, FolderListActivity.class);
        startActivity(folderIntent);
    }

    /**
     * Pauses inline playback and slides the search fragment in over the full-screen container.
     */
    private void openSearch() {
        VideoListFragment fragment = tabSwitcher.getCurrentFragment();
        if (fragment != null) {
            fragment.pausePlayback();
        }

        CommonApplicationDelegate.getTracker().logEvent("Search", "SearchBarClick");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so back reverses the same
        // slide.
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right);

        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }

        // Once added, the fragment is only shown again. The first add goes on the back stack,
        // which lets onBackPressed pop it through the base class.
        if (searchFragment.isAdded()) {
            // component is already added.
            ft.show(searchFragment);
        } else {
            ft.add(R.id.full_screen_view, searchFragment, "kSearchFragmentTag");
            ft.addToBackStack(null);
        }

        ft.commit();
    }

    /**
     * Adds to the count kept for the life of this activity instance.
     */
    public void addPlayedVideos(int count) {
        this.playedVideoCount += count;
    }

    public int getPlayedVideoCount() {
        return this.playedVideoCount;
    }

    /**
     * Keeps mute in step with the headset. Plugging in while the sound setting is off toggles the
     * playing card's mute, and unplugging while it is on toggles it back. Each toggle is tracked
     * even if no card is playing.
     */
    private class HeadsetCallback implements HeadsetReceiver.HeadsetListener {
        @Override
        public void onPlugged() {
            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
            if (fragment != null && !VideoPlaybackSettings.getSoundSetting(null)) {
                VideoCardView vcv = fragment.getCurrentPlayingVideo();
                if (vcv != null) {
                    vcv.toggleMute();
                }
                CommonApplicationDelegate.getTracker().logEvent("Video", "HeadsetSoundOn");
            }

        }

        @Override
        public void onUnplugged() {
            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
            if (fragment != null && VideoPlaybackSettings.getSoundSetting(null)) {
                VideoCardView vcv = fragment.getCurrentPlayingVideo();
                if (vcv != null) {
                    vcv.toggleMute();
                }
                CommonApplicationDelegate.getTracker().logEvent("Video", "HeadsetSoundOff");
            }
        }
    }

    /**
     * Cancelling the upgrade dialog resumes the playback that checkAppUpgrade paused.
     */
    private class UpgradeListener implements AppUpgradeDialog.UpgradeResponse {
        @Override
        public void onUpgradeCancel() {
            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
            if (fragment != null) {
                fragment.resumePlayback();
            }
        }
    }

    /**
     * Runs on every resume. When the manager asks for the popup, playback pauses first, and the
     * dialog is shown for FORCED and RECOMMENDED upgrade types with the upgrade version as a
     * string.
     */
    private void checkAppUpgrade() {
        if (AppUpgradeManager.getInstance(this).shouldShowUpgradePopup()) {
            VideoListFragment fragment = tabSwitcher.getCurrentFragment();
            if (fragment != null)
                fragment.pausePlayback();

            AppUpgradeManager.UpgradeType upgradeType = AppUpgradeManager.getInstance(this).getUpgradeType();
            switch (upgradeType) {
                case FORCED:
                case RECOMMENDED:
                    AppUpgradeDialog.showUpgradeDialog(this,
                            upgradeType,
                            new UpgradeListener(),
                            String.valueOf(AppUpgradeManager.getInstance(this).getUpgradeVersion()),
                            CommonApplicationDelegate.getInstance().appIconId);
                    break;

            }
        }
    }

    @Override
    public void onPause() {
        Logger.logVerbose("VideoListActivity", "onPause");

        // Teardown mirrors onResume: the ad, headset receiver and EventBus registration are all
        // released here, so no events arrive while paused.
        adBannerController.pause();

        HeadsetReceiver.unregister(this, headsetReceiver);
        EventBus.getDefault().unregister(this);
        super.onPause();

        // This preference is true only while the activity is resumed; onResume sets it and this
        // line clears it.
        AppPreferences.getInstance(getApplicationContext()).setBoolean("HACK_DONT_RUN_FACE_DETECTOR", false);
        // An externally launched list closes as soon as it leaves the foreground, except when it
        // is paused because full screen is on top.
        if (fromExternalIntent && !fullScreenOpen)
            finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logVerbose("VideoListActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logVerbose("VideoListActivity", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the field that openSearch relies on, so an existing search fragment is shown
        // rather than added twice.
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("kSearchFragmentTag");
    }

    @Override
    protected void onResume() {
        Logger.logVerbose("VideoListActivity", "onResume");

        super.onResume();

        // The upgrade check runs before EventBus registration, so a dialog pause happens before
        // any event handlers can act.
        checkAppUpgrade();
        EventBus.getDefault().register(this);

        BottomBarHelper.selectTab(bottomBar, BottomBarHelper.MasterTab.GALLERY);
        updateNotificationBadge();

        HeadsetReceiver.register(this, headsetReceiver);

        adBannerController.resume();

        AppPreferences.getInstance(getApplicationContext()).setBoolean("HACK_DONT_RUN_FACE_DETECTOR", true);

        CommonApplicationDelegate.getTracker().logEvent("Video", "VideoListActivity");

        // Each resume logs a generic event plus one that tells external launches apart from
        // internal ones.
        String suffix = fromExternalIntent ? "VideoListActivity_External" : "VideoListActivity_Internal";
        CommonApplicationDelegate.getTracker().logEvent("Video", suffix);

        // Each resume starts a background media store scan, refreshes the location asynchronously,
        // and clears new-media notifications.
        scanNewVideos();
        LocationHandler.getInstance().refreshLocationAsync();
        NewMediaNotification.getInstance().clearAll();

        long sessionStartSecs = CommonApplicationDelegate.getInstance().counters.sessionStartSecs;
        // The rating request time is refreshed only when it predates the current session, so it
        // keeps the first resume time within a session.
        if (ratingRequestTime < sessionStartSecs)
            ratingRequestTime = System.currentTimeMillis() / 1000;

        lastResumeTime = System.currentTimeMillis() / 1000;

        RatingRequest.setAppFirstLaunchMs();
    }

    @Override
    protected void onDestroy() {
        // The ad controller is destroyed before the base class tears down the activity.
        adBannerController.destroy();

        super.onDestroy();
    }

    /**
     * Scans the media store for new videos on a background thread. doInBackground returns null, so
     * onPostExecute receives null and only forwards it to the base implementation.
     */
    private void scanNewVideos() {
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                DataUtility.scanNewVideosFromMediaStore(VideoListActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onScanComplete(result);
            }

            private void onScanComplete(Boolean result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Reads the selected count off the main thread and applies it to the badge on the main thread.
     * A count above zero shows the badge and zero or less hides it. The method runs on resume and
     * on every RefreshTask event.
     */
    private void updateNotificationBadge() {
        if (bottomBarBadge != null) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return TagsBinderHolder.getBinder().getSelectedCount();
                }

                @Override
                protected void onPostExecute(Integer numUnread) {
                    showBadge(numUnread);
                }

                private void showBadge(Integer numUnread) {
                    bottomBarBadge.setCount(numUnread);
                    if (numUnread > 0) {
                        bottomBarBadge.show();
                    } else {
                        bottomBarBadge.hide();
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume-up while a video is playing with the sound setting off toggles that card's mute
        // and tracks it. The key is still passed to the base class and its result returned.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                VideoListFragment fragment = tabSwitcher.getCurrentFragment();
                if (fragment != null && fragment.hasPlayingVideo()) {
                    if (!VideoPlaybackSettings.getSoundSetting(null)) {
                        VideoCardView vcv = fragment.getCurrentPlayingVideo();
                        if (vcv != null) {
                            vcv.toggleMute();
                        }
                        CommonApplicationDelegate.getTracker().logEvent("Video", "VolumeUp");
                    }
                }
                break;

        }
        return super.onKeyUp(keyCode, event);
    }
}
