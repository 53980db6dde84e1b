/*
 * Holds an ad unit id and a type value, and gives callers an empty FrameLayout to place in their
 * layout. load, pause, resume and destroy only write a verbose log line, so calling them in any
 * order changes nothing on screen.
 */
package com.alsavex.common.library.ads;

// Stands in for the AdMob bottom banner: ads are an outside service not rebuilt here, so this shows nothing.

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.alsavex.common.library.Logger;

public class AdmobBannerAd {
    private static final String TAG = "AdmobBannerAd";

    private final String adUnitId;
    private final int bbaType;
    /**
     * Made once in the constructor with the activity as its context, so getView returns the same
     * childless view on each call.
     */
    private final FrameLayout view;

    public AdmobBannerAd(Activity activity, String adUnitId, int bbaType) {
        this.adUnitId = adUnitId;
        this.bbaType = bbaType;
        this.view = new FrameLayout(activity);
    }

    public View getView() {
        return view;
    }

    public void load() {
        Logger.logVerbose(TAG, "load. adUnitId: " + adUnitId + ", bbaType: " + bbaType + " (no ads in this build)");
    }

    public void pause() {
        Logger.logVerbose(TAG, "pause");
    }

    public void resume() {
        Logger.logVerbose(TAG, "resume");
    }

    public void destroy() {
        Logger.logVerbose(TAG, "destroy");
    }
}
