/*
 * Per-section stopwatch: each constant keeps its own timestamps, shared across the process.
 * logElapsed logs the time since that section's previous call together with a running total. The
 * first call logs a delta of zero.
 */
package com.alsavex.gallery.utils;

import com.alsavex.common.library.Logger;

public enum PerfSection {

  LOAD_TIME,
  SMART_FEED,
  VIDEO_PLAYER,
  FULL_SCREEN_VIEW,
  FULL_SCREEN_VIDEO;

  long totalMillis = 0;
  long lastMillis = -1;

  public String getName() {
    return name();
  }

  public void logElapsed(Class class_, String message) {
    String simpleName = class_.getSimpleName();
    long timeMillis = System.currentTimeMillis();
    long delta = (lastMillis == -1) ? 0 : timeMillis - lastMillis;
    lastMillis = timeMillis;
    totalMillis += delta;

    if (delta >= 0) {
      Logger.logDebug(getName(), "Loading | " + simpleName + " | msg = " + message + " + total " + totalMillis + " | delta " + delta);
    }
  }
}
