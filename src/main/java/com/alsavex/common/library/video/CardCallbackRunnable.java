package com.alsavex.common.library.video;

/** Runnable that asks the given listener to persist its video info. **/
final class CardCallbackRunnable implements Runnable {
  private final VideoCardView.PlaybackProgressListener callback;

  private CardCallbackRunnable(VideoCardView.PlaybackProgressListener callback) {
    this.callback = callback;
  }

  public static Runnable create(VideoCardView.PlaybackProgressListener callback) {
    return new CardCallbackRunnable(callback);
  }

  @Override
  public void run() {
    callback.persistVideoInfo();
  }
}
