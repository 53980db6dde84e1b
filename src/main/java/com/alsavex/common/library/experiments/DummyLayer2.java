/*
 * Registers layer 2 with a boolean flag that defaults to false and a string flag that stays null
 * unless flags_json sets it.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

public class DummyLayer2 extends ExperimentLayer<DummyLayer2.Layer2ExperimentFlags> {

    DummyLayer2() {
        super(2, Layer2ExperimentFlags.class);
    }

    @Keep
    public static class Layer2ExperimentFlags {
        public boolean dummy_bool_flag;
        public String dummy_string_flag;
        public Layer2ExperimentFlags() {
            dummy_bool_flag = false;
        }
    }
}
