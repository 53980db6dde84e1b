/*
 * Reads and writes two playback preferences through AppPreferences: a sound on/off flag, default
 * off and cached in a static field, and a repeat mode stored by enum name, default REPEAT_ALL.
 */
package com.alsavex.common.library.video;

import android.content.Context;

import com.alsavex.common.library.AppPreferences;

public class VideoPlaybackSettings {
  private static final String SOUND_SETTING_KEY = "SOUND_SETTING_KEY";
  private static final String SCROLL_STATE = "SCROLL_STATE";

  private static Boolean soundEnabled = null;

  public static Boolean getSoundSetting(Context context) {
    soundEnabled = AppPreferences.getInstance(null)
        .getBoolean(SOUND_SETTING_KEY, false);
    return soundEnabled;
  }

  public static boolean setSoundSetting(Context context, Boolean enabled) {
    // The cache is loaded first so the comparison below has a stored value to check against.
    if (soundEnabled == null) {
      getSoundSetting(null);
    }

    // Writes only on a change and reports it: true when the stored value was updated, false when
    // it already matched.
    if (soundEnabled != enabled) {
      soundEnabled = enabled;
      AppPreferences.getInstance(null).setBoolean(SOUND_SETTING_KEY, enabled);
      return true;
    } else {
      return false;
    }
  }

  public enum ScrollToggleState {
    REPEAT_ALL,
    REPEAT_ONE
  }

  private static ScrollToggleState scrollState;

  public static ScrollToggleState getScrollState(Context context) {
    if (scrollState == null) {
      scrollState = ScrollToggleState.REPEAT_ALL;
    }
    // The stored name is turned back into an enum; a saved string that matches no constant makes
    // valueOf throw IllegalArgumentException.
    return ScrollToggleState.valueOf(AppPreferences.getInstance(context.getApplicationContext())
        .getString(SCROLL_STATE, scrollState.name()));
  }

  public static boolean setScrollState(Context context, ScrollToggleState state) {
    if (scrollState == null) {
      scrollState = ScrollToggleState.REPEAT_ALL;
    }
    scrollState = state;
    AppPreferences.getInstance(context.getApplicationContext()).setString(SCROLL_STATE,
        state.name());
    // Always writes and returns true, even when the state is unchanged.
    return true;
  }
}
