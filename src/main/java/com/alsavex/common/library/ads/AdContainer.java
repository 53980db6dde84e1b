package com.alsavex.common.library.ads;

// Stands in for the AdMob native ad container: ads are an outside service not rebuilt here, so it shows nothing.

import android.content.Context;
import android.widget.FrameLayout;

public class AdContainer extends FrameLayout {
    public AdContainer(Context context) {
        super(context);
    }

    public void bind(NativeAdHolder ad) {
    }

    public void unbind() {
    }
}
