/*
 * Root of the experiments JSON, mapping each layer id to its list of experiments. Both static
 * loaders parse it with the shared Jackson mapper, one from a file path and one from a raw
 * resource. Each returns null on any read or parse error, and applyExperimentsSpec reports that
 * null.
 */
package com.alsavex.common.library.experiments;

import android.support.annotation.Keep;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

@Keep
public class ExperimentsSpec {

    private static final String TAG = "ExperimentsSpec";
    int next_available_experiment_id;
    int next_available_layer_id;
    Map<Integer, List<Experiment>> layer_to_experiments_map;

    static ExperimentsSpec loadFromFile(String path) {
        ExperimentsSpec ret = null;
        // This instance is used only for its class, which serves as the target type for readValue.
        ExperimentsSpec e = new ExperimentsSpec();
        File file = new File(path);
        try {
            ret = JsonMapper.getMapper().readValue(file, e.getClass());
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, "Error while reading experiments file" + path, ex);
            ret = null;
        }
        return ret;
    }

    static ExperimentsSpec loadFromResource(int res_id) {
        ExperimentsSpec ret;
        ExperimentsSpec e = new ExperimentsSpec();
        try {
            // An unknown res_id makes openRawResource throw, and the catch turns that into a null
            // return.
            InputStream inputStream = CommonApplicationDelegate.getContext().getResources().openRawResource(res_id);
            ret = JsonMapper.getMapper().readValue(inputStream, e.getClass());
            inputStream.close();
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, "Error while reading experiments file", ex);
            ret = null;
        }
        return ret;
    }

    boolean isValidConfig() {
        return false;
    }

}
