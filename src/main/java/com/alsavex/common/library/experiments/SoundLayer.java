/*
 * Registers layer 4. With no experiment, or when flags_json omits a key, the boolean flag is false
 * and the float flag is -1.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

public class SoundLayer extends ExperimentLayer<SoundLayer.LayerExperimentFlags> {

    SoundLayer() {
        super(4, LayerExperimentFlags.class);
    }

    @Keep
    public static class LayerExperimentFlags {
        public boolean so;
        public float vf;
        public LayerExperimentFlags() {
            so = false;
            vf = -1f;
        }
    }
}
