/*
 * Turns a list of video sections into one flat list of rows for a RecyclerView: tab info, section
 * headers, video cards and native ads. setSections and deleteVideo both go through rebuildItems,
 * which builds new rows with VideoFeedItems, diffs them against the old rows and sends the minimal
 * updates to the view. Each Item subclass defines what counts as the same row and the same content
 * for that diff, and its type value picks the matching view holder. When a video card becomes
 * visible, a listener checks whether its file still exists and, if not, deletes the video and
 * rebuilds the list. Ads come from a NativeAdsPool that the adapter owns and that pauseAds and
 * resumeAds control.
 */
package com.alsavex.gallery.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.ads.AdContainer;
import com.alsavex.common.library.ads.NativeAdHolder;
import com.alsavex.common.library.ads.NativeAdsPool;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.tags.TagDetailController;
import com.alsavex.common.library.utils.DisplayInfo;
import com.alsavex.common.library.video.VideoCardAdapter;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.widgets.WindowVisibilityFrameLayout;
import com.alsavex.gallery.R;
import com.alsavex.gallery.events.VideoSectionEvents;
import com.alsavex.gallery.utils.AppBootstrap;
import com.alsavex.gallery.videofeed.VideoFeedItems;
import com.alsavex.gallery.videofeed.VideoSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VideoGalleryAdapter extends VideoCardAdapter {
    /**
     * The field is static, so a suffix set through setLogSuffix changes the log tag for every
     * instance of this adapter.
     */
    private static String logTag = "VideoGalleryAdapter";

    private List<VideoSection.SectionData> sections = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    private NativeAdsPool adsHelper;

    private Context context;
    /**
     * The Handler binds to the looper of the thread that builds the adapter, and deleteVideo posts
     * its work there.
     */
    private Handler handler = new Handler();

    public VideoGalleryAdapter(Context context) {
        this.context = context;
        adsHelper = new NativeAdsPool(this.context);
    }

    public void pauseAds(){
        adsHelper.pause();
    }

    public void resumeAds(){
        adsHelper.resume();
    }

    public void setLogSuffix(String suffix) {
        logTag = VideoGalleryAdapter.class.getSimpleName() + "|" + suffix;
    }

    public void setSections(List<VideoSection.SectionData> sections) {
        // The list is kept by reference, not copied, and deleteVideo later removes videos from
        // these same section objects.
        this.sections = sections;
        rebuildItems();
    }

    private void rebuildItems() {
        // The old list is kept for the diff. items is replaced before dispatchUpdatesTo, so that
        // any bind the notifications trigger already reads the new rows.
        List<Item> prevItems = items;
        items = VideoFeedItems.buildItems(sections);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(prevItems, items));
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.logVerbose(logTag, "onCreateViewHolder type " + viewType);

        // View types are Item.Type values. A value outside the four handled here leaves the holder
        // null.
        RecyclerView.ViewHolder holder = null;
        if (viewType == Item.Type.TAB_INFO.getValue()) {
            TextView tabInfoView = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_video_list_tab_info_item_row, parent, false);
            holder = new TabInfoViewHolder(tabInfoView);
        } else if (viewType == Item.Type.SECTION_HEADER.getValue()) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_row_section_header, parent, false);
            holder = new SectionHeaderViewHolder(layout);
        } else if (viewType == Item.Type.VIDEO.getValue()) {
            VideoCardView videoCardView = (VideoCardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_video_card_view_row, parent, false);
            videoCardView.setAnalyticsCategorySuffix("Gallery");
            holder = new VideoViewHolder(videoCardView, this);
        } else if (viewType == Item.Type.AD.getValue()) {
            View adView = NativeAdsPool.createAdView(parent, false);
            holder = new AdViewHolder(adView, adsHelper);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Logger.logVerbose(logTag, "onBindViewHolder at pos: " + position);

        Item item = items.get(position);
        // Every holder made above extends ItemViewHolder. Each bind casts the item to its own
        // subclass, which relies on getItemViewType matching for the same position.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.bind(item);
    }

    public void deleteVideo(final VideoInfo videoInfo) {
        // The delete runs later, from the handler's queue, so the database change, the section
        // edits and the diff dispatch happen after the calling callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataUtility.deleteVideoDataItem(context, videoInfo);
                for (VideoSection.SectionData sectionData : sections) {
                    // The video is removed from every section by doc id, then the flat rows are
                    // rebuilt and diffed, so counts in section headers update too.
                    sectionData.removeVideo(videoInfo.getDocid());
                }
                rebuildItems();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Item item = items.get(position);
        return item.getType().getValue();
    }

    @Override
    public boolean isPlayableAt(int position) {
        // Out-of-range positions are logged with the current size and treated as not playable,
        // instead of throwing.
        Item item = getItemAt(position);
        if (item == null) {
            Logger.logException(logTag, new Exception("Incorrect position " + position + " size " + getItemCount()));
            return false;
        }
        return (item.getType() == Item.Type.VIDEO);
    }

    @Override
    public boolean isSkippedAt(int position) {
        Item item = getItemAt(position);
        // Ad rows are the ones the shared card logic skips, and an out-of-range position counts as
        // not skipped.
        return (item != null && item.getType() == Item.Type.AD);
    }

    public static int getSectionHeaderViewType() {
        return Item.Type.SECTION_HEADER.getValue();
    }

    public Item getItemAt(int position) {
        return (position < 0 || position >= items.size()) ? null : items.get(position);
    }

    /**
     * The result lines up with adapter positions, with null for each row that is not a video. For
     * example, rows [TAB_INFO, VIDEO a, AD] give [null, "a", null].
     */
    public List<String> getVideoDocIds() {
        List<String> videoDocIds = new ArrayList<>(items.size());
        for (Item item : items) {
            if (Item.Type.VIDEO.equals(item.getType())) {
                VideoItem videoItem = (VideoItem)item;
                videoDocIds.add(videoItem.data.videoInfo.getDocid());
            } else {
                // Non-video items have no doc id
                videoDocIds.add(null);
            }
        }
        return videoDocIds;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Ad holders release their ad and reset their margin when recycled, so a reused holder
        // never shows an ad that is stale.
        if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).recycle();
        }
    }


    //region View holders
    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        abstract public void bind(Item item);
    }

    public static class SectionHeaderViewHolder extends ItemViewHolder {

        public TextView leftText;
        public TextView rightText;
        public ImageView rightIcon;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);

            leftText = (TextView) itemView.findViewById(R.id.left_text);
            rightText = (TextView) itemView.findViewById(R.id.right_text);
            rightIcon = (ImageView) itemView.findViewById(R.id.right_icon);

            // The repeat icon is optional in the header layout, so each use of it is guarded.
            if (rightIcon != null) {
                rightIcon.setColorFilter(rightIcon.getResources().getColor(R.color.icon_color_grey));
            }
        }

        @Override
        public void bind(Item item) {
            SectionHeaderItem sectionItem = (SectionHeaderItem)item;
            bindSection(sectionItem);
        }

        private void bindSection(final SectionHeaderItem item) {
            int headingResId;
            // Only these four section types have a heading. Any other type logs and returns early,
            // which leaves the views as the holder's previous bind set them.
            switch (item.sectionType) {
                case CAMERA:
                    headingResId = R.string.camera_subsection_heading;
                    break;
                case SHARED:
                    headingResId = R.string.shared_subsection_heading;
                    break;
                case DEVICE:
                    headingResId = R.string.device_subsection_heading;
                    break;
                case EXTRA_SUGGESTIONS:
                    headingResId = R.string.extra_suggestions_subsection_heading;
                    break;
                default:
                    Logger.logError("SectionHeaderItemViewHolder", "Unexpected section");
                    return;
            }

            Resources res = itemView.getContext().getResources();
            // The heading string is a format that takes the video count, for example a count of 12
            // gives that heading with 12 in it.
            leftText.setText(String.format(res.getString(headingResId), item.videoCount));

            // Every section except extra suggestions gets a "see all" link that posts a
            // SectionSeeAllEvent with its type. The else branch clears the text and the listener,
            // because holders are reused across sections.
            if (item.sectionType != VideoSection.Type.EXTRA_SUGGESTIONS) {
                rightText.setVisibility(View.VISIBLE);
                rightText.setText(res.getString(R.string.see_all_text));
                rightText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VideoSectionEvents.SectionSeeAllEvent event = new VideoSectionEvents.SectionSeeAllEvent(item.sectionType);
                        EventBus.getDefault().post(event);
                    }
                });
            } else {
                rightText.setVisibility(View.GONE);
                rightText.setText("");
                rightText.setOnClickListener(null);
            }

            // The icon is redrawn from the stored setting on each bind, and again after each tap,
            // so it always reflects the saved repeat mode.
            if (rightIcon != null) {
                updateRepeatIcon();
                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleRepeatMode(itemView.getContext());
                        updateRepeatIcon();
                    }
                });
            }
        }

        private void toggleRepeatMode(Context context) {
            VideoPlaybackSettings.ScrollToggleState state = VideoPlaybackSettings.getScrollState(context);
            // REPEAT_ONE goes to REPEAT_ALL, and every other state, REPEAT_ALL included, goes to
            // REPEAT_ONE.
            switch (state) {
                case REPEAT_ONE:
                    state = VideoPlaybackSettings.ScrollToggleState.REPEAT_ALL;
                    break;
                default:
                    state = VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE;
                    break;
            }
            VideoPlaybackSettings.setScrollState(context, state);
        }

        private void updateRepeatIcon() {
            VideoPlaybackSettings.ScrollToggleState state = VideoPlaybackSettings.getScrollState(rightIcon.getContext());
            switch (state) {
                case REPEAT_ONE:
                    rightIcon.setImageResource(R.drawable.ic_repeat_one);
                    break;
                default:
                    rightIcon.setImageResource(R.drawable.ic_repeat);
                    break;
            }
        }
    }

    public static class VideoViewHolder extends ItemViewHolder implements VideoCardHolder {
        /**
         * The holder keeps only a weak reference to the adapter, and passes it on to the
         * visibility listener for each bound card.
         */
        WeakReference<VideoGalleryAdapter> adapterRef;

        public VideoViewHolder(VideoCardView itemView, VideoGalleryAdapter adapter) {
            super(itemView);
            this.adapterRef = new WeakReference<VideoGalleryAdapter>(adapter);
        }

        @Override
        public void bind(Item item) {
            VideoItem videoItem = (VideoItem)item;
            VideoCardView.Data data = videoItem.data;
            VideoInfo videoInfo = data.videoInfo;
            Context context = itemView.getContext();
            VideoCardView.BindParams bindParams = new VideoCardView.BindParams();
            bindParams.context = context;
            bindParams.data = data;
            bindParams.displayRatio = AppBootstrap.minScaleRatio;
            bindParams.showTags = true;
            bindParams.showFolderTags = videoItem.showFolderTags;
            // A new tag editor and a new visibility listener are made on every bind, so each one
            // is tied to the video now shown in this card.
            bindParams.tagEditor = new TagDetailController(context, LayoutInflater.from(context), videoInfo.getDocid());
            bindParams.windowVisibilityListener = new ItemVisibilityListener(adapterRef.get(), videoInfo);

            getCardView().bind(bindParams);
        }

        @Override
        public VideoCardView getCardView() {
            return (VideoCardView) itemView;
        }
    }

    public static class TabInfoViewHolder extends ItemViewHolder {
        public TabInfoViewHolder(TextView itemView) {
            super(itemView);
        }

        @Override
        public void bind(Item item) {
            TabInfoItem tabInfoItem = (TabInfoItem)item;
            ((TextView)itemView).setText(tabInfoItem.title);
        }
    }

    public static class AdViewHolder extends ItemViewHolder {

        private NativeAdsPool adsHelper;

        public AdViewHolder(View itemView, NativeAdsPool adsHelper) {
            super(itemView);
            this.adsHelper = adsHelper;
        }

        @Override
        public void bind(Item item) {
            // The previous ad and its margin are cleared first. If the pool has no ad for this
            // index, the row stays empty with no margin.
            recycle();
            AdItem adItem = (AdItem) item;
            NativeAdHolder ad = adsHelper.getAd(adItem.adIndex);
            if (ad != null) {
                AdContainer container = (AdContainer) itemView;
                container.bind(ad);

                // A bound ad gets 16dp of bottom margin, converted to pixels for the current
                // display.
                int bottomMarginInPx = DisplayInfo.getInstance(null).dpToPx(16);
                setMargins(0, 0, 0, bottomMarginInPx);
            }
        }

        public void recycle() {
            AdContainer container = (AdContainer) itemView;
            container.unbind();
            setMargins(0, 0, 0, 0);
        }

        private void setMargins(int left, int top, int right, int bottom) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            marginParams.setMargins(left, top, right, bottom);
            itemView.setLayoutParams(marginParams);
        }
    }
    //endregion

    //region Item models
    public static class AdItem extends Item {
        public AdItem(int adIndex) {
            this.adIndex = adIndex;
        }

        public int adIndex;

        @Override
        public Type getType() {
            return Type.AD;
        }

        @Override
        protected boolean isSameItem(Item other) {
            AdItem otherItem = (AdItem) other;
            // Ads are matched by their index in the pool. Content is never compared, so a matched
            // ad row is not rebound by the diff.
            return adIndex == otherItem.adIndex;
        }
    }

    public static class TabInfoItem extends Item {
        public TabInfoItem(String title) {
            this.title = title;
        }

        public String title;

        @Override
        public Type getType() {
            return Type.TAB_INFO;
        }

        @Override
        protected boolean isSameItem(Item other) {
            TabInfoItem otherItem = (TabInfoItem)other;
            // Tab info rows are matched by their title text.
            return title.equals(otherItem.title);
        }
    }

    public abstract static class PositionedItem  extends Item {
        /**
         * The -1 default is always overwritten by the constructor's order argument.
         */
        public int order = -1;

        public PositionedItem(int order) {
            this.order = order;
        }

        @Override
        public boolean isFullSpan() {
            // Section headers and videos both report full span, while tab info and ad rows keep
            // the base false.
            return true;
        }
    }

    public static class SectionHeaderItem extends PositionedItem {
        public VideoSection.Type sectionType;
        public int videoCount;

        public SectionHeaderItem(VideoSection.Type type, int videoCount, int order) {
            super(order);
            sectionType = type;
            this.videoCount = videoCount;
        }

        @Override
        public Type getType() {
            return Type.SECTION_HEADER;
        }

        @Override
        protected boolean isSameItem(Item other) {
            SectionHeaderItem otherItem = (SectionHeaderItem) other;
            // A header is the same row as long as its section type matches. Its content differs
            // only when the video count changes, which makes the diff rebind it to show the new
            // count.
            return sectionType.equals(otherItem.sectionType);
        }

        @Override
        protected boolean hasSameContent(Item other) {
            SectionHeaderItem otherItem = (SectionHeaderItem) other;
            return videoCount == otherItem.videoCount;
        }
    }

    public static class VideoItem extends PositionedItem {
        public VideoCardView.Data data;
        public boolean showFolderTags;

        public VideoItem(VideoCardView.Data data, boolean showFolderTags, int order) {
            super(order);
            this.data = data;
            this.showFolderTags = showFolderTags;
        }

        @Override
        public Type getType() {
            return Type.VIDEO;
        }

        @Override
        protected boolean isSameItem(Item other) {
            VideoItem otherItem = (VideoItem) other;
            // Video rows are matched by doc id. hasSameContent is not overridden, so a video that
            // keeps its doc id is treated as unchanged and is not rebound.
            return data.videoInfo.docid.equals(otherItem.data.videoInfo.docid);
        }
    }

    public abstract static class Item {

        public enum Type {

            /**
             * These values double as RecyclerView view types in onCreateViewHolder and
             * getItemViewType.
             */
            TAB_INFO(0),
            SECTION_HEADER(1),
            VIDEO(2),
            AD(3);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public abstract Type getType();

        public boolean isFullSpan() {
            return false;
        }

        protected abstract boolean isSameItem(Item other);

        /**
         * By default a row that matches has the same content, so only subclasses that override
         * this can trigger a rebind.
         */
        protected boolean hasSameContent(Item item) {
            return true;
        }

        public static boolean areContentsSame(Item item1, Item item2) {
            boolean ret = true;
            // Rows of different types are reported as a failure and treated as different content.
            if (!item1.getType().equals(item2.getType())) {
                Logger.failWithThrowable(logTag, new Exception("areContentsTheSameInternal called for differnt types"));
                ret = false;
            } else {
                ret = item1.hasSameContent(item2);
            }
            return ret;
        }

        public static boolean areItemsSame(Item item1, Item item2) {
            // The type is checked first, so each subclass's isSameItem cast only ever receives an
            // item of its own type.
            boolean ret = item1.getType().equals(item2.getType());
            if (ret) {
                ret = item1.isSameItem(item2);
            }
            return ret;
        }
    }
    //endregion


    private static class ItemVisibilityListener implements WindowVisibilityFrameLayout.OnWindowVisibilityChangeListener {
        VideoInfo videoInfo;
        WeakReference<VideoGalleryAdapter> adapterRef;

        ItemVisibilityListener(VideoGalleryAdapter adapter, VideoInfo videoInfo) {
            this.videoInfo = videoInfo;
            this.adapterRef = new WeakReference<VideoGalleryAdapter>(adapter);
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            // Only a change to VISIBLE triggers the check. A card whose file is missing from
            // storage causes its video to be deleted from the database and from the list.
            if (visibility == View.VISIBLE) {
                final String filePath = videoInfo.getFilePath();
                if (!FileUtils.fileExists(filePath)) {
                    final VideoGalleryAdapter adapter = adapterRef.get();
                    // The adapter may already be gone, since the reference is weak, and then
                    // nothing is done.
                    if (adapter != null) {
                        adapter.deleteVideo(videoInfo);
                    }
                }
            }
        }
    }

    private static class ItemDiffCallback extends DiffUtil.Callback {
        List<Item> oldItems, newItems;

        public ItemDiffCallback(List<Item> prevItems, List<Item> newItems) {
            this.oldItems = prevItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Item item1 = oldItems.get(oldItemPosition);
            Item item2 = newItems.get(newItemPosition);
            // This delegates to Item so the type check comes before the subclass comparison, which
            // keeps the casts there from failing.
            return Item.areItemsSame(item1, item2);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Item item1 = oldItems.get(oldItemPosition);
            Item item2 = newItems.get(newItemPosition);
            return Item.areContentsSame(item1, item2);
        }
    }
}
