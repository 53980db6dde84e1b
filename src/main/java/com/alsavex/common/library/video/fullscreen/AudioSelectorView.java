/*
 * Shows a scrollable list of audio tracks as radio buttons and reports which one the user picks. A
 * caller supplies tracks through setTracks, and each becomes a display item in a list that the
 * nested adapter reads for its count, view type and row binding. The selected track index is kept
 * in the outer view and compared with each item during binding to decide which button is checked.
 * The adapter separately remembers that item's row position so it can refresh the old row when
 * another is tapped. Taps reach the view holder through TrackClickListener and, when a listener is
 * set, are passed on as a track index.
 */
package com.alsavex.common.library.video.fullscreen;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.alsavex.common.library.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioSelectorView extends FrameLayout {

    Context context;

    private RecyclerView recyclerView;

    private AudioTrackAdapter adapter;

    /**
     * One entry per track given to setTracks, in the same order; an adapter position indexes
     * straight into this list.
     */
    private List<AudioSelectorDisplayItem> displayItems;

    private OnTrackSelectedListener onDoneListener;

    /**
     * Holds a track index, not a row position; bind compares each item's trackIndex with it to
     * decide the checked state.
     */
    private int selectedTrackIndex;

    public AudioSelectorView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflates the layout into this view and sets up the list with a vertical LinearLayoutManager
     * and the adapter. displayItems is created here, so it exists before any setTracks call adds
     * to it.
     */
    private void initViews() {
        context = getContext();
        View.inflate(getContext(), R.layout.audio_selector_view, this);
        recyclerView = (RecyclerView) findViewById(R.id.audio_tracks_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AudioTrackAdapter();
        recyclerView.setAdapter(adapter);
        displayItems = new ArrayList<>();
    }

    /**
     * Input form of a track: the caller's own track index and its language string.
     */
    public static class AudioTrackInfo {

        public AudioTrackInfo(int trackIndex, String trackLanguage) {
            this.trackIndex = trackIndex;
            this.trackLanguage = trackLanguage;
        }

        public int trackIndex;
        public String trackLanguage;
    }

    /**
     * Row model built from an AudioTrackInfo; type chooses the row layout, and AUDIO_TRACK is its
     * only value.
     */
    static class AudioSelectorDisplayItem {
        enum ItemType { AUDIO_TRACK }

        ItemType type;
        int trackIndex;
        String language;

        private AudioSelectorDisplayItem() {
        }

        static AudioSelectorDisplayItem fromTrackInfo(AudioTrackInfo audioTrackInfo) {
            AudioSelectorDisplayItem item = new AudioSelectorDisplayItem();
            item.type = ItemType.AUDIO_TRACK;
            item.trackIndex = audioTrackInfo.trackIndex;
            item.language = audioTrackInfo.trackLanguage;
            return item;
        }
    }

    public void setOnDoneListener(OnTrackSelectedListener listener) {
        this.onDoneListener = listener;
    }

    /**
     * Adds one display item per given track and records the initial selection by track index; the
     * matching row is located later, when it is bound.
     */
    public void setTracks(List<AudioTrackInfo> audioTrackInfos, int initialSelectedTrackIndex) {

        for (AudioTrackInfo trackInfo : audioTrackInfos) {
            displayItems.add(AudioSelectorDisplayItem.fromTrackInfo(trackInfo));
        }

        this.selectedTrackIndex = initialSelectedTrackIndex;
    }

    class AudioTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Row position of the checked item, set when that row binds or is tapped, and -1 before
         * either happens.
         */
        int selectedPosition = -1;

        private AudioTrackAdapter() {
        }

        /**
         * Only AUDIO_TRACK rows have a layout; viewType is the enum ordinal returned by
         * getItemViewType.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == AudioSelectorDisplayItem.ItemType.AUDIO_TRACK.ordinal()) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout
                        .audio_selector_track_item_view_row, parent, false);
                viewHolder = new AudioTrackViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final int viewType = holder.getItemViewType();
            AudioSelectorDisplayItem curDisplayItem = displayItems.get(position);

            if (viewType == AudioSelectorDisplayItem.ItemType.AUDIO_TRACK.ordinal()) {
                ((AudioTrackViewHolder) holder).bind(curDisplayItem, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            AudioSelectorDisplayItem curDisplayItem = displayItems.get(position);
            return curDisplayItem.type.ordinal();
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        class AudioTrackViewHolder extends RecyclerView.ViewHolder {

            View rowView;
            RadioButton radioButton;
            AudioTrackViewHolder(View itemView) {
                super(itemView);
                rowView = itemView.findViewById(R.id.item_row);
                radioButton = (RadioButton) itemView.findViewById(R.id.track_radio_button);
            }

            void bind(final AudioSelectorDisplayItem displayItem, int position) {
                String buttonText;
                // The label numbers rows by position plus one, not by track index, and leaves the
                // language out when it equals "und"; for example, position 0 with "eng" reads
                // "Track 1: eng".
                if (!displayItem.language.equals("und")) {
                    buttonText = String.format(Locale.ENGLISH, "Track %d: %s", position + 1, displayItem.language);
                } else {
                    buttonText = String.format(Locale.ENGLISH, "Track %d", position + 1);
                }
                radioButton.setText(buttonText);
                boolean selected = displayItem.trackIndex == selectedTrackIndex;
                radioButton.setChecked(selected);
                if (selected) {
                    selectedPosition = position;
                }
                // A new listener is made on each bind, so a click always reports the item and
                // position of this row's latest bind.
                radioButton.setOnClickListener(TrackClickListener.create(this, displayItem, position));
            }

            /**
             * Does nothing when no listener is set. Otherwise the new track index is stored first,
             * so that rebinding the previously selected row leaves it unchecked. The clicked
             * position then becomes the selected one, and the listener receives the track index.
             */
            final void onItemClicked(AudioSelectorDisplayItem displayItem, int position, View view) {
                if (onDoneListener != null) {
                    selectedTrackIndex = displayItem.trackIndex;
                    notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    onDoneListener.onTrackSelected(displayItem.trackIndex);
                }
            }
        }
    }

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }
}
