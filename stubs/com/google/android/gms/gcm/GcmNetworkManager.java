// Stand-in for Google Play services' GcmNetworkManager (not served by any registry here): keeps the scheduled tasks
// (one per tag; a task with a tag already kept replaces it only when built with setUpdateCurrent(true)).
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final List<Task> tasks = new ArrayList<>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getTag().equals(task.getTag())) {
                if (task.isUpdateCurrent()) {
                    tasks.set(i, task);
                }
                return;
            }
        }
        tasks.add(task);
    }
}
