/*
 * Lists every stored tag and lets the user narrow the list by typing, then hands the chosen tag
 * back through the event bus. onCreateView builds the list, then loadTags sorts the tags by type
 * rank and count and fills displayItems, which the adapter shows. onQueryTextChange reads
 * displayItems to build filtered lists. A row tap hides the keyboard, posts a Payloads.TagHolder
 * on the default EventBus and pops this fragment off the back stack. The adapter must exist before
 * loadTags runs, and searchView must be found before setupSearchView runs.
 */
package com.alsavex.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.utils.KeyboardUtils;
import com.alsavex.common.library.widgets.BaseListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers itself as the query listener in setupSearchView, so each keystroke reaches
 * onQueryTextChange.
 */
public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener  {
    final String logTag = "SearchFragment";

    private RecyclerView tagsRecyclerView;

    private TagAdapter tagsAdapter;

    SearchView searchView;

    /**
     * Full sorted list, built once by loadTags and never changed by filtering; clearing the query
     * shows this same list again.
     */
    private List<TagListDisplayItem> displayItems;


    @SuppressWarnings("RefusedBequest")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(logTag, "Created");
    }

    @SuppressWarnings("RefusedBequest")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.full_screen_search, container, false);

        searchView = (SearchView) view.findViewById(R.id.search_view);

        tagsRecyclerView = (RecyclerView) view.findViewById(R.id.tags_list_recycler_view);
        tagsRecyclerView.setHasFixedSize(false);
        tagsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Created before loadTags because loadTags passes its items straight to this adapter.
        tagsAdapter = new TagAdapter();
        tagsRecyclerView.setAdapter(tagsAdapter);

        //  Load tags.
        loadTags();
        setupSearchView();
        return view;
    }

    /**
     * Ranks FREETEXT as 0 and FOLDER as 1, and any other type as its ordinal plus 2, so those two
     * always sort first whatever their enum position; for example, a type with ordinal 3 ranks 5.
     * Other ranks are at least 2, so they never tie with the first two.
     */
    private int typeOrder(Tags.TagsTypes type) {
        return type.equals(Tags.TagsTypes.FREETEXT) ? 0
                : (type.equals(Tags.TagsTypes.FOLDER) ? 1 : type.ordinal() + 2);
    }

    /**
     * Load all tags and convert them to view items.
     */
    private void loadTags() {
        List<Pair<Tags.TypedTag, Integer>> tagCounts = TagsStore.getInstance(null).getAllTags();

        // Collections.sort reorders the returned list in place, using compareTags as the
        // comparator.
        Collections.sort(tagCounts, this::compareTags);

        displayItems = new ArrayList<>();

        for (Pair<Tags.TypedTag, Integer> pair : tagCounts) {
            Tags.TypedTag tag = pair.first;
            // Unboxes the Integer count, so a null count would throw NullPointerException here.
            int count = pair.second;

            displayItems.add(TagListDisplayItem.create(tag, count));
        }

        tagsAdapter.setItems(displayItems, false);
    }

    /**
     * Row model for the adapter; its type decides the view type and so which layout is inflated.
     */
    static class TagListDisplayItem {

        /**
         * TAG_ITEM is the only value, so every row gets the tag row layout.
         */
        enum ItemType { TAG_ITEM };

        ItemType type;

        Tags.TypedTag tag;

        int count;

        private TagListDisplayItem() {

        }
        static TagListDisplayItem create(Tags.TypedTag tag, int count) {
            TagListDisplayItem item = new TagListDisplayItem();
            item.type = ItemType.TAG_ITEM;
            item.tag = tag;
            item.count = count;

            return item;
        }
    }

    /**
     * Subtracts the type ranks, and only on a tie compares counts in reverse for descending order;
     * for two tags of the same type with counts 12 and 4, the result is 4 - 12 = -8, so the tag
     * with 12 comes first.
     */
    final int compareTags(Pair<Tags.TypedTag, Integer> p1, Pair<Tags.TypedTag, Integer> p2) {
        //  We want to order by Tagtype and then by number of videos.
        Tags.TypedTag tag1 = p1.first;
        int count1 = p1.second;
        Tags.TypedTag tag2 = p2.first;
        int count2 = p2.second;

        int res = typeOrder(tag1.tagType) - typeOrder(tag2.tagType);

        //  If they are of the same type still, order by number of videos.
        //  Putting higher frequency tags first.
        return res == 0 ? (count2 - count1) : res;
    }

    /**
     * Uses the item type's ordinal as the RecyclerView view type, which onCreateViewHolder and
     * onBindViewHolder both compare against.
     */
    class TagAdapter extends BaseListAdapter<TagListDisplayItem> {

        private TagAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any view type other than TAG_ITEM; getItemViewType only returns that
            // ordinal, so a holder is always inflated.
            TagViewHolder vh = null;

            if (viewType == TagListDisplayItem.ItemType.TAG_ITEM.ordinal()) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.tag_search_item_view_row, parent, false);
                vh = new TagViewHolder(view);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int itemType = holder.getItemViewType();
            final TagListDisplayItem item = getItem(position);

            // Same view type check as onCreateViewHolder, so the cast below only runs on holders
            // built as TagViewHolder.
            if (itemType == TagListDisplayItem.ItemType.TAG_ITEM.ordinal()) {
                TagViewHolder viewHolder = (TagViewHolder) holder;
                viewHolder.bind(item);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type.ordinal();
        }

        class TagViewHolder extends RecyclerView.ViewHolder {

            TextView displayTerm;
            TextView videoCount;
            FrameLayout rowFrame;

            TagViewHolder(View itemView) {
                super(itemView);
                this.rowFrame = (FrameLayout) itemView.findViewById(R.id.tag_item_row);
                this.displayTerm = (TextView) itemView.findViewById(R.id.tag_display_term);
                this.videoCount = (TextView) itemView.findViewById(R.id.num_videos);
            }

            /**
             * Sets a new click listener on each bind that captures this item, so a recycled row
             * opens the tag it now shows, not the one it held before.
             */
            void bind(TagListDisplayItem item) {
                this.displayTerm.setText(item.tag.getDisplayTerm());
                // Locale.ENGLISH fixes how the number is formatted, e.g. 7 becomes "7 videos".
                this.videoCount.setText(String.format(Locale.ENGLISH, "%d videos", item.count));
                this.rowFrame.setOnClickListener(v -> onRowClick(item, v));
            }

            /**
             * Steps run in order: log the tap, hide the keyboard while the search view is still on
             * screen, post the tag for whoever subscribes to TagHolder, then pop this fragment.
             */
            final void onRowClick(TagListDisplayItem item, View v) {
                CommonApplicationDelegate.getTracker().logEvent("Search", "TagClicked");

                //  User is done with the search view.
                KeyboardUtils.hideKeyboard(searchView);

                //  Update video list with this tag.
                Payloads.TagHolder tagHolder = new Payloads.TagHolder(item.tag);
                EventBus.getDefault().post(tagHolder);

                //  Pop the fragment. We are done.
                getActivity().getSupportFragmentManager().popBackStack();
            }

        }

    }

    /**
     * Keeps the field expanded rather than shown as an icon, hides the submit button so only
     * typing filters the list, and shows the keyboard right away.
     */
    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);

        String searchHint = "Search Tags";
        searchView.setQueryHint(searchHint);

        KeyboardUtils.showKeyboard(searchView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchView is null until onCreateView has run, so the keyboard calls are skipped before
        // then.
        if (searchView != null) {
            KeyboardUtils.hideKeyboard(searchView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchView != null) {
            KeyboardUtils.showKeyboard(searchView);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit action; filtering already happens
        // on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty or null query shows the full list again.
        if (TextUtils.isEmpty(newText)) {
            tagsAdapter.setItems(displayItems, false);
        } else {
            List<TagListDisplayItem> filteredItems = new ArrayList<>();

            for (TagListDisplayItem item : displayItems) {
                // Keeps an item when its display term contains the query, ignoring case; for
                // example, "be" matches "Beach". Both sides are lowercased with the default
                // locale.
                if (item.tag.getDisplayTerm().toLowerCase().contains(newText.toLowerCase())) {
                    filteredItems.add(item);
                }
            }

            tagsAdapter.setItems(filteredItems, false);
        }

        // True tells SearchView the change was handled here.
        return true;
    }
}
