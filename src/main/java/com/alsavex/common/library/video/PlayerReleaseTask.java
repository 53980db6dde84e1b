/*
 * Runnable that lets VideoPlayer.release hand one player to VideoPlayer.asyncRelease on a separate
 * thread, off the caller's thread.
 */
package com.alsavex.common.library.video;

final class PlayerReleaseTask implements Runnable {
    private final MediaPlayerSwitcher switcher;

    private PlayerReleaseTask(MediaPlayerSwitcher switcher) {
        this.switcher = switcher;
    }

    public static Runnable create(MediaPlayerSwitcher switcher) {
        return new PlayerReleaseTask(switcher);
    }

    @Override
    public void run() {
        VideoPlayer.asyncRelease(switcher);
    }
}
