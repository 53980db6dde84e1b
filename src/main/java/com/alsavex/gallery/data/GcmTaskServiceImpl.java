/*
 * Keeps a process-wide registry of periodic tasks and hands them to GcmNetworkManager. Each task
 * is a Task.Builder paired with a callback and keyed by tag. Callers must register tasks before
 * scheduleAll or onInitializeTasks runs, since both only walk the map as it stands. When Play
 * services fires a task, onRunTask looks its tag up in the same map and returns the callback's
 * result code. The builders are shared and reused on every scheduling pass.
 */
package com.alsavex.gallery.data;

import android.content.Context;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import java.util.HashMap;
import java.util.Map;

public class GcmTaskServiceImpl extends GcmTaskService {

    public interface TaskCallback {
        int runTask();
    }

    /**
     * Static, so its contents last only as long as the process; a new process starts with an empty
     * map until registerTask runs again.
     */
    private static Map<String, TaskEntry> tasks = new HashMap<>();

    public static void registerTask(String tag, Task.Builder builder, TaskCallback callback) {
        Logger.check("GcmTaskServiceImpl", !tasks.containsKey(tag), "Added same task again");
        // Once the check returns, put replaces any earlier entry with the same tag.
        tasks.put(tag, new TaskEntry(builder, callback));
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.logVerbose("GcmTaskServiceImpl", "onRunTask: " + taskParams.getTag());
        String tag = taskParams.getTag();

        TaskEntry entry = tasks.get(tag);
        if (entry != null) {
            // The callback's int is passed straight through as the GcmNetworkManager result code.
            return entry.callback.runTask();
        }
        else {
            Logger.fail("GcmTaskServiceImpl", "Couldn't find registered tag: " + tag);
            // An unknown tag is reported as success, so no retry is requested for it.
            return GcmNetworkManager.RESULT_SUCCESS;
        }
    }

    @Override
    public void onInitializeTasks() {
        Logger.logVerbose("GcmTaskServiceImpl", "onInitializeTasks");
        super.onInitializeTasks();
        // True sets update-current, so each rebuilt task replaces any scheduled task with the same
        // tag.
        scheduleRegistered(true);
    }

    /**
     * Schedule all tasks with play services
     */
    public static void scheduleAll() {
        Logger.logVerbose("GcmTaskServiceImpl", "scheduleTasks");
        // False leaves an already scheduled task with the same tag unchanged.
        scheduleRegistered(false);
    }
    private static void scheduleRegistered(boolean force) {
        for (Map.Entry<String, TaskEntry> entry : tasks.entrySet()) {
            Logger.logVerbose("GcmTaskServiceImpl", "Scheduling task: " + entry.getKey());
            // setUpdateCurrent changes the stored builder itself, so the flag stays on it until
            // the next pass sets it again.
            scheduleWithPlayServices(entry.getValue().builder.setUpdateCurrent(force).build());
        }
    }

    private static void scheduleWithPlayServices(Task task) {
        Context context = CommonApplicationDelegate.getContext();
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (errorCode == ConnectionResult.SUCCESS) {
            try {
                GcmNetworkManager.getInstance(context).schedule(task);
            } catch (Exception e) {
                Logger.logException("GcmTaskServiceImpl", e);
            }
        }
        else {
            Logger.logException("GcmTaskServiceImpl", new Exception("Google play services not available"));
        }
    }

    private static class TaskEntry {
        Task.Builder builder;
        TaskCallback callback;
        public TaskEntry(Task.Builder builder, TaskCallback callback) {
            this.builder = builder;
            this.callback = callback;
        }

    }
}
