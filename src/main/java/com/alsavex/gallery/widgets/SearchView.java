/*
 * Search bar that shows the chosen tag as a single breadcrumb item and a horizontally scrolling
 * row of related-tag suggestions. show() makes the view visible, replaces the breadcrumb and
 * rebuilds the suggestions from RelatedTags. Clicking a suggestion clears the breadcrumb and posts
 * a TagHolder on the default EventBus, and subscribers decide what follows. The search button and
 * the breadcrumb's button both call close(), which empties both rows, hides the view and posts a
 * ReloadEvent. All four constructors go through init, which inflates the layout and caches the
 * child views.
 */
package com.alsavex.gallery.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.alsavex.gallery.R;
import com.alsavex.gallery.events.VideoSectionEvents.ReloadEvent;
import com.alsavex.gallery.tags.RelatedTags;
import com.alsavex.gallery.utils.LayoutAnimator;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * View which includes breadcrumbs and suggestions.
 */
public class SearchView extends RelativeLayout {

    LinearLayout searchItems;
    LinearLayout suggestItems;
    HorizontalScrollView suggestScroll;
    ImageView searchButton;
    /**
     * Kept so getItem can inflate new item views after construction.
     */
    Context context;

    public SearchView(Context context) {
        super(context);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children here, so the lookups
        // below find them under the returned view.
        View v = inflater.inflate(R.layout.search_view, this);

        searchItems = (LinearLayout)v.findViewById(R.id.search_items);
        suggestItems = (LinearLayout)v.findViewById(R.id.search_suggest_items);
        suggestScroll = (HorizontalScrollView) v.findViewById(R.id.search_suggest_items_scroll);
        searchButton = (ImageView)v.findViewById(R.id.search_button);
        this.context = context;
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * Suggestions reuse the search_item layout with its button and divider hidden, and the whole
     * item is the click target.
     */
    public void addSuggestion(TypedTag tag) {
        View v = getItem();
        v.setOnClickListener(createRelatedTagListener(tag));
        TextView tv = (TextView)v.findViewById(R.id.text);
        v.findViewById(R.id.button).setVisibility(GONE);
        v.findViewById(R.id.divider).setVisibility(GONE); // No divider
        tv.setText(tag.getDisplayTerm());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 5 px gap shrinks visually on denser screens.
        params.setMargins(5, 0, 0, 0);
        suggestItems.addView(v, params);
        suggestScroll.setSmoothScrollingEnabled(true);
        // After each added item the row jumps back to its left edge, so the first suggestion stays
        // in view.
        suggestScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
    }

    public void showSuggestions(TypedTag tag) {
        // Old suggestions are removed first, so repeated calls replace the row instead of
        // appending to it.
        suggestItems.removeAllViews();
        LayoutAnimator.applyLayoutAnimation(suggestItems, 300, 70);
        // When no related tags are returned, the suggestion row stays empty.
        List<TypedTag> tags = (new RelatedTags()).findRelatedTags(tag);
        for (TypedTag s : tags)
            addSuggestion(s);
    }

    public void showSelectedTag(TypedTag tag) {
        View v = getItem();
        TextView tv = (TextView)v.findViewById(R.id.text);
        tv.setText(tag.getDisplayTerm());

        ImageView button = (ImageView)v.findViewById(R.id.button);
        button.setOnClickListener(createCloseListener());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 0, 0, 0);
        // Clearing first keeps the breadcrumb row to at most one item.
        searchItems.removeAllViews();
        searchItems.addView(v, params);
    }

    public void show(TypedTag tag) {
        this.setVisibility(VISIBLE);
        // The breadcrumb is set before the suggestions are rebuilt.
        showSelectedTag(tag);
        showSuggestions(tag);
    }

    public View getItem() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root the item's own root layout params are dropped, which is why callers
        // pass LayoutParams to addView.
        return inflater.inflate(R.layout.search_item, null);
    }

    private View.OnClickListener createRelatedTagListener(final TypedTag tag) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the breadcrumb is cleared; the suggestion row stays as it is until the next
                // show or close.
                searchItems.removeAllViews();
                CommonApplicationDelegate.getTracker().trackEvent("Search", "RelatedTagClick");
                Payloads.TagHolder th = new Payloads.TagHolder(tag);
                EventBus.getDefault().post(th);
            }
        };
    }


    /**
     * Reached from the search button and from each breadcrumb close button.
     */
    public void close() {
        suggestItems.removeAllViews();
        searchItems.removeAllViews();
        this.setVisibility(View.GONE);
        EventBus.getDefault().post(new ReloadEvent());
    }

    private View.OnClickListener createCloseListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };
    }

}
