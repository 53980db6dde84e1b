/*
 * Holds one feedback submission and fills in the app's package name at construction. @Keep stops
 * code shrinking from removing or renaming its fields.
 */
package com.alsavex.common.library.feedback;

import android.support.annotation.Keep;

import com.alsavex.common.library.CommonApplicationDelegate;

@Keep
public class FeedbackInfo {

  String email;
  int    numStars;
  String comment;
  String appPackageName;

  FeedbackInfo(String email, int numStars, String comment) {
    this.email = email;
    this.numStars = numStars;
    this.comment = comment;
    this.appPackageName = CommonApplicationDelegate.getContext().getPackageName();
  }
}
