package com.alsavex.gallery.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.utils.DisplayInfo;
import com.alsavex.common.library.video.VideoAutoPlayLayout;
import com.alsavex.gallery.R;
import com.alsavex.gallery.adapters.VideoGalleryAdapter;
import com.alsavex.gallery.events.VideoSectionEvents.SectionScrollEvent;
import com.alsavex.gallery.utils.LayoutManagerSmoothScroller;
import com.alsavex.gallery.videofeed.VideoSection;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoGalleryListView extends VideoAutoPlayLayout {
    VideoGalleryAdapter adapter2;
    VideoGalleryAdapter.SectionHeaderViewHolder stickyHeader;

    View nextSectionButton;
    View prevSectionButton;
    private String tag2 = VideoGalleryListView.class.getSimpleName();

    public VideoGalleryListView(Context context) {
        super(context);
        attachAdapter();
    }

    public VideoGalleryListView(Context context, AttributeSet atts) {
        super(context, atts);
        attachAdapter();
    }

    public VideoGalleryListView(Context context, AttributeSet atts, int style) {
        super(context, atts, style);
        attachAdapter();
    }

    public void attachAdapter() {
        inflate(getContext(), R.layout.video_gallery_list_view, this);
        runAutoPlay();
        setupSectionButtons();
    }

    @Override
    public void setLogTag(String suffix) {
        tag2 = VideoGalleryListView.class.getSimpleName() + "|" + suffix;
        super.setLogTag(suffix);
        adapter2.setLogSuffix(suffix);
    }

    private void runAutoPlay() {
        RecyclerView videoList = (RecyclerView) findViewById(R.id.video_list);
        adapter2 = new VideoGalleryAdapter(getContext());
        LinearLayoutManager l2 = new LinearLayoutManager(getContext());
        super.setUp(videoList, adapter2, l2);
        setOnlyLeanbackForVisibleViews(false);
        videoList.addOnScrollListener(new ScrollStateListener());
        videoList.addOnChildAttachStateChangeListener(new ChildAttachStateListener());
    }

    private void setupSectionButtons() {
        View v = findViewById(R.id.sticky_header);
        stickyHeader = new VideoGalleryAdapter.SectionHeaderViewHolder(v);
        prevSectionButton = findViewById(R.id.prev_section_button);
        nextSectionButton = findViewById(R.id.next_section_button);
        prevSectionButton.setOnClickListener(new PrevSectionClickListener());
        nextSectionButton.setOnClickListener(new NextSectionClickListener());
    }

    @Override
    public void registerEventBus() {
        super.registerEventBus();
        adapter2.resumeAds();
    }

    @Override
    public void unregisterEventBus() {
        adapter2.pauseAds();
        super.unregisterEventBus();
    }

    public void registerDataObserver() {
        if(recyclerView.getChildCount() > 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void updateSections(List<VideoSection.SectionData> data) {
        adapter2.setSections(data);
        int topMargin = 0;
        if (this.adapter2.getItemCount() > 0 &&
                this.adapter2.getItemViewType(0) == VideoGalleryAdapter.getSectionHeaderViewType()) {
            stickyHeader.itemView.setVisibility(View.VISIBLE);
            // Need to set scrolling top margin here to account for section header size.
            int h = (int)this.getResources().getDimension(R.dimen.vlsh_height);
            int m = (int)this.getResources().getDimension(R.dimen.vlsh_margin_top);
            topMargin = (int)DisplayInfo.getInstance(this.getContext().getApplicationContext()).pxToDp(h + m);
        } else {
            stickyHeader.itemView.setVisibility(View.GONE);
        }

        setSmoothScrollerTopMargin(topMargin);
        playVideoAt(0);

        SectionScrollEvent event = new SectionScrollEvent();
        event.position = data.size();
        if (data.size() > 0) {
            event.sectionType = data.get(0).type();
        }
        EventBus.getDefault().post(event);
    }

    public List<String> getMediaIds() {
        return adapter2.getVideoDocIds();
    }

    @Subscribe
    public void onEvent(Payloads.VideoHolder vh) {
        VideoInfo vi = vh.getVideo();
        adapter2.deleteVideo(vi);
    }

    private void showSectionButtons(boolean prevButton, boolean nextButton) {
        boolean showing = false;
        if (this.adapter2.getItemCount() > 0 &&
                this.adapter2.getItemViewType(0) == VideoGalleryAdapter.getSectionHeaderViewType()) {
            showing = true;
        }
        handler2.removeCallbacksAndMessages(null);
        if (prevButton && showing)
            prevSectionButton.setVisibility(View.VISIBLE);
        if (nextButton && showing)
            nextSectionButton.setVisibility(View.VISIBLE);
    }

    private void hideSectionButtonsDelayed(boolean prevButton, boolean nextButton) {
        boolean showing = false;
        if (this.adapter2.getItemCount() > 0 &&
                this.adapter2.getItemViewType(0) == VideoGalleryAdapter.getSectionHeaderViewType()) {
            showing = true;
        }
        if (prevButton && showing) {
            handler2.postDelayed(new Runnable() {
                public void run() {
                    prevSectionButton.setVisibility(View.GONE);
                }
            }, 3000);
        }
        if (nextButton && showing) {
            handler2.postDelayed(new Runnable() {
                public void run() {
                    nextSectionButton.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    class NextSectionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showSectionButtons(true, true);
            hideSectionButtonsDelayed(true, true);
            // Walk forward from the first visible item until the section order changes;
            // that order is the position of the next section header.
            if (recyclerView.hasPendingAdapterUpdates()) return;  // Section may not be valid
            int firstvis = layoutManager.findFirstVisibleItemPosition();
            int prev = -1;
            int cur = -1;
            for(int i = firstvis; i >= 0 && i < adapter2.getItemCount(); ++i) {
                if (adapter2.getItemAt(i).isFullSpan()) {
                    cur = (((VideoGalleryAdapter.PositionedItem)adapter2.getItemAt(i)).order);
                    if (prev == -1) prev = cur;
                }
                if (cur != prev) break;
            }
            if (cur < 0 || cur >= adapter2.getItemCount())
                return;
            if (adapter2.getItemAt(cur).getType() == VideoGalleryAdapter.Item.Type.SECTION_HEADER) {
                LayoutManagerSmoothScroller linearSmoothScroller =
                        new LayoutManagerSmoothScroller(recyclerView.getContext(), layoutManager);
                linearSmoothScroller.setTargetPosition(cur);
                layoutManager.startSmoothScroll(linearSmoothScroller);
            }
        }
    }

    class PrevSectionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showSectionButtons(true, true);
            hideSectionButtonsDelayed(true, true);
            // Take the item just before the first completely visible one and scroll
            // to the section header at that item's order.
            if (recyclerView.hasPendingAdapterUpdates()) return;  // Section may not be valid
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
            if (firstVis < 0) {
                firstVis = layoutManager.findFirstVisibleItemPosition();
            }
            if (firstVis < 0 || firstVis >= adapter2.getItemCount())
                return;
            VideoGalleryAdapter.Item i = adapter2.getItemAt(firstVis);

            if (i.isFullSpan()) {
                int cur = ((VideoGalleryAdapter.PositionedItem)i).order;
                if ((cur < 0 || cur >= adapter2.getItemCount())) return;
                if (adapter2.getItemAt(cur).getType() == VideoGalleryAdapter.Item.Type.SECTION_HEADER) {
                    LayoutManagerSmoothScroller linearSmoothScroller =
                            new LayoutManagerSmoothScroller(recyclerView.getContext(), layoutManager);
                    linearSmoothScroller.setTargetPosition(cur);
                    layoutManager.startSmoothScroll(linearSmoothScroller);
                }
            }
        }
    }

    private class ScrollStateListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Logger.logDebug(tag2, "newState:" + newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                showSectionButtons(true, true);
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                handler2.removeCallbacksAndMessages(null);
            }

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                hideSectionButtonsDelayed(true, true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            playVideoAt(-1);
        }
    }

    private class ChildAttachStateListener implements RecyclerView.OnChildAttachStateChangeListener {
        @Override
        public void onChildViewAttachedToWindow(View view) {
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    }

    Handler handler2 = new Handler();

    private void playVideoAt(int position) {
        // -1 means use the first visible item, unless adapter updates are pending.
        if (position == -1) {
            if(recyclerView.hasPendingAdapterUpdates()) {
                return;
            }
            position = layoutManager.findFirstVisibleItemPosition();
        }
        if (position >= 0 && position < adapter2.getItemCount())  {
            VideoGalleryAdapter.Item item = adapter2.getItemAt(position);

            // Only manage sticky header if first item is full span
            if (item.isFullSpan()) {

                // The item's order is the position of its section header.
                int backup = ((VideoGalleryAdapter.PositionedItem) item).order;
                if (backup >= 0 && backup < adapter2.getItemCount()) {
                    item = adapter2.getItemAt(backup);

                    if (item.getType() == VideoGalleryAdapter.Item.Type.SECTION_HEADER) {
                        stickyHeader.bind(item);
                    }
                }
            }
        }
    }

}
