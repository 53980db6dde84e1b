/*
 * Click listener that captures the view holder, display item and row position from one bind and
 * forwards a click to AudioTrackViewHolder.onItemClicked with those values.
 */
package com.alsavex.common.library.video.fullscreen;

import android.view.View;

final class TrackClickListener implements View.OnClickListener {

    private final AudioSelectorView.AudioTrackAdapter.AudioTrackViewHolder viewHolder;

    private final AudioSelectorView.AudioSelectorDisplayItem item;

    private final int position;

    private TrackClickListener(AudioSelectorView.AudioTrackAdapter.AudioTrackViewHolder viewHolder,
                               AudioSelectorView.AudioSelectorDisplayItem item,
                               int position) {
        this.viewHolder = viewHolder;
        this.item = item;
        this.position = position;
    }

    /**
     * Each bind creates a new instance, so the captured position is the one from the row's latest
     * bind.
     */
    public static View.OnClickListener create(
                final AudioSelectorView.AudioTrackAdapter.AudioTrackViewHolder viewHolder,
                final AudioSelectorView.AudioSelectorDisplayItem item,
                final int position) {
        return new TrackClickListener(viewHolder, item, position);
    }


    /**
     * The clicked view is passed along too, although onItemClicked does not read it.
     */
    @Override
    public void onClick(View v) {
        viewHolder.onItemClicked(item, position, v);
    }
}
