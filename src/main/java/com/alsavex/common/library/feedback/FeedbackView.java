/*
 * Feedback form made of a star rating, a comment field, an email field, a submit button and a
 * toolbar done item. Both the button and the menu item lead to submitFeedback. That method
 * validates the input, passes it to FeedbackSender, records a tracker event, shows a toast and
 * notifies the OnDoneListener. The owner calls setParentActivity, setOnDoneListener and
 * setStarRating after construction. Without a listener, the view stays on screen after a
 * successful submit.
 */
package com.alsavex.common.library.feedback;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.R;

public class FeedbackView extends LinearLayout {

  private Toolbar      toolbar;
  private RatingBar    starRating;
  private EditText     commentInput;
  private EditText     emailInput;
  private Button       submitButton;
  private Activity     parentActivity;
  private OnDoneListener doneListener;
  private MenuItem doneMenuItem;

  public FeedbackView(Context context) {
    super(context);
    initViews();
  }

  public FeedbackView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public FeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  public void setOnDoneListener(OnDoneListener doneListener) {
    this.doneListener = doneListener;
  }

  public void setParentActivity(Activity parentActivity) {
    this.parentActivity = parentActivity;
    // ADJUST_PAN pans the window so the focused text field stays visible above the keyboard,
    // instead of resizing the layout.
    this.parentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  public void setStarRating(int numStars) {
    this.starRating.setRating(numStars);
  }

  public interface OnDoneListener {
    void onDone();
  }

  private void initViews() {
    // Inflates feedback_view into this layout, so the findViewById calls below search its
    // children. Every constructor runs this, so the child views exist before any setter is called.
    inflate(getContext(), R.layout.feedback_view, FeedbackView.this);
    this.setOrientation(VERTICAL);
    this.setFocusable(true);
    this.setFocusableInTouchMode(true);

    toolbar = (Toolbar) this.findViewById(R.id.feedback_toolbar);
    starRating = (RatingBar) this.findViewById(R.id.feedback_star_rating);
    commentInput = (EditText) this.findViewById(R.id.feedback_comment_input);
    emailInput = (EditText) this.findViewById(R.id.feedback_email_input);
    submitButton = (Button) findViewById(R.id.feedback_submit_button);

    setupToolbar();

    submitButton.setOnClickListener(FeedbackViewClickListener.create(this));
  }

  void onSubmitClicked(View v) {
    submitFeedback();
  }

  private void setupToolbar() {
    toolbar.setTitle("Send Feedback");
    toolbar.inflateMenu(R.menu.feedback_menu);
    doneMenuItem = toolbar.getMenu().findItem(R.id.feedback_done);
    doneMenuItem.setOnMenuItemClickListener(FeedbackMenuItemListener.create(this));
  }

  boolean onDoneMenuItem(MenuItem item) {
    submitFeedback();
    return true;
  }

  private void submitFeedback() {
    // The cast truncates a fractional rating; for example, 3.5 becomes 3.
    int numStars = (int) starRating.getRating();
    String comment = commentInput.getText().toString();
    String email = emailInput.getText().toString();

    Logger.logVerbose("FeedbackView", "onDone. rating: " + numStars + ", comments: " + comment + ", email: " + email);

    // A submission is refused only when it has neither stars nor a comment. The email is optional
    // and may be empty.
    if (comment.isEmpty() && numStars == 0) {
      Toast.makeText(getContext(), "Please give rating or enter comment", Toast.LENGTH_SHORT).show();
    } else {
      new FeedbackSender().saveFeedback(email, numStars, comment);
      CommonApplicationDelegate.getTracker().trackEvent("Feedback", "Given");
      Toast.makeText(getContext(), "Thank you for your valuable feedback.", Toast.LENGTH_SHORT).show();
      if (doneListener != null) {
        doneListener.onDone();
      }
    }
  }
}
