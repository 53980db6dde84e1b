package com.alsavex.gallery.init;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.alsavex.common.library.AppPreferences;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;

import java.util.TreeMap;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

/**
 * Specifies initialization and state scripts that need to run on app start up
 * or when the app is updated
 * <p/>
 * Each InitScript should be registered in {@link #registerScripts()} with 1 to 1 mapping
 * between the OrderID & the Runnable
 * Each InitScript is associated with the app's versionCode.
 * The scripts are executed serially in ascending order of versionCode if the
 * app's versionCode is greater than the version of the the app when it last ran these scripts.
 * LAST_SCRIPT_RUN_VERSION pref is used to keep track of the versionCode which last ran the scripts
 * <p/>
 * In short, When you write a new script, associate it with the new version and append it to
 * registerScripts() method.
 */
public class InitManager {

    private static InitManager instance = null;
    /**
     * Read when the singleton is first created, so CommonApplicationDelegate must already hold a
     * context at the first getInstance call.
     */
    private Context context = CommonApplicationDelegate.getContext();
    private int versionCode;

    // TreeMap to store all Scripts, in sorted ascending order of versionCode
    private TreeMap<Integer, InitScript> scripts = new TreeMap<>();

    /* ----- Singleton ------- */
    private InitManager() {
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Logger.logVerbose(InitManager.class.getSimpleName(), "Current app versionCode: " + versionCode);

            // Add all the Init scripts here
            registerScripts();
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, versionCode stays 0 and no scripts are registered.
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static InitManager getInstance() {
        if (instance == null) {
            instance = new InitManager();
        }

        return instance;
    }
    /*------------------------------------------*/

    /**
     * All scripts should be registered here against their app's version
     */
    void registerScripts() {
        // Keys are versionCodes, and the TreeMap iterates them in ascending order. A second put
        // with the same key replaces the earlier script.
        scripts.put(102118, new VideoInfoCompatScript(context));
        scripts.put(103206, new SuggestedTagsScript());
        // playerOnly decides which scan script is registered. Either key is above 103206, so the
        // scan runs after SuggestedTagsScript.
        if (CommonApplicationDelegate.getInstance().playerOnly) {
            scripts.put(104137, new DebugMediaScanScript());
        } else {
            scripts.put(104139, new MediaScanScript());
        }
    }

    /**
     * Runs the pending scripts in a background task
     */
    public void runPendingScripts() {
        // Queued on AsyncTask's serial executor. runScripts does not read the string parameter.
        new ScriptRunnerTask().execute("BackGroundInitManagerTask");
    }

    public interface InitScript {
        void run();
    }

    /**
     * Runs only unexecuted scripts in ascending order and stores the version
     * number of the last executed script run.
     */

    public class ScriptRunnerTask extends AsyncTask<String, Void, Boolean> {

        ScriptRunnerTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Run all the required initialization scripts
            return runScripts(params);
        }

        @Override
        protected void onPostExecute(Boolean runStatus) {
            onScriptsFinished(runStatus);
        }

        protected Boolean runScripts(String... params) {
            // Check if any script needs be run
            int lastVersionPref = AppPreferences.getInstance(context).getInt("LAST_SCRIPT_RUN_VERSION", 0);
            // On first install, the current version is recorded, so no registered script runs on a
            // fresh install. For example, installing 104139 skips every script.
            if (lastVersionPref == 0) {
                // first install, initialize lastUpdatedVersionPref to installed version
                AppPreferences.getInstance(context).setInt("LAST_SCRIPT_RUN_VERSION", versionCode);
                lastVersionPref = versionCode;
            }

            Logger.logVerbose(InitManager.class.getSimpleName(), "lastVersionPref: " + lastVersionPref + ", mVersionCode: " + versionCode);

            // Returns false without running anything when the stored version equals the installed
            // one.
            if (lastVersionPref == versionCode) {
                Logger.logDebug(InitManager.class.getSimpleName(), "No Scripts to Run");
                return false;
            }

            // Rerun required scripts in order of versionCode
            for (Integer version : scripts.keySet()) {
                // Example: a stored 103206 and an installed 104139 run only the 104139 script.
                if (version <= lastVersionPref) {
                    Logger.logDebug(InitManager.class.getSimpleName(), "Scripts already run: " + version);
                    continue;
                }

                // In debug builds, a script registered for a version newer than the installed app
                // fails here.
                if (CommonApplicationDelegate.isDebugEnabled()) {
                    Assert.assertTrue(version <= versionCode);
                }
                InitScript script = scripts.get(version);

                Logger.logDebug(InitManager.class.getSimpleName(), "Scripts About to run for version : " + version);
                // The pref is saved after each script. If a script throws, the earlier ones are
                // not rerun, and this one runs again on the next start.
                script.run();

                // Save the updatedPref to the new version
                AppPreferences.getInstance(context).setInt("LAST_SCRIPT_RUN_VERSION", version);
                Logger.logDebug(InitManager.class.getSimpleName(), "Successfully updated pref's for script version : " + version);
            }

            return true;
        }

        protected void onScriptsFinished(Boolean scriptsRun) {
            super.onPostExecute(scriptsRun);
            if (scriptsRun) {
                Logger.logDebug(InitManager.class.getSimpleName(), "Successfully completed");
            } else {
                Logger.logDebug(InitManager.class.getSimpleName(), "no scripts run");
            }
            // Posted sticky whether or not scripts ran, so subscribers that register later still
            // receive it.
            EventBus.getDefault().postSticky(new Payloads.EmptyStateHolder());
        }
    }

}
