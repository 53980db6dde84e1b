/*
 * Checks two feedback paths of the main screen under Robolectric: the feedback form opened from
 * the menu, and the rating request shown on back. The first test runs an AwsServer that writes
 * received items as JSON lines to a temp file. It fills and submits the form, waits on that file
 * because the sending runs on another thread, then parses the single line to check the table,
 * identity and nested info JSON. The second test forces the rating rules open through a stored
 * first-launch time and a private field, then walks the dialog's star and button choices and the
 * intents they start.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.feedback.FeedbackActivity;
import com.alsavex.common.library.feedback.RatingRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.AwsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @BeforeClass
    public static void videos() throws Exception {
        // The folder is created once, before any test; its contents are not checked in this class.
        GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "Movies/b.mp4");
    }

    @Test
    public void feedbackFromTheMenuIsRefusedEmptyThenThanksClosesAndEndsAsOneItemOfTheTable() throws Exception {
        // A fresh temp directory on each run, so items.jsonl exists only once the server has
        // written to it, which the wait below relies on.
        File items = new File(Files.createTempDirectory("aws").toFile(), "items.jsonl");
        AwsServer aws = AwsServer.start(items);
        try {
            Activity main = GalleryHost.startApp(30000);
            shadowOf(main).clickMenuItem(R.id.action_send_feedback);
            Activity feedback = GalleryHost.start(shadowOf(main).getNextStartedActivity());
            View submit = feedback.findViewById(R.id.feedback_submit_button);
            // Submitting with no rating and no comment is refused with a toast and leaves the form
            // open.
            submit.performClick();
            assertEquals("Please give rating or enter comment", ShadowToast.getTextOfLatestToast());
            assertFalse(feedback.isFinishing());

            ((RatingBar) feedback.findViewById(R.id.feedback_star_rating)).setRating(4);
            ((EditText) feedback.findViewById(R.id.feedback_comment_input)).setText("Plays everything");
            ((EditText) feedback.findViewById(R.id.feedback_email_input)).setText("user@example.com");
            ((Toolbar) feedback.findViewById(R.id.feedback_toolbar)).getMenu().performIdentifierAction(R.id.feedback_done, 0);
            // The toolbar's done item submits a filled form: it thanks the user and finishes the
            // activity.
            assertEquals("Thank you for your valuable feedback.", ShadowToast.getTextOfLatestToast());
            assertTrue(feedback.isFinishing());

            // Waits up to 30 s for the first write. The extra half second lets any second write
            // land, so that the one-line check can catch it.
            long end = System.currentTimeMillis() + 30000;
            while (!items.exists() && System.currentTimeMillis() < end) Thread.sleep(100); // FeedbackSender's own thread
            Thread.sleep(500);
            List<String> lines = Files.readAllLines(items.toPath());
            // The lines themselves are the failure message, so a wrong count shows what was sent.
            assertEquals(lines.toString(), 1, lines.size());
            JsonNode item = new ObjectMapper().readTree(lines.get(0));
            assertEquals("Feedback", item.path("TableName").asText());
            // Each attribute is an object holding its string under "S"; only the identity's prefix
            // is fixed, so only that is checked.
            assertTrue(item.path("Item").path("cognito_id").path("S").asText().startsWith("us-east-1:"));
            // info is itself JSON inside a string, so it is parsed a second time to reach comment,
            // numStars and email.
            JsonNode info = new ObjectMapper().readTree(item.path("Item").path("info").path("S").asText());
            assertEquals("Plays everything", info.path("comment").asText());
            assertEquals(4, info.path("numStars").asInt());
            assertEquals("user@example.com", info.path("email").asText());
        } finally {
            aws.stop();
        }
    }

    @Test
    public void backFromTheMainScreenAsksForARatingWhenItsRulesAllow() throws Exception {
        Activity main = GalleryHost.startApp(30000);
        long now = System.currentTimeMillis();
        // Both rules are forced open. The first launch is set 11 minutes back in milliseconds, and
        // the private ratingRequestTime is set 61 seconds back in seconds, as now / 1000 shows.
        AppPreferences.getInstance(null).setLong("VideoListActivity.PREFS_KEY_APP_FIRST_LAUNCH_MS", now - 11 * 60000);
        ReflectionHelpers.setField(main, "ratingRequestTime", now / 1000 - 61); // a minute spent watching
        // With the rules met, back shows the dialog instead of finishing the activity.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());

        click(dialog, R.id.star_3);
        // Below five stars the positive button is hidden, leaving the negative one to lead to the
        // feedback form.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_positive).getVisibility());
        click(dialog, R.id.button_negative); // fewer than 5 stars: feedback
        assertFalse(dialog.isShowing());
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The key must match the sender's key exactly, trailing space included; it carries the 3
        // selected stars to the form.
        assertEquals(3, feedback.getIntExtra("INTENT_NUM_SELECTED_STARS_PARAM_KEY ", 0));

        // Reopened directly with "Menu" as its source, skipping the back-press rules, to reach the
        // other buttons.
        RatingRequest.getInstance().showRatingRequestDialog(main, "Menu", 0, null);
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.star_2);
        click(dialog, R.id.button_neutral); // remind later
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        RatingRequest.getInstance().showRatingRequestDialog(main, "Menu", 0, null);
        dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.star_5);
        assertEquals(View.GONE, dialog.findViewById(R.id.button_negative).getVisibility());
        click(dialog, R.id.button_positive); // 5 stars: the Play Store
        // With five stars the negative button is hidden, and the positive one starts a market:
        // link for the app's package.
        assertEquals("market://details?id=com.alsavex.gallery", shadowOf(main).getNextStartedActivity().getDataString());

        main.onBackPressed(); // feedback given: no more requests
        assertTrue(main.isFinishing());
    }

    /**
     * Clicks the dialog's view with the given id; an id that is not in the dialog makes
     * findViewById return null, and the test throws.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }
}
