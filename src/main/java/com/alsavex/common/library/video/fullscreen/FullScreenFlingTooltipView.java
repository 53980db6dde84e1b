/*
 * Overlay of tinted hint icons that is shown only while no display time is stored under its own
 * preference key, independent of the drag tooltip's key. showIfFirstTime shows it and records the
 * current time when the stored value is 0, and hides it otherwise. The view starts hidden; its
 * dismiss button hides it and calls the registered listener, if any.
 */
package com.alsavex.common.library.video.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.R;
import com.alsavex.common.library.effects.DrawableTint;

public class FullScreenFlingTooltipView extends RelativeLayout {

    private View dismissButton;
    private Context context;
    private FlingTooltipDismissListener dismissListener;
    /**
     * Preference key for the last display time in milliseconds; reading it returns 0 when nothing
     * has been stored.
     */
    private static final String PREFS_KEY_LAST_FLING_TOOLTIP_SHOWN_TIME_MS = "FullScreenFlingTooltipView.PREFS_KEY_LAST_FLING_TOOLTIP_SHOWN_TIME_MS";


    private static long getLastFlingTooltipShownTimeMs() {
        return AppPreferences.getInstance(null).getLong(PREFS_KEY_LAST_FLING_TOOLTIP_SHOWN_TIME_MS, 0);
    }

    private static void setLastFlingTooltipShownTimeMs(long timeMs) {
        AppPreferences.getInstance(null).setLong(PREFS_KEY_LAST_FLING_TOOLTIP_SHOWN_TIME_MS, timeMs);
    }

    public FullScreenFlingTooltipView(Context context) {
        super(context);
        init();
    }

    public FullScreenFlingTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenFlingTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Hidden from the start, so it stays invisible until showIfFirstTime is called. context is
     * assigned before tintIcons uses it.
     */
    private void init() {
        this.context = getContext();
        View.inflate(getContext(), R.layout.full_screen_fling_tooltip_view, this);
        dismissButton = findViewById(R.id.fling_tooltip_dismiss_button);
        setVisibility(GONE);
        dismissButton.setOnClickListener(view -> onDismissClicked(view));
        tintIcons();
    }

    final void onDismissClicked(View view) {
        setVisibility(GONE);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Each of these ids has to be an ImageView in the inflated layout, because its drawable is
     * read and tinted without a check.
     */
    private void tintIcons() {
        int[] iconIds = { R.id.exit_arrow, R.id.exit_hand_pointer, R.id.previous_video_arrow,
                R.id.previous_video_hand_pointer, R.id.next_video_arrow, R.id.next_video_hand_pointer };
        for (int iconId : iconIds) {
            ImageView iconView = (ImageView)findViewById(iconId);
            DrawableTint.setTint(context, iconView.getDrawable(), R.color.full_screen_tooltip_icon_color);
        }
    }

    /**
     * A stored 0 shows the overlay, stamps the current time and returns true; after that, every
     * call finds a non-zero time, hides the view and returns false.
     */
    public boolean showIfFirstTime() {
        boolean isFirstTime = false;
        if (getLastFlingTooltipShownTimeMs() == 0) {
            isFirstTime = true;
            setVisibility(VISIBLE);
            setLastFlingTooltipShownTimeMs(System.currentTimeMillis());
        } else {
            setVisibility(GONE);
        }
        return isFirstTime;
    }

    public void setOnDismissListener(FlingTooltipDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface FlingTooltipDismissListener {
        void onDismiss();
    }
}
