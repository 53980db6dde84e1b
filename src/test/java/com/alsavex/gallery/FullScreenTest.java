/*
 * Exercises the fullscreen player under Robolectric, with a MediaPlayer shadow that reports one
 * video track and two audio tracks. Tests reach the player as a user would: a double tap or the
 * icon on a card of the started app, or a VIEW intent for a file or a MediaStore row. The helpers
 * below then send touch events, run the main looper's clock and hand results back to the main
 * activity. openFullScreen and returnTo work as a pair. The first pauses and stops the main
 * activity and may turn the screen to landscape. The second destroys the player, turns the screen
 * back and resumes the main activity with the player's result.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fullscreen player, opened from a card of the started app, and from another app's VIEW intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenTest.TracksMediaPlayer.class)
public class FullScreenTest {
    /**
     * Root of the three camera videos, used for expected paths and as the place where the VIEW
     * test adds a downloaded file.
     */
    private static File media;

    @BeforeClass
    public static void videos() throws Exception {
        media = GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "DCIM/Camera/c.mp4");
    }

    @Test
    public void openedFromACardItReturnsToTheSameVideoAndPosition() throws Exception {
        Activity main = GalleryHost.startApp(30000);
        ActivityController<FullScreenActivity> fs = openFirstCard(main);
        VideoCardView card = cards(main).get(0);
        String video = card.getVideoInfo().getDocid();
        FullScreenData data = fs.getIntent().getParcelableExtra("FS_FULL_SCREEN_DATA_TAG");
        // The intent's data points at the double-tapped card's video through the current index
        // into its media id list.
        assertEquals(video, data.getMediaIds().get(data.getCurrentIndex()));
        // The title shows only the file name, so the card's full path must be the media root,
        // DCIM/Camera and that title.
        assertEquals(card.getVideoInfo().getFilePath(), media + "/DCIM/Camera/" + title(fs.get()));
        assertTrue(fsCard(fs.get()).isPlaying());

        // first run: the gesture tooltips come one after the other, the video waiting for them
        play(fs.get(), 3500);
        assertFalse(fsCard(fs.get()).isPlaying());
        tap(fs.get(), fs.get().findViewById(R.id.drag_tooltip_dismiss_button));
        assertFalse(fsCard(fs.get()).isPlaying());
        tap(fs.get(), fs.get().findViewById(R.id.fling_tooltip_dismiss_button));
        assertTrue(fsCard(fs.get()).isPlaying());
        play(fs.get(), 5000);
        showControls(fs.get());
        // Read with the controls shown, after more than 5 s of play; the result's data must carry
        // exactly this position back.
        long position = fsCard(fs.get()).getCurrentPlayBackTime();
        assertTrue("" + position, position > 5000);
        tap(fs.get(), fs.get().findViewById(R.id.exit_arrow));
        data = shadowOf(fs.get()).getResultIntent().getParcelableExtra("FS_RESULT_FULL_SCREEN_DATA_KEY");
        assertEquals(position, data.getCurrentPlayingPosition());
        returnTo(main, fs);
        play(main, 1500);
        card = playing(main);
        assertEquals(video, card.getVideoInfo().getDocid());
        // Back in the feed the same card plays again, 1.5 s on, from at least the returned
        // position.
        assertTrue("" + card.getCurrentPlayBackTime(), card.getCurrentPlayBackTime() >= position);

        // the fullscreen icon opens it again, without tooltips; the back key, a fling up or a double tap leave it
        tap(main, card.findViewById(R.id.full_screen_enter_container));
        fs = openFullScreen(main);
        play(fs.get(), 1000);
        // On a second opening the drag tooltip stays gone after a second of play.
        assertEquals(View.GONE, fs.get().findViewById(R.id.full_screen_drag_tooltip).getVisibility());
        assertTrue(fsCard(fs.get()).isPlaying());
        // A whole back press, down then up, is what makes the player finish; returnTo asserts that
        // it is finishing.
        fs.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fs.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        returnTo(main, fs);
        doubleTap(main, playing(main));
        fs = openFullScreen(main);
        // A fling up from mid-screen. The first sample is 17 px sideways, past the 16 px slop but
        // under the 20 px seek threshold. The finger then moves to 60 px and 200 px above the
        // start, 10 ms apart.
        swipe(fs.get(), 0.5f, 10, 17, -2, 17, -60, 17, -200);
        returnTo(main, fs);
        doubleTap(main, playing(main));
        fs = openFullScreen(main);
        // A double tap on the player's own card also leaves it.
        doubleTap(fs.get(), fsCard(fs.get()));
        returnTo(main, fs);
    }

    @Test
    public void playlistMovesLockAndControls() throws Exception {
        ActivityController<FullScreenActivity> controller = openFirstCard(GalleryHost.startApp(30000));
        FullScreenData data = controller.getIntent().getParcelableExtra("FS_FULL_SCREEN_DATA_TAG");
        List<String> ids = data.getMediaIds();
        // The playlist ends with the three camera videos, and the current index is the first of
        // them, so first, second and last are read from its end.
        assertEquals(data.getCurrentIndex() + 3, ids.size());
        String first = name(ids.get(ids.size() - 3)), second = name(ids.get(ids.size() - 2)), last = name(ids.get(ids.size() - 1));
        FullScreenActivity fs = controller.get();
        play(fs, 3500);
        // Robolectric gives each test fresh preferences, so the first-run tooltips show here too
        // and must be dismissed before the playlist can move.
        tap(fs, fs.findViewById(R.id.drag_tooltip_dismiss_button));
        tap(fs, fs.findViewById(R.id.fling_tooltip_dismiss_button));
        assertEquals(first, title(fs));
        showControls(fs);
        tap(fs, fs.findViewById(R.id.jump_to_next_video));
        assertEquals(second, title(fs));
        tap(fs, fs.findViewById(R.id.jump_to_previous_video));
        assertEquals(first, title(fs));
        // A sideways fling of 18 px and then 200 px to the right moves to the next video; the
        // mirrored fling goes back.
        swipe(fs, 0.5f, 10, 18, 0, 200, 0);
        assertEquals(second, title(fs));
        swipe(fs, 0.5f, 10, -18, 0, -200, 0);
        assertEquals(first, title(fs));

        // a tap shows the controls, which hide by themselves while playing; another tap hides them
        View controls = fs.findViewById(R.id.controls);
        play(fs, 3500);
        // 3.5 s of play is long enough for the controls shown by the earlier taps to hide
        // themselves.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        tap(fs, fsCard(fs));
        play(fs, 400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        play(fs, 3500);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // slow vertical drags: the right half sets the volume, the left half the brightness
        AudioManager audio = (AudioManager) fs.getSystemService(android.content.Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipe(fs, 0.75f, 50, 0, -20, 0, -40, 0, -80, 0, -80);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertTrue(VideoPlaybackSettings.getSoundSetting(null)); // raised from muted, the sound comes on
        // Brightness is set to 100 of 255 first. The matching drag down on the left quarter must
        // leave the window brightness in [0, 100/255), below about 0.39.
        Settings.System.putInt(fs.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        swipe(fs, 0.25f, 50, 0, 20, 0, 40, 0, 80, 0, 80);
        float brightness = fs.getWindow().getAttributes().screenBrightness;
        assertTrue("" + brightness, brightness >= 0 && brightness < 100 / 255f);

        // the sound icon and the headset switch the sound
        showControls(fs);
        tap(fs, fs.findViewById(R.id.sound_icon));
        assertFalse(VideoPlaybackSettings.getSoundSetting(null));
        // State 1 turns the sound on and state 0 turns it off; play(fs, 0) runs the looper so that
        // the broadcast has been handled before each check.
        fs.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        play(fs, 0);
        assertTrue(VideoPlaybackSettings.getSoundSetting(null));
        fs.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        play(fs, 0);
        assertFalse(VideoPlaybackSettings.getSoundSetting(null));

        // locked, the screen swallows touches
        showControls(fs);
        tap(fs, fs.findViewById(R.id.lock_icon));
        // While the screen is locked, the next button leaves the title unchanged and a double tap
        // does not finish the player.
        tap(fs, fs.findViewById(R.id.jump_to_next_video));
        assertEquals(first, title(fs));
        doubleTap(fs, fsCard(fs));
        assertFalse(fs.isFinishing());
        View lock = fs.findViewById(R.id.lock_icon);
        if (lock.getVisibility() != View.VISIBLE) tap(fs, fsCard(fs)); // a touch shows the lock icon
        // Tapping the lock icon again unlocks the screen for the steps below.
        tap(fs, lock);

        // the end of a video replays it under "repeat one", else moves on; the end of the playlist leaves
        showControls(fs);
        // The first tap on repeat sets "repeat one", so 10 s of clock, enough for a video to end
        // here, replays the same video; the second tap leaves that mode.
        tap(fs, fs.findViewById(R.id.repeat));
        play(fs, 10000);
        assertEquals(first, title(fs));
        assertTrue(fsCard(fs).isPlaying());
        showControls(fs);
        tap(fs, fs.findViewById(R.id.repeat));
        play(fs, 10000);
        assertEquals(second, title(fs));
        play(fs, 10000);
        assertEquals(last, title(fs));
        assertFalse(fs.isFinishing());
        play(fs, 10000);
        // When the last video ends, the player finishes.
        assertTrue(fs.isFinishing());
    }

    @Test
    public void theChosenAudioTrackPlaysAtOnce() throws Exception {
        ActivityController<FullScreenActivity> fs = openFirstCard(GalleryHost.startApp(30000));
        // The first track is checked and the video is not playing while the dialog is open.
        List<RadioButton> tracks = audioTracks(fs.get());
        assertEquals("Track 1: eng", tracks.get(0).getText().toString());
        assertEquals("Track 2: fra", tracks.get(1).getText().toString());
        assertTrue(tracks.get(0).isChecked());
        assertFalse(fsCard(fs.get()).isPlaying());
        tracks.get(1).performClick();
        // Choosing track 2 closes the dialog and resumes playback once the looper runs.
        play(fs.get(), 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(fsCard(fs.get()).isPlaying());
        assertTrue(audioTracks(fs.get()).get(1).isChecked()); // the player plays the French track
    }

    @Test
    public void aViewIntentFromAnotherAppPlaysTheVideoThenOpensTheMainScreenAtIt() throws Exception {
        GalleryHost.awaitScan();
        File added = GalleryHost.addVideo(media, "Download/d.mp4");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(added), "video/mp4");
        // The manifest must send a video/mp4 VIEW intent to FullScreenActivity first, as resolved
        // by the package manager.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(FullScreenActivity.class.getName(), handlers.get(0).activityInfo.name);

        // No opener: the player starts on its own, as it would from another app, so nothing is
        // paused.
        ActivityController<FullScreenActivity> fs = openFullScreen(null, view);
        assertEquals("d.mp4", title(fs.get()));
        assertTrue(fsCard(fs.get()).isPlaying());
        // By now d.mp4 has a stored record; the back press must hand its docid to the main screen,
        // which then plays it.
        VideoInfo stored = VideoInfoStore.getInstance(null).searchDocumentsFromPath(added.getPath()).get(0);
        play(fs.get(), 2000);
        fs.get().onBackPressed();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(stored.getDocid(), next.getStringExtra("FS_EXTERNAL_MEDIA_DOCID_KEY"));
        fs.pause().stop().destroy();
        Activity main = GalleryHost.start(next);
        play(main, 1000);
        assertEquals(stored.getDocid(), playing(main).getVideoInfo().getDocid());

        // a MediaStore Uri opens the stored record of its file
        VideoInfo c = VideoInfoStore.getInstance(null).searchDocumentsFromPath(media + "/DCIM/Camera/c.mp4").get(0);
        // c.mp4's MediaStore row id is found by its DATA path and appended to the content Uri, so
        // the VIEW intent carries a content Uri rather than a file path.
        android.database.Cursor row = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[] {c.filePath}, null);
        assertTrue(row.moveToFirst());
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        fs = openFullScreen(main, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
        assertEquals("c.mp4", title(fs.get()));
        assertEquals(c.getDocid(), fsCard(fs.get()).getVideoInfo().getDocid());
    }

    /** Taps the track icon and returns the dialog's track choices. */
    static List<RadioButton> audioTracks(Activity fs) {
        // Tapping the selector shows a dialog; its RadioButtons, found through the dialog's decor
        // view, are the track choices.
        tap(fs, fs.findViewById(R.id.audio_track_selector));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return GalleryHost.find(dialog.getWindow().getDecorView(), RadioButton.class, new ArrayList<>());
    }

    // --- as the system and the user would ---

    /** The first card of the started app, opened full screen with a double tap. */
    static ActivityController<FullScreenActivity> openFirstCard(Activity main) {
        // A second of play runs the posted layout and playback work before the first card is
        // double tapped.
        play(main, 1000);
        doubleTap(main, cards(main).get(0));
        return openFullScreen(main);
    }

    /** The app asked for the fullscreen activity: it comes over the given one. */
    static ActivityController<FullScreenActivity> openFullScreen(Activity from) {
        // Uses the next started-activity intent recorded by the application, which is the request
        // made by the tap just before.
        return openFullScreen(from, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the fullscreen activity over the given one (if any), turning the screen when it asks to. */
    static ActivityController<FullScreenActivity> openFullScreen(Activity from, Intent intent) {
        // The opener is paused and stopped by hand, since the player covers it; a null opener
        // skips this.
        if (from != null) {
            lifecycle().callActivityOnPause(from);
            lifecycle().callActivityOnStop(from);
        }
        // setup() runs create, start, post-create, resume and visible.
        ActivityController<FullScreenActivity> fs = Robolectric.buildActivity(FullScreenActivity.class, intent).setup();
        if (fs.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // When the player asks for landscape, the qualifiers switch to land and the controller
            // replays a configuration change; returnTo switches back to port.
            RuntimeEnvironment.setQualifiers("+land");
            fs.configurationChange().visible();
        }
        // Running the looper lets the player start before callers check it.
        play(fs.get(), 0);
        return fs;
    }

    static Instrumentation lifecycle() {
        // AndroidX's registry returns Robolectric's instrumentation, used here to step the main
        // activity's lifecycle by hand.
        return InstrumentationRegistry.getInstrumentation();
    }

    /** The fullscreen activity finished: the screen turns back and the feed gets its result. */
    static void returnTo(Activity main, ActivityController<FullScreenActivity> fs) {
        // The player must have finished itself. It is then destroyed and the screen set to
        // portrait before the main activity is restarted, started, given the result and resumed,
        // in the order the system uses. receiveResult matches the result to the intent the player
        // was started with.
        assertTrue(fs.get().isFinishing());
        fs.pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("+port");
        lifecycle().callActivityOnRestart(main);
        lifecycle().callActivityOnStart(main);
        shadowOf(main).receiveResult(fs.getIntent(), shadowOf(fs.get()).getResultCode(), shadowOf(fs.get()).getResultIntent());
        lifecycle().callActivityOnResume(main);
        play(main, 0);
    }

    /** The video surfaces are drawn (as with hardware rendering), and the clock runs for the given time. */
    static void play(Activity activity, long ms) {
        GalleryHost.showSurfaces(activity);
        // idleFor moves the looper clock forward by ms and runs every task due along the way; the
        // idle that follows runs what those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<VideoCardView> cards(Activity activity) {
        // Every VideoCardView in the window's view tree.
        return GalleryHost.find(activity.getWindow().getDecorView(), VideoCardView.class, new ArrayList<>());
    }

    static VideoCardView playing(Activity activity) {
        // The first card whose player reports playing; if none does, the test fails.
        for (VideoCardView card : cards(activity)) {
            if (card.isPlaying()) return card;
        }
        throw new AssertionError("no card plays");
    }

    static String name(String docid) {
        // Turns a docid into a file name through the video store; the store must hold that id.
        return new File(VideoInfoStore.getInstance(null).getVideoInfo(docid).filePath).getName();
    }

    static VideoCardView fsCard(Activity fs) {
        return (VideoCardView) fs.findViewById(R.id.video_card_view);
    }

    static String title(Activity fs) {
        return ((TextView) fs.findViewById(R.id.video_title)).getText().toString();
    }

    static void touch(Activity activity, int action, float x, float y, long down, long at) {
        // A single-pointer event with meta state 0; down is the gesture's start time and at is
        // this event's time.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    static float[] center(View view) {
        // The view's centre in window coordinates, which the activity's dispatchTouchEvent
        // expects; for example, a view at (100, 40) sized 200×80 gives (200, 80).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    static void tap(Activity activity, View view) {
        float[] c = center(view);
        // Down and up at one point, 50 ms apart. The event times are only stamped and the clock is
        // not run, so nothing posted in between runs until play(activity, 0).
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1], t, t);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1], t, t + 50);
        play(activity, 0);
    }

    /** A tap on the video shows the hidden controls. */
    static void showControls(Activity fs) {
        // Taps only when the controls are hidden, since a tap on shown controls hides them; the
        // 400 ms lets them appear.
        if (fs.findViewById(R.id.controls).getVisibility() != View.VISIBLE) {
            tap(fs, fsCard(fs));
            play(fs, 400);
        }
    }

    static void doubleTap(Activity activity, View view) {
        float[] c = center(view);
        // Two 50 ms taps whose downs are 150 ms apart, so the second down comes 100 ms after the
        // first up.
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1], t, t);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1], t, t + 50);
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1], t + 150, t + 150);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1], t + 150, t + 200);
        play(activity, 0);
    }

    /**
     * A finger put down at the given fraction of the screen's width (half height), moved by the given offsets
     * (x, y pairs, the last one where it lifts), one sample every stepMs. Flicks start with a short sideways sample past
     * the touch slop (16 px here) and short of drag-to-seek's 20 px: Robolectric's VelocityTracker takes no batched
     * samples, so the player's scroll guard sees a flick's speed only from its second sample.
     */
    static void swipe(Activity activity, float xFraction, long stepMs, float... moves) {
        View screen = activity.getWindow().getDecorView();
        float x = screen.getWidth() * xFraction, y = screen.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, x, y, t, t);
        // moves must come in x, y pairs, or moves[i + 1] reads past the array. Sample k, counted
        // from 1, is timed k × stepMs after the down; for example, 18, 0, 200, 0 at 10 ms moves to
        // +18 at 10 ms and lifts at +200 at 20 ms.
        for (int i = 0; i < moves.length; i += 2) {
            // Only the last pair lifts the finger; every earlier pair is a move.
            int action = i + 2 < moves.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            touch(activity, action, x + moves[i], y + moves[i + 1], t, t + stepMs * (i / 2 + 1));
        }
        play(activity, 0);
    }

    /** A media player whose files hold one video and two audio tracks (English, French). */
    @Implements(MediaPlayer.class)
    public static class TracksMediaPlayer extends ShadowMediaPlayer {
        /**
         * An index into getTrackInfo's array, where 0 is the video track, so 1 is English;
         * selectTrack stores whatever index it is given, such as 2 for French.
         */
        private int selectedAudio = 1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Index 0 is the video track, with "und" as its language, followed by the English and
            // French audio tracks.
            return new MediaPlayer.TrackInfo[] {track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
                    track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"), track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "fra")};
        }

        @Implementation
        protected int getSelectedTrack(int type) {
            // Any type other than audio reports index 0.
            return type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? selectedAudio : 0;
        }

        @Implementation
        protected void selectTrack(int index) {
            selectedAudio = index;
        }

        private static MediaPlayer.TrackInfo track(int type, String language) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, language);
            // The TrackInfo (int, MediaFormat) constructor is called by reflection, with a format
            // that carries only the language.
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }
    }
}
