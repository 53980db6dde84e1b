package com.alsavex.gallery;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.video.VideoCardView;
import com.android.providers.media.MediaProvider;

import org.greenrobot.eventbus.EventBus;
import standin.AwsServer;
import standin.TagsBackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is this app's host here. Starts the manifest's launcher activity under the manifest's
 * Application (HostGalleryApplication adds the media provider over -Dmedia.root) with the stand-in servers up,
 * runs the main looper and the started services as the system would, follows the activities it starts until the
 * main screen shows, and prints what is on screen.
 * Run: mvn -q test -Dtest=GalleryHost -Dmedia.root=/path/to/videos
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryHost {

    @Test
    public void start() throws Exception {
        TagsBackendServer.start(8089);
        AwsServer.start(new File("target/feedback-items.jsonl"));
        Activity activity = startApp(60000);
        // Run after the main screen shows, so every service it started is in the queue.
        runStartedServices();
        showSurfaces(activity);
        idle();
        System.out.println(describe(activity));
    }

    /** The display's part: each TextureView gets its surface (Robolectric renders none). */
    static void showSurfaces(Activity activity) {
        for (TextureView view : find(activity.getWindow().getDecorView(), TextureView.class, new ArrayList<>())) {
            // Views with a surface are skipped, so repeated calls announce each surface once;
            // views without a listener yet are picked up by a later call.
            if (view.getSurfaceTexture() == null && view.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                view.setSurfaceTexture(texture);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
    }

    /** Runs the services the app started, as Android would. */
    static void runStartedServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Drains the queue, so services started while handling one are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // An IntentService handles its intent on this thread; other services get
            // onStartCommand with flags 0 and start id 1.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /** Launches the app and returns the main screen (VideoListActivity) once it shows its cards. */
    static Activity startApp(long timeoutMs) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        long end = System.currentTimeMillis() + timeoutMs;
        // Follows each started activity until the main screen, by wall-clock time since background
        // threads take real time.
        while (!(activity instanceof VideoListActivity)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("main screen not reached from " + activity);
            idle();
            View launch = activity.findViewById(R.id.launch_button);
            if (launch != null && launch.getVisibility() == View.VISIBLE) launch.performClick(); // first run: the user's tap
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) activity = start(next);
        }
        idle();
        return activity;
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A media folder holding the given video files (placeholder bytes), served from the next app start on. */
    static File mediaFolder(String... paths) throws IOException {
        File root = Files.createTempDirectory("media").toFile();
        for (String path : paths) addVideo(root, path);
        // Set after the files exist, so the next application start reads this folder.
        System.setProperty(MediaProvider.ROOT_PROPERTY, root.getPath());
        return root;
    }

    /** A new video file in the folder, with the media info a device would read from it. */
    static File addVideo(File root, String path) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // Each file holds its own relative path, so no two files' bytes are the same.
        Files.write(file.toPath(), path.getBytes());
        // Adds media info for every file in the parent folder, earlier ones included.
        HostGalleryApplication.addMediaInfo(file.getParentFile());
        return file;
    }

    /** Waits until the start's media scan is stored and the init scripts ran. */
    static void awaitScan() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Both sticky events must have been posted.
        while (EventBus.getDefault().getStickyEvent(Payloads.ProgressHolder.class) == null
                || EventBus.getDefault().getStickyEvent(Payloads.EmptyStateHolder.class) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("media scan did not complete");
            idle();
        }
    }

    /** Runs what the background threads posted to the main thread, for a short while. */
    static void idle() throws InterruptedException {
        // Ten rounds 30 ms apart (about 300 ms), letting background threads post between them.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Activity: " + activity.getClass().getSimpleName() + "\n");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        if (tabs != null) {
            out.append("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) out.append(" [").append(tabs.getTabAt(i).getText()).append("]");
            out.append("\n");
        }
        for (VideoCardView card : find(activity.getWindow().getDecorView(), VideoCardView.class, new ArrayList<>())) {
            out.append(card.isPlaying() ? "Card: (playing)" : "Card:");
            for (TextView text : find(card, TextView.class, new ArrayList<>())) {
                if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) out.append(" | ").append(text.getText());
            }
            out.append("\n");
        }
        return out.toString();
    }

    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Depth first, each view before its children; fills and returns the given list.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), type, found);
        }
        return found;
    }
}
