package com.alsavex.common.library.widgets;

import android.app.Activity;
import android.view.View;

//
// Hides and shows the system bars (status bar, navigation bar) around an anchor view, and reports when
// they come back, in the manner of the "Fullscreen Activity" template's SystemUiHider.
//
public class FullscreenController {
    // Hide the status bar.
    public static final int FLAG_FULLSCREEN = 0x2;
    // Hide the navigation bar as well (implies FLAG_FULLSCREEN).
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(boolean visible);
    }

    private final View anchorView;
    private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    // Bits whose presence means the system UI is currently hidden.
    private int hiddenTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private OnVisibilityChangeListener listener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
        }
    };

    public static FullscreenController create(Activity activity, View anchorView, int flags) {
        return new FullscreenController(anchorView, flags);
    }

    private FullscreenController(View anchorView, int flags) {
        this.anchorView = anchorView;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            hiddenTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    public void attachListener() {
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & hiddenTestFlags) != 0) {
                    listener.onVisibilityChanged(false);
                } else {
                    // The system brought the bars back (e.g. on a touch): keep the layout flags, drop the rest.
                    anchorView.setSystemUiVisibility(showFlags);
                    listener.onVisibilityChanged(true);
                }
            }
        });
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    public void hideSystemUi() {
        anchorView.setSystemUiVisibility(hideFlags);
    }

    public void showSystemUi() {
        anchorView.setSystemUiVisibility(showFlags);
    }
}
