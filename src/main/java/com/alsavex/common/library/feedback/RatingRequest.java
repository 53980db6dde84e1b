/*
 * Decides when to ask the user to rate the app, and shows the rating dialog.
 * maybeShowRatingRequestDialog checks throttling state kept in AppPreferences: the first launch
 * time, the dialog count, the last shown time, and whether the user already rated or gave
 * feedback. Only when every check passes does it record the showing and call
 * showRatingRequestDialog. In the dialog, the action buttons stay hidden until a star is picked.
 * Five stars offer the store page and fewer offer the feedback screen, with remind later offered
 * in both cases. Choosing the store or the feedback screen sets a flag that stops all later
 * automatic prompts.
 */
package com.alsavex.common.library.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RatingRequest {

    // Minimum time since the first app launch before any rating request is shown.
    private static final long MIN_TIME_SINCE_APP_FIRST_LAUNCH_SECS =  10 * 60 ;

    // Minimum time between dialogs.
    private static final long MIN_TIME_BETWEEN_DIALOG_SECS = 72 * 60 * 60;

    // Minimum time between dialogs AFTER a dialog has been shown more than 3 times.
    private static final long MIN_TIME_BETWEEN_DIALOG_HIGHER_SECS = 168 * 60 * 60;

    // How long to wait after a good action started before a dialog may be shown.
    private static final long MIN_TIME_SPENT_SINCE_GOOD_ACTION_START_SECS = 60;

    // Max times to show a rating dialog
    private static final int  MAX_SHOWN_COUNT  = 10;
    private static final int  HIGH_SHOWN_COUNT = 3;

    private static final String TAG = RatingRequest.class.getSimpleName();

    /**
     * The first launch time is kept in epoch milliseconds, unlike the dialog timestamp, which is
     * kept in seconds. Readers must divide by 1000 before comparing the two.
     */
    private static final String PREFS_KEY_APP_FIRST_LAUNCH_MS =
            "VideoListActivity.PREFS_KEY_APP_FIRST_LAUNCH_MS";
    private static final String PREFS_KEY_RATING_DIALOG_SHOWN_COUNT =
            "RatingRequest.PREFS_KEY_RATING_DIALOG_SHOWN_COUNT";
    private static final String PREFS_KEY_RATING_DIALOG_LAST_SHOWN_SECS =
            "RatingRequest.PREFS_KEY_RATING_DIALOG_LAST_SHOWN_SECS ";
    private static final String PREFS_KEY_RATING_DIALOG_GAVE_FEEDBACK =
            "RatingRequest.PREFS_KEY_RATING_DIALOG_GAVE_FEEDBACK";
    private static final String PREFS_KEY_RATING_DIALOG_HAS_RATED =
            "RatingRequest.PREFS_KEY_RATING_DIALOG_HAS_RATED";

    /**
     * The instance has no fields of its own; all state lives in AppPreferences, so every instance
     * sees the same values.
     */
    private static RatingRequest sInstance;

    // First time app launch
    private static long getAppFirstLaunchMs() {
        // Returns 0 when no first launch has been recorded.
        return AppPreferences.getInstance(null).getLong(PREFS_KEY_APP_FIRST_LAUNCH_MS, 0L);
    }

    // First time app launch
    public static void setAppFirstLaunchMs() {
        // Only the first call stores a time. Later calls see a positive value and leave it
        // unchanged, so calling this on every launch is harmless.
        if (getAppFirstLaunchMs() <= 0) {
            AppPreferences.getInstance(null).setLong(
                PREFS_KEY_APP_FIRST_LAUNCH_MS, System.currentTimeMillis());
        }
    }

    // Count for how many rating dialogs we have shown
    private int getRatingDialogShownCount() {
        return AppPreferences.getInstance(null).getInt(PREFS_KEY_RATING_DIALOG_SHOWN_COUNT, 0);
    }

    private void setRatingDialogShownCount(int count) {
        AppPreferences.getInstance(null).setInt(PREFS_KEY_RATING_DIALOG_SHOWN_COUNT, count);
    }

    private long getRatingDialogLastShownSecs() {
        return AppPreferences.getInstance(null).getLong(PREFS_KEY_RATING_DIALOG_LAST_SHOWN_SECS, 0L);
    }

    private void setRatingDialogLastShownSecs(long timeSecs) {
        AppPreferences.getInstance(null).setLong(
                PREFS_KEY_RATING_DIALOG_LAST_SHOWN_SECS, timeSecs);
    }

    private boolean getRatingDialogGaveFeedback() {
        return AppPreferences.getInstance(null).getBoolean(
                PREFS_KEY_RATING_DIALOG_GAVE_FEEDBACK, false);
    }

    private void setRatingDialogGaveFeedback(boolean gaveFeedback) {
        AppPreferences.getInstance(null).setBoolean(
                PREFS_KEY_RATING_DIALOG_GAVE_FEEDBACK, gaveFeedback);
    }

    private boolean getRatingDialogHasRated() {
        return AppPreferences.getInstance(null).getBoolean(PREFS_KEY_RATING_DIALOG_HAS_RATED, false);
    }

    private void setRatingDialogHasRated(boolean hasRated) {
        AppPreferences.getInstance(null).setBoolean(PREFS_KEY_RATING_DIALOG_HAS_RATED, hasRated);
    }

    public static RatingRequest getInstance() {
        if (sInstance == null) {
            sInstance = new RatingRequest();
        }
        return sInstance;
    }

    // We might not show rating dialog if not enough time has passed since last dialog
    //  (or since the last good action).
    public boolean maybeShowRatingRequestDialog(boolean forceShow, Context context,
            long goodActionStartTimeSecs, DialogInterface.OnDismissListener onDismissListener) {
        long currentTimeSecs;
        // A forced show passes the source "Menu" and bypasses every check. It does not update the
        // shown count or the last shown time, so it does not delay the next automatic prompt.
        if (forceShow) {
            showRatingRequestDialog(context, "Menu", 0, onDismissListener);
            return true;
        } else {
            currentTimeSecs = System.currentTimeMillis() / 1000L;
            // Requires at least 600 s (10 minutes) since the first launch. If no launch time was
            // stored, 0 is used, the difference equals the whole epoch time, and this check
            // passes.
            if (currentTimeSecs - getAppFirstLaunchMs()/1000L < MIN_TIME_SINCE_APP_FIRST_LAUNCH_SECS) {
                Logger.logVerbose(TAG, "Skip. User is still in day one.");
                return false;
            }

            if (getRatingDialogGaveFeedback()) {
                Logger.logVerbose(TAG, "Skip. User already gave feedback.");
                return false;
            }

            if (getRatingDialogHasRated()) {
                Logger.logVerbose(TAG, "Skip. User already rated us.");
                return false;
            }

            final int shownCount = getRatingDialogShownCount();
            Logger.logVerbose(TAG, "shownCount: " + shownCount);

            // After 10 automatic showings, no more are offered.
            if (shownCount >= MAX_SHOWN_COUNT) {
                Logger.logVerbose(TAG, "Skip. shownCount is > MAX_SHOWN_COUNT");
                return false;
            } else {
                // goodActionStartTimeSecs is in epoch seconds and is supplied by the caller. For
                // example, an action that started 45 s ago gives 45 < 60, so the dialog is
                // skipped.
                long timeSpentSinceGoodActionStartSecs = currentTimeSecs - goodActionStartTimeSecs;

                Logger.logVerbose(TAG, "currentTimeSecs: " + currentTimeSecs +
                        ", goodActionStartTimeSecs: " + goodActionStartTimeSecs +
                        ", timeSpentSinceGoodActionStartSecs: " + timeSpentSinceGoodActionStartSecs);

                if (timeSpentSinceGoodActionStartSecs < MIN_TIME_SPENT_SINCE_GOOD_ACTION_START_SECS) {
                    Logger.logVerbose(TAG, "Skip. timeSpentSinceGoodActionStartSecs "
                            + "< MIN_TIME_SPENT_SINCE_GOOD_ACTION_START_SECS");
                    return false;
                }

                final long lastShownSecs = getRatingDialogLastShownSecs();
                // When no dialog has been shown yet, the stored value is 0, so the difference is
                // huge and both spacing checks pass.
                final long timeDiffSinceLastShownSecs = currentTimeSecs - lastShownSecs;
                Logger.logVerbose(TAG, "lastShownSecs: " + lastShownSecs +
                        ", timeDiffSinceLastShownSecs: " + timeDiffSinceLastShownSecs);
                // At least 72 hours (259200 s) must pass between automatic dialogs.
                if (timeDiffSinceLastShownSecs < MIN_TIME_BETWEEN_DIALOG_SECS) {
                    Logger.logVerbose(TAG, "Skip. timeDiffSinceLastShownSecs "
                            + "< MIN_TIME_BETWEEN_DIALOG_SECS");
                    return false;
                }

                // Once more than 3 dialogs have been shown, the spacing rises to 168 hours (604800
                // s) for the 5th and later showings. For example, shownCount 4 with 100 hours
                // since the last dialog passes the 72-hour check but is skipped here.
                if (shownCount > HIGH_SHOWN_COUNT
                        && timeDiffSinceLastShownSecs < MIN_TIME_BETWEEN_DIALOG_HIGHER_SECS) {
                    Logger.logVerbose(TAG, "Skip. shownCount > HIGH_SHOWN_COUNT "
                            + "&& timeDiffSinceLastShownSecs < MIN_TIME_BETWEEN_DIALOG_HIGHER_SECS");
                    return false;
                }

                Logger.logVerbose(TAG, "Will show rating request alert. shownCount " + shownCount +
                        " timeDiffSinceLastShownSecs " + timeDiffSinceLastShownSecs);
                // The stored count and time are updated before the dialog appears, whatever the
                // user then chooses.
                int newCount = shownCount + 1;
                setRatingDialogShownCount(newCount);
                setRatingDialogLastShownSecs(currentTimeSecs);
                // Automatic showings pass an empty source, so their tracker category is just
                // "Rate" rather than "RateMenu".
                showRatingRequestDialog(context, "", newCount, onDismissListener);
                return true;
            }
        }
    }

    public void showRatingRequestDialog(final Context context, final String sourceOfTheDialogCall,
            final int shownCount, DialogInterface.OnDismissListener onDismissListener) {
        View ratingDialogView = View.inflate(context, R.layout.rating_request_view, null);
        final View positive = ratingDialogView.findViewById(R.id.button_positive);
        final View negative = ratingDialogView.findViewById(R.id.button_negative);
        final View neutral = ratingDialogView.findViewById(R.id.button_neutral);
        // All three buttons start hidden and stay hidden until a star click changes their
        // visibility, as handleStarClicked does. This means no choice can be made before a rating.
        positive.setVisibility(View.GONE);
        negative.setVisibility(View.GONE);
        neutral.setVisibility(View.GONE);
        final RatingStarsView stars = (RatingStarsView) ratingDialogView.findViewById(R.id.rating_stars_view);
        stars.setOnStarClickedListener(
                RatingSelectionListener.create(stars, sourceOfTheDialogCall, positive, negative, neutral));

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(ratingDialogView).create();
        // The caller's dismiss listener runs whenever the dialog closes, including after each
        // handler below calls dismiss.
        dialog.setOnDismissListener(onDismissListener);

        positive.setOnClickListener(RatingRequestButtonListener
                .create(this, dialog, sourceOfTheDialogCall, shownCount, context));

        negative.setOnClickListener(RatingRequestSubmitListener
            .create(this, dialog, shownCount, stars, sourceOfTheDialogCall, context));

        neutral.setOnClickListener(RatingRequestDismissListener
            .create(dialog, shownCount, stars, sourceOfTheDialogCall));

        dialog.show();

        // The event is tracked after the dialog is shown; its category is "Rate" plus the source.
        CommonApplicationDelegate.getTracker().trackEvent("Rate" + sourceOfTheDialogCall, "DialogShow");
    }

    static void handleStarClicked(RatingStarsView stars, String sourceOfTheDialogCall,
            View positive, View negative, View neutral, int starPosition) {
        int numSelectedStars = stars.getNumSelectedStars();
        Logger.logVerbose(TAG, "OnStarClickedListener. starPosition: " + starPosition +
                ", numSelectedStars: " + numSelectedStars);
        CommonApplicationDelegate.getTracker().trackEvent("Rate" + sourceOfTheDialogCall, "StarClicked", numSelectedStars);

        // Exactly 5 stars shows the positive and neutral buttons. From 1 to 4 stars shows the
        // negative and neutral buttons instead.
        if (numSelectedStars == 5) {
            // app rating 5, go to playstore
            positive.setVisibility(View.VISIBLE);
            negative.setVisibility(View.GONE);
            neutral.setVisibility(View.VISIBLE);
        } else {
            // app rating less than 5, go to feedback screen
            positive.setVisibility(View.GONE);
            negative.setVisibility(View.VISIBLE);
            neutral.setVisibility(View.VISIBLE);
        }
    }

    // Clicked on yes button -> open play store.
    final void handlePositiveClick(AlertDialog dialog, String sourceOfTheDialogCall, int shownCount, Context context, View v) {
        dialog.dismiss();
        CommonApplicationDelegate.getTracker().trackEvent("Rate" + sourceOfTheDialogCall, "DialogYes", shownCount);

        launchPlayStoreForRating(context);
    }

    // Clicked on Give feedback button -> track the result and close.
    final void handleFeedbackClick(AlertDialog dialog, int shownCount, RatingStarsView stars, String sourceOfTheDialogCall, Context context, View v) {
        dialog.dismiss();
        // A raw map of long values. The star count is read from the view again at click time,
        // giving for example {shownCount=2, numStars=3}.
        Map detailsMap = new HashMap<>(2);
        detailsMap.put("shownCount", (long) shownCount);
        detailsMap.put("numStars", (long) stars.getNumSelectedStars());
        CommonApplicationDelegate.getTracker().trackEvent("Rate" + sourceOfTheDialogCall, "DialogGiveFeedback", Collections.emptyMap(), detailsMap);
        // The flag is set before the feedback screen opens, so automatic prompts stop even if the
        // user backs out without submitting.
        setRatingDialogGaveFeedback(true);

        // Start new sub activity and pass over the selected number of stars the user pressed.
        Intent startAppIntent = new Intent(context, FeedbackActivity.class);
        startAppIntent.putExtra("INTENT_NUM_SELECTED_STARS_PARAM_KEY ",
                stars.getNumSelectedStars());
        context.startActivity(startAppIntent);
    }

    // Clicked on remind me later button -> track the result and close.
    static void handleRemindLaterClick(AlertDialog dialog, int shownCount, RatingStarsView stars, String sourceOfTheDialogCall, View v) {
        // Writes nothing to AppPreferences, so the next automatic prompt still follows the normal
        // spacing rules.
        dialog.dismiss();
        Map detailsMap = new HashMap<>(2);
        detailsMap.put("shownCount", (long) shownCount);
        detailsMap.put("numStars", (long) stars.getNumSelectedStars());
        CommonApplicationDelegate.getTracker().trackEvent("Rate" + sourceOfTheDialogCall, "DialogRemindLater", Collections.emptyMap(), detailsMap);
    }

    public void launchPlayStoreForRating(Context context) {
        // The flag is set before the launch, so automatic prompts stop even if the store never
        // opens or the user leaves without rating.
        setRatingDialogHasRated(true);
        String packageName = context.getPackageName();
        try {
            // Tries the store app's market scheme first. If no activity handles it, the code falls
            // back to the web store page for the same package. If that launch also fails, its
            // exception propagates to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
