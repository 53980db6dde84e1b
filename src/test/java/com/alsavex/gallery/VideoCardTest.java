/*
 * Robolectric tests that drive VideoCardView cards of the main feed with synthetic touches and
 * check sound, playback stats, seeking, repeat modes, sharing, favourites, tags and deletion.
 * startPlaying launches the app into the main field, which the helpers then read, so each test
 * calls it first. Time moves through play(ms), which gives shown TextureViews their surfaces and
 * runs the main looper for that span; tap adds 400 ms after each touch pair. The
 * SoundTrackMediaPlayer shadow, registered through @Config, makes MediaPlayer report an audio
 * track, and player() reaches that shadow by reflection to read its volume.
 */
package com.alsavex.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.common.library.utils.TimeUtils;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.widgets.OnOffImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The card's actions on the main screen's feed, driven by touches as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCardTest.SoundTrackMediaPlayer.class)
public class VideoCardTest {
    /**
     * Null until startPlaying assigns it; cards, shows, surfaces and the tests' own lookups
     * dereference it.
     */
    private Activity main;

    /** The device's decoder: the videos carry a sound track. */
    @Implements(MediaPlayer.class)
    public static class SoundTrackMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // MediaPlayer.TrackInfo's (type, format) constructor is not public API, so
            // ReflectionHelpers calls it; the single track is AAC audio at 44100 Hz with 2
            // channels.
            return new MediaPlayer.TrackInfo[] {ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
                    from(MediaFormat.class, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)))};
        }
    }

    @BeforeClass
    public static void videos() throws Exception {
        File root = GalleryHost.mediaFolder("DCIM/Camera/a.mp4", "DCIM/Camera/b.mp4", "Movies/c.mp4");
        new File(root, "Movies/c.mp4").setLastModified(System.currentTimeMillis() + 60000);   // the newest, on top
    }

    @Test
    public void tapTogglesTheSoundAndWatchingRecordsStats() throws Exception {
        VideoCardView card = startPlaying();
        String docid = card.getVideoInfo().getDocid();
        // The one play started by startPlaying counts as one impression of the playing card.
        assertEquals(1, VideoStatsStore.getInstance().getOrDefault(docid).getImpressionsCount());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Muting the music stream first lets the check below show that switching sound on raises a
        // zero stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        View video = card.findViewById(R.id.video_row_relative_layout_1);
        ImageView icon = (ImageView) card.findViewById(R.id.video_sound_icon);
        TextView text = (TextView) card.findViewById(R.id.video_sound_text);

        tap(video);
        assertTrue(VideoPlaybackSettings.getSoundSetting(main));
        // The sound setting reaches the player as left volume 1 when on and 0 when off.
        assertEquals(1f, player().getLeftVolume(), 0);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertTrue(shows(icon, R.drawable.ic_volume_up));
        assertEquals(main.getString(R.string.sound_on_tooltip_message), text.getText().toString());
        tap(video);
        assertFalse(VideoPlaybackSettings.getSoundSetting(main));
        assertEquals(0f, player().getLeftVolume(), 0);
        assertTrue(shows(icon, R.drawable.ic_volume_off));

        play(5000);   // about 7 of the 10 s watched
        assertEquals(0, VideoStatsStore.getInstance().getOrDefault(docid).getHappyViewCount());
        // Worked time: startPlaying 1000 ms, two taps 800 ms, then 5000 ms is about 6800 ms with
        // no happy view; 2500 ms more reaches about 9300 ms of the 10 s video and counts one,
        // while impressions stay at 1.
        play(2500);
        assertEquals(1, VideoStatsStore.getInstance().getOrDefault(docid).getHappyViewCount());
        assertEquals(1, VideoStatsStore.getInstance().getOrDefault(docid).getImpressionsCount());
    }

    @Test
    public void playPauseTimesSeekBarAndDragToSeek() throws Exception {
        VideoCardView card = startPlaying();
        play(2000);
        SeekBar bar = (SeekBar) card.findViewById(R.id.seekBar);
        int elapsed = bar.getProgress();   // at the last second's tick
        // Progress is updated on ticks, so it may lag the player's position but is at least the
        // 2000 ms played here.
        assertTrue(elapsed >= 2000 && elapsed <= card.getVideoPlayer().getCurrentPosition());
        assertEquals(TimeUtils.formatDuration(elapsed), ((TextView) card.findViewById(R.id.media_time_elapsed)).getText().toString());
        // The remaining-time label is the 10000 ms length minus progress; for example, progress
        // 3000 shows formatDuration(7000).
        assertEquals(TimeUtils.formatDuration(10000 - elapsed), ((TextView) card.findViewById(R.id.media_time)).getText().toString());

        OnOffImageView button = (OnOffImageView) card.findViewById(R.id.play_pause_button);
        button.performClick();
        assertFalse(card.isPlaying());
        assertEquals(OnOffImageView.State.OFF, button.getState());
        button.performClick();
        assertTrue(card.isPlaying());
        assertEquals(OnOffImageView.State.ON, button.getState());

        View video = card.findViewById(R.id.video_row_relative_layout_1);
        // The drag starts at x = 10 on the vertical middle of the video; the start position is
        // read before the touch so the seek can be measured from it.
        int y = video.getHeight() / 2, from = card.getVideoPlayer().getCurrentPosition();
        touch(video, MotionEvent.ACTION_DOWN, 10, y);
        // A move of half the video's width; play(0) runs the queued work without advancing time
        // while the finger is still down.
        touch(video, MotionEvent.ACTION_MOVE, 10 + video.getWidth() / 2, y);
        play(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        touch(video, MotionEvent.ACTION_UP, 10 + video.getWidth() / 2, y);
        play(0);
        // The test expects a drag over half the width to seek 5000 ms, half of the 10 s video,
        // within 50 ms, and playback to go on after release.
        assertEquals(from + 5000, card.getVideoPlayer().getCurrentPosition(), 50);
        assertTrue(card.isPlaying());

        // After release the seek bar is hidden as INVISIBLE, which keeps its layout space.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void repeatOneReplaysAndRepeatAllMovesToTheNextVideo() throws Exception {
        VideoCardView card = startPlaying();
        View repeat = card.findViewById(R.id.repeat_one_button);
        // Each tap on this button advances the scroll state, first to REPEAT_ONE, then to
        // REPEAT_ALL.
        tap(repeat);
        assertEquals(VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE, VideoPlaybackSettings.getScrollState(main));
        // 1000 + 400 + 9500 ms puts the position past the 10000 ms end, so a position under 2000
        // shows a restart of the same video.
        play(9500);   // past the end
        assertTrue(card.isPlaying());
        assertTrue(card.getVideoPlayer().getCurrentPosition() < 2000);

        tap(repeat);
        assertEquals(VideoPlaybackSettings.ScrollToggleState.REPEAT_ALL, VideoPlaybackSettings.getScrollState(main));
        // Under REPEAT_ALL the end stops this card and another card plays, so playing() finds a
        // different docid.
        play(10000);
        assertFalse(card.isPlaying());
        assertFalse(playing().getVideoInfo().getDocid().equals(card.getVideoInfo().getDocid()));
    }

    @Test
    public void shareOffersTheFileAndTheHeartFillsTheFavouriteTab() throws Exception {
        VideoCardView card = startPlaying();
        String docid = card.getVideoInfo().getDocid();
        tap(card.findViewById(R.id.share_button));
        // The share tap starts a chooser wrapping an ACTION_SEND whose EXTRA_STREAM is a file Uri
        // of the card's own path.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(card.getVideoInfo().getFilePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(card.findViewById(R.id.fav_button));
        assertTrue(TagsStore.getInstance(main).getTags(docid).isFavouriteTagPresent(Tags.SelectionType.SELECTED));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        // Tab 3 is treated as the favourites list; 1000 ms lets the switch and the list load
        // finish.
        play(1000);
        List<VideoCardView> favourites = shownCards();
        assertEquals(1, favourites.size());
        assertEquals(docid, favourites.get(0).getVideoInfo().getDocid());
        // Unfavouriting on that tab drops the card within the tap's 400 ms.
        tap(favourites.get(0).findViewById(R.id.fav_button));
        assertFalse(TagsStore.getInstance(main).getTags(docid).isFavouriteTagPresent(Tags.SelectionType.SELECTED));
        assertEquals(0, shownCards().size());
    }

    @Test
    public void tagChipsTheTagEditorAndDelete() throws Exception {
        startPlaying();
        VideoCardView card = shownCard("c.mp4");
        String docid = card.getVideoInfo().getDocid(), path = card.getVideoInfo().getFilePath();
        TagsStore store = TagsStore.getInstance(main);
        assertTrue(chip(card, "folder: Movies").hasOnClickListeners());
        // Folder chips are clickable filters; file chips are not.
        assertFalse(chip(card, "file: c.mp4").hasOnClickListeners());

        View edit = card.findViewById(R.id.edit_tags_button);
        tap(edit);
        assertTrue(card.isEditMode());
        tap(chip(card, "#family"));   // a suggestion from popular_global_tags
        assertTrue(store.getTags(docid).getFreeTextTags().contains("#family"));
        tap(chip(card, "#family"));
        assertFalse(store.getTags(docid).getFreeTextTags().contains("#family"));

        // The + header is the parent of add_tag; tapping it opens the tag dialog read next through
        // ShadowDialog.getLatestDialog.
        tap((View) card.findViewById(R.id.add_tag).getParent());   // the "+" header
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.tag_input);
        ListView suggestions = (ListView) dialog.findViewById(R.id.suggested_tags);
        input.append("fa");
        // 200 ms lets the suggestions update; each begins with #fa, so the typed fa is matched
        // with a leading #.
        play(200);
        assertTrue(suggestions.getCount() > 0);
        for (int i = 0; i < suggestions.getCount(); i++) assertTrue(((String) suggestions.getItemAtPosition(i)).startsWith("#fa"));
        // The trailing newline commits the tag at once, without the done button.
        input.setText("#beach\n");
        assertTrue(store.getTags(docid).getFreeTextTags().contains("#beach"));
        assertEquals("#beach", ((TextView) ((ViewGroup) dialog.findViewById(R.id.added_tags)).getChildAt(0)).getText());
        dialog.findViewById(R.id.tag_done_button).performClick();
        assertFalse(dialog.isShowing());
        tap(edit);
        assertFalse(card.isEditMode());

        // Outside edit mode a click on a tag chip filters the feed; after 1000 ms only this card
        // shows.
        chip(card, "#beach").performClick();
        play(1000);
        assertEquals(1, shownCards().size());
        assertEquals(docid, shownCards().get(0).getVideoInfo().getDocid());

        // Looked up again from the shown cards after filtering rather than reusing the earlier
        // view.
        card = shownCard("c.mp4");
        tap(card.findViewById(R.id.edit_tags_button));
        tap(card.findViewById(R.id.delete_video));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(1000);
        assertFalse(new File(path).exists());
        assertNull(VideoInfoStore.getInstance(main).getVideoInfo(docid));
        assertNull(store.getTagsLocally(docid));
        assertEquals(0, shownCards().size());
    }

    VideoCardView shownCard(String file) {
        // Matches by path suffix and returns the first shown card.
        for (VideoCardView card : shownCards()) if (card.getVideoInfo().getFilePath().endsWith(file)) return card;
        throw new AssertionError("no card for " + file);
    }

    TextView chip(View in, String text) {
        for (TextView view : GalleryHost.find(in, TextView.class, new ArrayList<>())) {
            // Only shown views count, and contentEquals compares the text as any CharSequence,
            // styled or not.
            if (view.isShown() && text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no " + text);
    }

    List<VideoCardView> shownCards() {
        List<VideoCardView> shown = new ArrayList<>();
        // isShown needs every ancestor visible, and getGlobalVisibleRect is false when no part of
        // the card is on screen, so off-screen cards in the list are left out.
        for (VideoCardView card : cards()) if (card.isShown() && card.getGlobalVisibleRect(new Rect())) shown.add(card);
        return shown;
    }

    boolean shows(ImageView view, int drawable) {
        // Each getDrawable call yields a new Drawable, so the two are compared by the resource id
        // Robolectric records they were created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == shadowOf(main.getDrawable(drawable)).getCreatedFromResId();
    }

    List<VideoCardView> cards() {
        // Every VideoCardView in the window's view tree, shown or not.
        return GalleryHost.find(main.getWindow().getDecorView(), VideoCardView.class, new ArrayList<>());
    }

    VideoCardView startPlaying() throws Exception {
        main = GalleryHost.startApp(30000);
        // One second lets the feed load and a card start playing before playing() looks for it.
        play(1000);
        return playing();
    }

    VideoCardView playing() {
        for (VideoCardView card : cards()) if (card.isPlaying()) return card;
        throw new AssertionError("nothing plays");
    }

    SoundTrackMediaPlayer player() throws Exception {
        for (VideoCardView card : cards()) {
            // A paused card still counts if its video player holds a player.
            if (card.isPlaying() || card.getVideoPlayer().hasPlayer()) {
                Object switcher = ReflectionHelpers.getField(card.getVideoPlayer(), "player");
                // The video player's player field holds an object whose androidPlayer field is the
                // MediaPlayer; its shadow is a SoundTrackMediaPlayer because @Config registers
                // that class.
                return (SoundTrackMediaPlayer) shadowOf((MediaPlayer) ReflectionHelpers.getField(switcher, "androidPlayer"));
            }
        }
        throw new AssertionError("no player");
    }

    /** The display's part: each shown TextureView gets its surface (Robolectric draws none), then time passes. */
    void play(long ms) throws Exception {
        // Surfaces are handed out before and after the span, so views added while time passes also
        // get one.
        surfaces();
        // idleFor runs every main-looper task due within ms; with 0 it runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        surfaces();
    }

    void surfaces() throws Exception {
        GalleryHost.idle();
        View decor = main.getWindow().getDecorView();
        // Drawing the decor into a bitmap of its own size runs the draw pass; createBitmap throws
        // on zero width or height, so the window must be laid out first.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        GalleryHost.showSurfaces(main);
        GalleryHost.idle();
    }

    void tap(View view) throws Exception {
        // Down and up at (20, 20) in the view's own coordinates; the 400 ms that follows lets the
        // click's work run before the caller checks.
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_UP, 20, 20);
        play(400);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are both now, with meta state 0; each call reads the clock anew.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatched straight to the view, so its parents see no event and cannot intercept it.
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool, so the view must not keep it after dispatch.
        event.recycle();
    }
}
