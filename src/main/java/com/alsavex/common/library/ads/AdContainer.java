package com.alsavex.common.library.ads;

// Stands in for the AdMob native ad container: ads are an outside service not rebuilt here, so it shows nothing.

import android.content.Context;
import android.widget.FrameLayout;

public class AdContainer extends FrameLayout {
    private NativeAdHolder ad;

    public AdContainer(Context context) {
        super(context);
    }

    public void bind(NativeAdHolder ad) {
        this.ad = ad;
    }

    public void unbind() {
        ad = null;
    }
}
