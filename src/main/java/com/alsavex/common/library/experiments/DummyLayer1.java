/*
 * Registers layer 1 with one integer flag, which stays 0 when flags_json omits it or no experiment
 * applies.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

public class DummyLayer1 extends ExperimentLayer<DummyLayer1.Layer1ExperimentFlags> {

    DummyLayer1() {
        super(1, Layer1ExperimentFlags.class);
    }

    @Keep
    public static class Layer1ExperimentFlags {
        public int dummy_int_flag;
        public Layer1ExperimentFlags() {
            dummy_int_flag = 0;
        }
    }
}
