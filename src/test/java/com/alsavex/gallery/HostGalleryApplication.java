/*
 * Prepares each Robolectric app start so the app under test runs in a fresh process state, with a
 * media provider over a local folder. onCreate first waits for an earlier app's start scan to
 * finish, then clears the static fields of the app's singletons and stores, empties the task map
 * and gives the video player a new pool. Only after that does it register the provider and call
 * the superclass's onCreate. addMediaInfo gives Robolectric's media shadows one fixed width,
 * height, duration and rotation for every file under a folder, because the files hold no real
 * video; GalleryHost.addVideo calls it again for files added later.
 */
package com.alsavex.gallery;

import android.media.MediaMetadataRetriever;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.common.library.experiments.ExperimentManager;
import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.feedback.RatingRequest;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.common.library.video.MediaPlayerPool;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.video.VideoPlayer;
import com.alsavex.gallery.data.GcmTaskServiceImpl;
import com.alsavex.gallery.init.InitManager;
import com.alsavex.gallery.notification.NewMediaNotification;
import com.alsavex.gallery.tags.SuggestedMedia;
import com.alsavex.gallery.upgrade.AppUpgradeManager;
import com.alsavex.gallery.utils.InitialStats;
import com.android.providers.media.MediaProvider;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The host's part under Robolectric: the media provider over the folder named by the system property
 * "media.root", plain media info for its files, and a fresh process state (Robolectric keeps static
 * fields between tests), then the manifest's Application.
 */
public class HostGalleryApplication extends DebugGalleryApplication {
    /**
     * Every file gets the same media info: a 640x360 frame that lasts 10 seconds. MediaScanTest
     * reads these exact values back from the stores as "640x360 10000ms".
     */
    static final int WIDTH = 640, HEIGHT = 360, DURATION_MS = 10000;

    @Override
    public void onCreate() {
        awaitPreviousScan();
        // Robolectric keeps statics between tests, so in each listed class the non-final object
        // fields become null and the boolean fields become false. Other primitive fields, such as
        // ints or longs, keep their values from the previous test.
        resetStatics(CommonApplicationDelegate.class, DataStore.class, VideoInfoStore.class, TagsStore.class,
                VideoStatsStore.class, ExperimentManager.class, AppPreferences.class, InitManager.class,
                NewMediaNotification.class, SuggestedMedia.class, EventBus.class, AppUpgradeManager.class,
                RatingRequest.class, LocationHandler.class, InitialStats.class, GcmNetworkManager.class, GcmPubSub.class,
                InstanceID.class, TripInfoStore.class, VideoPlaybackSettings.class);
        // The map is cleared in place rather than replaced, so any code holding a reference to it
        // sees the same, now empty, instance.
        ReflectionHelpers.<Map<?, ?>>getStaticField(GcmTaskServiceImpl.class, "tasks").clear(); // registered afresh
        ReflectionHelpers.setStaticField(VideoPlayer.class, "pool", new MediaPlayerPool()); // no players yet
        // The folder comes from -Dmedia.root, or from a media folder under the app's files
        // directory when the property is unset. The folder is created if missing and the resolved
        // path is written back, so any code that reads the property sees this path.
        File root = new File(System.getProperty(MediaProvider.ROOT_PROPERTY, getFilesDir() + "/media"));
        root.mkdirs();
        System.setProperty(MediaProvider.ROOT_PROPERTY, root.getPath());
        // The media info is registered before the provider and the app start, so the first scan
        // already reads the fixed sizes for the files that exist now.
        addMediaInfo(root);
        // The provider is registered under "media", the authority of the platform's MediaStore
        // URIs, so the app's media queries reach this folder.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // This call comes last because the app start begins the media scan, and the scan needs the
        // statics, media info and provider ready.
        super.onCreate();
    }

    /** The previous test's app may still be storing its start scan: it ends before the stores are new. */
    private static void awaitPreviousScan() {
        // The field is read directly because EventBus.getDefault would create a new bus. Null
        // means no earlier app created a bus, so the loop below ends at once.
        EventBus previous = ReflectionHelpers.getStaticField(EventBus.class, "defaultInstance");
        long end = System.currentTimeMillis() + 30000;
        // The earlier scan counts as stored once its ProgressHolder sticky event exists. After 30
        // seconds the wait stops without failing the start.
        while (previous != null && previous.getStickyEvent(Payloads.ProgressHolder.class) == null
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // onCreate cannot throw checked exceptions, so an interrupt is rethrown as an
                // unchecked error.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Walks the folder recursively. A path that is not a readable directory gives null from
     * listFiles and is skipped.
     */
    static void addMediaInfo(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                addMediaInfo(f);
                continue;
            }
            String path = f.getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + WIDTH);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + HEIGHT);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATION_MS);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            // The player shadow looks media up by data source, and that data source is built here
            // from the same path string the retriever entries use.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        }
    }

    /**
     * Only fields declared in each listed class itself are reset; fields of superclasses and
     * nested classes are left as they are.
     */
    private static void resetStatics(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (!f.getType().isPrimitive() || f.getType() == boolean.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(null, f.getType() == boolean.class ? false : null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
