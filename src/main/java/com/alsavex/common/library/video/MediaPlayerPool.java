package com.alsavex.common.library.video;

import com.alsavex.common.library.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Keeps track of allocated android and ijk players
 */
public class MediaPlayerPool {
  /**
   * Guarded by lock, as is pendingReleases.
   */
  private Set<MediaPlayerSwitcher> players = new HashSet<>();
  private int pendingReleases = 0;
  private final Lock lock = new ReentrantLock();
  private final Condition released = lock.newCondition();

  public void register(MediaPlayerSwitcher mediaplayer) {
    Logger.logVerbose("MediaPlayerPool", "add");
    lock.lock();
    int size = players.size();
    // At most one player is expected to be registered at a time; a second one is reported but
    // still added.
    Logger.checkWithThrowable("MediaPlayerPool", size == 0,
        new Exception("Mediaplayer allocated size " + size));
    players.add(mediaplayer);
    lock.unlock();
  }

  /** Call at beginning of a release request **/
  public void beginRelease(MediaPlayerSwitcher mediaplayer) {
    Logger.logVerbose("MediaPlayerPool", "releaseBegin");
    lock.lock();
    Logger.checkWithThrowable("MediaPlayerPool", players.contains(mediaplayer),
        new Exception("MediaplayerPool releaseBegin"));
    // Counts releases in progress; awaitAllReleased waits on this count, not on the set size.
    pendingReleases++;
    lock.unlock();
  }

  /** Call at end of a release request. Signals waiting threads **/
  public void endRelease(MediaPlayerSwitcher mediaplayer) {
    Logger.logVerbose("MediaPlayerPool", "releaseEnd");
    lock.lock();
    Logger.checkWithThrowable("MediaPlayerPool", players.contains(mediaplayer),
        new Exception("MediaplayerPool releaseEnd"));
    // A player leaves the set only once its release has finished.
    players.remove(mediaplayer);
    pendingReleases--;
    released.signalAll();
    lock.unlock();
  }

  /*
   * Sleep until all mediaplayer releases are done, giving up once a wait times out.
   * Note: This doesn't wait for current releases to be registered. ie. beginRelease to be called
   */
  public void awaitAllReleased() {
    Logger.logVerbose("MediaPlayerPool", "waitUntilAllReleased");
    boolean timedOut = false;
    lock.lock();
    try {
      // Rechecked after every wake-up. Each wait lasts up to one second, and after the first wait
      // that times out the method logs and returns with releases still pending.
      while (pendingReleases > 0) {
        Logger.logVerbose("MediaPlayerPool", "releaseCount: " + pendingReleases);
        if (timedOut) {
          Logger.logException("MediaPlayerPool", new Exception(
              "Timeout hit in waiting for media player to be released. count = " + pendingReleases));
          return;
        }
        timedOut = !released.await(1000, TimeUnit.MILLISECONDS);
      }
      Logger.logVerbose("MediaPlayerPool", "releaseCount: " + pendingReleases);
    } catch (Exception e) {
      Logger.logErrorWithThrowable("MediaPlayerPool", "Exception in await", e);
    } finally {
      lock.unlock();
    }
  }

}
