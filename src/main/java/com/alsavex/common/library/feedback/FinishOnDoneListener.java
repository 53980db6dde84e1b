/*
 * Closes the given FeedbackActivity when its FeedbackView reports a completed submission; create
 * is the only way to build one.
 */
package com.alsavex.common.library.feedback;

final class FinishOnDoneListener implements FeedbackView.OnDoneListener {

  private final FeedbackActivity activity;

  private FinishOnDoneListener(FeedbackActivity activity) {
    this.activity = activity;
  }

  public static FeedbackView.OnDoneListener create(FeedbackActivity activity) {
    return new FinishOnDoneListener(activity);
  }

  @Override public void onDone() {
    activity.finish();
  }
}
