package com.alsavex.common.library.video;

import android.app.Activity;
import android.content.Context;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the card's actions rest on: sound and repeat settings, tag selection, the happy-view threshold. */
@RunWith(RobolectricTestRunner.class)
public class VideoCardRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A new process: the settings are read again from the stored preferences. */
    private static void restart() {
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoPlaybackSettings.class, "soundEnabled", null);
        ReflectionHelpers.setStaticField(VideoPlaybackSettings.class, "scrollState", null);
    }

    @Test
    public void soundStartsOffAndAChangeIsKept() {
        assertFalse(VideoPlaybackSettings.getSoundSetting(app));
        assertTrue(VideoPlaybackSettings.setSoundSetting(app, true));
        assertFalse(VideoPlaybackSettings.setSoundSetting(app, true));   // no change
        restart();
        assertTrue(VideoPlaybackSettings.getSoundSetting(app));
    }

    @Test
    public void repeatAllByDefaultAndRepeatOneIsKept() {
        assertEquals(VideoPlaybackSettings.ScrollToggleState.REPEAT_ALL, VideoPlaybackSettings.getScrollState(app));
        VideoPlaybackSettings.setScrollState(app, VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE);
        restart();
        assertEquals(VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE, VideoPlaybackSettings.getScrollState(app));
    }

    @Test
    public void freeTextTagsAreAddedDeselectedReselectedAndRemoved() {
        TagsStore store = TagsStore.getsInstance(app);
        Tags.TypedTag beach = Tags.TypedTag.fromTypeAndTerm(Tags.TagsTypes.FREETEXT, "#beach");
        store.addFreeTextTag("v1", "#beach");
        store.addFreeTextTag("v1", "#party");
        assertTrue(store.getTags("v1").getFlattenedSelectedTags().contains(beach));

        store.updateTagsSelection("v1", null, Collections.singleton(beach));
        assertFalse(store.getTags("v1").getFlattenedSelectedTags().contains(beach));
        assertTrue(store.getTags("v1").getFlattenedUnselectedTags().contains(beach));
        store.updateTagsSelection("v1", Collections.singleton(beach), null);
        assertTrue(store.getTags("v1").getFlattenedSelectedTags().contains(beach));

        store.removeFreeTextTag("v1", "#beach");
        store.removeFreeTextTag("v1", "#missing");   // leaves the others as they are
        ReflectionHelpers.setStaticField(TagsStore.class, "sInstance", null);   // read back from the database
        assertEquals(Collections.singletonList("#party"), TagsStore.getsInstance(app).getTags("v1").getFreeTextTags());
    }

    @Test
    public void aHappyViewNeedsOver5sAndOver80PercentOrOver20s() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCardView card = new VideoCardView(activity);
        assertFalse(watched(card, 10000, 8000));
        assertTrue(watched(card, 10000, 8100));
        assertFalse(watched(card, 4000, 3900));   // too short for a happy view
        assertFalse(watched(card, 60000, 20000));
        assertTrue(watched(card, 60000, 20100));
    }

    private static boolean watched(VideoCardView card, int duration, int elapsed) {
        VideoCardView.PlaybackProgressListener clock = card.new PlaybackProgressListener(duration);
        clock.currentPosition = duration - elapsed;   // the player reports the time left
        return clock.hasWatchedEnough();
    }
}
