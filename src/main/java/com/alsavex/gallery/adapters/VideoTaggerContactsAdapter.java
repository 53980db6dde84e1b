/*
 * Binds a list of contact names as toggle rows below a header row, and records each toggle by
 * contact index in checkedStates. View types are the TagType ordinals, and getItemViewType reports
 * positions below headerCount by their position number.
 */
package com.alsavex.gallery.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavex.gallery.R;
import com.alsavex.gallery.widgets.ToggleImageButton;

import java.util.List;

/**
 * Adapter for the contact tagging list: a header row followed by one toggleable row per contact.
 */
public class VideoTaggerContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<String> contacts;
    LayoutInflater inflater;
    SparseBooleanArray checkedStates;
    /**
     * The number of rows before the first contact. Adapter position minus this gives the contact
     * index.
     */
    int headerCount;

    enum TagType {
        HEADER,
        DATA
    }

    /**
     * View holder for a single contact row
     */
    public class DataViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ToggleImageButton toggleButton;
        public ImageView tagImage;

        public DataViewHolder(View itemView) {
            super(itemView);
            toggleButton = (ToggleImageButton) itemView.findViewById(R.id.tag_button);
            tagImage = (ImageView) itemView.findViewById(R.id.tag_image);
            nameView = (TextView) itemView.findViewById(R.id.contact);
        }
    }

    /**
     * View holder for the header row with its action button
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ImageView button;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            button = (ImageView) itemView.findViewById(R.id.button);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        ViewGroup view = null;
        // The view type is used as an index into TagType, so 0 gives HEADER and 1 gives DATA.
        final TagType tagType = TagType.values()[viewType];

        switch (tagType) {
            case HEADER:
                view = (ViewGroup) inflater.inflate(R.layout.tag_contacts_item_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case DATA:
                view = (ViewGroup) inflater.inflate(R.layout.tag_contacts_item, parent, false);
                viewHolder = new DataViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DataViewHolder) {
            // For example, with headerCount 1, position 3 is contact 2.
            final int contactIndex = position - headerCount;
            final DataViewHolder dataHolder = (DataViewHolder) holder;
            // The listener is replaced on every bind, so a reused row writes to the contact index
            // it now shows.
            dataHolder.toggleButton.setOnClickListener(new ToggleImageButton.OnToggleListener() {
                @Override
                public void onToggle(View v) {
                    if (v.isSelected()) {
                        checkedStates.put(contactIndex, true);
                    } else {
                        checkedStates.put(contactIndex, false);
                    }
                }
            });
            // A contact that has never been toggled reads as false, so it starts unselected.
            final boolean isChecked = checkedStates.get(contactIndex);
            dataHolder.toggleButton.setSelected(isChecked);
            dataHolder.nameView.setText(contacts.get(contactIndex));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below headerCount return the position itself, so position 0 maps to HEADER's
        // ordinal, 0.
        return (position >= headerCount ? TagType.DATA.ordinal() : position);
    }

    @Override
    public int getItemCount() {
        // TagType has two values, so this is the number of contacts plus one row. For example, 5
        // contacts give 6 rows.
        return contacts.size() + TagType.values().length - 1;
    }
}
