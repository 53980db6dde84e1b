/*
 * Base for one experiment layer, which owns a flags object of type T. It decides by hashing
 * whether a user key falls in an experiment's buckets, and swaps in that experiment's parsed
 * flags. ExperimentManager calls isExperimentActive for each eligible experiment, then updateFlags
 * for the single match. Until then, flags hold T's constructor defaults and activeExperimentId is
 * -1.
 */
package com.alsavex.common.library.experiments;

import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.utils.HmacSigner;
import com.alsavex.common.library.utils.Range;

import java.security.SignatureException;

public abstract class ExperimentLayer<T> {
    private String tag = "ExperimentLayer";
    private final Class<T> flagsClass;

    public final int layerId;
    public int activeExperimentId;
    public T flags;
    private String salt;

    ExperimentLayer(int layerId, Class<T> flagsClass) {
        tag += ":" + layerId;
        this.layerId = layerId;
        this.flagsClass = flagsClass;
        instantiateFlags();
        // The salt is the layer id as text, so the same user key lands in independent buckets in
        // different layers.
        this.salt = layerId + "";
        activeExperimentId = -1;
    }

    boolean isExperimentActive(String experimentKey, Experiment experiment) {
        String signature;
        try {
            signature = HmacSigner.sign(experimentKey, salt);
        } catch (SignatureException e) {
            Logger.logErrorWithThrowable(tag, "Failure while generating md5.", e);
            return false;
        }
        // Masking the sign bit keeps the value non-negative, giving a bucket from 0 to 999; for
        // example, a hashCode of -5 becomes 2147483643, which is bucket 643.
        int bucket = (signature.hashCode() & 0x7fffffff) % 1000;
        Logger.logVerbose(tag, "isExperimentActive: userId: " + experimentKey + ", bucket: " + bucket);
        boolean active = false;
        for (Range<Integer> range : (experiment.bucket_ranges)) {
            if (range.contains(bucket)) {
                active = true;
                break;
            }
        }
        return active;
    }

    void updateFlags(Experiment experiment) {
        Logger.logVerbose(tag, "updateFlagsForExperiment. flags_json: " + experiment.flags_json);
        try {
            T tFlags;
            tFlags = JsonMapper.getMapper().readValue(
                    experiment.flags_json, this.flagsClass);
            // The flags and the id change together and only on a non-null parse, so a failed read
            // leaves the previous flags and id in place.
            if (null != tFlags) {
                flags = tFlags;
                this.activeExperimentId = experiment.experiment_id;
            } else {
                Logger.reportError(tag, "read null flags for json: " + experiment.flags_json);
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(tag, "Error while reading flags_json: " + experiment.flags_json, e);
        }
    }

    void instantiateFlags(){
        try {
            // Needs a public no-argument constructor on T; if this fails, flags stays null.
            flags = flagsClass.newInstance();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(tag, "Exception while instantiating flags.", e);
        }
    }
}
