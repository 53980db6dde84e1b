/*
 * Shows one tab of the video gallery: the tab type comes from the fragment arguments, loadSections
 * builds that tab's video sections, and VideoGalleryListView displays and autoplays them. Two
 * flags gate the work: visible, set by the host when the tab becomes current and saved across
 * recreation, and resumed, which tracks the fragment's resume state. Autoplay follows visible, and
 * the recommended tab refreshes only when both flags are true. EventBus events reload the list
 * when media changes, and search results replace it with one sorted section. Callbacks from the
 * list count played videos in the activity and may show an invite-friends dialog.
 */
package com.alsavex.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.video.VideoAutoPlayLayout;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.gallery.utils.AppBootstrap;
import com.alsavex.gallery.videofeed.AllVideoSection;
import com.alsavex.gallery.videofeed.CameraVideoSection;
import com.alsavex.gallery.videofeed.DeviceVideoSection;
import com.alsavex.gallery.videofeed.ExtraSuggestionsVideoSection;
import com.alsavex.gallery.videofeed.FavouriteVideoSection;
import com.alsavex.gallery.videofeed.RecommendedVideoSection;
import com.alsavex.gallery.videofeed.SharedVideoSection;
import com.alsavex.gallery.videofeed.VideoSection;
import com.alsavex.gallery.widgets.VideoGalleryListView;
import com.couchbase.lite.QueryEnumerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoListFragment extends Fragment {
    /**
     * Created in onCreateView; the methods that use it without a null check need the view to
     * exist.
     */
    VideoGalleryListView videoGalleryList;

    /**
     * Log tag, extended with the tab type once onCreateView reads it.
     */
    private String tag = "VideoListFragment";
    /**
     * Whether this fragment's tab is the current one; it controls autoplay and, for the
     * recommended tab, whether a refresh may run.
     */
    private boolean visible = false;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;

    VideoListActivity.TabItemType tabItemType;

    /**
     * Built on first use and reused for later shows; dismissed in onDestroyView.
     */
    private AlertDialog inviteDialog;
    /**
     * Counts the showInviteDialog calls that got past the contact, show-count and seven-day
     * checks; it lasts only as long as this fragment instance.
     */
    private int videosWatchedCount = 0;

    /**
     * Sets visible before any view exists; setVisible copes with that because videoGalleryList and
     * tabItemType are still null at this point. The tab is stored in the arguments bundle so that
     * a recreated fragment gets it back.
     */
    public static VideoListFragment newInstance(VideoListActivity.TabItemType tab, boolean isCurrentTab) {
        Logger.logVerbose("VideoListFragment", "VideoListFragment. newInstance.");

        VideoListFragment fragment = new VideoListFragment();
        fragment.setVisible(isCurrentTab);

        Bundle args = new Bundle();
        args.putSerializable("com.alsavex.videos.VideoSO.VIDEO_TYPE", tab);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        tabItemType = (VideoListActivity.TabItemType) getArguments().getSerializable("com.alsavex.videos.VideoSO.VIDEO_TYPE");
        tag = "VideoListFragment " + tabItemType;

        Logger.logVerbose(tag, "onCreateView mTabItemType: " + tabItemType);

        // A restored visibility flag replaces the one that newInstance set.
        if (savedInstanceState != null) {
            visible = savedInstanceState.getBoolean("mIsVisible");
        }

        View view = inflater.inflate(R.layout.video_list_fragment, parent, false);

        videoGalleryList = (VideoGalleryListView) view.findViewById(R.id.video_gallery_list_view);
        videoGalleryList.setLogTag(tabItemType.toString());
        videoGalleryList.setPlayVideoCallbacks(new PlayVideoCallbacks());
        // Starts from an empty section list; reloadVideos below then forces the real sections in.
        videoGalleryList.updateSections(new ArrayList<VideoSection.SectionData>());

        reloadVideos();

        // Registered once per view and unregistered in onDestroyView, so events arrive only while
        // the view exists.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onStart() {
        Logger.logVerbose(tag, "onStart");

        super.onStart();
    }

    @Override
    public void onPause() {
        Logger.logVerbose(tag, "onPause");

        // Autoplay is disabled before the current video is stopped, and the list's own bus
        // subscription is dropped until onResume registers it again.
        videoGalleryList.setEnableAutoPlay(false);

        pausePlayback();

        videoGalleryList.unregisterEventBus();
        resumed = false;

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsVisible", visible);
    }

    @Override
    public void onResume() {
        Logger.logVerbose(tag, "onResume" + tabItemType);

        super.onResume();
        resumed = true;

        // Only the current tab autoplays; a background tab's list is registered but does not start
        // playback.
        videoGalleryList.setEnableAutoPlay(visible);
        videoGalleryList.registerEventBus();

        // resumed was just set to true, so this reduces to the recommended tab being visible;
        // loadSections(false) updates the list only if the first section reports new results.
        if (tabItemType == VideoListActivity.TabItemType.RECOMMENDED &&
                resumed && visible) {
            loadSections(false);
        }

        resumePlayback();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Logger.logVerbose(tag, "onDestroyView");

        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Dismissed here so the dialog does not outlive the view it was shown from.
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Payloads.DividerHolder event) {
        // Only the favourites tab reacts to this event, with a forced reload.
        if (tabItemType == VideoListActivity.TabItemType.FAVOURITE) {
            reloadVideos();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventNewMediaReceived(Payloads.VideoListHolder event) {
        Logger.logVerbose(tag, "onEventNewMediaReceived");

        // The recommended tab only reloads while it is visible and resumed
        if (tabItemType != VideoListActivity.TabItemType.RECOMMENDED || (visible && resumed)) {
            reloadVideos();
        }
    }

    /**
     * Called by newInstance and by the host when tabs change; once the list exists, autoplay
     * follows the new value at once.
     */
    public void setVisible(boolean visible) {
        Logger.logVerbose(tag, "setVisible " + visible);

        this.visible = visible;
        if (videoGalleryList != null) {
            videoGalleryList.setEnableAutoPlay(this.visible);
        }

        // A recommended tab that becomes visible while resumed gets a non-forced refresh.
        if (tabItemType == VideoListActivity.TabItemType.RECOMMENDED &&
                resumed && visible) {
            loadSections(false);
        }
    }

    public VideoListActivity.TabItemType getTabItemType() {
        return tabItemType;
    }

    /**
     * These methods delegate to the list view and need onCreateView to have run.
     */
    public int getCurrentPlayingVideoPosition() {
        return videoGalleryList.getCurrentPlayingVideoPosition();
    }

    public VideoCardView getCurrentPlayingVideo() {
        return videoGalleryList.getCurrentPlayingVideo();
    }

    public void restorePosition(int position, int playbackPosition) {
        videoGalleryList.smoothScrollToPosition(position, playbackPosition);
    }

    public boolean hasPlayingVideo() {
        return videoGalleryList.isPlayingVideo();
    }

    public void pausePlayback() {
        videoGalleryList.stopPlayingVideo();
    }

    public void resumePlayback() {
        videoGalleryList.autoPlayVideo();
    }

    /**
     * Scrolls to the top now and restarts autoplay later, through a message posted to this
     * thread's Handler, so autoplay runs on a later pass of the message loop than the scroll call.
     */
    public void refreshVideos() {
        videoGalleryList.scrollToTop();
        new Handler().post(FragmentRefreshRunnable.create(this));
    }

    final void resumeVideos() {
        videoGalleryList.autoPlayVideo();
    }

    public void reloadVideos() {
        loadSections(true);
    }

    /**
     * Builds the section list for the current tab and gives it to the list view. With forceUpdate
     * false, the list is replaced only when the first section's resultsUpdated is true, and an
     * empty list is never applied. When the pref_key_no_tabs preference is set, the recommended
     * tab shows the shared, camera and device sections, followed by extra suggestions built from
     * the list holding those three.
     */
    private void loadSections(boolean forceUpdate) {
        List<VideoSection.SectionData> sections = new ArrayList<>();

        switch (tabItemType) {
            case RECOMMENDED:
                if (AppBootstrap.preferences.getBoolean("pref_key_no_tabs", false)) {
                    sections.add(new SharedVideoSection().loadSharedSection());
                    sections.add(new CameraVideoSection().loadCameraSection());
                    sections.add(new DeviceVideoSection().load());
                    sections.add(new ExtraSuggestionsVideoSection(sections).load());
                } else {
                    sections.add(new RecommendedVideoSection().load());
                }
                break;
            case CAMERA:
                sections.add(new CameraVideoSection().loadAllCameraVideos());
                break;
            case SHARED:
                sections.add(new SharedVideoSection().loadAllSharedVideos());
                break;
            case DEVICE:
                sections.add(new DeviceVideoSection().load());
                break;
            case ALL:
                sections.add(new AllVideoSection().load());
                break;
            case FAVOURITE:
                sections.add(new FavouriteVideoSection().load());
                break;
            default:
                // An unknown tab fails an assertion in debug builds and is only logged otherwise;
                // sections stays empty, so the list is left unchanged.
                if (CommonApplicationDelegate.isDebugEnabled()) {
                    Assert.fail();
                } else {
                    Logger.logError(tag, "Unexpected tab type" + tabItemType.toString());
                }
                break;
        }

        if (!sections.isEmpty() && (forceUpdate || sections.get(0).resultsUpdated)) {
            videoGalleryList.updateSections(sections);
        }
    }

    /**
     * Docids with no stored VideoInfo are skipped; the rest are sorted by
     * ReverseDateTakenComparator and shown as one SEARCH section that replaces what the tab
     * showed. An empty docid list gives an empty search section.
     */
    public void updateSearchResults(List<String> docids) {
        List<VideoInfo> videoInfos = new ArrayList<>();
        VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(AppBootstrap.appContext);
        for (String docid : docids) {
            VideoInfo videoInfo = videoInfoStore.getVideoInfo(docid);
            if (videoInfo != null) {
                videoInfos.add(videoInfo);
            }
        }

        Logger.logVerbose(tag, "updateDocids. New mVideoInfos: " + videoInfos);
        Collections.sort(videoInfos, new VideoInfo.ReverseDateTakenComparator());

        VideoSection.SectionData sectionData = new VideoSection.SectionData(VideoSection.Type.SEARCH, videoInfos);
        videoGalleryList.updateSections(Collections.singletonList(sectionData));
    }

    public List<String> getMediaIds() {
        return videoGalleryList.getMediaIds();
    }

    /**
     * Callbacks from the list view; both act only when the host activity is a VideoListActivity.
     */
    class PlayVideoCallbacks implements VideoAutoPlayLayout.PlayVideoCallbacks {
        @Override
        public void onPlayVideo(int position) {
            if (getActivity() instanceof VideoListActivity) {
                VideoListActivity videoListActivity = (VideoListActivity) getActivity();
                videoListActivity.addPlayedVideos(1);

                // Card tooltips are turned off once the activity's played-video count exceeds 8.
                if (videoListActivity.getPlayedVideoCount() > 8) {
                    videoGalleryList.setCanShowVideoCardToolTips(false);
                }
            }
        }

        @Override
        public void onScrollStarted() {
            if (getActivity() instanceof VideoListActivity) {
                ((VideoListActivity) getActivity()).collapseAppBar();
                // Each scroll start is one attempt at the invite dialog, and showInviteDialog
                // decides whether it appears.
                showInviteDialog();
            }
        }
    }

    /**
     * Shows the invite dialog only if the user has a self id and every check passes, in this
     * order: the contact and show-count caps, at least seven days since the last show, and at
     * least three qualifying calls on this fragment. A show stores the incremented show count and
     * the current time in seconds in AppPreferences.
     */
    void showInviteDialog() {
        if (!CommonApplicationDelegate.getInstance().hasSelfId()) {
            return;
        }

        int shownCount = AppPreferences.getInstance(null)
                .getInt("VideoListFragmentInviteDialogShownCount", 0);
        QueryEnumerator queryEnumerator = ContactsInfoStore.getInstance(null).
                getQueryEnumeratorForView("kRegisteredContactsView", false);
        int numRegisteredContacts = 0;
        if (queryEnumerator != null) {
            numRegisteredContacts = queryEnumerator.getCount();
        }
        // && binds tighter than ||, so this stops at 10 or more registered contacts, at 5 or more
        // contacts once the dialog has been shown 3 times, or after 5 shows. Example: 6 contacts
        // and 3 shows stops here, while 4 contacts and 4 shows goes on.
        if (numRegisteredContacts >= 10 || numRegisteredContacts >= 5 && shownCount >= 3 || shownCount >= 5) {
            return;
        }
        // In seconds, matching the stored last-shown value; a dialog never shown reads 0, so the
        // gap is the whole epoch time and the seven-day check passes.
        long currentTime = System.currentTimeMillis() / 1000L;
        long timeDiff = currentTime - AppPreferences.getInstance(null)
                .getLong("VideoListFragmentInviteDialogLastShown", 0L);

        long sevenDays = 60 * 60 * 24 * 7L;
        if (timeDiff < sevenDays) {
            return;
        }

        // Counted only after the earlier checks pass, so the third qualifying call shows the
        // dialog. The counter is never reset, so once another seven days pass, the next qualifying
        // call shows the dialog at once.
        ++videosWatchedCount;
        if (videosWatchedCount < 3) {
            return;
        }

        Logger.logVerbose(tag, "shownCount " + shownCount +
                " timeDiff " + timeDiff +
                " numVideosWatched " + videosWatchedCount +
                " numRegisteredContacts " + numRegisteredContacts
        );

        // Add Friends Now logs the choice and posts a ContextHolder with the activity; Later only
        // logs the choice.
        if (inviteDialog == null) {
            inviteDialog = new AlertDialog.Builder(getContext())
                    .setTitle("Invite Friends")
                    .setMessage("Sharing videos is super quick if your friends are on Vingo.")
                    .setPositiveButton("Add Friends Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonApplicationDelegate.getTracker().trackEvent("Invite", "DialogYes");
                            EventBus.getDefault().post(new Payloads.ContextHolder(getActivity()));
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonApplicationDelegate.getTracker().trackEvent("Invite", "DialogNo");
                        }
                    }).create();
        }
        inviteDialog.show();
        shownCount++;
        AppPreferences.getInstance(null).setInt("VideoListFragmentInviteDialogShownCount", shownCount);
        AppPreferences.getInstance(null).setLong("VideoListFragmentInviteDialogLastShown", currentTime);
    }
}
