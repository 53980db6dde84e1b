/*
 * ImageButton that flips its selected state on every click and then reports the click to an
 * optional OnToggleListener.
 */
package com.alsavex.gallery.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class ToggleImageButton extends ImageButton {
    OnToggleListener listener;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnToggleListener {
        void onToggle(View v);
    }

    /**
     * This overload takes an OnToggleListener and installs its own click handler; a later call to
     * the standard setOnClickListener replaces that handler and stops the toggling.
     */
    public void setOnClickListener(OnToggleListener listener) {
        this.listener = listener;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the callback runs, so the listener reads the new state
                // from isSelected().
                setSelected( ! isSelected());
                if (ToggleImageButton.this.listener != null)
                    ToggleImageButton.this.listener.onToggle(ToggleImageButton.this);
            }
        });
    }

}
