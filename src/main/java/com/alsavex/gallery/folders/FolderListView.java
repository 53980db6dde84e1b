/*
 * Vertical layout combining a toolbar and a RecyclerView that lists folders with their video
 * counts. addFolders converts each FolderInfo into a display item in a list owned by the view. The
 * inner adapter reads that list for its count, view types and binding. Tapping a row opens
 * FolderVideosActivity with the folder's name and tag search string as extras, and the toolbar's
 * back arrow calls the OnDoneListener set by the host.
 */
package com.alsavex.gallery.folders;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.effects.DrawableTint;
import com.alsavex.gallery.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderListView extends LinearLayout {
    public interface OnDoneListener {
        void onDone();
    }

    /**
     * Cached from getContext in init; used for the layout manager, tinting and starting
     * activities.
     */
    Context context = null;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private FolderAdapter adapter;
    private List<FolderListDisplayItem> displayItems;
    private OnDoneListener onDoneListener;

    public FolderListView(Context context) {
        super(context);
        init();
    }

    public FolderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FolderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor; the layout must be inflated into this view before
     * findViewById can locate the recycler view and toolbar.
     */
    private void init() {
        context = getContext();
        inflate(getContext(), R.layout.folder_list_view, this);
        setOrientation(LinearLayout.VERTICAL);

        recyclerView = (RecyclerView) findViewById(R.id.folder_list_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);

        // The adapter reads this list directly; addFolders only appends to it.
        displayItems = new ArrayList<>();

        toolbar = (Toolbar) this.findViewById(R.id.folder_list_view_toolbar);
        setUpToolbar();
    }

    private void setUpToolbar() {
        toolbar.setTitle("Folders");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    void onBackClicked(View view) {
        // Nothing happens when no listener has been set.
        if (onDoneListener != null) {
            onDoneListener.onDone();
        }
    }

    public void setToolBarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        onDoneListener = listener;
    }

    public void addFolders(List<FolderInfo> folders) {
        // Each folder is appended in the given order; earlier items are kept and duplicates are
        // not filtered.
        for (FolderInfo folderInfo : folders) {
            displayItems.add(FolderListDisplayItem.fromFolderInfo(folderInfo));
        }
    }

    /**
     * Row model for the adapter; the ordinal of type selects the row layout.
     */
    static class FolderListDisplayItem {
        public static FolderListDisplayItem fromFolderInfo(FolderInfo folderInfo) {
            FolderListDisplayItem item = new FolderListDisplayItem();
            item.type = ItemType.FOLDER_ITEM;
            item.tag = folderInfo.folderTag;
            item.videoCount = folderInfo.numVideos;
            return item;
        }

        /**
         * Only one value, so every item's view type is ordinal 0.
         */
        public enum ItemType {
            FOLDER_ITEM
        }

        public ItemType type;
        public Tags.TypedTag tag;
        public int videoCount;

        private FolderListDisplayItem() {

        }
    }

    /**
     * Input model holding a folder's tag plus how many videos it holds; fromFolderInfo copies both
     * into a display item.
     */
    public static class FolderInfo {
        public Tags.TypedTag folderTag;

        public FolderInfo(Tags.TypedTag folderTag, int numVideos) {
            this.folderTag = folderTag;
            this.numVideos = numVideos;
        }

        public int numVideos;
    }

    class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private FolderAdapter() {
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            FolderViewHolder folderHolder = null;
            // View types are ItemType ordinals, matching what getItemViewType returns.
            if (viewType == FolderListDisplayItem.ItemType.FOLDER_ITEM.ordinal()) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item_view_row, parent, false);
                folderHolder = new FolderViewHolder(view);
            }

            return folderHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            final FolderListDisplayItem item = displayItems.get(position);
            if (viewType == FolderListDisplayItem.ItemType.FOLDER_ITEM.ordinal()) {
                FolderViewHolder folderHolder = (FolderViewHolder) holder;
                // The icon drawable is tinted each time a row is bound.
                DrawableTint.setTint(context, folderHolder.iconView.getDrawable(), R.color.gray400);
                folderHolder.nameView.setText(item.tag.tagTerm);
                // Locale.ENGLISH fixes the digit format regardless of device locale, e.g. a count
                // of 12 shows as "12 videos".
                folderHolder.countView.setText(String.format(Locale.ENGLISH, "%d videos", item.videoCount));
                // The listener is replaced on each bind, so a recycled row always opens the item
                // it currently shows.
                folderHolder.rowLayout.setOnClickListener(view -> onRowClicked(item, view));
            }
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // e.g. a FOLDER_ITEM at any position yields 0, which onCreateViewHolder checks before
            // inflating the folder row.
            return displayItems.get(position).type.ordinal();
        }

        final void onRowClicked(FolderListDisplayItem item, View view) {
            Logger.logVerbose("FolderListView", "Clicked row with folder search str: " + item.tag);

            // Track change in state
            CommonApplicationDelegate.getTracker().trackEvent("Folder", "OpenFolder");

            Intent intent = new Intent(context, FolderVideosActivity.class);
            // These keys must match the ones FolderVideosActivity reads in onCreate.
            intent.putExtra("EXTRA_FOLDER_NAME", item.tag.tagTerm);
            intent.putExtra("EXTRA_FOLDER_TAG_SEARCH_STR", item.tag.tagSearchStr);
            context.startActivity(intent);
        }

        // View holder for a folder item
        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView countView;
            public ImageView iconView;
            public LinearLayout rowLayout;

            public FolderViewHolder(View v) {
                super(v);
                rowLayout = (LinearLayout) v.findViewById(R.id.folder_item_row);
                nameView = (TextView) v.findViewById(R.id.folder_name);
                countView = (TextView) v.findViewById(R.id.num_videos);
                iconView = (ImageView) v.findViewById(R.id.folder_icon);
            }
        }
    }
}
