/*
 * Defines layer 3 and its flags. Jackson fills a LayerExperimentFlags from the applied
 * experiment's flags_json, and any key that JSON omits keeps the value set in the no-argument
 * constructor. Those constructor values are also what the layer holds when no experiment applies.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdLayer extends ExperimentLayer<AdLayer.LayerExperimentFlags> {

    AdLayer() {
        super(3, LayerExperimentFlags.class);
    }

    @Keep
    public static class LayerExperimentFlags {
        public boolean sa;
        public boolean sbba;
        public int bba_type;
        public boolean sna;

        /**
         * Filled from the JSON key nap rather than the field name, just as placement_id is filled
         * from pi.
         */
        @JsonProperty("nap")
        public int native_ad_provider;

        @JsonProperty("pi")
        public int placement_id;

        public int nat;
        public int nah;
        public int nast;
        public int nart;
        public int nanum;

        public LayerExperimentFlags() {
            sa = false;
            sbba = false;
            bba_type = 0;
            sna = false;
            native_ad_provider = 0;
            placement_id = 0;
            nat = 0;

            nah = 372;
            nast = 3;
            nart = 4;
            nanum = Integer.MAX_VALUE;

        }
    }
}
