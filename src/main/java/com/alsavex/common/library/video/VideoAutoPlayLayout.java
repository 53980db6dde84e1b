/*
 * Drives automatic playback of video cards in a RecyclerView. setUp wires the adapter, layout
 * manager, a scroll listener and a data observer, and each trigger (window attach, the list going
 * idle after a scroll, any adapter change) ends in autoPlayVideo. autoPlayVideo picks a position
 * with findAutoPlayPosition, then either starts that card or stops the current one, and it reads
 * recyclerView, so setUp must run before any trigger fires. playingPosition and playingVideo track
 * the single playing card, and pendingAutoPlayPosition passes a completion-chosen target to the
 * next pick. Completion events arrive over EventBus once registerEventBus is called;
 * handleVideoComplete then replays or schedules a smooth scroll whose idle state restarts
 * autoplay.
 */
package com.alsavex.common.library.video;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.utils.DisplayInfo;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class VideoAutoPlayLayout extends FrameLayout {

    /**
     * Kept to reach application-wide helpers: DisplayInfo for dp conversion and the stored
     * playback scroll state.
     */
    private Context context;

    /**
     * Prefix for every log line; setLogTag appends a suffix to the class name.
     */
    String tag = VideoAutoPlayLayout.class.getSimpleName();


    private PlayVideoCallbacks playVideoCallbacks;
    /**
     * Adapter position of the playing card, or -1 when none; stopPlayingVideo resets it.
     */
    private int playingPosition = -1;
    private VideoCardView playingVideo = null;
    /**
     * Set by handleVideoComplete before its smooth scroll so the next fully-visible pick prefers
     * that item over the current one; only the fully-visible branch of findAutoPlayPosition clears
     * it.
     */
    private int pendingAutoPlayPosition = -1;

    private boolean canShowToolTips = true;

    private boolean autoPlayEnabled = true;
    /**
     * Direction of the last fast scroll; decides whether the first or the last fully visible
     * playable item wins.
     */
    private boolean scrollingDown = true;
    /**
     * Minimum per-callback scroll distance in dp, truncated to int, before the direction is
     * updated; static, so shared by all instances.
     */
    private static int scrollSpeedThreshold = 2;
    /**
     * Passed to each CenteringSmoothScroller this class creates.
     */
    private int smoothScrollTopMargin = 0;

    /**
     * When true, a completion never scrolls more than one item ahead to a card that is not on
     * screen.
     */
    private boolean onlyLeanbackForVisibleViews = false;

    protected RecyclerView recyclerView;
    protected VideoCardAdapter adapter;
    protected LinearLayoutManager layoutManager;


    public interface PlayVideoCallbacks {
        void onPlayVideo(int position);

        void onScrollStarted();
    }

    public VideoAutoPlayLayout(Context context) {
        super(context);
        this.context = context;
    }

    public VideoAutoPlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VideoAutoPlayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * The scroll listener takes the layout manager's reverse-layout flag at this moment; changing
     * it later does not update the listener.
     */
    public void setUp(RecyclerView recyclerView, VideoCardAdapter adapter,
                      LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.layoutManager = layoutManager;
        attachAdapter();
    }

    /**
     * One queue for all deferred work; postToHandler and onScrolled clear it entirely, not just
     * their own runnables.
     */
    Handler handler = new Handler();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A zero delay still defers the first pick to a later main-loop turn instead of running it
        // inside the attach callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runAutoPlay();
            }
        }, 0);
        Logger.logVerbose(tag, "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before detaching so queued autoplay or next-video scrolls never run against a
        // detached view.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void runAutoPlay() {
        autoPlayVideo();
    }

    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }


    protected void setLogTag(String tag) {
        this.tag = VideoAutoPlayLayout.class.getSimpleName() + "|" + tag;
    }

    public void setPlayVideoCallbacks(PlayVideoCallbacks playVideoCallbacks) {
        this.playVideoCallbacks = playVideoCallbacks;
    }

    public void setOnlyLeanbackForVisibleViews(boolean onlyLeanbackForVisibleViews) {
        this.onlyLeanbackForVisibleViews = onlyLeanbackForVisibleViews;
    }

    private void attachAdapter() {
        registerDataObserver();
        recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(layoutManager);
        // A reversed layout is treated as leanback mode, which inverts the scroll direction.
        recyclerView.addOnScrollListener(new ScrollListener(layoutManager.getReverseLayout()));
    }

    public class ScrollListener extends RecyclerView.OnScrollListener {

        private final boolean leanbackMode;

        public ScrollListener(boolean leanbackMode) {
            this.leanbackMode = leanbackMode;
            // Initial direction: a normal list prefers the first fully visible card, a reversed
            // list the last.
            scrollingDown = !leanbackMode;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Logger.logDebug(tag, "newState:" + newState);
            // Dragging and settling never trigger playback; only reaching idle does.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                autoPlayVideo();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Any vertical movement cancels queued autoplay and any pending scroll to the next
            // video, so the user's scroll wins.
            if (dy != 0 && handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            // On a density-3 screen dy = -9 px gives 3 dp > 2, so scrollingDown becomes false
            // (true in leanback mode); dy = 6 px gives 2 dp, which is not above 2, so the
            // direction is kept.
            if ((int) DisplayInfo.getInstance(context.getApplicationContext()).pxToDp((float) Math.abs(dy)) > scrollSpeedThreshold) {
                scrollingDown = dy > 0;

                if (leanbackMode) {
                    scrollingDown = !scrollingDown;
                }
            }
        }

    }

    private void registerDataObserver() {
        // Every kind of change schedules a deferred pick; autoPlayVideo itself skips and stops
        // playback while updates are still pending.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            private void scheduleAutoPlay() {
                Logger.logDebug(tag, "data set changed");
                // Posts directly rather than through postToHandler, so earlier queued runnables
                // survive and several changes can queue several runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runAutoPlayOnChange();
                    }
                }, 0);

            }

            final void runAutoPlayOnChange() {
                autoPlayVideo();
            }

            @Override
            public void onChanged() {
                super.onChanged();
                scheduleAutoPlay();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                scheduleAutoPlay();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                scheduleAutoPlay();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                scheduleAutoPlay();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                scheduleAutoPlay();
            }
        });
    }

    public int getCurrentPlayingVideoPosition() {
        return playingPosition;
    }

    public VideoCardView getCurrentPlayingVideo() {
        return this.playingVideo;
    }

    public boolean isPlayingVideo() {
        return playingVideo != null && playingVideo.isPlaying();
    }

    public void setCanShowVideoCardToolTips(boolean canShowVideoCardToolTips) {
        canShowToolTips = canShowVideoCardToolTips;
    }

    public void setSmoothScrollerTopMargin(int smoothScrollerTopMargin) {
        smoothScrollTopMargin = smoothScrollerTopMargin;
    }

    public void setEnableAutoPlay(boolean enableAutoPlay) {
        autoPlayEnabled = enableAutoPlay;
    }

    /**
     * With nothing playing, this only resets the position.
     */
    public void stopPlayingVideo() {
        playingPosition = -1;
        if (playingVideo != null) {
            playingVideo.pauseAndRelease();
            playingVideo = null;
        }
    }

    /**
     * Each skip condition leaves position at -1, so disabled autoplay, an empty list or pending
     * updates all stop the current video instead of leaving it running.
     */
    public void autoPlayVideo() {
        Logger.logVerbose(tag, "autoPlayVideo");
        boolean shouldSkip = false;
        if (!autoPlayEnabled) {
            Logger.logVerbose(tag, "autoPlayVideo disabled");
            shouldSkip = true;
        }
        if (recyclerView.getChildCount() == 0) {
            Logger.logVerbose(tag, "autoPlayVideo Child count 0");
            shouldSkip = true;
        }

        if (recyclerView.hasPendingAdapterUpdates()) {
            Logger.logVerbose(tag, "autoPlayVideo called while adapter updates are pending. Call again later.");
            shouldSkip =true;
        }
        int position = -1;
        if (!shouldSkip) {
            position = findAutoPlayPosition(recyclerView, scrollingDown);
        }
        if (position == -1) {
            Logger.logVerbose(tag, "No playable position");
            stopPlayingVideo();
        } else {
            playVideoAt(position);
        }
    }

    /**
     * onPlayVideo fires before the holder lookup, so the callback runs even when the position is
     * not laid out; then no card starts, the previous card keeps playing and playingPosition is
     * unchanged.
     */
    private void playVideoAt(int position) {
        Logger.logVerbose(tag, "playVideo. position: " + position);
        if (position == -1) {
            Logger.logError(tag, "playVideo called with no_position");
            stopPlayingVideo();
        } else if (!adapter.isPlayableAt(position)) {
            stopPlayingVideo();
        } else {
            if (playVideoCallbacks != null) {
                playVideoCallbacks.onPlayVideo(position);
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
            if (holder != null) {
                playVideoHolder(holder,position);
            }
        }
    }

    /**
     * The same card only gets resumePlayback; a different card first releases the old one.
     */
    private void playVideoHolder(RecyclerView.ViewHolder holder, int position) {
        Logger.logVerbose(tag, "playVideo. changed position: " + playingPosition + "-> " + position);
        if (isPositionMismatch(holder.getAdapterPosition(), position)) {
            stopPlayingVideo();
            return;
        }
        // Assumes the holder at a playable position is a VideoCardHolder.
        VideoCardView card = ((VideoCardAdapter.VideoCardHolder) holder).getCardView();
        card.setCanShowVideoCardToolTips(canShowToolTips);
        if (card != playingVideo) {
            stopPlayingVideo();
            playingVideo = card;
        }
        Assert.assertNotNull(playingVideo);
        playingVideo.resumePlayback();
        playingPosition = position;
    }

    /**
     * In debug builds the assertion throws on a mismatch; otherwise the mismatch is logged and
     * reported as true.
     */
    private boolean isPositionMismatch(int adapterPosition, int position) {
        if (CommonApplicationDelegate.isDebugEnabled()) {
            Assert.assertEquals(position, adapterPosition);
        }
        boolean mismatch = false;
        if (position != adapterPosition) {
            Logger.logError(tag, "Play called with with different positions: " + position + "|" +
                    adapterPosition);
            mismatch = true;
        }
        return mismatch;
    }


    /**
     * Scans forward from position inclusive; -1 in gives -1 out.
     */
    private int findNextPlayablePosition(int position) {
        if (position == -1) {
            return -1;
        }
        for (int i = position; i < adapter.getItemCount(); i++) {
            if (adapter.isPlayableAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also accepts skipped items, so a completion can move onto an item that will not itself play.
     */
    private int findNextVisiblePlayable(int position) {
        if (position == -1) {
            return -1;
        }
        for (int i = position; i < adapter.getItemCount(); i++) {
            if (adapter.isPlayableAt(i) || adapter.isSkippedAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A start at or past the item count returns -1 instead of clamping: with 10 items, a start of
     * 10 yields -1.
     */
    private int findPreviousPlayablePosition(int position) {
        if (position == -1 || position >= adapter.getItemCount()) {
            return -1;
        }
        for (int i = position; i >= 0; i--) {
            if (adapter.isPlayableAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two strategies: choose among fully visible playable items, else choose the item with the
     * tallest visible slice.
     */
    int findAutoPlayPosition(RecyclerView recyclerView, boolean scrollingDown) {
        boolean pendingUpdates = recyclerView.hasPendingAdapterUpdates();
        Logger.checkWithThrowable(tag, !pendingUpdates, new Exception("Err"));
        int autoPlayPosition = -1;
        int firstFullyVisible;
        int lastFullyVisible;
        // With completely visible range 3..7 and only items 4 and 6 playable, the bounds become 4
        // and 6; a sticky 6 wins, otherwise scrolling down gives 4 and up gives 6. No playable
        // item inside, or crossed bounds, falls through to the area search.
        if ((firstFullyVisible = findNextPlayablePosition(layoutManager.findFirstCompletelyVisibleItemPosition())) != -1 &&
                (lastFullyVisible = findPreviousPlayablePosition(layoutManager.findLastCompletelyVisibleItemPosition())) != -1 &&
                firstFullyVisible <= lastFullyVisible) {
            // A pending completion target takes precedence over the card already playing.
            int stickyPosition = pendingAutoPlayPosition != -1 ? pendingAutoPlayPosition : getCurrentPlayingVideoPosition();
            pendingAutoPlayPosition = -1;
            Logger.logVerbose(tag, "Autoplay some video is fully visible. sp: " + stickyPosition + ", fc: " + firstFullyVisible + " lc: " + lastFullyVisible);
            if (stickyPosition != -1 && stickyPosition >= firstFullyVisible && stickyPosition <= lastFullyVisible) {
                autoPlayPosition = stickyPosition;
            } else if (scrollingDown) {
                autoPlayPosition = firstFullyVisible;
            } else {
                autoPlayPosition = lastFullyVisible;
            }

        } else {
            // No fully visible playable item: pick the candidate with the largest visible height
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            // Non-candidates keep area -1 and never beat the initial -1, but autoPlayPosition
            // starts at firstVisible, so a non-playable position can be returned; playVideoAt then
            // stops playback through its isPlayableAt check.
            int maxArea = -1;
            Logger.logVerbose(tag, "Autoplay fp: " + firstVisible + " lp: " + lastVisible);
            // firstVisible of -1 means nothing is laid out, and the result stays -1.
            if (firstVisible == -1) {
                Logger.checkWithThrowable(tag, lastVisible == -1, new Exception("Err"));
            } else {
                autoPlayPosition = firstVisible;
                for (int i = firstVisible; i <= lastVisible; i++) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);
                    if (holder == null) {
                        continue;
                    }

                    int area = -1;
                    if (adapter.isPlayableAt(i) || adapter.isSkippedAt(i)) {

                        Rect rect = new Rect();
                        // The rect is the part of the item view on screen: a 200 px item with its
                        // top 50 px clipped gives top 50, bottom 200, area 150.
                        holder.itemView.getLocalVisibleRect(rect);

                        area = rect.height();
                        // Fully clipped views score 0 so they never beat a partly visible
                        // candidate.
                        if (rect.bottom <= 0) {
                            area = 0;
                        }
                        if (rect.top >= holder.itemView.getHeight()) {
                            area = 0;
                        }
                    }
                    if (area > maxArea) {
                        maxArea = area;
                        autoPlayPosition = i;
                    }
                }
            }
        }
        return autoPlayPosition;
    }

    /**
     * playbackPosition is only logged. The list jumps to the target first, then the posted
     * runnable centres it smoothly; postToHandler drops any other queued work.
     */
    public void smoothScrollToPosition(final int position, final int playbackPosition) {
        Logger.logVerbose(tag, "smoothScrollToPostion position " + position + " playbackPosition " + playbackPosition);
        if (recyclerView.hasPendingAdapterUpdates()) {
            Logger.logError(tag, "recyclerview has pending updates in smoothscrolltoposition");
            return;
        }
        int target = findNextPlayablePosition(position);
        if (target != -1) {
            layoutManager.scrollToPosition(target);
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    scrollAndPlay(target);
                }
            }, 0);
        }
    }

    /**
     * Playback starts immediately rather than after the scroll; the later idle state re-runs
     * autoplay, which keeps this card when it is fully visible because it is the playing position.
     */
    final void scrollAndPlay(int position) {
        CenteringSmoothScroller centeringSmoothScroller = new CenteringSmoothScroller(recyclerView.getContext(), layoutManager, smoothScrollTopMargin);
        centeringSmoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(centeringSmoothScroller);
        playVideoAt(position);
    }


    /**
     * Delivered on the main thread; completions from cards other than the playing one are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Payloads.CardHolder event) {
        Logger.logDebug(tag, "OnEvent: VideoCardVideoCompleteEvent");
        if (playingVideo != event.card) {
            Logger.logVerbose(tag, "OnEvent: VideoCardVideoCompleteEvent. Skipping as onVideoComplete for a different view");
            return;
        }
        handleVideoComplete(event.card);
    }

    private void handleVideoComplete(VideoCardView view) {
        if (view.isEditMode()) {
            return;
        }
        Logger.logVerbose(tag, "handleLeanbackOnVideoComplete called");

        if (recyclerView.hasPendingAdapterUpdates()) {
            Logger.logVerbose(tag, "Adapter updates pending");
            return;
        }

        // REPEAT_ONE replays the current position without scrolling.
        final VideoPlaybackSettings.ScrollToggleState scrollState = VideoPlaybackSettings.getScrollState(context);
        Logger.logVerbose(tag, "scroll state: " + scrollState);

        if (scrollState.equals(VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE)) {
            playVideoAt(getCurrentPlayingVideoPosition());
            return;
        }

        int currentPosition = getCurrentPlayingVideoPosition();

        // The search starts just after the current card and also accepts skipped items.
        int nextPosition = findNextVisiblePlayable(currentPosition + 1);
        Logger.logDebug(tag, "current pos " + currentPosition + " next pos " + nextPosition);

        if (nextPosition == -1) {
            return;
        }

        // Both checks below drop completions that arrive after playback has moved to another
        // holder.
        VideoCardAdapter.VideoCardHolder currentViewHolder = (VideoCardAdapter.VideoCardHolder) recyclerView.findViewHolderForLayoutPosition(currentPosition);

        if (currentViewHolder == null) {
            Logger.logError(tag, "current video is null in handleLeanbackOnVideoComplete");
            return;
        }

        VideoCardView currentVideo = currentViewHolder.getCardView();

        if (currentVideo != view) {
            Logger.logVerbose(tag, "onVideoComplete called after play position was changed.");
            return;
        }

        // The immediately following item is always scrolled to; farther targets must already be on
        // screen when the flag is set.
        if (onlyLeanbackForVisibleViews && Math.abs(nextPosition - currentPosition) > 1
                && !isPositionVisible(nextPosition)) {
            Logger.logVerbose(tag, "handleLeanbackOnVideoComplete. view not visible at nextPosition: " + nextPosition);
            return;
        }

        // A skipped target leaves pendingAutoPlayPosition unset, so after the scroll the usual
        // fully-visible pick applies.
        if (adapter.isPlayableAt(nextPosition)) {
            pendingAutoPlayPosition = nextPosition;
        }
        final CenteringSmoothScroller centeringSmoothScroller = new CenteringSmoothScroller(recyclerView.getContext(), layoutManager, smoothScrollTopMargin, 300);
        centeringSmoothScroller.setTargetPosition(nextPosition);

        int waitTimeMs = 0;
        // A clip with duration 3000 waits 2000 before scrolling, so duration plus wait is at least
        // 5000; clips of 5000 or more scroll at once.
        if (view.getVideoInfo().getDuration() < 5000) {
            waitTimeMs = 5000 - view.getVideoInfo().getDuration();
        }

        // Any vertical scroll before the delay ends cancels this, since onScrolled clears the
        // handler.
        postToHandler(new Runnable() {
            @Override
            public void run() {
                scrollToNextVideo(centeringSmoothScroller);
            }
        }, waitTimeMs);

    }

    private void scrollToNextVideo(CenteringSmoothScroller centeringSmoothScroller) {
        layoutManager.startSmoothScroll(centeringSmoothScroller);
        if (playVideoCallbacks != null) {
            playVideoCallbacks.onScrollStarted();
        }
    }

    /**
     * True when any part of the laid-out item is on screen; positions without a holder count as
     * not visible.
     */
    private boolean isPositionVisible(int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        if (holder == null) {
            Logger.logVerbose(tag, "isViewVisible: could not find holder at position: " + position);
            return false;
        }
        Rect elemRect = new Rect();
        return holder.itemView.getLocalVisibleRect(elemRect);
    }


    /**
     * Walks every adapter position, but only laid-out holders at playable positions can match, so
     * off-screen cards yield null.
     */
    private VideoCardView findVideoByDocid(String docid) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isPlayableAt(i)) {
                VideoCardAdapter.VideoCardHolder holder = (VideoCardAdapter.VideoCardHolder) recyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null && holder.getCardView().getVideoInfo().getDocid().equals(docid)) {
                    return holder.getCardView();
                }
            }
        }
        return null;
    }


    /**
     * No thread mode is given, so this runs on the posting thread and touches views from there.
     */
    @Subscribe
    public void onTagsUpdatedEvent(Payloads.TitleHolder event) {
        Logger.logVerbose(tag, "onTagsUpdatedEvent. docid: " + event.docid);
        VideoCardView view = findVideoByDocid(event.docid);
        if (view != null) {
            view.reloadTags();
        }

    }

    /**
     * Keeps at most one deferred runnable by clearing the queue first.
     */
    private void postToHandler(Runnable runnable, int delay) {
        if (handler == null) {
            Logger.reportError(tag, "postToHandler called but handler null");
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(runnable, delay);
        }
    }
}
