/*
 * Renders one video card and drives its playback controls, stats, tags and tooltips. The layout is
 * inflated once from a styled attribute. Each bind then creates a VideoPlayer and wires the seek
 * bar, play/pause, repeat, fullscreen, share, favourite, delete and tag-edit controls.
 * PlaybackProgressListener takes progress from the player, updates the time texts and seek bar,
 * and records impression and happy-view stats. CardTouchListener hands each touch gesture on the
 * video row to one owner: an external listener, drag-to-seek or tap detection. Tooltips rotate
 * through a static type shared by every instance, with action timestamps kept in AppPreferences;
 * bind must come before playback and unbind releases the player.
 */
package com.alsavex.common.library.video;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.database.VideoStats;
import com.alsavex.common.library.database.VideoStatsStore;
import com.alsavex.common.library.effects.DrawableTint;
import com.alsavex.common.library.effects.SpringScaleTouchListener;
import com.alsavex.common.library.thumbnails.ThumbnailLoader;
import com.alsavex.common.library.tags.TagDetailController;
import com.alsavex.common.library.utils.CaseConverter;
import com.alsavex.common.library.utils.DateFormatter;
import com.alsavex.common.library.utils.DisplayInfo;
import com.alsavex.common.library.utils.TimeUtils;
import com.alsavex.common.library.widgets.FlowLayout;
import com.alsavex.common.library.widgets.OnOffImageView;
import com.alsavex.common.library.widgets.VideoContainerLayout;
import com.alsavex.common.library.widgets.WindowVisibilityFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom View class to render the Video Card View
 */

public class VideoCardView extends FrameLayout {

    /**
     * Replaced on every bind; the listeners created in bindViewHolder read this field when they
     * fire, so they always act on the video bound at that moment.
     */
    private VideoInfo videoInfo;
    /**
     * Built once in init and handed back to bindViewHolder on every bind, so the findViewById
     * lookups run once per inflated layout.
     */
    private CardViewHolder viewHolder;
    private boolean showTags;
    private boolean showFolderTags;
    private boolean locked;
    private Context context;
    private float displayRatio;
    /**
     * Reset to true on bind and replaced in onPrepared from the track list; when false, single
     * taps do not toggle mute and the no-audio label replaces the sound container.
     */
    private boolean hasAudio;
    /**
     * A new player is created on every bind; onPrepared compares its argument with this field so
     * callbacks from a player of an earlier bind are ignored.
     */
    private VideoPlayer videoPlayer;
    private WindowVisibilityFrameLayout.OnWindowVisibilityChangeListener windowVisibilityListener;
    private TagsStore tagsStore;
    private CardUIType cardUiType;
    private TagDetailController tagEditor;
    /**
     * Defaults to false, so the drag and fullscreen tooltips and the sound text stay hidden until
     * setCanShowVideoCardToolTips(true) is called.
     */
    private boolean tooltipsEnabled;
    /**
     * Converts the player's time-left reports into a playback position; fullscreen entry and
     * getCurrentPlayBackTime read the position from it.
     */
    private PlaybackProgressListener playbackClock;
    private DisplayInfo displayUtils;
    /**
     * Package-private so the touch listener can reach it; when set, it gets first claim on every
     * gesture over the video row.
     */
    ExternalTouchListener externalTouchListener;
    private PlaybackControl playbackControl;
    /**
     * Both runnables are kept so that the next showSoundTooltip call can cancel their pending hide
     * animations before it schedules new ones.
     */
    private Runnable soundTextRunnable;
    private Runnable soundIconRunnable;
    private VideoControlListener videoControlListener;
    String analyticsCategorySuffix = "";
    /**
     * Sent as the category of every tracker event; setAnalyticsCategorySuffix rebuilds it, for
     * example suffix "Chat" gives "VideoChat".
     */
    String analyticsCategory = "Video";
    private VideoUpdateListener videoUpdateListener;
    private TimeUpdateListener timeUpdateListener;

    /**
     * Only its hashCode is used, as the key under which the holder is stored as a tag on the
     * edit-tags button.
     */
    private final String expandableTagKey = "kExpandableTag";

    private boolean inEditMode = false;

    private BroadcastReceiver broadcastReceiver = null;
    /**
     * These two flags make each stat update happen at most once per playback; they are cleared on
     * bind and again when playback completes, so a replay counts again.
     */
    private boolean impressionRecorded = false;
    private boolean happyViewRecorded = false;

    /**
     * Declaration order is also the rotation order used by updateTooltipState: sound, then drag,
     * then fullscreen, then back to sound.
     */
    private enum TooltipType {
        SOUND_TOGGLE,
        DRAG_TO_SEEK,
        DOUBLE_TAP_FULLSCREEN
    }

    /**
     * Static, so the rotation is shared by all cards: each bind on any card advances it by one
     * step.
     */
    private static TooltipType currentTooltipType = TooltipType.SOUND_TOGGLE;
    /**
     * The type this card was given at its latest bind; it decides which tooltip this card may
     * show.
     */
    private TooltipType lastTooltipType;

    /**
     * Returns 0 when nothing has been stored yet, which makes the elapsed-time check in
     * updateTooltipState pass on first use.
     */
    private static long getLastSoundToolTipActionTimeStamp() {
        return AppPreferences.getInstance(null).getLong("VIDEO_CARD_LAST_SOUND_TOOLTIP_ACTION_TIME_STAMP", 0L);
    }

    private static void setLastSoundToolTipActionTime(long timeStamp) {
        AppPreferences.getInstance(null).setLong("VIDEO_CARD_LAST_SOUND_TOOLTIP_ACTION_TIME_STAMP", timeStamp);
    }

    private static long getLastDragToolTipActionTimeStamp() {
        return AppPreferences.getInstance(null).getLong("VIDEO_CARD_LAST_DRAG_TOOLTIP_ACTION_TIME_STAMP", 0L);
    }

    private static void setLastDragToolTipActionTime(long timeStamp) {
        AppPreferences.getInstance(null).setLong("VIDEO_CARD_LAST_DRAG_TOOLTIP_ACTION_TIME_STAMP", timeStamp);
    }

    private static long getLastFullScreenToolTipActionTimeStamp() {
        return AppPreferences.getInstance(null).getLong("VIDEO_CARD_LAST_FULLSCREEN_TOOLTIP_ACTION_TIME_STAMP", 0L);
    }

    private static void setLastFullScreenToolTipActionTime(long timeStamp) {
        AppPreferences.getInstance(null).setLong("VIDEO_CARD_LAST_FULLSCREEN_TOOLTIP_ACTION_TIME_STAMP", timeStamp);
    }

    /**
     * Per-view state for tooltips
     */
    private static class TooltipState {
        /**
         * Created lazily by showTooltipView and reused afterwards; it is kept so a pending hide
         * can be removed before the view is shown or hidden again.
         */
        Runnable hideRunnable;
    };

    /**
     * Chosen once per bind in updateTooltipState; when true, the tooltip shown gets the dark
     * background and its action timestamp is refreshed.
     */
    private boolean showTooltip;

    private TooltipState dragTooltipState = new TooltipState();
    private TooltipState fullScreenTooltipState = new TooltipState();
    /**
     * Set only by a manual pause from the play/pause button; while it is true resumePlayback does
     * nothing, so scrolling cannot restart a video the user stopped.
     */
    private boolean manuallyPaused = false;

    /**
     * Every constructor funnels into init; without attributes the card falls back to the normal
     * layout.
     */
    public VideoCardView(Context context) {
        super(context);
        init(null, 0);
    }

    public VideoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public VideoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * readStyleAttributes must run first, because both the layout to inflate and the holder's
     * per-type adjustments depend on cardUiType.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        readStyleAttributes(attrs, defStyle);
        inflate(getContext(), cardUiType.getLayout(), this);
        viewHolder = new CardViewHolder(this, cardUiType);
    }

    public void setAnalyticsCategorySuffix(String suffix) {
        analyticsCategorySuffix = suffix;
        analyticsCategory = "Video" + analyticsCategorySuffix;
    }

    /**
     * The card_ui integer is used as an index into CardUIType.values(), with default 0 giving
     * VIDEO_CARD_NORMAL; for example 2 selects VIDEO_CARD_CONVERSATION.
     */
    private void  readStyleAttributes(AttributeSet attrs, int defStyle) {
        if (attrs == null) {
            cardUiType = CardUIType.VIDEO_CARD_NORMAL;
        } else {
            final TypedArray styledAttrs = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.VideoCardView, defStyle, 0);

            try {
                // A value outside 0 to 3 throws ArrayIndexOutOfBoundsException; the finally block
                // still recycles the TypedArray.
                cardUiType = CardUIType.values()[styledAttrs.getInteger(R.styleable.VideoCardView_card_ui, 0)];
            } finally {
                styledAttrs.recycle();
            }
        }
    }

    /**
     * These setters swap caller-supplied views into the holder; listeners and texts are attached
     * in bindViewHolder, so a swap made before bind is the one that gets wired.
     */
    public void setPlayPauseIconColor(OnOffImageView playButton, int color) {
        viewHolder.setPlayPauseIconColor(playButton, color);
    }

    public void setSeekBarViews(SeekBar seekBar, TextView elapsedTimeText, TextView totalTimeText) {
        viewHolder.setSeekViews(seekBar, elapsedTimeText, totalTimeText);
    }

    /**
     * The tint stored here is applied by updateRepeatIcon only in REPEAT_ALL mode; without it,
     * REPEAT_ALL clears the tint.
     */
    public void setRepeatIcon(ImageView repeatOne, int color) {
        viewHolder.setRepeatIcon(repeatOne, color);
    }

    /**
     * Wraps the VideoInfo that bind copies into the card.
     */
    public static class Data {
        public VideoInfo videoInfo;

        public Data(VideoInfo videoInfo) {
            this.videoInfo = videoInfo;
        }
    }

    /**
     * Defaults show tags and folder tags and leave the card unlocked; displayRatio defaults to 0,
     * and context must be set because bind dereferences it right away.
     */
    public static class BindParams {
        public Data data;
        public boolean showTags;
        public boolean showFolderTags;
        public boolean locked;
        public float displayRatio;
        public Context context;
        public TagDetailController tagEditor;
        public WindowVisibilityFrameLayout.OnWindowVisibilityChangeListener windowVisibilityListener;
        public VideoControlListener videoControlListener;

        public BindParams() {
            showTags = true;
            showFolderTags = true;
            locked = false;
        }

        public void setData(Data newData) {
            data = newData;
        }

        public void setContext(Context newContext) {
            context = newContext;
        }

        public void setShowTags(boolean newVal) {
            showTags = newVal;
        }

        public void setLocked(boolean newLocked) {
            locked = newLocked;
        }
    }

    public void setVideoCardTimeUpdateListener(TimeUpdateListener listener) {
        timeUpdateListener = listener;
    }

    public void setVideoUpdateListener(VideoUpdateListener listener) {
        videoUpdateListener = listener;
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * Copies the parameters into fields, advances the tooltip rotation, then binds the views;
     * hasAudio starts as true until onPrepared inspects the tracks.
     */
    public void bind(BindParams params) {
        videoInfo = params.data.videoInfo;
        displayRatio = params.displayRatio;
        context = params.context;
        // Used by createTagView to convert tag padding from dp to pixels.
        displayUtils = DisplayInfo.getInstance(context.getApplicationContext());
        showTags = params.showTags;
        showFolderTags = params.showFolderTags;
        locked = params.locked;
        hasAudio = true;
        tagEditor = params.tagEditor;
        windowVisibilityListener = params.windowVisibilityListener;
        videoControlListener = params.videoControlListener;

        tagsStore = TagsStore.getInstance(context.getApplicationContext());
        // Advances the shared rotation once per bind before any tooltip code runs, so later calls
        // see this card's lastTooltipType and showTooltip.
        updateTooltipState();
        bindViewHolder(viewHolder);
    }

    /**
     * Holds the views of the inflated layout; some may be absent in a given layout, which is why
     * several callers check for null before use.
     */
    private static class CardViewHolder {

        View rootView;
        private WindowVisibilityFrameLayout cardItem;
        private TextView dateTakenText;
        private ViewGroup faceContainer;
        private ImageView face0, face1, face2;

        private ImageView shareButton;
        private ImageView editTagsButton;
        private View tagOuterContainer;
        private FlowLayout tagHolder;
        private TextView tagBoilerplate;
        private TextView mediaTime;
        private FrameLayout editTagHolder;
        private VideoPlayer.ViewHolder playerHolder;
        private View videoRowLayout;
        private SeekBar seekBar;
        private View socialIconsLayout;
        private ImageView favButton;
        private OnOffImageView playPauseButton;
        private ImageView repeatOneButton;
        private Integer repeatIconTint;
        private ImageView deleteButton;
        private LinearLayout soundContainer;
        private TextView hasAudioLabel;
        private FrameLayout fullScreenContainer;
        private LinearLayout dragTooltipContainer;
        private LinearLayout fullScreenTooltipContainer;
        private TextView elapsedTimeText;
        private TextView totalTimeText;
        private FrameLayout conversationMetadata;

        /**
         * The conversation variant shows the metadata frame, hides the bar above the video and the
         * edit button, clears the video row padding and pads the first row by 4dp sideways and 2dp
         * vertically.
         */
        public CardViewHolder(View rootView, CardUIType cardUIType) {
            this.rootView = rootView;
            cardItem = (WindowVisibilityFrameLayout) rootView.findViewById(R.id.card_item);
            dateTakenText = (TextView) rootView.findViewById(R.id.date_video_taken);
            faceContainer = (ViewGroup) rootView.findViewById(R.id.video_faces);
            face0 = (ImageView) rootView.findViewById(R.id.face0);
            face1 = (ImageView) rootView.findViewById(R.id.face1);
            face2 = (ImageView) rootView.findViewById(R.id.face2);
            shareButton = (ImageView) rootView.findViewById(R.id.share_button);
            editTagsButton = (ImageView) rootView.findViewById(R.id.edit_tags_button);
            tagOuterContainer = rootView.findViewById(R.id.tag_outer_container);
            tagHolder = (FlowLayout) rootView.findViewById(R.id.tag_holder);
            tagBoilerplate = (TextView) rootView.findViewById(R.id.tag_boilerplate);
            mediaTime = (TextView) rootView.findViewById(R.id.media_time);
            editTagHolder = (FrameLayout) rootView.findViewById(R.id.edit_tag_hold);
            playerHolder = new VideoPlayer.ViewHolder((VideoContainerLayout) rootView.findViewById(R.id.video_player_container));
            videoRowLayout = rootView.findViewById(R.id.video_row_relative_layout_1);
            seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
            socialIconsLayout = rootView.findViewById(R.id.social_icons_layout);
            favButton = (ImageView) rootView.findViewById(R.id.fav_button);
            repeatOneButton = (ImageView) rootView.findViewById(R.id.repeat_one_button);
            repeatIconTint = null;
            playPauseButton = (OnOffImageView) rootView.findViewById(R.id.play_pause_button);
            deleteButton = (ImageView)rootView.findViewById(R.id.delete_video);
            // The delete button is tinted grey once here, not on every bind.
            DrawableTint.setTint(rootView.getContext(), deleteButton.getDrawable(), R.color.icon_color_grey);
            soundContainer = (LinearLayout)rootView.findViewById(R.id.video_sound_container);
            hasAudioLabel = (TextView) rootView.findViewById(R.id.video_has_audio_label);
            fullScreenContainer = (FrameLayout) rootView.findViewById(R.id.full_screen_enter_container);
            dragTooltipContainer = (LinearLayout) rootView.findViewById(R.id.video_drag_tooltip_container);
            fullScreenTooltipContainer = (LinearLayout) rootView.findViewById(R.id.video_fullscreen_tooltip_container);
            elapsedTimeText = (TextView) rootView.findViewById(R.id.media_time_elapsed);
            totalTimeText = (TextView) rootView.findViewById(R.id.media_time_totals);
            conversationMetadata = (FrameLayout) rootView.findViewById(R.id.conversation_metadata);
            if(cardUIType == CardUIType.VIDEO_CARD_CONVERSATION) {
                conversationMetadata.setVisibility(VISIBLE);
                View row = rootView.findViewById(R.id.video_row_linear_layout);
                rootView.findViewById(R.id.bar_above_video).setVisibility(GONE);
                row.setPaddingRelative(0,0,0,0);
                editTagsButton.setVisibility(GONE);
                View firstRow = rootView.findViewById(R.id.first_row_below_video);
                int rowLeftRightPadding = DisplayInfo.getInstance(CommonApplicationDelegate.getContext()).dpToPx(4);
                int rowTopBottomPadding = DisplayInfo.getInstance(CommonApplicationDelegate.getContext()).dpToPx(2);
                // setPaddingRelative exists only from API 17, so older devices get plain padding
                // with the same values.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    firstRow.setPaddingRelative(rowLeftRightPadding, rowTopBottomPadding, rowLeftRightPadding, rowTopBottomPadding);
                } else {
                    firstRow.setPadding(rowLeftRightPadding, rowTopBottomPadding, rowLeftRightPadding, rowTopBottomPadding);
                }
            } else if (cardUIType == CardUIType.VIDEO_CARD_NORMAL_VIDEO_ONLY) {
                rootView.findViewById(R.id.first_row_below_video).setVisibility(GONE);
                rootView.findViewById(R.id.progressBar).setVisibility(GONE);
                fullScreenContainer.setVisibility(GONE);
                // Nulling the field makes bindViewHolder, resumePlayback and pauseAndRelease skip
                // the fullscreen button entirely.
                fullScreenContainer = null;
            }
        }

        public View getRootView() {
            return rootView;
        }

        /**
         * Replaces the layout's button with the caller's and colours its icons.
         */
        public void setPlayPauseIconColor(OnOffImageView playButton, int color) {
            playPauseButton = playButton;
            playPauseButton.setIconsColor(color);
        }

        /**
         * The totalTimeText passed here is written by the PlaybackProgressListener constructor at
         * the next bind, so it must not be null.
         */
        public void setSeekViews(SeekBar seekBar, TextView elapsedTimeText, TextView totalTimeText) {
            this.seekBar = seekBar;
            this.elapsedTimeText = elapsedTimeText;
            this.totalTimeText = totalTimeText;
        }

        public void setRepeatIcon(ImageView repeatOne, int color) {
            repeatOneButton = repeatOne;
            repeatIconTint = color;
        }
    }

    /**
     * The colour goes to the inner card item rather than to this FrameLayout.
     */
    @Override
    public void setBackgroundColor(int color) {
        viewHolder.cardItem.setBackgroundColor(color);
    }

    /**
     * Ties every view to the current videoInfo: thumbnail, date, a new player and progress
     * listener, tags, seek bar, controls and tooltips.
     */
    private void bindViewHolder(CardViewHolder cardViewHolder) {
        viewHolder = cardViewHolder;
        Logger.logDebug("VideoListRow", "onBindViewHolder");

        // A width or height of -1 makes the assertion throw, so only videos with known dimensions
        // can be bound.
        if (videoInfo.getWidth() == -1 || videoInfo.getHeight() == -1) {
            Assert.fail();
        }

        // The image is cleared to transparent before the load starts, so the previous video's
        // thumbnail is not left in place.
        viewHolder.playerHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewHolder.playerHolder.thumbnail.setImageResource(android.R.color.transparent);
        ThumbnailLoader.load(videoInfo, viewHolder.playerHolder.thumbnail);

        if (viewHolder.cardItem != null) {
            viewHolder.cardItem.setOnWindowVisibilityChangeListener(windowVisibilityListener);
        }

        if (viewHolder.dateTakenText != null) {
            viewHolder.dateTakenText.setText(DateFormatter.formatDate(videoInfo.getDateTakenMillis()));
        }

        // The progress listener is created first because the player takes it as an argument; its
        // constructor also writes the total duration text.
        playbackClock = new PlaybackProgressListener(videoInfo.getDuration());
        videoPlayer = new VideoPlayer(context, viewHolder.playerHolder, videoInfo.docid,
                videoInfo.filePath, displayRatio, playbackClock, locked);

        videoPlayer.setTagSuffix(analyticsCategorySuffix);

        // Stat flags restart with each bound video so its first playback can be counted.
        impressionRecorded = false;
        happyViewRecorded = false;

        videoPlayer.setPlayerListener(new VideoPlayer.PlayerEventListener() {
            @Override
            public void onPrepared(VideoPlayer player) {
                // A stale player from an earlier bind can still call back; returning here keeps it
                // from touching the current card's state.
                if (player != videoPlayer) {
                    Logger.logDebug("VideoListRow", "Video changed before callback returned");
                    return;
                }

                if (videoUpdateListener != null) {
                    videoUpdateListener.onVideoStarted(player);
                }

                // Any audio track sets hasAudio to true; if the track query throws, the error is
                // logged and hasAudio keeps its earlier value.
                try {
                    if (videoPlayer.isPrepared()) {
                        boolean foundAudio = false;
                        for (MediaPlayerSwitcher.TrackInfo trackInfo : videoPlayer.getTrackInfo()) {
                            if (trackInfo.type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                                foundAudio = true;
                            }
                        }
                        hasAudio = foundAudio;
                    }
                } catch (Exception e) {
                    Logger.logException("VideoListRow", e);
                }

                // Runs after hasAudio is known, so the sound tooltip picks the right view: the
                // sound icon or the no-audio label.
                refreshTooltips();
            }

            @Override
            public void onCompleted(VideoPlayer player) {
                // Unlike onPrepared, a callback from another player fails the assertion here
                // instead of being ignored.
                Assert.assertEquals(videoPlayer, player);

                manuallyPaused = false;

                if (viewHolder.playPauseButton != null) {
                    viewHolder.playPauseButton.setOff();
                }

                impressionRecorded = false;
                happyViewRecorded = false;

                // Posts an event carrying this card so subscribers learn which card finished.
                EventBus.getDefault().post(new Payloads.CardHolder(VideoCardView.this));

                if (videoUpdateListener != null) {
                    videoUpdateListener.onVideoStopped(player);
                }
            }
        });

        // Tags are read from the store only when tags are shown; otherwise the tag area is hidden.
        if (showTags) {
            Tags tags = tagsStore.getTags(videoInfo.getDocid());
            renderTags(tags, viewHolder);
            hideFaceContainer(tags, viewHolder);
        } else {
            setTagsVisibility(View.GONE);
        }

        // Starts with the full duration; onProgress later overwrites it with the time left.
        viewHolder.mediaTime.setText(TimeUtils.formatDuration(videoInfo.getDuration()));

        // Must exist before the CardTouchListener below, whose constructor hands it to
        // DragToSeekListener.
        playbackControl = new PlaybackControl();

        viewHolder.videoRowLayout.setOnTouchListener(new CardTouchListener());

        if (viewHolder.seekBar != null) {
            // The bar's range is the duration in milliseconds, so a progress value is a position
            // in milliseconds.
            viewHolder.seekBar.setMax(videoInfo.getDuration());
            viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // State for one drag of the bar: whether the video was playing at touch-down,
                // whether a seek has begun and where the thumb started.
                private boolean wasPlaying = false;
                private boolean seeking = false;
                private int startProgress;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user changes with a live player seek. The first change starts the seek
                    // without touching the drag tooltip. The delta is measured from the touch-down
                    // position, for example a start of 10000 and progress of 14000 gives 4000.
                    if (fromUser && videoPlayer.hasPlayer()) {
                        if (!seeking) {
                            playbackControl.onSeekStarted(false);
                            seeking = true;
                        }
                        videoPlayer.seekTo(progress);
                        playbackControl.onSeekProgress(progress-startProgress, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Captured at touch-down so playback is resumed at release only if it was
                    // playing before the drag.
                    wasPlaying = videoPlayer.isPlaying();
                    startProgress = viewHolder.seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A touch that never moved the thumb sets no seeking flag, so it resumes
                    // nothing and sends no seek end or tracker event.
                    if (seeking) {
                        if (wasPlaying) {
                            videoPlayer.play();
                        }
                        playbackControl.onSeekEnd();
                        CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "SeekedWithBar");
                    }

                    seeking = false;
                }
            });
        }

        setUpShareView(viewHolder);
        setUpExpandView(viewHolder);
        setUpFavouriteView(viewHolder);
        setUpPlayPauseButton(viewHolder.playPauseButton);

        // The repeat button is wired here but stays invisible until resumePlayback shows it.
        viewHolder.repeatOneButton.setOnTouchListener(new SpringScaleTouchListener(viewHolder.repeatOneButton) {
            @Override
            protected void onRelease(View v) {
                toggleRepeatMode();
            }
        });
        viewHolder.repeatOneButton.setVisibility(INVISIBLE);

        if (viewHolder.fullScreenContainer != null) {
            // Asks for fullscreen by posting the video with its current position, so playback can
            // continue from the same point.
            viewHolder.fullScreenContainer.setOnTouchListener(new SpringScaleTouchListener(viewHolder.fullScreenContainer) {
                @Override
                protected void onRelease(View v) {
                    EventBus.getDefault().post(new Payloads.VideoPosition(videoInfo, playbackClock.getPlaybackPosition()));
                    CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "FullscreenEnter", "icon");
                }
            });
            viewHolder.fullScreenContainer.setVisibility(INVISIBLE);
        }

        // Reflects the stored repeat setting, which is shared by all cards, on this card's icon.
        updateRepeatIcon();

        // Does something only for locked cards, hiding tags and the tag editor.
        hideEditTags(viewHolder);
        setUpDeleteView(viewHolder);

        // All tooltips start hidden; onPrepared calls refreshTooltips to show the chosen ones once
        // the player is ready.
        showSoundTooltip(true);
        showDragTooltip(true);
        showFullScreenTooltip(true);
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public boolean isEditMode() {
        return inEditMode;
    }

    /**
     * When showTags is false the container is forced to GONE whatever visibility is asked for.
     */
    private void setTagsVisibility(int visibility) {
        if (viewHolder.tagOuterContainer != null) {
            if (showTags) {
                viewHolder.tagOuterContainer.setVisibility(visibility);
            } else {
                viewHolder.tagOuterContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The delete button only opens a confirmation; enterEditMode shows it and exitEditMode hides
     * it again.
     */
    private void setUpDeleteView(final CardViewHolder viewholder) {
        ImageView deleteButton = viewholder.deleteButton;
        if (deleteButton != null) {
            deleteButton.setOnTouchListener(new SpringScaleTouchListener(deleteButton) {
                @Override
                protected void onRelease(View v) {
                    showDeleteConfirm();
                }
            });
        }
    }

    /**
     * On yes, the player is released before the file is removed. A failed delete is only logged,
     * and the media scan and VideoHolder event run even when the file was already gone.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure, You wanted to delete : " + FileUtils.getFileName(videoInfo.filePath));
        alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pauseAndRelease();
                String path = videoInfo.getFilePath();
                File videoFile = new File(path);
                if (videoFile.exists()) {
                    CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "Deleted");

                    if (!videoFile.delete()) {
                        Logger.logException("VideoListRow", new Exception("Delete failed"));
                    }

                }
                scanMediaFile(path);
                EventBus.getDefault().post(new Payloads.VideoHolder(videoInfo));
            }
        });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do Nothing
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Asks the system media scanner to rescan the path so the media store matches the file system;
     * the completion callback only logs.
     */
    private void scanMediaFile(final String path) {
        MediaScannerConnection.scanFile(context,
                new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Logger.logDebug("VideoListRow", "Completed scan for: " + path);
                    }
                });

    }

    /**
     * The initial heart and selected state come from whether the favourite tag is selected; the
     * touch listener later uses the selected state as the value to flip.
     */
    private void setUpFavouriteView(final CardViewHolder viewholder) {
        ImageView favButton = viewholder.favButton;
        if (favButton != null) {
            Tags tags = tagsStore.getTags(videoInfo.getDocid());
            final boolean favouriteTagPresent = tags.isFavouriteTagPresent(Tags.SelectionType.SELECTED);
            if (favouriteTagPresent) {
                favButton.setImageResource(R.drawable.ic_heart_red_pink);
            } else {
                favButton.setImageResource(R.drawable.ic_heart_darkgray_gray);
            }
            favButton.setSelected(favouriteTagPresent);
            favButton.setOnTouchListener(new FavouriteTouchListener(viewholder));
        }
    }


    /**
     * The button starts hidden and is shown by resumePlayback. ON pauses and marks a manual pause;
     * OFF clears that mark and resumes.
     */
    private void setUpPlayPauseButton(final OnOffImageView playPauseButton) {
        manuallyPaused = false;
        if (playPauseButton != null) {
            viewHolder.playPauseButton.setVisibility(INVISIBLE);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playPauseButton.getState() == OnOffImageView.State.ON) {
                        manuallyPaused = true;
                        playPauseButton.setOff();
                        videoPlayer.pause();
                        CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "ManualPause");
                    } else if (playPauseButton.getState() == OnOffImageView.State.OFF) {
                        // The flag must be cleared before resumePlayback, which returns early
                        // while manuallyPaused is true.
                        manuallyPaused = false;
                        playPauseButton.setOn();
                        resumePlayback();
                        CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "ManualPlay");
                    } else {
                        Logger.logError("VideoListRow", "Unknown state of playPauseButton: " + playPauseButton.getState());
                    }
                }
            });
        }
    }

    /**
     * Flips between REPEAT_ALL and REPEAT_ONE; any other stored state becomes REPEAT_ALL through
     * the initial value of newState. The tracker gets the new state's name.
     */
    private void toggleRepeatMode() {
        VideoPlaybackSettings.ScrollToggleState state = VideoPlaybackSettings.getScrollState(context);
        VideoPlaybackSettings.ScrollToggleState newState = VideoPlaybackSettings.ScrollToggleState.REPEAT_ALL;
        switch (state) {
            case REPEAT_ALL:
                newState = VideoPlaybackSettings.ScrollToggleState.REPEAT_ONE;
                break;
            case REPEAT_ONE:
                newState = VideoPlaybackSettings.ScrollToggleState.REPEAT_ALL;
                break;
            default:
                //Do Nothing
        }
        CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, newState.toString());
        VideoPlaybackSettings.setScrollState(context, newState);
        updateRepeatIcon();
    }

    /**
     * REPEAT_ALL uses the caller's tint or no tint, REPEAT_ONE uses the red accent, and any other
     * state leaves the icon as it is.
     */
    private void updateRepeatIcon() {
        VideoPlaybackSettings.ScrollToggleState state = VideoPlaybackSettings.getScrollState(context);

        switch (state) {
            case REPEAT_ALL:
                if(viewHolder.repeatIconTint == null) {
                    DrawableTint.clearTint(viewHolder.repeatOneButton.getDrawable());
                } else {
                    DrawableTint.setTint(context, viewHolder.repeatOneButton.getDrawable(), viewHolder.repeatIconTint);
                }
                break;
            case REPEAT_ONE:
                DrawableTint.setTint(context, viewHolder.repeatOneButton.getDrawable(), R.color.accentRed);
                break;
            default:
                //Do Nothing
        }
    }

    /**
     * A release on the share button posts the file path with the context so a subscriber can share
     * it.
     */
    public void setUpShareView(CardViewHolder viewHolder) {
        if(viewHolder.shareButton!=null){
            viewHolder.shareButton.setOnTouchListener(new SpringScaleTouchListener(viewHolder.shareButton) {

                @Override
                protected void onRelease(View v) {
                    CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "Share");
                    EventBus.getDefault().post(new Payloads.ShareParams(context, videoInfo.getFilePath(), false));
                }
            });
        }
    }

    /**
     * Clears the red filter left by an earlier edit mode and detaches the editor. Emptying the
     * edit holder lets enterEditMode build a fresh editor holder for this card.
     */
    public void setUpExpandView(CardViewHolder viewHolder) {

        viewHolder.editTagsButton.setColorFilter(null);

        if (tagEditor != null) {
            tagEditor.detach();
        }
        viewHolder.editTagHolder.removeAllViews();
        viewHolder.editTagsButton.setTag(expandableTagKey.hashCode(), viewHolder);

        ExpandTouchListener expandListener = new ExpandTouchListener(viewHolder);
        viewHolder.editTagsButton.setOnTouchListener(expandListener);
    }

    /**
     * Animates the tag-editor toggle where the platform allows it, then switches edit mode.
     */
    public class ExpandTouchListener extends SpringScaleTouchListener {

        CardViewHolder viewHolder;

        ExpandTouchListener(CardViewHolder viewHolder) {
            super(viewHolder.editTagsButton);
            this.viewHolder = viewHolder;
        }

        /**
         * beginDelayedTransition makes ChangeBounds animate the layout changes that toggleEditMode
         * makes next inside the first row; it must start before those changes.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void runExpandTransition() {
            ChangeBounds expandTransition = new ChangeBounds();
            TransitionSet transitionSet = new TransitionSet();
            transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
            transitionSet.addTransition(expandTransition);
            TransitionManager.beginDelayedTransition((ViewGroup) viewHolder.getRootView()
                    .findViewById(R.id.first_row_below_video), transitionSet);
        }

        @Override
        protected void onRelease(View v) {
            // The transition APIs used here need API 19, so older devices toggle without
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                runExpandTransition();
            }
            toggleEditMode();
        }
    }

    /**
     * Re-reads tags from the store so edits made in the tag editor show on the card.
     */
    public void refreshTags(CardViewHolder viewHolder) {
        Tags tags = tagsStore.getTags(videoInfo.getDocid());
        renderTags(tags, viewHolder);
    }

    /**
     * The editor's visibility, not inEditMode, decides the direction. The tracker then gets the
     * new mode, for example "true" after entering.
     */
    public void toggleEditMode() {
        if (viewHolder == null) {
            return;
        }
        if (locked || tagEditor == null ) {
            return;
        }

        if (tagEditor.isVisible()) {
            exitEditMode();
        } else {
            enterEditMode();
        }

        CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "EditMode",new Boolean(inEditMode).toString());
    }

    /**
     * Does nothing unless the editor is visible. The face container is restored only if entering
     * edit mode made it INVISIBLE; a GONE container stays GONE.
     */
    public void exitEditMode() {
        if (viewHolder == null) {
            return;
        }
        if(locked || tagEditor == null || !tagEditor.isVisible()) {
            return;
        }
        inEditMode = false;
        viewHolder.editTagsButton.setColorFilter(null);
        viewHolder.deleteButton.setVisibility(View.GONE);
        tagEditor.setVisibility(View.GONE);
        if (viewHolder.faceContainer.getVisibility() == View.INVISIBLE) {
            viewHolder.faceContainer.setVisibility(View.VISIBLE);
        }

        viewHolder.socialIconsLayout.setVisibility(View.VISIBLE);

        setTagsVisibility(View.VISIBLE);
        refreshTags(viewHolder);
        viewHolder.rootView.requestLayout();
        viewHolder.rootView.invalidate();

    }

    /**
     * The editor is attached lazily to a holder built in editTagHolder, then refreshed. Faces
     * become INVISIBLE rather than GONE so they keep their space, while social icons and tags are
     * removed.
     */
    public void enterEditMode() {
        if (viewHolder == null) {
            return;
        }
        if(locked || tagEditor == null) {
            return;
        }
        if (!tagEditor.isAttached()) {
            TagDetailController.TagDetailHolder tagDetailHolder = TagDetailController.createHolder(viewHolder.editTagHolder, true);
            tagEditor.attach(tagDetailHolder);
        }

        tagEditor.refresh();

        inEditMode = true;
        viewHolder.editTagsButton.setColorFilter(context.getResources().getColor(R.color.accentRed), PorterDuff.Mode.SRC_IN);
        viewHolder.deleteButton.setVisibility(View.VISIBLE);
        tagEditor.setVisibility(View.VISIBLE);
        if (viewHolder.faceContainer.getVisibility() == View.VISIBLE) {
            viewHolder.faceContainer.setVisibility(View.INVISIBLE);
        }
        viewHolder.socialIconsLayout.setVisibility(View.GONE);
        setTagsVisibility(View.GONE);

        viewHolder.rootView.requestLayout();
        viewHolder.rootView.invalidate();
    }

    /**
     * Locked cards never show tags or the tag editor.
     */
    public void hideEditTags(CardViewHolder viewHolder) {
        if (locked) {
            setTagsVisibility(View.GONE);
            if (viewHolder.editTagHolder != null) viewHolder.editTagHolder.setVisibility(View.GONE);
            viewHolder.rootView.invalidate();
        }
    }


    /**
     * Turns the player's time-left reports into UI updates and stats; duration may start at 0 when
     * the video info has none, and is then taken from the player.
     */
    class PlaybackProgressListener implements VideoPlayer.ProgressListener {
        long duration;
        long timeLeft;

        PlaybackProgressListener(long duration) {
            this.duration = duration;
            VideoCardView.this.viewHolder.totalTimeText.setText(TimeUtils.formatDuration(duration));
        }

        /**
         * Called by VideoPlayer when the playback time changes
         */
        @Override
        public void onProgress(final int timeLeftMsec, int duration) {
            if (timeUpdateListener != null){
                timeUpdateListener.onTimeChanged(timeLeftMsec,duration);
            }
            if (viewHolder == null) {
                return;
            }
            // A duration under 0.001 counts as unknown. The first positive duration from the
            // player is adopted, written to the seek bar and video info, and a runnable built from
            // this listener is posted.
            if ((this.duration<0.001) && (duration>0)) {
                this.duration = duration;
                viewHolder.seekBar.setMax(duration);
                videoInfo.setDuration(duration);
                post(CardCallbackRunnable.create(this));
            }

            timeLeft = timeLeftMsec;

            // The main time text shows time left and the elapsed text shows duration minus time
            // left; for example 30000 ms duration with 12000 left shows 18000 elapsed.
            viewHolder.mediaTime.setText(TimeUtils.formatDuration(timeLeftMsec));
            viewHolder.elapsedTimeText.setText(TimeUtils.formatDuration(this.duration-timeLeftMsec));

            if (viewHolder.seekBar != null) {
                viewHolder.seekBar.setProgress((int) (this.duration - timeLeft));
            }
            // A happy view is recorded at most once per playback. It keeps the impression fields,
            // sets the happy-view time to now, adds one to the count and posts the video's id.
            if (!happyViewRecorded && videoPlayer.isPlaying()) {
                if (hasWatchedEnough()) {
                    happyViewRecorded = true;
                    VideoStats curStats = VideoStatsStore.getInstance().getOrDefault(videoInfo.getDocid());
                    VideoStats newStats = new VideoStats(curStats.getLastImpressionTime(), curStats.getImpressionsCount(), (new Date()).getTime(), curStats.getHappyViewCount() + 1);
                    VideoStatsStore.getInstance().update(videoInfo.getDocid(), newStats);
                    EventBus.getDefault().post(new Payloads.NameHolder(videoInfo.getDocid()));
                }
            }
            // The first report received while playing counts as an impression, updating its time
            // and count and keeping the happy-view fields.
            if(!impressionRecorded && videoPlayer.isPlaying()) {
                impressionRecorded = true;
                VideoStats curStats = VideoStatsStore.getInstance().getOrDefault(videoInfo.getDocid());
                VideoStats newStats = new VideoStats((new Date()).getTime(), curStats.getImpressionsCount() + 1, curStats.getLastHappyViewTime(), curStats.getHappyViewCount());
                VideoStatsStore.getInstance().update(videoInfo.getDocid(), newStats);
            }
        }

        /**
         * Writes the current videoInfo, including any duration adopted above, to the store.
         */
        final void persistVideoInfo() {
            VideoInfoStore.getInstance(null).updateVideoInfo(videoInfo,false);
        }

        /**
         * Position is derived from time left, for example 30000 ms duration with 12000 left gives
         * 18000.
         */
        long getPlaybackPosition() {
            return this.duration - timeLeft;
        }

        /**
         * More than 5 s watched, and either more than 20 s or over 80 percent. A 10 s clip at 8.5
         * s passes at 85 percent. A 60 s clip at 12 s fails, and passes once past 20 s.
         */
        boolean hasWatchedEnough() {
            long watched = getPlaybackPosition();
            double percent  = ((double) watched ) * 1.0 / ((double) duration);
            return watched > 5000 && (watched>20000 || percent > 0.8);
        }
    }

    public void setExternalVideoControlTouchEventListener(ExternalTouchListener listener) {
        this.externalTouchListener = listener;
    }

    /**
     * Gates the drag and fullscreen tooltips and the sound text; the sound icon shows either way.
     */
    public void setCanShowVideoCardToolTips(boolean canShow) {
        this.tooltipsEnabled = canShow;
    }

    /**
     * Gives this card the current shared type and moves the shared type one step on, so three
     * binds in a row hand out each type once. The thresholds are 15 × 86,400,000 ms =
     * 1,296,000,000 and 30 days = 2,592,000,000.
     */
    private void updateTooltipState() {

        lastTooltipType = currentTooltipType;

        if (currentTooltipType == TooltipType.SOUND_TOGGLE) {
            currentTooltipType = TooltipType.DRAG_TO_SEEK;
        } else if (currentTooltipType == TooltipType.DRAG_TO_SEEK) {
            currentTooltipType = TooltipType.DOUBLE_TAP_FULLSCREEN;
        } else if (currentTooltipType == TooltipType.DOUBLE_TAP_FULLSCREEN) {
            currentTooltipType = TooltipType.SOUND_TOGGLE;
        }

        // Highlight a tooltip only if its last action is older than 15 days (sound) or 30 days (drag, fullscreen)
        if (lastTooltipType == TooltipType.SOUND_TOGGLE) {
            showTooltip = (System.currentTimeMillis() - getLastSoundToolTipActionTimeStamp() > 1296000000L) ? true : false;
        } else if (lastTooltipType == TooltipType.DRAG_TO_SEEK) {
            showTooltip = (System.currentTimeMillis() - getLastDragToolTipActionTimeStamp() > 2592000000L) ? true : false;
        } else if (lastTooltipType == TooltipType.DOUBLE_TAP_FULLSCREEN) {
            showTooltip = (System.currentTimeMillis() - getLastFullScreenToolTipActionTimeStamp() > 2592000000L) ? true : false;
        }
    }

    /**
     * Hides every tooltip first, then shows the sound tooltip always and the drag or fullscreen
     * tooltip only when it is this card's type.
     */
    private void refreshTooltips() {
        showSoundTooltip(true);
        showDragTooltip(true);
        showFullScreenTooltip(true);

        showSoundTooltip(false);

        if (lastTooltipType == TooltipType.DRAG_TO_SEEK) {
            showDragTooltip(false);
        } else if (lastTooltipType == TooltipType.DOUBLE_TAP_FULLSCREEN) {
            showFullScreenTooltip(false);
        }
    }

    /**
     * Cancels pending hides first. Without audio, only the no-audio label shows. With hide true
     * the container is hidden; otherwise the icon reflects the sound setting and hides after 7 s.
     */
    private void showSoundTooltip(boolean hide) {
        if (viewHolder == null || viewHolder.soundContainer == null) {
            return;
        }

        if (soundTextRunnable != null) {
            viewHolder.soundContainer.removeCallbacks(soundTextRunnable);
        }

        if (soundIconRunnable != null) {
            viewHolder.soundContainer.removeCallbacks(soundIconRunnable);
        }


        // The no-audio label replaces the sound controls whether or not hide was requested.
        if (!hasAudio) {
            viewHolder.hasAudioLabel.setVisibility(View.VISIBLE);
            viewHolder.soundContainer.setVisibility(View.INVISIBLE);
            return;
        } else {
            viewHolder.hasAudioLabel.setVisibility(View.INVISIBLE);
        }

        if(hide != false) {
            viewHolder.soundContainer.setVisibility(View.INVISIBLE);
            return;
        } else {
            viewHolder.soundContainer.setVisibility(View.VISIBLE);
        }

        // Stopping any running animation keeps a hide animation from an earlier call from acting
        // on the views being shown now.
        final TextView soundText = (TextView)viewHolder.soundContainer.findViewById(R.id.video_sound_text);
        soundText.clearAnimation();

        final ImageView soundIcon = (ImageView)viewHolder.soundContainer.findViewById(R.id.video_sound_icon);
        soundIcon.clearAnimation();

        soundTextRunnable = new Runnable() {
            @Override
            public void run() {
                // The check runs again because the runnable fires seconds later.
                if (viewHolder == null || viewHolder.soundContainer == null) {
                    return;
                }

                soundText.setVisibility(VISIBLE);
                // Scales width from 1 to 0 with height unchanged over 400 ms; the animation does
                // not change visibility, so the end listener hides the view.
                ScaleAnimation hideAnim = new ScaleAnimation(1,0,1,1);
                hideAnim.setDuration(400);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        soundText.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                soundText.startAnimation(hideAnim);
            }
        };

        soundIconRunnable = new Runnable() {
            @Override
            public void run() {
                if (viewHolder == null || viewHolder.soundContainer == null) {
                    return;
                }
                ScaleAnimation hideAnim = new ScaleAnimation(1,0,1,1);
                hideAnim.setDuration(200);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        soundIcon.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                soundIcon.startAnimation(hideAnim);
            }
        };

        boolean enabled = VideoPlaybackSettings.getSoundSetting(context);
        // The text appears only when tooltips are enabled and this card drew the sound type.
        boolean showText = tooltipsEnabled && (lastTooltipType == TooltipType.SOUND_TOGGLE);
        if (enabled)  {
            soundIcon.setImageResource(R.drawable.ic_volume_up);
            soundText.setText(R.string.sound_on_tooltip_message);
        } else {
            soundIcon.setImageResource(R.drawable.ic_volume_off);
            soundText.setText(R.string.sound_off_tooltip_message);
        }

        soundText.setVisibility(INVISIBLE);
        soundIcon.setVisibility(VISIBLE);

        // The icon stays 7 s and the text 6 s, so the text shrinks away first.
        viewHolder.soundContainer.postDelayed(soundIconRunnable, 7000L);
        if (showText) {
            soundText.setVisibility(VISIBLE);
            viewHolder.soundContainer.postDelayed(soundTextRunnable, 6000L);
        }

        // Only a highlighted tooltip with visible text records the action time, which starts a new
        // 15-day wait before the next highlight.
        if (!showTooltip || !showText) {
            int color = context.getResources().getColor(R.color.card_tooltip_bg_light);
            soundIcon.setBackgroundColor(color);
            soundText.setBackgroundColor(color);
        } else {
            int color = context.getResources().getColor(R.color.card_tooltip_bg_dark);
            soundIcon.setBackgroundColor(color);
            soundText.setBackgroundColor(color);
            setLastSoundToolTipActionTime(System.currentTimeMillis());
        }
    }

    /**
     * Shows the tool tips related views and sets animation to hide them after a specified time
     */
    private boolean showTooltipView(boolean hide, final View view, TooltipState state) {
        boolean doneShowing = false;
        if (state.hideRunnable != null) {
            view.removeCallbacks(state.hideRunnable);
            view.clearAnimation();
        }

        if (hide || !tooltipsEnabled) {
            view.setVisibility(INVISIBLE);
        } else {
            view.setVisibility(VISIBLE);
            // One runnable per TooltipState is created and reused, so removeCallbacks can always
            // find the pending one.
            if (state.hideRunnable == null) {
                state.hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 1);
                        anim.setDuration(400);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view.setVisibility(INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        view.startAnimation(anim);
                    }
                };
            }

            view.setVisibility(VISIBLE);
            view.postDelayed(state.hideRunnable, 6000);
            doneShowing = true;
        }
        return doneShowing;
    }

    /**
     * The background is set only when the tooltip was shown. A dark one also records the time, so
     * the next highlight waits 30 days.
     */
    private void showDragTooltip(boolean hide) {
        final View view = viewHolder.dragTooltipContainer;
        if (view != null && showTooltipView(hide, view, dragTooltipState)) {
            if (!showTooltip) {
                view.setBackgroundColor(context.getResources().getColor(R.color.card_tooltip_bg_light));
            } else {

                view.setBackgroundColor(context.getResources().getColor(R.color.card_tooltip_bg_dark));
                setLastDragToolTipActionTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Same as the drag tooltip, with its own state, container and timestamp.
     */
    private void showFullScreenTooltip(boolean hide) {
        final View view = viewHolder.fullScreenTooltipContainer;
        if (view != null && showTooltipView(hide, view, fullScreenTooltipState)) {
            if (!showTooltip) {
                view.setBackgroundColor(context.getResources().getColor(R.color.card_tooltip_bg_light));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.card_tooltip_bg_dark));
                setLastFullScreenToolTipActionTime(System.currentTimeMillis());
            }
        }
    }

    public void toggleMute() {
        videoPlayer.toggleMute();
    }

    /**
     * @return playback position while the video is playing, 0 otherwise
     */
    public long getCurrentPlayBackTime() {
        if (playbackClock != null && videoPlayer.isPlaying()) {
            return playbackClock.getPlaybackPosition();
        }
        return 0;
    }

    /**
     * Safe before any bind because a null player counts as not playing.
     */
    public boolean isPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    /*
    Whether the current media has an audio track
     */
    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * Told by PlaybackControl when a seek from the bar or a drag starts, moves and ends.
     */
    public interface VideoControlListener {
        void onPlaybackStarted();

        void onPlaybackProgress(int seekDeltaMs, int seekPositionMs);

        void onPlaybackStopped();
    }

    /**
     * Bridges seek gestures to the control listener, the seek bar's visibility and seek logging;
     * savedPosition stays -1 until the first seek starts.
     */
    private class PlaybackControl implements DragToSeekListener.SeekCallback {
        int savedPosition =- 1;

        @Override
        public void onSeekStart() {
            onSeekStarted(true);
        }

        public void onSeekStarted(boolean updateTooltip) {
            if (videoControlListener != null) {
                videoControlListener.onPlaybackStarted();
            }
            // The bar is shown during a seek and hidden again in onSeekEnd, except on locked cards
            // where it is left alone.
            if (viewHolder != null && viewHolder.seekBar != null && !locked) {
                viewHolder.seekBar.setVisibility(View.VISIBLE);
            }

            if (viewHolder != null) {
                // The position before the seek is saved so onSeekEnd can log where the seek
                // started.
                savedPosition = videoPlayer.getCurrentPosition();
            }

            if (updateTooltip) {
                showDragTooltip(true);
                setLastDragToolTipActionTime(System.currentTimeMillis());
            }
        }

        @Override
        public void onSeekProgress(int seekDeltaMs, int seekPositionMs) {
            if (videoControlListener != null) {
                videoControlListener.onPlaybackProgress(seekDeltaMs, seekPositionMs);
            }
        }

        @Override
        public void onSeekEnd()
        {
            if (videoControlListener != null) {
                videoControlListener.onPlaybackStopped();
            }
            if (viewHolder != null && viewHolder.seekBar != null && !locked) {
                viewHolder.seekBar.setVisibility(View.INVISIBLE);
            }

            if (viewHolder != null) {
                videoPlayer.logSeekEvent(savedPosition);
            }
        }
    }

    /**
     * Which handler owns the current gesture; INVALID means none has claimed it yet.
     */
    private enum TouchOwner {
        INVALID,
        EXTERNAL,
        DRAG_TO_SEEK,
        TAPS
    }


    /**
     * On ACTION_DOWN the owner resets to INVALID. Until one claims the gesture, all three handlers
     * get every event, so each sees the down. The first later event gives ownership by priority,
     * and only the owner gets events after that.
     */
    class CardTouchListener implements View.OnTouchListener {

        private TouchOwner touchState = TouchOwner.INVALID;
        private GestureDetector gestureDetector;
        private DragToSeekListener videoTouchHandler;

        CardTouchListener() {
            gestureDetector = new GestureDetector(context, new CardGestureListener());
            // Built with the player and controller of the current bind, which is why
            // bindViewHolder creates a new listener each time.
            videoTouchHandler = new DragToSeekListener(videoPlayer, playbackControl);

            // Locked cards scale drag distance by the video's duration.
            if (locked) {
                videoTouchHandler.updateScale(videoInfo.duration);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean down = event.getAction() == MotionEvent.ACTION_DOWN;

            if (down) {
                touchState = TouchOwner.INVALID;
            }

            boolean handled;

            if (touchState == TouchOwner.INVALID) {
                boolean externalHandled = externalTouchListener != null && externalTouchListener.handleExternalTouch(event);
                boolean videoHandled = videoTouchHandler.onTouch(v, event);
                boolean tapHandled = gestureDetector.onTouchEvent(event);

                // The down event is always reported as handled so the rest of the gesture keeps
                // arriving here.
                handled = true;
                if (!down) {
                    // The variables below appear in priority order
                    if (externalHandled) touchState = TouchOwner.EXTERNAL;
                    else if (videoHandled) touchState = TouchOwner.DRAG_TO_SEEK;
                    else if (tapHandled) touchState = TouchOwner.TAPS;

                    // The external listener is told when the card takes a gesture, for example
                    // when a horizontal drag goes to DRAG_TO_SEEK.
                    if (touchState != TouchOwner.INVALID && touchState != TouchOwner.EXTERNAL && externalTouchListener != null) {
                        externalTouchListener.onExternalControlAcquired();
                    }

                    Logger.logDebug("VideoListRow", "new controllingListener: " + touchState);
                    // When nobody claims the event, false is returned and the state stays INVALID,
                    // so the next event tries all handlers again.
                    handled = touchState != TouchOwner.INVALID;
                }
            } else {
                Logger.logDebug("VideoListRow", "Already assigned gesture: " + touchState);
                handled = (touchState == TouchOwner.EXTERNAL) ? externalTouchListener.handleExternalTouch(event) :
                        (touchState == TouchOwner.DRAG_TO_SEEK) ? videoTouchHandler.onTouch(v, event) :
                                (touchState == TouchOwner.TAPS) ? gestureDetector.onTouchEvent(event) : false;
            }
            return handled;
        }

    }

    /**
     * Gets the first chance at each gesture and is told when the card takes one instead.
     */
    public interface ExternalTouchListener {
        void onExternalControlAcquired();
        boolean handleExternalTouch(MotionEvent event);
    }

    /**
     * onDown must return true or GestureDetector does not go on to detect taps and double taps.
     */
    class CardGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A double tap enters fullscreen at the current position and counts as a fullscreen
         * tooltip action.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            EventBus.getDefault().post(new Payloads.VideoPosition(videoInfo, playbackClock.getPlaybackPosition()));
            CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "FullscreenEnter", "doubletap");
            setLastFullScreenToolTipActionTime(System.currentTimeMillis());
            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            Logger.logDebug("VideoListRow", "Single tap on video");
            if (locked) {
                return false;
            }
            if (!hasAudio) {
                return false;
            }
            toggleMute();

            // Read after toggleMute, so enabled is the new state; turning sound on also raises the
            // volume to a minimum.
            boolean enabled = VideoPlaybackSettings.getSoundSetting(context);
            if (enabled)  {
                VolumeUtils.ensureMinimumVolume(context);
            }
            setLastSoundToolTipActionTime(System.currentTimeMillis());
            showSoundTooltip(false);
            CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "SoundToggle",new Boolean(enabled).toString());
            return true;
        }
    }

    /**
     * Pause video and destroy player
     */
    public void pauseAndRelease() {
        Logger.logDebug("VideoListRow", "pauseVideoAndDestroyPlayer");
        manuallyPaused = false;
        if (videoPlayer != null) {
            videoPlayer.destroy();
        }
        if (viewHolder != null) {
            if (viewHolder.playPauseButton != null) {
                viewHolder.playPauseButton.setOff();
                viewHolder.playPauseButton.setVisibility(INVISIBLE);
            }
            viewHolder.repeatOneButton.setVisibility(INVISIBLE);
            if (viewHolder.fullScreenContainer != null) {
                viewHolder.fullScreenContainer.setVisibility(INVISIBLE);
            }
            showSoundTooltip(true);
            showDragTooltip(true);
            showFullScreenTooltip(true);
        }
    }

    /**
     * Pause video
     */

    public void pauseVideo() {
        Logger.logDebug("VideoListRow", "pauseVideo");
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    /**
     * Resume playing on current video in page
     */
    public void resumePlayback() {
        if (manuallyPaused || videoPlayer == null || videoPlayer.isPlaying()) {
            return;
        }

        // restart playback on resume
        videoPlayer.play();

        if (viewHolder.playPauseButton != null) {
            viewHolder.playPauseButton.setOn();
            viewHolder.playPauseButton.setVisibility(VISIBLE);
        }

        updateRepeatIcon();
        viewHolder.repeatOneButton.setVisibility(VISIBLE);

        if (viewHolder.fullScreenContainer != null) {
            viewHolder.fullScreenContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * The player is released before it is unbound. Tooltips are then hidden, edit mode is left and
     * the tag editor is detached from this card.
     */
    public void unbind() {
        if (viewHolder == null) {
            Logger.logError("VideoListRow", "Unbind called twice");
            return;
        }

        if (videoPlayer != null) {
            pauseAndRelease();
            videoPlayer.unbind();
        }

        showSoundTooltip(true);
        showDragTooltip(true);
        showFullScreenTooltip(true);

        exitEditMode();
        if (tagEditor != null) {
            tagEditor.detach();
        }
    }

    /**
     * Null tags hide the whole tag area. Otherwise selected tags are filtered, tag views are
     * reused by index, a file tag may follow, and children left from an earlier bind are hidden.
     */
    private void renderTags(Tags tags, CardViewHolder viewHolder) {
        if (tags == null) {
            viewHolder.tagOuterContainer.setVisibility(View.GONE);
            viewHolder.tagBoilerplate.setVisibility(View.GONE);
            viewHolder.tagHolder.setVisibility(View.GONE);
        } else {

            List<Tags.TypedTag> typedTagList = tags.getFlattenedSelectedTags();

            // Filter out analytics tags
            Tags.filterForUI(typedTagList);

            // Folder tags are dropped when the caller asked not to show them.
            if (!showFolderTags) {
                List<Integer> folderTagIndices = new ArrayList<>();
                // Indices are gathered from the end, so removing them in that order keeps earlier
                // indices valid; folders at 1 and 3 give [3, 1].
                for (int i = typedTagList.size() - 1; i >= 0; i--) {
                    if (Tags.TagsTypes.FOLDER.equals(typedTagList.get(i).tagType)) {
                        folderTagIndices.add(i);
                    }
                }


                for (Integer i : folderTagIndices) {
                    // intValue selects List.remove(int), which removes by index rather than by
                    // matching an Integer object.
                    typedTagList.remove(i.intValue());
                }
            }

            int numTags = typedTagList.size();

            for (int i = 0; i < numTags; i++) {
                Tags.TypedTag typedTag = typedTagList.get(i);
                Tags.TagsTypes tagType = typedTag.tagType;

                // Shared-to, shared-from and folder tags keep their display text. Every other tag
                // is camel-cased and gets a leading # unless it already has one.
                boolean uncamelize = Tags.TagsTypes.SHARED_TO.equals(tagType) || Tags.TagsTypes.SHARED_FROM.equals(tagType);
                boolean isFolder = Tags.TagsTypes.FOLDER.equals(tagType);

                String text = null;
                text = typedTag.getDisplayTerm();

                if (!uncamelize && !isFolder) {
                    text = CaseConverter.toCamelCase(text);
                    if (!text.startsWith("#")) {
                        text = "#" + text;
                    }
                }

                addTagView(text, typedTag, i, viewHolder.tagHolder);
            }

            // The count includes the file tag, which takes the next index after the tags.
            int count = numTags;

            if (shouldShowFileTag(tags)) {
                String filename = FileUtils.getFileName(videoInfo.filePath);
                String showText = "file: " + filename;
                addTagView(showText, null, count++, viewHolder.tagHolder);
            }

            if (count == 0) {
                viewHolder.tagOuterContainer.setVisibility(View.GONE);
                viewHolder.tagBoilerplate.setVisibility(View.GONE);
                viewHolder.tagHolder.setVisibility(View.GONE);
            } else {
                viewHolder.tagOuterContainer.setVisibility(View.VISIBLE);
                viewHolder.tagBoilerplate.setVisibility(View.GONE);
                viewHolder.tagHolder.setVisibility(View.VISIBLE);

                // Surplus views from an earlier, longer tag list are hidden rather than removed,
                // so they can be reused.
                int existingCount = viewHolder.tagHolder.getChildCount();
                if (existingCount > count) {
                    for (int i = count; i < existingCount; i++) {
                        viewHolder.tagHolder.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Adds/modifies the tagView at the position i
     */
    private void addTagView(String text, Tags.TypedTag tag, int i, ViewGroup tagHolder) {
        View tagCandidate = tagHolder.getChildAt(i);
        TextView tagText;
        Logger.check("VideoListRow", tagCandidate == null || tagCandidate instanceof TextView, "flowlayout child not instance of TextView");
        if (tagCandidate != null && tagCandidate instanceof TextView) {
            tagText = (TextView) tagCandidate;
        } else {
            tagText = createTagView(tagHolder);
        }

        tagText.setText(text);
        if (tag != null) {
            tagText.setOnClickListener(tagClickListener(tag));
        } else {
            // The file tag has no TypedTag, so any click handler left from a reused view is
            // cleared.
            tagText.setOnClickListener(null);
        }
        tagText.setVisibility(View.VISIBLE);
    }

    private TextView createTagView(ViewGroup tagHolder) {
        TextView tagText;

        tagText = new TextView(context);
        tagText.setBackgroundResource(R.drawable.rounded_rectangle_tags);
        tagText.setTextSize(13.0F);
        tagText.setSingleLine();
        tagText.setMaxLines(1);
        tagText.setTextColor(context.getResources().getColor(R.color.text_selected));
        tagText.setEllipsize(TextUtils.TruncateAt.END);
        tagText.setPaddingRelative(displayUtils.dpToPx(8), displayUtils.dpToPx(4),
                displayUtils.dpToPx(8),displayUtils.dpToPx(4));
        tagHolder.addView(tagText);

        return tagText;
    }

    /**
     * Defaults to true, including when tags or their folder are null, which is logged. An exact
     * "Camera" folder, or a lower-cased folder name containing either listed substring, hides the
     * file tag.
     */
    private boolean shouldShowFileTag(Tags tags) {
        boolean showFileName = true;
        if (tags == null) {
            Logger.logException("VideoListRow", new Exception("tags null."));
        } else if (tags.folder == null) {
            Logger.logException("VideoListRow", new Exception("tags folder null."));
        } else {
            if (tags.folder.equals("Camera")) {
                showFileName = false;
            } else {
                String folderNameLower = tags.folder.toLowerCase(Locale.ENGLISH);
                if (folderNameLower.contains("whatsapp")) {
                    showFileName = false;
                } else if (folderNameLower.contains("vingo")) {
                    showFileName = false;
                }
            }
        }

        return showFileName;
    }

    /**
     * Always hides the faces, whatever the tags; because it uses GONE, exitEditMode's INVISIBLE
     * check never brings them back.
     */
    private void hideFaceContainer(Tags tags, CardViewHolder viewHolder) {
        viewHolder.faceContainer.setVisibility(View.GONE);
    }

    /**
     * A click posts the tag so a subscriber can act on it.
     */
    private View.OnClickListener tagClickListener(final Tags.TypedTag tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new Payloads.TagHolder(tag));
            }
        };
    }

    /**
     * Flips the button's selected state and acts on the new value. Selecting re-selects an
     * unselected favourite tag or adds "#favourite" as free text; deselecting unselects the
     * favourite tag.
     */
    private class FavouriteTouchListener extends SpringScaleTouchListener {

        CardViewHolder viewHolder;

        FavouriteTouchListener(CardViewHolder viewHolder) {
            super(viewHolder.favButton);
            this.viewHolder = viewHolder;
        }

        @Override
        public void onRelease(View v) {
            String docid = videoInfo.getDocid();
            Tags tags = tagsStore.getTags(docid);

            viewHolder.favButton.setSelected(!viewHolder.favButton.isSelected());
            boolean selected = viewHolder.favButton.isSelected();
            CommonApplicationDelegate.getTracker().trackEvent(analyticsCategory, "Favorite",""+selected);
            if (selected) {
                viewHolder.favButton.setImageResource(R.drawable.ic_heart_red_pink);
                if (tags.isFavouriteTagPresent(Tags.SelectionType.UNSELECTED)) {
                    tagsStore.updateTagsSelection(docid, Collections.singleton(Tags.FAVORITE_TAG), null);
                } else {
                    tagsStore.addFreeTextTag(docid, "#favourite");
                }
            } else {
                viewHolder.favButton.setImageResource(R.drawable.ic_heart_darkgray_gray);
                tagsStore.updateTagsSelection(docid, null, Collections.singleton(Tags.FAVORITE_TAG));
            }
            EventBus.getDefault().post(new Payloads.DividerHolder());
        }
    }

    /**
     * Renders tags from getTagsLocally instead of getTags, which bind and refreshTags use.
     */
    public void reloadTags() {
        Logger.logDebug("VideoListRow", "updateTags for docid:" + videoInfo.getDocid());
        renderTags(tagsStore.getTagsLocally(videoInfo.getDocid()), viewHolder);
    }

    /**
     * The declaration order matters: the card_ui attribute is read as an index into values().
     * Three types share one layout and differ only in the holder's adjustments.
     */
    private enum CardUIType {
        VIDEO_CARD_NORMAL(R.layout.gallery_video_card_view),
        VIDEO_CARD_FULL_SCREEN(R.layout.gallery_video_card_fs_view),
        VIDEO_CARD_CONVERSATION(R.layout.gallery_video_card_view),
        VIDEO_CARD_NORMAL_VIDEO_ONLY(R.layout.gallery_video_card_view);
        
        int layout;
        CardUIType(int layout) {
            this.layout = layout;
        }

        public int getLayout() {
            return layout;
        }
    }

    /**
     * onVideoStarted fires from onPrepared for the current player only; onVideoStopped fires when
     * that player completes.
     */
    public interface VideoUpdateListener {
        void onVideoStarted(VideoPlayer player);
        void onVideoStopped(VideoPlayer player);
    }

    /**
     * Times are in milliseconds and are passed on from every progress report.
     */
    public interface TimeUpdateListener {
        void onTimeChanged(int timeLeftMsec, int durationMsec);
    }
}
