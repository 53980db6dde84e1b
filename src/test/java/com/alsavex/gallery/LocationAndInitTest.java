/*
 * Checks two start-up behaviours against a media folder of two videos, made once for the class.
 * First, the main screen stores the device location in preferences and replaces it when a newer
 * fix arrives. Second, pending init scripts run only once for a given stored version. Each test
 * starts the app through GalleryHost and then polls preferences or the sticky scan events, idling
 * the main looper between polls.
 */
package com.alsavex.gallery;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.gallery.init.InitManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationAndInitTest {
    /**
     * Set once for the class; runScripts adds videos to this folder.
     */
    private static File root;

    @BeforeClass
    public static void videos() throws Exception {
        root = GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "Movies/b.mp4");
    }

    @Test
    public void mainScreenKeepsTheFusedLocationAndRefreshesAStaleOne() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is set before the app starts, so the main screen finds it as soon as it opens.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 20));
        GalleryHost.startApp(30000);
        awaitKept("48.85");
        shadowOf(manager).simulateLocation(fix(52.52, 0)); // the refresh a stale (20 minutes old) fix asked for
        awaitKept("52.52");
        // The in-memory handler is checked as well as the preference, to within 1e-9 degrees.
        assertEquals(52.52, LocationHandler.getInstance().getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void initScriptsRunOncePerVersion() throws Exception {
        GalleryHost.startApp(30000); // a first install runs no script
        AppPreferences prefs = AppPreferences.getInstance(null);
        assertEquals(104139, prefs.getInt("LAST_SCRIPT_RUN_VERSION", 0));

        prefs.setInt("LAST_SCRIPT_RUN_VERSION", 103206); // as after an upgrade from 1.3.206: the 104137 script runs
        // The result is true only if the script triggered a scan, because the video was added just
        // before the script ran.
        assertTrue(runScripts("Movies/new.mp4"));
        assertEquals(104137, prefs.getInt("LAST_SCRIPT_RUN_VERSION", 0));
        assertFalse(runScripts("Movies/newer.mp4")); // and only once
    }

    /** Runs the pending scripts as the next start would and tells whether a video added before was stored. */
    private static boolean runScripts(String video) throws Exception {
        String path = GalleryHost.addVideo(root, video).getAbsolutePath();
        // awaitScan needs both sticky events. Dropping EmptyStateHolder makes it wait for the scan
        // these scripts start, instead of returning at once on the earlier start's event.
        EventBus.getDefault().removeStickyEvent(Payloads.EmptyStateHolder.class);
        InitManager.getInstance().runPendingScripts();
        GalleryHost.awaitScan();
        // The lookup by absolute path finds the video only if a scan stored it after it was added.
        return !VideoInfoStore.getInstance(null).searchDocumentsFromPath(path).isEmpty();
    }

    private static void awaitKept(String latitude) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The match is a substring check on the stored text, so "48.85" matches any stored value
        // that contains it. The wait stops after 10 seconds.
        while (!AppPreferences.getInstance(null).getString("country_level_location_v2", "").contains(latitude)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("location " + latitude + " not kept");
            GalleryHost.idle();
        }
    }

    /**
     * Builds a GPS fix at the given latitude with a fixed longitude, timed the given number of
     * minutes before now. For example, minutesAgo 20 moves the time back 1,200,000 ms. The 60000L
     * keeps that product in long arithmetic.
     */
    private static Location fix(double latitude, int minutesAgo) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis() - minutesAgo * 60000L);
        return location;
    }
}
