package com.alsavex.common.library.ads;

// Stands in for the AdMob native ads pool: ads are an outside service not rebuilt here, so it never has an ad.

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.common.library.Logger;

public class NativeAdsPool {
    private static final String TAG = "NativeAdsPool";

    public NativeAdsPool(Context context) {
    }

    public void resume() {
        Logger.logVerbose(TAG, "resume");
    }

    public void pause() {
        Logger.logVerbose(TAG, "pause");
    }

    public static View createAdView(ViewGroup parent, boolean attachToRoot) {
        AdContainer container = new AdContainer(parent.getContext());
        container.setLayoutParams(new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (attachToRoot) {
            parent.addView(container);
        }
        return container;
    }

    /** No ads are served here: always null. */
    public NativeAdHolder getAd(int adIndex) {
        return null;
    }
}
