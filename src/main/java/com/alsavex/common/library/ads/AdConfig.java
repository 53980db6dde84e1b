package com.alsavex.common.library.ads;

// Native ad placement in the video feed, read from the AdLayer experiment flags. The ads themselves stand in for AdMob
// and show nothing.

import com.alsavex.common.library.experiments.AdLayer;
import com.alsavex.common.library.experiments.ExperimentManager;

public class AdConfig {
    public boolean enabled;
    public int startPosition;
    public int repeatInterval;
    public int maxCount;

    public static AdConfig getConfig() {
        AdLayer.LayerExperimentFlags flags = ((AdLayer) ExperimentManager.getInstance().getLayer(3)).flags;
        AdConfig config = new AdConfig();
        config.enabled = flags.sa && flags.sna;
        config.startPosition = flags.nast;
        config.repeatInterval = flags.nart;
        config.maxCount = flags.nanum;
        return config;
    }
}
