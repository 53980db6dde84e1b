/*
 * Hosts the feedback form. It reads the star count picked in the rating dialog from the launching
 * intent and hands it to the FeedbackView. It also wires the view so that a successful submit
 * finishes this activity. The lifecycle overrides only log.
 */
package com.alsavex.common.library.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.R;

public class FeedbackActivity extends AppCompatActivity {

  private static final String TAG = "FeedbackActivity";

  @Override protected void onCreate(Bundle savedInstanceState) {
    Logger.logDebug(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedback_activity);
    int numSelectedStars = 0;
    Intent intent = getIntent();
    if (intent != null) {
      // This key, trailing space included, must match the one RatingRequest.handleFeedbackClick
      // writes. Without the extra, the form starts with 0 stars.
      numSelectedStars = intent.getIntExtra("INTENT_NUM_SELECTED_STARS_PARAM_KEY ", 0);
    }
    FeedbackView feedbackView = (FeedbackView) findViewById(R.id.feedback_view_root);
    feedbackView.setParentActivity(this);
    feedbackView.setOnDoneListener(FinishOnDoneListener.create(this));
    feedbackView.setStarRating(numSelectedStars);
    CommonApplicationDelegate.getTracker().trackEvent("Feedback", "activityStarted");
  }

  @Override protected void onPause() {
    Logger.logDebug(TAG, "onPause");
    super.onPause();
  }

  @Override protected void onResume() {
    Logger.logDebug(TAG, "onResume");
    super.onResume();
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    Logger.logDebug(TAG, "onRestore");
    super.onRestoreInstanceState(savedInstanceState);
  }
}
