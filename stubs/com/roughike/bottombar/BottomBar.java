// Stand-in for roughike BottomBar 1.x (not served by any registry here): only the type; this build never shows a bottom bar.
package com.roughike.bottombar;

import android.content.Context;
import android.widget.FrameLayout;

public class BottomBar extends FrameLayout {
    public BottomBar(Context context) {
        super(context);
    }
}
