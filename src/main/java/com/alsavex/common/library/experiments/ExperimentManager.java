/*
 * Singleton that registers every layer at construction and reads the app's version code and
 * first-install version code. On loadExperiments it applies a JSON spec: for each layer it picks
 * the one experiment whose version ranges and hash buckets match this user, and it copies that
 * experiment's flags into the layer. The bucketed value is a random per-install key, created once
 * and kept in preferences, so assignments stay the same across launches. logExperimentsToAnalytics
 * then reports the key and the active experiment ids.
 */
package com.alsavex.common.library.experiments;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.utils.TokenGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentManager {
    private static ExperimentManager instance;
    /**
     * Keyed by layerId; registerLayers fills it during construction and later code only reads it.
     */
    Map<Integer, ExperimentLayer> layers;

    private int appVersionCode;
    private long firstInstallTimeMs;
    private long lastUpdateTimeMs;
    private int firstInstallVersionCode;


    /**
     * Synchronized so that concurrent first calls build only one instance; the first call needs
     * CommonApplicationDelegate's context to be available.
     */
    public static synchronized ExperimentManager getInstance() {
        if (instance == null) {
            instance = new ExperimentManager();
        }
        return instance;
    }

    private ExperimentManager() {
        layers = new HashMap<>();
        // -1 marks an unknown version, and loadExperiments does nothing while appVersionCode is
        // still -1, which is the case when reading package info throws.
        appVersionCode = -1;
        firstInstallVersionCode = -1;
        try {
            Context context = CommonApplicationDelegate.getContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = pi.versionCode;
            firstInstallTimeMs = pi.firstInstallTime;
            lastUpdateTimeMs = pi.lastUpdateTime;

            // Only the last six digits are compared with experiment bounds; for example, 12345678
            // becomes 345678.
            appVersionCode = appVersionCode % 1000000;

            // Equal install and update times mean the app has not been updated since install, so
            // the running version is the first-install version and is saved for later launches.
            // Otherwise the saved value is used, or 0 if none was ever saved.
            if (firstInstallTimeMs == lastUpdateTimeMs) {
                saveFirstInstallVersionCode(appVersionCode);
                firstInstallVersionCode = appVersionCode;
            } else {
                firstInstallVersionCode = getFirstInstallVersionCode();
                firstInstallVersionCode = firstInstallVersionCode % 1000000;
            }
            Logger.logVerbose("Lab",
                    "Current app versionCode: " + appVersionCode + ", firstInstallVersionCode: " + firstInstallVersionCode + ", firstInstalledTimeMs: " + firstInstallTimeMs + ", lastUpdateTimeMs: " + lastUpdateTimeMs);

        } catch (Exception e) {
            Logger.logErrorWithThrowable("Lab", "Package info not found: ", e);
        }

        // Runs even when package info failed, so the layers and their default flags exist in every
        // case.
        registerLayers();
    }

    private static final String PREFS_KEY_APP_FIRST_INSTALL_VERSION_CODE = "Lab.PREFS_KEY_APP_FIRST_INSTALL_VERSION_CODE";

    private static int getFirstInstallVersionCode() {
        return AppPreferences.getInstance(null).getInt(PREFS_KEY_APP_FIRST_INSTALL_VERSION_CODE, /*defaultValue=*/0);
    }

    private static void saveFirstInstallVersionCode(int versionCode) {
        AppPreferences.getInstance(null).setInt(PREFS_KEY_APP_FIRST_INSTALL_VERSION_CODE, versionCode);
    }

    private static final String PREFS_KEY_USER_EXPERIMENT_KEY = "Lab.PREFS_KEY_USER_EXPERIMENT_KEY";

    /**
     * Returns the stored key, or generates and saves a token on first use, so every later call
     * buckets the same key.
     */
    private static String getUserExperimentKey() {
        String userExperimentKey = AppPreferences.getInstance(null).getString(PREFS_KEY_USER_EXPERIMENT_KEY, /*defaultValue=*/null);
        if (null == userExperimentKey) {
            userExperimentKey = TokenGenerator.generateToken();
            AppPreferences.getInstance(null).setString(PREFS_KEY_USER_EXPERIMENT_KEY, userExperimentKey);
        }
        return userExperimentKey;
    }

    private void registerLayers() {
        registerLayer(new DummyLayer1());
        registerLayer(new DummyLayer2());
        registerLayer(new AdLayer());
        registerLayer(new SoundLayer());
        registerLayer(new HomeTabLayer());
    }

    /**
     * A repeated layerId is reported through Logger.fail; if execution continues, put replaces the
     * earlier layer with the new one.
     */
    private void registerLayer(ExperimentLayer experimentLayer) {
        ExperimentLayer previous = layers.get(experimentLayer.layerId);
        if (null != previous) {
            Logger.fail("Lab", "layer_id duplication. layer_id: " + experimentLayer.layerId);
        }
        layers.put(experimentLayer.layerId, experimentLayer);
    }


    /**
     * Returns null for an unregistered id; callers cast the result to the concrete layer class.
     */
    public ExperimentLayer getLayer(int layerId) {
        return layers.get(layerId);
    }

    /**
     * Loads the experiments spec from the given raw resource and applies it to the registered layers.
     *
     * @param experimentResId raw resource id of the experiments spec
     */
    public void loadExperiments(int experimentResId) {
        if (appVersionCode == -1) {
            return;
        }
        ExperimentsSpec experimentsSpec = ExperimentsSpec.loadFromResource(experimentResId);
        applyExperimentsSpec(experimentsSpec);
    }

    private void applyExperimentsSpec(ExperimentsSpec experimentsSpec) {
        if (null == experimentsSpec) {
            Logger.reportError("Lab", "experimentsSpec null");
            return;
        }

        if (null == experimentsSpec.layer_to_experiments_map) {
            Logger.reportError("Lab", "experimentsSpec.layer_to_experiments_map null");
            return;
        }


        // This set spans all layers, so an experiment id repeated anywhere in the spec is
        // reported, even across different layers.
        Set<Integer> experimentIds = new HashSet<>();

        String userExperimentKey = getUserExperimentKey();

        Logger.logVerbose("Lab", "userExperimentKey: " + userExperimentKey + ", num_layers: " + experimentsSpec.layer_to_experiments_map.size());

        Set<Map.Entry<Integer, List<Experiment>>> layerEntries = experimentsSpec.layer_to_experiments_map.entrySet();
        for (Map.Entry<Integer, List<Experiment>> entry : layerEntries) {
            int layerId = entry.getKey();
            List<Experiment> experimentsInLayer = entry.getValue();
            ExperimentLayer experimentLayer = layers.get(layerId);
            // Spec entries for layer ids that were never registered are skipped.
            if (null == experimentLayer) {
                Logger.logVerbose("Lab", "layer for id: " + layerId + ", not found.");
                continue;
            }

            Experiment activeExperiment = null;
            for (Experiment experiment : experimentsInLayer) {
                if (!experimentIds.add(experiment.experiment_id)) {
                    Logger.fail("Lab", "repeated experiment_id: " + experiment.experiment_id);
                }

                // Both ranges are inclusive, and an experiment must match both before its buckets
                // are checked.
                boolean valid_version_code = (experiment.min_version_code <= appVersionCode) && (appVersionCode <= experiment.max_version_code);
                boolean valid_first_install_version_code = (experiment.min_first_install_version_code <= firstInstallVersionCode) && (firstInstallVersionCode <= experiment.max_first_install_version_code);

                Logger.logVerbose("Lab", "experiment config: " + JsonMapper.toJson(experiment));
                Logger.logVerbose("Lab", "mAppVersionCode: " + appVersionCode + ", first install version code: " + firstInstallVersionCode + ", valid_version_code: " + valid_version_code + ", valid_first_install_version_code: " + valid_first_install_version_code);

                if (valid_version_code && valid_first_install_version_code) {

                    boolean active_in_experiment = experimentLayer.isExperimentActive(userExperimentKey, experiment);
                    Logger.logVerbose("Lab", "experiment: " + experiment.experiment_id + ", in layer: " + layerId + ", active: " + active_in_experiment);

                    // At most one experiment per layer may match. A second match clears the choice
                    // and ends the loop, so that layer keeps its current flags.
                    if (active_in_experiment) {
                        if (null == activeExperiment) {
                            activeExperiment = experiment;
                        } else {
                            activeExperiment = null;
                            Logger.fail("Lab", "Multiple experiments active for layer: " + layerId);
                            break;
                        }
                    }
                }
            }
            // A layer with no matching experiment is not touched and keeps the flags it already
            // had.
            if (null != activeExperiment) {
                experimentLayer.updateFlags(activeExperiment);
            }
        }
    }

    /**
     * Sends the user key, then one event for each layer whose activeExperimentId is not -1; call
     * it after loadExperiments so the ids are set.
     */
    public void logExperimentsToAnalytics() {
        CommonApplicationDelegate.getTracker().trackEvent("Experiment", "user_experiment_key", getUserExperimentKey());
        Set<Map.Entry<Integer, ExperimentLayer>> layersSet = layers.entrySet();
        for (Map.Entry<Integer, ExperimentLayer> entry : layersSet) {
            ExperimentLayer layer = entry.getValue();
            int experimentId = layer.activeExperimentId;
            if (experimentId != -1) {
                Logger.logVerbose("Lab", "logExperimentInfoToAnalytics. experiment active: " + experimentId);
                CommonApplicationDelegate.getTracker().trackValue("Experiment", "active", experimentId);
            }
        }
    }
}
