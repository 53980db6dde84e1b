/*
 * Overlay of hint icons, all tinted one color, that can appear only while no display time is
 * stored. showIfFirstTime reads the stored time through AppPreferences; when it is 0, the method
 * shows the overlay and records the current time, and otherwise it hides the overlay. The view
 * starts hidden, and its dismiss button hides it again and notifies the listener given to
 * setOnDismissListener.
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

public class FullScreenDragTooltipView extends RelativeLayout {

    private View dismissButton;
    private DragTooltipDismissListener dismissListener;
    private Context context;
    /**
     * Preference key for the last display time in milliseconds; 0, the default on read, means
     * never shown.
     */
    private static final String PREFS_KEY_LAST_DRAG_TOOLTIP_SHOWN_TIME_MS = "FullScreenDragTooltipView.PREFS_KEY_LAST_DRAG_TOOLTIP_SHOWN_TIME_MS";


    private static long getLastDragTooltipShownTimeMs() {
        return AppPreferences.getInstance(null).getLong(PREFS_KEY_LAST_DRAG_TOOLTIP_SHOWN_TIME_MS, 0);
    }

    private static void setLastDragTooltipShownTimeMs(long timeMs) {
        AppPreferences.getInstance(null).setLong(PREFS_KEY_LAST_DRAG_TOOLTIP_SHOWN_TIME_MS, timeMs);
    }

    public FullScreenDragTooltipView(Context context) {
        super(context);
        init();
    }

    public FullScreenDragTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenDragTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Starts GONE so that nothing appears until showIfFirstTime decides. context is set before
     * tintIcons because the tint call needs it.
     */
    private void init() {
        this.context = getContext();
        View.inflate(getContext(), R.layout.full_screen_drag_tooltip_view, this);
        dismissButton = findViewById(R.id.drag_tooltip_dismiss_button);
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
     * Each listed id must resolve to an ImageView in the inflated layout, since its drawable is
     * fetched and tinted directly.
     */
    private void tintIcons() {
        int[] iconIds = { R.id.volume_up, R.id.volume_hand_pointer, R.id.volume_down,
                R.id.brightness_up, R.id.brightness_hand_pointer, R.id.brightness_down,
                R.id.seek_left, R.id.seek_hand_pointer, R.id.seek_right };
        for (int iconId : iconIds) {
            ImageView iconView = (ImageView)findViewById(iconId);
            DrawableTint.setTint(context, iconView.getDrawable(), R.color.full_screen_tooltip_icon_color);
        }
    }

    /**
     * When the stored value is 0, the overlay is shown, the current time is written and true is
     * returned. Any later call reads a non-zero time, hides the view and returns false.
     */
    public boolean showIfFirstTime() {
        boolean isFirstTime = false;
        if (getLastDragTooltipShownTimeMs() == 0) {
            isFirstTime = true;
            setVisibility(VISIBLE);
            setLastDragTooltipShownTimeMs(System.currentTimeMillis());
        } else {
            setVisibility(GONE);
        }
        return isFirstTime;
    }

    public void setOnDismissListener(DragTooltipDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DragTooltipDismissListener {
        void onDismiss();
    }
}
