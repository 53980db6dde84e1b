/*
 * Renders an entity's tags as toggleable chips in a FlowLayout and writes each toggle to
 * TagsStore. Tags are loaded into three TagSelectionState lists: selected, unselected and
 * suggested. populateItems lays out one header followed by one chip per tag, in that order. The
 * constructor only loads, so refreshItems must run before anything is shown. Toggling a free-text
 * tag, or adding one through the header's TagInputDialog, updates the store and then reloads and
 * rebuilds every view; toggling any other type only updates the store's selection.
 */
package com.alsavex.common.library.tags;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavex.common.library.R;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.effects.SpringScaleTouchListener;
import com.alsavex.common.library.utils.DisplayInfo;
import com.alsavex.common.library.widgets.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoTagsEditorManager {
    private Context context;
    LayoutInflater inflater;
    String entityId;
    FlowLayout flowLayout;
    int headerOffset;
    boolean pendingRefresh;

    private TagSelectionState selectedState;
    private TagSelectionState unselectedState;
    private TagSelectionState suggestedState;

    private TagsStore tagsStore;

    public VideoTagsEditorManager(FlowLayout flowLayout, String entityId, LayoutInflater inflater) {
        this.context = flowLayout.getContext();
        this.inflater = inflater;
        this.entityId = entityId;
        this.flowLayout = flowLayout;
        // TagType has two constants, so headerOffset is 2. bindItem subtracts it and adds one
        // back, which maps position p to tag index p minus 1.
        this.headerOffset = TagType.values().length;
        this.tagsStore = TagsStore.getInstance(context);
        loadTags();
    }

    void refreshItems() {
        flowLayout.removeAllViews();
        populateItems(flowLayout);
    }

    /**
     * Replaces all three selection states, so any toggles recorded in the old ones are dropped.
     * Each list passes through Tags.filterForEdit before it is wrapped. Suggestions leave out the
     * entity's own free-text tags.
     */
    private void loadTags() {
        Tags entityTags = tagsStore.getTags(entityId);
        List<Tags.TypedTag> initiallySelectedTags = entityTags.getFlattenedSelectedTags();
        Tags.filterForEdit(initiallySelectedTags);
        List<Tags.TypedTag> initiallyUnselectedTags = entityTags.getFlattenedUnselectedTags();
        Tags.filterForEdit(initiallyUnselectedTags);
        List<Tags.TypedTag> suggestedTags = SuggestedTags.getSuggestedTags(entityId);
        Tags.filterForEdit(suggestedTags);
        selectedState = new TagSelectionState(initiallySelectedTags, true);
        unselectedState = new TagSelectionState(initiallyUnselectedTags, false);
        suggestedState = new TagSelectionState(suggestedTags, false);
        Logger.logVerbose("VideoTagEdit", "Initially selected: " + selectedState.getTags());
        Logger.logVerbose("VideoTagEdit", "Initially unselected: " + unselectedState.getTags());
        Logger.logVerbose("VideoTagEdit", "Suggested: " + suggestedState.getTags());
    }

    public void openAddTagDialog() {
        new TagInputDialog(context, entityId, new ManagerTagInputListener(this)).show();
    }

    private static class ManagerTagInputListener implements TagInputDialog.TagInputListener {
        VideoTagsEditorManager manager;

        ManagerTagInputListener(VideoTagsEditorManager manager) {
            this.manager = manager;
        }

        @Override
        public void onTagAdded(String tag) {
            manager.addFreeTextTag(tag);
        }
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Reloads from the store and rebuilds all chips on every call.
     */
    public void reloadTags(boolean cached) {
        loadTags();
        refreshItems();
    }

    private void addFreeTextTag(String tag) {
        setPendingRefresh(true);
        tagsStore.addFreeTextTag(entityId, tag);
        reloadTags(true);
    }

    /**
     * Free-text tags are stored as terms, so selecting one adds the term and rebuilds the views.
     * Other types only change their selection in the store, and the chip keeps its local toggled
     * state.
     */
    private void selectTag(Tags.TypedTag tag) {
        if (tag.tagType == Tags.TagsTypes.FREETEXT) {
            tagsStore.addFreeTextTag(entityId, tag.tagTerm);
            reloadTags(true);
        } else {
            tagsStore.updateTagsSelection(entityId, Collections.singleton(tag), null);
        }
    }

    private void deselectTag(Tags.TypedTag tag) {
        if (tag.tagType == Tags.TagsTypes.FREETEXT) {
            tagsStore.removeFreeTextTag(entityId, tag.tagTerm);
            reloadTags(true);
        } else {
            tagsStore.updateTagsSelection(entityId, null, Collections.singleton(tag));
        }
    }

    /**
     * parent must be empty, as refreshItems ensures. Binding walks parent.getChildCount() and
     * indexes holders with it, so leftover children would run past the holders list.
     */
    public void populateItems(ViewGroup parent) {
        List<ItemHolder> holders = new ArrayList<>();
        ViewGroup headerItem = (ViewGroup) inflater.inflate(R.layout.tag_editor_item_header, parent, false);
        parent.addView(headerItem);
        holders.add(new HeaderHolder(headerItem));

        // getItemCount counts the header, so subtracting one leaves one chip per tag.
        int tagCount = getItemCount() - 1;
        for (int i = 0; i < tagCount; i++) {
            ViewGroup tagItem = (ViewGroup) inflater.inflate(R.layout.tag_editor_item, parent, false);
            parent.addView(tagItem);
            holders.add(new TagHolder(tagItem));
        }

        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            ItemHolder holder = holders.get(i);
            bindItem(holder, i);
        }

        parent.requestLayout();
        parent.invalidate();
    }

    /**
     * One header plus every tag: 2 selected, 1 unselected and 3 suggested give 6 + 2 - 1 = 7
     * items.
     */
    public int getItemCount() {
        return selectedState.getTags().size() + unselectedState.getTags().size() +
                suggestedState.getTags().size() + TagType.values().length - 1;
    }

    public void bindItem(ItemHolder baseHolder, int position) {
        if (baseHolder instanceof TagHolder) {
            // Position 0 is the header, and the chips follow as selected, then unselected, then
            // suggested. With 2 selected and 1 unselected, position 3 gives tag index 2, which is
            // index 0 in unselectedState.
            int tagIndex = position - headerOffset + 1;

            TagHolder holder = (TagHolder) baseHolder;

            int selectedCount = selectedState.getTags().size();
            int selectedAndUnselectedCount = selectedCount + unselectedState.getTags().size();

            if (tagIndex < selectedCount) {
                bindTagItem(holder, selectedState, tagIndex);
            } else if (tagIndex < selectedAndUnselectedCount) {
                bindTagItem(holder, unselectedState, tagIndex - selectedCount);
            } else {
                bindTagItem(holder, suggestedState, tagIndex - selectedAndUnselectedCount);
            }
        }
    }

    private void bindTagItem(final TagHolder holder, final TagSelectionState state, final int position) {
        String option = state.getTags().get(position).getDisplayTerm();

        // Terms without a leading # get one for display only, so "cat" shows as "#cat"; the stored
        // tag is unchanged.
        if (!option.startsWith("#")) {
            option = "#" + option;
        }

        holder.label.setText(option);
        holder.label.setSelected(state.isSelectedAt(position));
        styleTagView(holder.label, holder.label.isSelected());

        holder.label.setOnTouchListener(new SpringScaleTouchListener(holder.label) {
            @Override
            protected void onRelease(View view) {
                // The selection state and style are updated before the store call, because a
                // free-text toggle reloads and rebuilds every chip. The final setSelected keeps
                // the view's flag in step for other types, whose chip stays on screen.
                if (view.isSelected()) {
                    Logger.logVerbose("VideoTagEdit", "deselecting(" + position + "): " + state.getTags().get(position));
                    state.setSelectedAt(position, false);
                    styleTagView(holder.label, false);
                    Tags.TypedTag tag = state.getTags().get(position);
                    deselectTag(tag);
                } else {
                    Logger.logVerbose("VideoTagEdit", "selecting(" + position + "): " + state.getTags().get(position));
                    state.setSelectedAt(position, true);
                    styleTagView(holder.label, true);
                    Tags.TypedTag tag = state.getTags().get(position);
                    selectTag(tag);
                }
                view.setSelected(!view.isSelected());
            }
        });
    }

    /**
     * Records only changes from a list's initial state. An initially selected list keeps the
     * indices turned off, and any other list keeps the indices turned on. Indices refer to
     * positions in tags and last until loadTags builds new states.
     */
    private class TagSelectionState {
        private List<Tags.TypedTag> tags;
        private boolean initiallySelected;
        private Set<Integer> selectedIndices;
        private Set<Integer> deselectedIndices;

        TagSelectionState(List<Tags.TypedTag> tags, boolean initiallySelected) {
            this.tags = tags;
            this.initiallySelected = initiallySelected;

            if (this.initiallySelected) {
                this.selectedIndices = null;
                this.deselectedIndices = new HashSet<>();
            } else {
                this.selectedIndices = new HashSet<>();
                this.deselectedIndices = null;
            }
        }

        public List<Tags.TypedTag> getTags() {
            return tags;
        }

        public void setSelectedAt(int position, boolean selected) {
            if (this.initiallySelected) {
                if (selected)
                    deselectedIndices.remove(position);
                else
                    deselectedIndices.add(position);
            } else {
                if (selected)
                    selectedIndices.add(position);
                else
                    selectedIndices.remove(position);
            }
        }

        /**
         * With no changes recorded, every tag in an initially selected list reads as selected, and
         * no tag in the other lists does.
         */
        public boolean isSelectedAt(int position) {
            if (this.initiallySelected)
                return !deselectedIndices.contains(position);
            else
                return selectedIndices.contains(position);
        }
    }

    /**
     * Text size 13 is in scaled pixels, the unit TextView.setTextSize(float) uses. Padding is 8 dp
     * at the sides and 4 dp above and below, converted by DisplayInfo.
     */
    private void styleTagView(TextView label, boolean selected) {
        label.setTextSize(13);
        label.setSingleLine();
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        DisplayInfo displayInfo = DisplayInfo.getInstance(context);

        label.setPaddingRelative(
                displayInfo.dpToPx(8),
                displayInfo.dpToPx(4),
                displayInfo.dpToPx(8), displayInfo.dpToPx(4));

        if (!selected) {
            label.setBackgroundResource(R.drawable.rounded_rectangle_tags_unselected);
            label.setTextColor(context.getResources().getColor(R.color.text_un_selected));
        } else {
            label.setBackgroundResource(R.drawable.rounded_rectangle_tags);
            label.setTextColor(context.getResources().getColor(R.color.text_selected));
        }
    }

    /**
     * Only the number of constants is used, for headerOffset and getItemCount.
     */
    enum TagType {
        HEADER,
        DATA
    }

    private abstract class ItemHolder {
    }

    /**
     * Touching anywhere on the header, not only the add icon, opens the tag input dialog on
     * release. The icon is tinted with the selected text colour.
     */
    public class HeaderHolder extends ItemHolder {
        public ImageView addButton;

        public HeaderHolder(View view) {
            addButton = (ImageView) view.findViewById(R.id.add_tag);
            addButton.setColorFilter(context.getResources().getColor(R.color.text_selected));

            view.setOnTouchListener(new SpringScaleTouchListener(view) {
                @Override
                protected void onRelease(View view) {
                    openAddTagDialog();
                }
            });
        }
    }

    /**
     * Holds the chip's label, which bindTagItem fills, styles and wires for toggling.
     */
    public class TagHolder extends ItemHolder {
        public TextView label;

        public TagHolder(View view) {
            label = (TextView) view.findViewById(R.id.tag_text);
        }
    }
}
