// Stand-in for roughike BottomBar 1.x's BottomBarBadge (not served by any registry here): a text badge showing a count.
package com.roughike.bottombar;

import android.content.Context;
import android.widget.TextView;

public class BottomBarBadge extends TextView {
    public BottomBarBadge(Context context) {
        super(context);
    }

    public void setCount(int count) {
        setText(String.valueOf(count));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
