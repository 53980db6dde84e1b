package com.alsavex.common.library.effects;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class DrawableTint {


    /** Set the tint for a drawable. */
    public static void setTint(Context context, Drawable drawable, int colorResId) {
        // mutate() keeps the filter off other drawables that share this resource's state. SRC_ATOP
        // keeps the drawable's alpha and replaces its color.
        drawable.mutate().setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_ATOP);
    }

    /** Clear the tint for a drawable. */
    public static void clearTint(Drawable drawable) {
        drawable.mutate().setColorFilter(null);
    }
}
