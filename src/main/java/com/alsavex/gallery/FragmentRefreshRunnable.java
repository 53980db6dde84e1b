/*
 * A Runnable that restarts autoplay on its VideoListFragment through resumeVideos;
 * VideoListFragment.refreshVideos posts one to a Handler after scrolling to the top.
 */
package com.alsavex.gallery;

final class FragmentRefreshRunnable implements Runnable {
  private final VideoListFragment fragment;

  private FragmentRefreshRunnable(VideoListFragment fragment) {
    this.fragment = fragment;
  }

  public static Runnable create(VideoListFragment fragment) {
    return new FragmentRefreshRunnable(fragment);
  }

  @Override
  public void run() {
    fragment.resumeVideos();
  }
}
