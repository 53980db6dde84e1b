/*
 * Plain holder for one upgrade notice: whether it is recommended or forced, the target version
 * code, an optional message, and a debug toString.
 */
package com.alsavex.gallery.upgrade;

/**
 * Model class for Upgrade data.
 *
 */
public class AppUpgradeData {
  public UpgradeType type;
  public int version;
  public String message;

  public enum UpgradeType {
    RECOMMENDED_UPGRADE,
    FORCED_UPGRADE
  }

  @Override
  public String toString(){
    return "AppUpgradeData{" +
        "type=" + type +
        ", version=" + version +
        ", message='" + message + '\'' +
        '}';
  }
}
