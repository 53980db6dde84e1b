/*
 * Checks VideoCardView's happy-view rule by setting the remaining time on a progress listener and
 * asking hasWatchedEnough. Robolectric supplies an Activity so that the card can be built.
 */
package com.alsavex.common.library.video;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rule the card's statistics rest on: the happy-view threshold. */
@RunWith(RobolectricTestRunner.class)
public class VideoCardRulesTest {

    @Test
    public void aHappyViewNeedsOver5sAndOver80PercentOrOver20s() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCardView card = new VideoCardView(activity);
        // At 10 s, 8.0 s watched is exactly 80% and fails, while 8.1 s passes, so the bound is
        // strict.
        assertFalse(watched(card, 10000, 8000));
        assertTrue(watched(card, 10000, 8100));
        assertFalse(watched(card, 4000, 3900));   // too short for a happy view
        // At 60 s, 20 s is a third and not over 20 s; 20.1 s passes through the 20 s rule.
        assertFalse(watched(card, 60000, 20000));
        assertTrue(watched(card, 60000, 20100));
    }

    private static boolean watched(VideoCardView card, int duration, int elapsed) {
        VideoCardView.PlaybackProgressListener clock = card.new PlaybackProgressListener(duration);
        // timeLeft is the remaining time in ms, so elapsed equals duration minus timeLeft.
        clock.timeLeft = duration - elapsed;
        return clock.hasWatchedEnough();
    }
}
