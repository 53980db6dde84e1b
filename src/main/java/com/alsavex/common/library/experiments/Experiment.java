/*
 * Holds one experiment as parsed from the spec: the version code and first-install version code
 * ranges it targets, the hash buckets it covers and the flags JSON for its layer.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

import com.alsavex.common.library.utils.Range;

import java.util.Set;

/**
 * This is the POJO to hold the Experiment definition.
 */
@Keep
public class Experiment {
    int experiment_id;
    int min_version_code;
    int max_version_code;
    Set<Range<Integer>> bucket_ranges;
    String flags_json;

    int min_first_install_version_code;
    int max_first_install_version_code;

    /**
     * A bound left out of the JSON stays open, so 0 to Integer.MAX_VALUE accepts every
     * non-negative code.
     */
    public Experiment() {
        min_version_code = 0;
        max_version_code = Integer.MAX_VALUE;
        min_first_install_version_code = 0;
        max_first_install_version_code = Integer.MAX_VALUE;
    }
}
