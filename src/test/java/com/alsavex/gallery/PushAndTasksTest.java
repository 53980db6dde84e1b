/*
 * Tests push messages, scheduled tasks and the new-media service over a folder that starts with
 * one video. Each push goes straight to the listener service's onMessageReceived, as a JSON string
 * under the "payload" key. Services the app started are found among Robolectric's started-service
 * intents and then run by hand. Results are read from preferences, from the notification and
 * dialog shadows, and from reflected fields of the GCM library's pub-sub and network-manager
 * objects. The upgrade test depends on order: a stored push, then the splash start, then a forced
 * push that the main screen reads on resume.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.gallery.data.BootCompleteReceiver;
import com.alsavex.gallery.data.GcmTaskServiceImpl;
import com.alsavex.gallery.data.NewMediaService;
import com.alsavex.gallery.notification.AppGcmListenerService;
import com.alsavex.gallery.notification.RegistrationIntentService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.TaskParams;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndTasksTest {
    /**
     * Created once for the class. Two tests add camera videos under DCIM/Camera to it.
     */
    private static File root;

    @BeforeClass
    public static void videos() throws Exception {
        root = GalleryHost.mediaFolder("Movies/b.mp4");
    }

    @Test
    public void splashRegistersForPushAndANotificationPushOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the splash is started, without following it. The registration intent it sent is
        // then looked up and run by hand.
        GalleryHost.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent registration = startedService(RegistrationIntentService.class);
        // The intent service runs synchronously here, so both registration flags and the
        // subscribed topics can be checked right after it.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        assertTrue(AppPreferences.getInstance(null).getBoolean("REGISTRATION_COMPLETE_KEY", false));
        assertTrue(AppPreferences.getInstance(null).getBoolean("sentTokenToServer", false));
        Object topics = ReflectionHelpers.getField(GcmPubSub.getInstance(app), "topics");
        // The topics field must list global and then upgrade, in that order.
        assertEquals("[/topics/global, /topics/upgrade]", topics.toString());

        push("{\"type\":\"NOTIFICATION\",\"message\":\"New filters inside\"}");
        // Index 0 is the first notification posted; it carries the push's message as its text.
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("New filters inside", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void upgradePushIsStoredAndShownAsTheSplashAndTheMainScreenDecide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The push arrives before any screen runs, and the recommended version is stored in
        // preferences at once.
        push(upgrade("RECOMMENDED_UPGRADE", 104140));
        assertEquals(104140, AppPreferences.getInstance(null).getInt("LAST_RECOMMENDED_UPDATE_KEY", 0));
        GalleryHost.start(launcher);
        // Waits for the start scan and then idles, so the splash's dialog has been shown before it
        // is read.
        GalleryHost.awaitScan();
        GalleryHost.idle();
        Dialog splashDialog = ShadowDialog.getLatestDialog();
        assertEquals("Faster player", ((TextView) splashDialog.findViewById(R.id.msg)).getText().toString());
        // While the dialog is showing, the splash has started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Tapping later lets the splash move on, which queues the main screen's intent.
        splashDialog.findViewById(R.id.later).performClick();
        Activity main = GalleryHost.start(shadowOf(app).getNextStartedActivity());
        assertTrue(main instanceof VideoListActivity);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog); // the splash's popup counts for a day

        // A forced version pushed while the main screen is open is acted on at the next resume,
        // which is why the test pauses and then resumes the activity.
        push(upgrade("FORCED_UPGRADE", 104141));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AlertDialog mainDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mainDialog.isShowing());
        // The forced dialog on the main screen keeps its negative button hidden.
        assertEquals(View.GONE, mainDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // A new splash start, with the forced version now stored, shows its own dialog with the
        // later button hidden.
        GalleryHost.start(launcher);
        GalleryHost.idle();
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced.isShowing());
        assertEquals(View.GONE, forced.findViewById(R.id.later).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity()); // the splash stays
    }

    @Test
    public void newCameraVideoFoundByARescanIsNotifiedAndOpeningTheMainScreenClearsIt() throws Exception {
        GalleryHost.awaitScan();
        // The service is started with the intent the app itself sent, so the service is running
        // before the change notification below.
        Robolectric.buildService(NewMediaService.class, startedService(NewMediaService.class)).create().startCommand(0, 1);
        File video = GalleryHost.addVideo(root, "DCIM/Camera/new.mp4");
        // The video is dated an hour back, so it is old enough to notify about at once, unlike the
        // just-under-30-minutes case in the tasks test.
        video.setLastModified(System.currentTimeMillis() - 60 * 60000);
        // The app learns about the new file only through this change notification on the external
        // video URI.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        Notification notification = awaitNotification("CAMERA");
        assertEquals("You have 1 recent Camera video. Tap to watch.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The open intent carries the notification's id 5 and tag CAMERA, which are the values
        // used to look the notification up below.
        assertEquals(5, open.getIntExtra("EXTRA_NOTIFICATION_ID", -1));
        assertEquals("CAMERA", open.getStringExtra("EXTRA_NOTIFICATION_TAG"));
        assertTrue(GalleryHost.start(open) instanceof VideoListActivity);
        // The notification is gone once the main screen has opened.
        assertNull(shadowOf(notifications()).getNotification("CAMERA", 5));
    }

    @Test
    public void tasksRunByTagAndBootStartsTheMediaServiceAndSchedules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalleryHost.awaitScan();
        // The library's network manager keeps its scheduled tasks in a list field, read here by
        // reflection. Sorting the tags makes the comparison independent of scheduling order.
        List<?> scheduled = ReflectionHelpers.getField(GcmNetworkManager.getInstance(app), "tasks");
        List<String> tags = new ArrayList<>();
        for (Object task : scheduled) tags.add(ReflectionHelpers.<String>getField(task, "tag"));
        tags.sort(null);
        assertEquals(Arrays.asList("TASK_TAG_COMPACT_DB_PLAYER", "TASK_TAG_NOTIFY_MEDIA_ACTIVITY",
                "TASK_TAG_START_STICKY_SERVICES_PLAYER"), tags);

        GcmTaskServiceImpl service = Robolectric.setupService(GcmTaskServiceImpl.class);
        // The compaction task reports success directly.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, service.onRunTask(new TaskParams("TASK_TAG_COMPACT_DB_PLAYER")));
        // The started services are cleared first, so the NewMediaService intent found next can
        // only come from this task.
        shadowOf(app).clearStartedServices();
        service.onRunTask(new TaskParams("TASK_TAG_START_STICKY_SERVICES_PLAYER"));
        assertNotNull(startedService(NewMediaService.class));

        // A camera video just under 30 minutes old: the rescan waits, the 5-hourly task notifies once it is 30.
        Robolectric.buildService(NewMediaService.class).create().startCommand(0, 1);
        File video = GalleryHost.addVideo(root, "DCIM/Camera/late.mp4");
        // thirty is the moment, six seconds from now, when the video becomes 30 minutes old. Its
        // date is set to thirty minus 30 minutes, so right now the video is 29 minutes 54 seconds
        // old.
        long thirty = System.currentTimeMillis() + 6000;
        video.setLastModified(thirty - 30 * 60000);
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        while (AppPreferences.getInstance(null).getString("NEW_MEDIA_NOTIFICATION_CAMERA", null) == null) GalleryHost.idle();
        // The rescan has recorded the camera video in preferences but has not posted a
        // notification yet.
        assertNull(shadowOf(notifications()).getNotification("CAMERA", 5));
        // Sleeps for whatever remains of the six seconds, and never for a negative time.
        Thread.sleep(Math.max(0, thirty - System.currentTimeMillis()));
        service.onRunTask(new TaskParams("TASK_TAG_NOTIFY_MEDIA_ACTIVITY"));
        assertNotNull(shadowOf(notifications()).getNotification("CAMERA", 5));

        shadowOf(app).clearStartedServices();
        // The reflected list is emptied in place, so the tasks the boot broadcast schedules can be
        // counted: three, the same count as at start.
        scheduled.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        GalleryHost.idle();
        assertNotNull(startedService(NewMediaService.class));
        assertEquals(3, scheduled.size());
    }

    /**
     * Each push is delivered on the global topic through a newly set-up listener service.
     */
    static void push(String payload) {
        Bundle data = new Bundle();
        data.putString("payload", payload);
        Robolectric.setupService(AppGcmListenerService.class).onMessageReceived("/topics/global", data);
    }

    /**
     * Builds an upgrade push of the given kind and version. The message is always "Faster player",
     * which is the text the dialogs are checked for.
     */
    private static String upgrade(String type, int version) {
        return "{\"type\":\"UPGRADE\",\"appUpgradeData\":{\"type\":\"" + type + "\",\"version\":" + version
                + ",\"message\":\"Faster player\"}}";
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Polls for the notification with this tag and id 5, idling for up to 20 seconds.
     */
    private static Notification awaitNotification(String tag) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Notification notification;
        while ((notification = shadowOf(notifications()).getNotification(tag, 5)) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no notification " + tag);
            GalleryHost.idle();
        }
        return notification;
    }

    /** The last intent that started the given service (the host runs services itself). */
    private static Intent startedService(Class<?> service) {
        Intent found = null;
        // Scans the whole list without consuming it, unlike getNextStartedService, so a service
        // the host has already run can still be found. If no intent matches, the test fails.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) found = intent;
        }
        assertNotNull(service.getSimpleName() + " not started", found);
        return found;
    }
}
