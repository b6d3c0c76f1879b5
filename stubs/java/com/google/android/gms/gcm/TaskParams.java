package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.TaskParams (Play services is not
 * served): the parameters GcmTaskService.onRunTask receives, here just the task's tag.
 */
public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
