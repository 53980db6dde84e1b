/*
 * Holds app-wide settings and services in one instance that must be created exactly once by init
 * before any static getter is used. init asserts that no instance exists yet and getInstance
 * asserts that one does, so a second init or a read before init throws a junit
 * AssertionFailedError. The constructor wraps the analytics Tracker in an AnalyticsHandler, tries
 * to load the Ijk native player libraries and starts a fresh Counters. Other classes, such as
 * AppPreferences, FileUtils and MediaFolders, get their context through getContext.
 */
package com.alsavex.common.library;

import android.content.Context;

import com.alsavex.common.library.analytics.AnalyticsHandler;
import com.alsavex.common.library.database.SelfInfoStore;
import com.google.android.gms.analytics.Tracker;

import junit.framework.Assert;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CommonApplicationDelegate {
    public Context context;
    public AnalyticsHandler tracker;
    public boolean debugEnabled;
    public boolean playerOnly;
    public int appIconId;
    public int analyticsSampleRate;
    public boolean ijkAvailable;
    public Counters counters;

    private static CommonApplicationDelegate instance;

    public static CommonApplicationDelegate getInstance() {
        Assert.assertNotNull(instance);
        return instance;
    }

    public static void init(
            Context context,
            Tracker tracker,
            boolean debugEnabled,
            boolean playerOnly,
            int appIconId,
            int analyticsSampleRate) {
        Assert.assertNull(instance);
        instance = new CommonApplicationDelegate(context, tracker, debugEnabled, playerOnly, appIconId, analyticsSampleRate);
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static AnalyticsHandler getTracker() {
        return getInstance().tracker;
    }

    public static boolean isDebugEnabled() { return getInstance().debugEnabled; }

    private CommonApplicationDelegate(Context context, Tracker tracker, boolean debugEnabled, boolean playerOnly, int appIconId, int analyticsSampleRate) {
        this.context = context;
        this.tracker = new AnalyticsHandler(tracker);
        this.debugEnabled = debugEnabled;
        this.playerOnly = playerOnly;
        this.appIconId = appIconId;
        this.analyticsSampleRate = analyticsSampleRate;
        // loadIjkLibraries catches Error rather than Exception, because a native library that
        // fails to load raises an Error such as UnsatisfiedLinkError. A missing player then only
        // sets ijkAvailable to false instead of aborting startup.
        ijkAvailable = loadIjkLibraries();
        counters = new Counters();
    }

    public boolean hasSelfId() {
        // Returns true only when the stored self communication id is a non-empty string.
        return !SelfInfoStore.getSelfCommunicationId(context).isEmpty();
    }

    private boolean loadIjkLibraries() {
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            return true;
        }
        catch (Error e) {
            Logger.logErrorWithThrowable("CommonApplicationDelegate", "Ijk player not available", e);
            return false;
        }
    }

    /**
     * Plain mutable holder. Both fields start at zero and are read and written directly by
     * callers, with no locking.
     */
    public static class Counters {
        public long sessionStartSecs;
        public long startedActivityCount;
    }
}
