package com.bea.wcp.sip.engine.server.concurrent.utils;

import java.util.Map;

import javax.enterprise.concurrent.ManagedTask;
import javax.enterprise.concurrent.ManagedTaskListener;

/**
 * Reads what a user task tells about itself through {@link ManagedTask}.
 */
public class ManagedTaskUtils {

    /**
     * The task's IDENTITY_NAME property, else its toString (unique per task instance unless the
     * task overrides it). Tasks of one application session must have distinct names.
     */
    public static String getTaskName(Object task) {
        String name = getTaskProperty(task, ManagedTask.IDENTITY_NAME);
        return name != null ? name : task.toString();
    }

    public static ManagedTaskListener getTaskListener(Object task) {
        return task instanceof ManagedTask ? ((ManagedTask) task).getManagedTaskListener() : null;
    }

    public static boolean isLongRunning(Object task) {
        return Boolean.parseBoolean(getTaskProperty(task, ManagedTask.LONGRUNNING_HINT));
    }

    public static String getTaskProperty(Object task, String name) {
        if (!(task instanceof ManagedTask)) {
            return null;
        }
        Map<String, String> props = ((ManagedTask) task).getExecutionProperties();
        return props == null ? null : props.get(name);
    }
}
