package com.alsavex.gallery.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.Logger;

/**
 * This class is responsible to maintaining app upgrade preferences.
 *
 */
public class AppUpgradeManager {

  public enum UpgradeType {
    FORCED,
    RECOMMENDED,
    NONE
  }

  /**
   * Holds the Context from the first getInstance call; the argument of later calls is ignored.
   */
  private static AppUpgradeManager instance;

  Context context;
  private int currentVersion;
  private int recommendedVersion;
  private int forcedVersion;
  private String upgradeMessage;

  public static synchronized AppUpgradeManager getInstance(Context context) {
    if (instance == null) {
      instance = new AppUpgradeManager(context);
    }
    return instance;
  }

  /**
   * Versions and message are read from preferences once, here. After that, the fields are kept in
   * sync by applyUpgradeData.
   */
  private AppUpgradeManager(Context context) {
    this.context = context;
    try {
      currentVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
      AppPreferences preferences = AppPreferences.getInstance(this.context);
      recommendedVersion = preferences.getInt("LAST_RECOMMENDED_UPDATE_KEY", 0);
      forcedVersion = preferences.getInt("LAST_FORCED_UPDATE_KEY", 0);
      upgradeMessage = preferences.getString("UPGRADE_MESSAGE", "");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores upgrade information to preferences.
   * @param data Upgrade information.
   */
  public void applyUpgradeData(AppUpgradeData data) {
    // The message is overwritten whatever the type, so the latest data's message is shown for both
    // forced and recommended prompts.
    upgradeMessage = data.message;
    AppPreferences.getInstance(context).setString("UPGRADE_MESSAGE", upgradeMessage);
    int version = data.version;
    Logger.logDebug("AppUpgradeManager", "setUpgradePreference : " + version);
    // Only the version for the given type changes; the other type keeps its stored value.
    switch (data.type) {
      case RECOMMENDED_UPGRADE:
        recommendedVersion = version;
        AppPreferences.getInstance(context).setInt("LAST_RECOMMENDED_UPDATE_KEY", version);
        Logger.logDebug("AppUpgradeManager", "setting preference : LAST_RECOMMENDED_UPDATE_KEY " + version);
        break;
      case FORCED_UPGRADE:
        forcedVersion = version;
        AppPreferences.getInstance(context).setInt("LAST_FORCED_UPDATE_KEY", version);
        Logger.logDebug("AppUpgradeManager", "setting preference : LAST_FORCED_UPDATE_KEY " + version);
        break;
    }
  }

  /**
   * Upgrade version from upgrade preference.
   * @return return version if known.
   */
  public int getUpgradeVersion() {
    // Stays 0 when the type is NONE.
    int upgradeVersion = 0;
    UpgradeType upgradeType = getUpgradeType();
    switch (upgradeType) {
      case FORCED:
        upgradeVersion = forcedVersion;
        break;
      case RECOMMENDED:
        upgradeVersion = recommendedVersion;
        break;
    }
    return upgradeVersion;
  }

  /**
   * Message for current upgrade dialog.
   *
   * @return the stored upgrade message, empty if none was stored.
   */
  public String getUpgradeMessage() {
    return upgradeMessage;
  }

  /**
   * Reads preferences to find if we can show upgrade popup on any screen.
   *
   * @return true for a forced upgrade, or for a recommended upgrade when the last popup
   * was shown more than 24 hours ago.
   */
  public boolean shouldShowUpgradePopup() {
    UpgradeType upgradeType = getUpgradeType();
    boolean shouldShow = false;
    switch (upgradeType) {
      case FORCED:
        shouldShow = true;
        break;
      case RECOMMENDED:
        // Defaults to 0 when nothing has been recorded, so the first check for a recommended
        // upgrade always shows.
        long lastShownTime = AppPreferences.getInstance(context).getLong("LAST_UPGRADE_POPUP_SHOWN_TIME_KEY", 0L);
        long currentTime = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long.
        long ONE_DAY = 24 * 60 * 60 * 1000;
        // Strictly greater: a popup shown exactly one day ago is not shown again yet.
        if ((currentTime - lastShownTime) > ONE_DAY) {
          shouldShow = true;
        }
        break;
      case NONE:
        break;
    }
    return shouldShow;
  }

  public UpgradeType getUpgradeType() {
    // Forced wins when both stored versions exceed the installed one. A stored version equal to
    // the installed one means no upgrade.
    if (forcedVersion > currentVersion) {
      return UpgradeType.FORCED;
    } else if (recommendedVersion > currentVersion) {
      return UpgradeType.RECOMMENDED;
    } else {
      return UpgradeType.NONE;
    }
  }

  /**
   * Static so the dialogs can record a display without an instance; writes the key read by
   * shouldShowUpgradePopup.
   */
  public static void recordPopupShown(Context context) {
    long now = System.currentTimeMillis();
    AppPreferences.getInstance(context).setLong("LAST_UPGRADE_POPUP_SHOWN_TIME_KEY", now);
  }
}
