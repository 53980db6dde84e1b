/*
 * Recycler-based video list built on VideoAutoPlayLayout, with a sticky section header and
 * previous and next section buttons. Construction inflates the layout, creates the adapter and a
 * linear layout manager, hands them to the parent's setUp and then wires up the buttons. A
 * full-span adapter item carries an order, which is the position of its section header.
 * playVideoAt and both section listeners use that order to bind the sticky header or to pick a
 * scroll target. Dragging shows the section buttons, and a shared Handler hides them 3000 ms after
 * a button click or after scrolling stops.
 */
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
    VideoGalleryAdapter galleryAdapter;
    VideoGalleryAdapter.SectionHeaderViewHolder stickyHeader;

    View nextSectionButton;
    View prevSectionButton;
    /**
     * Log tag; setLogTag appends a suffix after a '|' separator.
     */
    private String tag = VideoGalleryListView.class.getSimpleName();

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
        setUpVideoList();
        setupSectionButtons();
    }

    @Override
    public void setLogTag(String suffix) {
        tag = VideoGalleryListView.class.getSimpleName() + "|" + suffix;
        super.setLogTag(suffix);
        // The same suffix is passed to the adapter, so its log lines match this view's.
        galleryAdapter.setLogSuffix(suffix);
    }

    private void setUpVideoList() {
        RecyclerView videoList = (RecyclerView) findViewById(R.id.video_list);
        galleryAdapter = new VideoGalleryAdapter(getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // After this call the code below uses the recyclerView and layoutManager fields inherited
        // from the parent.
        super.setUp(videoList, galleryAdapter, linearLayoutManager);
        setOnlyLeanbackForVisibleViews(false);
        videoList.addOnScrollListener(new ScrollStateListener());
        // Both callbacks of this listener are empty.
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
        // Ads resume after the parent registers with the event bus and pause before it
        // unregisters, so ad state follows registration.
        galleryAdapter.resumeAds();
    }

    @Override
    public void unregisterEventBus() {
        galleryAdapter.pauseAds();
        super.unregisterEventBus();
    }

    public void scrollToTop() {
        // Scrolls only when the list already has child views.
        if(recyclerView.getChildCount() > 0) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void updateSections(List<VideoSection.SectionData> data) {
        galleryAdapter.setSections(data);
        int topMargin = 0;
        // The sticky header is shown only when the first adapter item is a section header.
        if (this.galleryAdapter.getItemCount() > 0 &&
                this.galleryAdapter.getItemViewType(0) == VideoGalleryAdapter.getSectionHeaderViewType()) {
            stickyHeader.itemView.setVisibility(View.VISIBLE);
            // Need to set scrolling top margin here to account for section header size.
            int h = (int)this.getResources().getDimension(R.dimen.vlsh_height);
            int m = (int)this.getResources().getDimension(R.dimen.vlsh_margin_top);
            // Pixel height plus top margin, e.g. 48 + 8 = 56, is converted with pxToDp and used as
            // the scroll target's top offset.
            topMargin = (int)DisplayInfo.getInstance(this.getContext().getApplicationContext()).pxToDp(h + m);
        } else {
            stickyHeader.itemView.setVisibility(View.GONE);
        }

        setSmoothScrollerTopMargin(topMargin);
        // Binds the sticky header to the section at position 0 right after the data changes.
        playVideoAt(0);

        SectionScrollEvent event = new SectionScrollEvent();
        // With an empty list only the count (0) is set, and sectionType keeps its default.
        event.sectionCount = data.size();
        if (data.size() > 0) {
            event.sectionType = data.get(0).type();
        }
        EventBus.getDefault().post(event);
    }

    public List<String> getMediaIds() {
        return galleryAdapter.getVideoDocIds();
    }

    @Subscribe
    public void onEvent(Payloads.VideoHolder vh) {
        VideoInfo vi = vh.getVideo();
        // Removes the deleted video from the adapter; this arrives only while the view is
        // registered with the event bus.
        galleryAdapter.deleteVideo(vi);
    }

    private void showSectionButtons(boolean prevButton, boolean nextButton) {
        boolean showing = false;
        if (this.galleryAdapter.getItemCount() > 0 &&
                this.galleryAdapter.getItemViewType(0) == VideoGalleryAdapter.getSectionHeaderViewType()) {
            showing = true;
        }
        // Clears every pending callback on the shared handler, including scheduled hides, so the
        // buttons stay up.
        handler.removeCallbacksAndMessages(null);
        if (prevButton && showing)
            prevSectionButton.setVisibility(View.VISIBLE);
        if (nextButton && showing)
            nextSectionButton.setVisibility(View.VISIBLE);
    }

    private void hideSectionButtonsDelayed(boolean prevButton, boolean nextButton) {
        boolean showing = false;
        if (this.galleryAdapter.getItemCount() > 0 &&
                this.galleryAdapter.getItemViewType(0) == VideoGalleryAdapter.getSectionHeaderViewType()) {
            showing = true;
        }
        // Each button hides 3000 ms later unless a later removeCallbacksAndMessages cancels it.
        if (prevButton && showing) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    prevSectionButton.setVisibility(View.GONE);
                }
            }, 3000);
        }
        if (nextButton && showing) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    nextSectionButton.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    class NextSectionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The buttons are shown, their hide is scheduled, and only then is the jump attempted,
            // so they reappear even when no jump happens.
            showSectionButtons(true, true);
            hideSectionButtonsDelayed(true, true);
            // Walk forward from the first visible item until the section order changes;
            // that order is the position of the next section header.
            if (recyclerView.hasPendingAdapterUpdates()) return;  // Section may not be valid
            // NO_POSITION (-1) fails the loop's i >= 0 test, so cur stays -1 and the method
            // returns below.
            int firstvis = layoutManager.findFirstVisibleItemPosition();
            int prev = -1;
            int cur = -1;
            // Items that are not full span leave cur unchanged. For example, full-span orders 0,
            // 0, 0 followed by 9 stop the loop with cur 9. If the loop reaches the end without a
            // change, cur holds the current section's order.
            for(int i = firstvis; i >= 0 && i < galleryAdapter.getItemCount(); ++i) {
                if (galleryAdapter.getItemAt(i).isFullSpan()) {
                    cur = (((VideoGalleryAdapter.PositionedItem)galleryAdapter.getItemAt(i)).order);
                    if (prev == -1) prev = cur;
                }
                if (cur != prev) break;
            }
            if (cur < 0 || cur >= galleryAdapter.getItemCount())
                return;
            // The scroll starts only when the target position really holds a section header.
            if (galleryAdapter.getItemAt(cur).getType() == VideoGalleryAdapter.Item.Type.SECTION_HEADER) {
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
            // For example, with item 7 the first completely visible one, item 6 is used, and the
            // scroll goes to the header of item 6's section.
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
            if (firstVis < 0) {
                // When the first completely visible item is at 0 or none exists, the first partly
                // visible item is used instead.
                firstVis = layoutManager.findFirstVisibleItemPosition();
            }
            if (firstVis < 0 || firstVis >= galleryAdapter.getItemCount())
                return;
            VideoGalleryAdapter.Item item = galleryAdapter.getItemAt(firstVis);

            // Items that are not full span have no order, so clicking over them does nothing.
            if (item.isFullSpan()) {
                int cur = ((VideoGalleryAdapter.PositionedItem)item).order;
                if ((cur < 0 || cur >= galleryAdapter.getItemCount())) return;
                if (galleryAdapter.getItemAt(cur).getType() == VideoGalleryAdapter.Item.Type.SECTION_HEADER) {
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
            Logger.logDebug(tag, "newState:" + newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                showSectionButtons(true, true);
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // Settling cancels pending hides so the buttons stay visible through a fling;
                // going idle schedules them again.
                handler.removeCallbacksAndMessages(null);
            }

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                hideSectionButtonsDelayed(true, true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Every scroll step rebinds the sticky header from the first visible item.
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

    /**
     * Created when the view is constructed and bound to that thread's Looper; all show and hide
     * calls share it.
     */
    Handler handler = new Handler();

    private void playVideoAt(int position) {
        // -1 means use the first visible item, unless adapter updates are pending.
        if (position == -1) {
            // While updates are pending, layout positions may not match the adapter's items, so
            // the header is left as it is.
            if(recyclerView.hasPendingAdapterUpdates()) {
                return;
            }
            position = layoutManager.findFirstVisibleItemPosition();
        }
        if (position >= 0 && position < galleryAdapter.getItemCount())  {
            VideoGalleryAdapter.Item item = galleryAdapter.getItemAt(position);

            // Only manage sticky header if first item is full span
            if (item.isFullSpan()) {

                // The item's order is the position of its section header.
                int headerPosition = ((VideoGalleryAdapter.PositionedItem) item).order;
                // An order outside the adapter's range is ignored instead of being looked up.
                if (headerPosition >= 0 && headerPosition < galleryAdapter.getItemCount()) {
                    item = galleryAdapter.getItemAt(headerPosition);

                    if (item.getType() == VideoGalleryAdapter.Item.Type.SECTION_HEADER) {
                        stickyHeader.bind(item);
                    }
                }
            }
        }
    }

}
