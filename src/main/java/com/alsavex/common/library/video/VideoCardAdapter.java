package com.alsavex.common.library.video;

import android.support.v7.widget.RecyclerView;

public abstract class VideoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = VideoCardAdapter.class.getSimpleName();

  /** A viewholder that contains a VideoCardView **/
  public interface VideoCardHolder {
    /**
     * Must return a non-null view, since onViewRecycled calls unbind on it.
     */
    public VideoCardView getCardView();
  }

  /** Whether the entry at the given position is playable **/
  public abstract boolean isPlayableAt(int position);

  /** By default no items are skipped. Override to make skip criteria customizable. **/
  public boolean isSkippedAt(int position) {
    return false;
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    super.onViewRecycled(holder);

    // Only holders implementing VideoCardHolder are unbound, so their card is released before the
    // holder is reused.
    if (holder instanceof VideoCardHolder) {
      ((VideoCardHolder)holder).getCardView().unbind();
    }
  }
}
