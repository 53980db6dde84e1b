package com.alsavex.common.library.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alsavex.common.library.effects.DrawableTint;

//
// Play/pause icon with an explicit state: ON (playing) shows the pause icon, OFF shows the play icon.
// The owner sets the state; a click does not toggle it.
//
public class OnOffImageView extends ImageView {

    public enum State { ON, OFF }

    private State state;
    private Integer iconsColorResId;

    public OnOffImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOff();
    }

    public State getState() {
        return state;
    }

    public void setOn() {
        setState(State.ON, android.R.drawable.ic_media_pause);
    }

    public void setOff() {
        setState(State.OFF, android.R.drawable.ic_media_play);
    }

    public void setIconsColor(int colorResId) {
        iconsColorResId = colorResId;
        applyTint();
    }

    private void setState(State state, int iconResId) {
        this.state = state;
        setImageResource(iconResId);
        applyTint();
    }

    private void applyTint() {
        if (iconsColorResId != null && getDrawable() != null) {
            DrawableTint.setTint(getContext(), getDrawable(), iconsColorResId);
        }
    }
}
