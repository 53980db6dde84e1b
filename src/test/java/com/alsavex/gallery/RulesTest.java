/*
 * Checks four app rules against the real singletons under Robolectric: when the rating dialog may
 * appear, when an upgrade notice applies and pops up, which new-video notifications are posted,
 * and which experiment flags a user gets. Each test sets up a rule by writing the preferences or
 * data it reads, then calls the method that decides. Preferences and singletons keep their state
 * from one call to the next within a test, so later assertions depend on earlier writes, such as
 * the shown count left by the first successful rating prompt.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.database.DataUtility;
import com.alsavex.common.library.experiments.AdLayer;
import com.alsavex.common.library.experiments.DummyLayer1;
import com.alsavex.common.library.experiments.DummyLayer2;
import com.alsavex.common.library.experiments.ExperimentManager;
import com.alsavex.common.library.experiments.ExperimentsSpec;
import com.alsavex.common.library.experiments.SoundLayer;
import com.alsavex.common.library.feedback.FeedbackActivity;
import com.alsavex.common.library.feedback.RatingRequest;
import com.alsavex.gallery.upgrade.AppUpgradeData;
import com.alsavex.gallery.upgrade.AppUpgradeManager;

import junit.framework.AssertionFailedError;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Seconds in an hour; the helpers take ages in seconds, so callers multiply by 1000 where a
     * preference holds milliseconds.
     */
    private static final long HOUR = 3600;
    private static File root;

    @BeforeClass
    public static void videos() throws Exception {
        // The media folder starts empty; the notification test adds its videos one at a time.
        root = GalleryHost.mediaFolder();
    }

    @Test
    public void ratingIsAskedAfterTenMinutesOfUseAMinuteIntoWatchingEvery3DaysThenWeeklyAtMost10Times() {
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // 9 * 60 = 540 seconds since first launch, under the 600 seconds of ten minutes, so the
        // prompt is held back even though the last showing is long past.
        assertFalse(ask(activity, 9 * 60, 0, 1000 * HOUR, 61)); // still in day one
        assertFalse(ask(activity, 11 * 60, 0, 1000 * HOUR, 50)); // not yet a minute into watching
        assertTrue(ask(activity, 11 * 60, 0, 1000 * HOUR, 61));
        // A successful prompt records itself; ask overwrites this count again on its next call.
        assertEquals(1, AppPreferences.getInstance(null).getInt("RatingRequest.PREFS_KEY_RATING_DIALOG_SHOWN_COUNT", 0));
        // With 3 showings the gap is three days, 72 hours: 71 hours fails and 73 passes.
        assertFalse(ask(activity, 1000 * HOUR, 3, 71 * HOUR, 61));
        assertTrue(ask(activity, 1000 * HOUR, 3, 73 * HOUR, 61));
        assertFalse(ask(activity, 1000 * HOUR, 4, 73 * HOUR, 61)); // shown more than 3 times: weekly
        // 169 hours clears the 168-hour week.
        assertTrue(ask(activity, 1000 * HOUR, 4, 169 * HOUR, 61));
        assertTrue(ask(activity, 1000 * HOUR, 9, 169 * HOUR, 61));
        assertFalse(ask(activity, 1000 * HOUR, 10, 169 * HOUR, 61)); // 10 showings at most
        // Once the user has rated, no count or gap brings the prompt back.
        AppPreferences.getInstance(null).setBoolean("RatingRequest.PREFS_KEY_RATING_DIALOG_HAS_RATED", true);
        assertFalse(ask(activity, 1000 * HOUR, 0, 1000 * HOUR, 61));
    }

    @Test
    public void upgradeAppliesOnlyAboveThisVersionAndARecommendedOnePopsUpOncePerDay() {
        Application app = RuntimeEnvironment.getApplication();
        AppUpgradeManager upgrades = AppUpgradeManager.getInstance(app);
        upgrades.applyUpgradeData(upgrade(AppUpgradeData.UpgradeType.RECOMMENDED_UPGRADE, 104139)); // this version
        // An upgrade to the installed version leaves the type at NONE and shows no popup.
        assertEquals(AppUpgradeManager.UpgradeType.NONE, upgrades.getUpgradeType());
        assertFalse(upgrades.shouldShowUpgradePopup());
        // One version above is enough to make the upgrade recommended.
        upgrades.applyUpgradeData(upgrade(AppUpgradeData.UpgradeType.RECOMMENDED_UPGRADE, 104140));
        assertEquals(AppUpgradeManager.UpgradeType.RECOMMENDED, upgrades.getUpgradeType());
        assertTrue(upgrades.shouldShowUpgradePopup());
        // Recording the popup stamps the current time, so a recommended popup is held back until a
        // day passes.
        AppUpgradeManager.recordPopupShown(app);
        assertFalse(upgrades.shouldShowUpgradePopup());
        // Backdating the stamp by 25 hours, with HOUR * 1000 giving milliseconds, clears the
        // one-day wait.
        AppPreferences.getInstance(null).setLong("LAST_UPGRADE_POPUP_SHOWN_TIME_KEY", System.currentTimeMillis() - 25 * HOUR * 1000);
        assertTrue(upgrades.shouldShowUpgradePopup());
        upgrades.applyUpgradeData(upgrade(AppUpgradeData.UpgradeType.FORCED_UPGRADE, 104141));
        // The stamp is written again just before the check, so only the forced type can explain
        // the popup showing.
        AppUpgradeManager.recordPopupShown(app);
        assertEquals(AppUpgradeManager.UpgradeType.FORCED, upgrades.getUpgradeType());
        // The version reported is the one from the latest applied data.
        assertEquals(104141, upgrades.getUpgradeVersion());
        assertTrue(upgrades.shouldShowUpgradePopup()); // forced: every time
    }

    @Test
    public void newMediaIsNotifiedByTypeWithinTheLast36HoursOncePerVideo() throws Exception {
        // Waits for the app's initial scan so the scans below find only the files they add.
        GalleryHost.awaitScan();
        scan("Movies/d.mp4", 1); // device videos: at once
        assertEquals("You have 1 recent video. Tap to watch.", text("DEVICE"));
        // 37 * 60 minutes is 37 hours, past the 36-hour window.
        scan("DCIM/Camera/old.mp4", 37 * 60); // camera videos older than 36 hours are not recent
        assertNull(text("CAMERA"));
        // An hour old is within the window, so a camera notification is posted.
        scan("DCIM/Camera/a.mp4", 60);
        assertEquals("You have 1 recent Camera video. Tap to watch.", text("CAMERA"));
        scan("DCIM/Camera/b.mp4", 50); // taken before the last notification: not notified again
        assertEquals("You have 1 recent Camera video. Tap to watch.", text("CAMERA"));
    }

    @Test
    public void experimentsApplyInTheirVersionRangesToOneBucketRangeOfUsers() throws Exception {
        // Each layer maps to a list of experiments, each with a version range and a bucket range;
        // flags_json is a JSON string inside the JSON, so its quotes are escaped twice.
        apply("{\"3\":[" + experiment(1, 0, 104139, 0, 1000, "{\\\"sa\\\":true}") + "],"
                + "\"4\":[" + experiment(2, 0, 104138, 0, 1000, "{\\\"so\\\":true}") + "],"
                + "\"2\":[" + experiment(3, 104139, 104139, 0, 0, "{\\\"dummy_bool_flag\\\":true}") + "],"
                + "\"1\":[" + experiment(4, 0, 104139, 0, 500, "{\\\"dummy_int_flag\\\":4}") + ","
                + experiment(5, 0, 104139, 500, 1000, "{\\\"dummy_int_flag\\\":5}") + "]}");
        ExperimentManager experiments = ExperimentManager.getInstance();
        // Layer 3's experiment covers versions up to 104139 and buckets 0 to 1000, so its flag is
        // set.
        assertTrue(((AdLayer) experiments.getLayer(3)).flags.sa);
        assertFalse(((SoundLayer) experiments.getLayer(4)).flags.so); // version above the range
        assertFalse(((DummyLayer2) experiments.getLayer(2)).flags.dummy_bool_flag); // no bucket
        DummyLayer1 layer1 = (DummyLayer1) experiments.getLayer(1); // the two halves: each user is in one
        // Experiments 4 and 5 set dummy_int_flag to their own id, so whichever half holds the
        // user's bucket, the flag equals the active experiment's id.
        assertEquals(layer1.activeExperimentId, layer1.flags.dummy_int_flag);
        // Only junit.framework's AssertionFailedError is caught, the error the test expects from
        // applying the spec; fail throws a plain AssertionError, so a missing check still fails
        // the test.
        try {
            // Experiments 6 and 7 both cover buckets 0 to 1000, so every user would fall in both.
            apply("{\"1\":[" + experiment(6, 0, 104139, 0, 1000, "{}") + "," + experiment(7, 0, 104139, 0, 1000, "{}") + "]}");
            fail("two experiments active in one layer");
        } catch (AssertionFailedError expected) {
        }
    }

    /**
     * Sets first launch, shown count and last showing relative to now, then asks RatingRequest
     * whether to show the dialog, with watching having started watching seconds ago. All ages are
     * in seconds; first launch is stored in milliseconds.
     */
    private static boolean ask(Activity activity, long firstLaunchAgo, int shown, long lastShownAgo, long watching) {
        long now = System.currentTimeMillis() / 1000;
        AppPreferences prefs = AppPreferences.getInstance(null);
        prefs.setLong("VideoListActivity.PREFS_KEY_APP_FIRST_LAUNCH_MS", (now - firstLaunchAgo) * 1000);
        prefs.setInt("RatingRequest.PREFS_KEY_RATING_DIALOG_SHOWN_COUNT", shown);
        prefs.setLong("RatingRequest.PREFS_KEY_RATING_DIALOG_LAST_SHOWN_SECS ", now - lastShownAgo);
        return RatingRequest.getInstance().maybeShowRatingRequestDialog(false, activity, now - watching, null);
    }

    private static AppUpgradeData upgrade(AppUpgradeData.UpgradeType type, int version) {
        AppUpgradeData data = new AppUpgradeData();
        data.type = type;
        data.version = version;
        data.message = "";
        return data;
    }

    /**
     * Adds the file, backdates its modification time, and runs the incremental media scan that
     * posts notifications.
     */
    private static void scan(String path, int minutesAgo) throws IOException {
        // 60000L keeps the product a long, so large minute counts do not overflow int.
        GalleryHost.addVideo(root, path).setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        DataUtility.scanNewVideosFromMediaStore(RuntimeEnvironment.getApplication());
    }

    private static String text(String tag) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under the tag with id 5; null when none was posted.
        Notification notification = shadowOf(manager).getNotification(tag, 5);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Builds one experiment's JSON with a single bucket range.
     */
    private static String experiment(int id, int minVersion, int maxVersion, int lower, int upper, String flags) {
        return "{\"experiment_id\":" + id + ",\"min_version_code\":" + minVersion + ",\"max_version_code\":" + maxVersion
                + ",\"bucket_ranges\":[{\"lower\":" + lower + ",\"upper\":" + upper + "}],\"flags_json\":\"" + flags + "\"}";
    }

    private static void apply(String layers) throws Exception {
        // Wraps the layers map in a spec and parses it with the app's own mapper, so field names
        // must match ExperimentsSpec.
        ExperimentsSpec spec = JsonMapper.getMapper().readValue("{\"layer_to_experiments_map\":" + layers + "}", ExperimentsSpec.class);
        // Calls applyExperimentsSpec by name through reflection, so renaming that method breaks
        // this only at run time.
        ReflectionHelpers.callInstanceMethod(ExperimentManager.getInstance(), "applyExperimentsSpec",
                ReflectionHelpers.ClassParameter.from(ExperimentsSpec.class, spec));
    }
}
