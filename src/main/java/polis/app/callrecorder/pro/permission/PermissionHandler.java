/*
 * Gates app startup on runtime permissions for the host Activity, which must be a MainActivity.
 * requestPermissions gathers each listed permission that is not yet granted and asks for all of
 * them in one request with code 80. When nothing is missing, it calls the Activity's
 * runStartupTasks at once instead. onPermissionResult takes the system's answer and runs the
 * startup tasks only if every returned permission was granted; otherwise it opens a web page and
 * finishes the Activity.
 */
package polis.app.callrecorder.pro.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

import polis.app.callrecorder.pro.MainActivity;

public class PermissionHandler {
    Activity activity;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * The cast throws ClassCastException if the handler was built with any Activity other than
     * MainActivity.
     */
    private void runStartupTasks() {
        ((MainActivity) activity).runStartupTasks();
    }

    public void requestPermissions() {

        // Each check below adds its permission only when it is not granted yet, so the request
        // holds just the missing ones, in this order.
        ArrayList<String> permissions = new ArrayList<>();

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.RECORD_AUDIO");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.READ_PHONE_STATE");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.PROCESS_OUTGOING_CALLS") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.PROCESS_OUTGOING_CALLS");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.READ_CONTACTS");
        }

        // INTERNET and ACCESS_NETWORK_STATE are normal permissions that the system grants at
        // install when they are declared, so they are usually absent from the request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.INTERNET");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.ACCESS_NETWORK_STATE");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.GET_ACCOUNTS");
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.MODIFY_AUDIO_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
            permissions.add("android.permission.MODIFY_AUDIO_SETTINGS");
        }

        // On devices that grant every declared permission at install, the list stays empty and
        // startup runs at once; otherwise startup waits for onPermissionResult.
        if (permissions.size() > 0) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 80);
        } else {
            runStartupTasks();
        }

    }

    /**
     * requestCode is not checked, so any result sent here is treated as the answer to this
     * request, and grantResults must be at least as long as permissions.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = true;
        // An empty permissions array, as the system returns when a request is interrupted, leaves
        // isGranted true and so runs the startup tasks.
        if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) isGranted = false;
            }
        }
        if (isGranted) {
            runStartupTasks();
        } else {
            // A permission was denied: show the help page and close
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://app.example/permissions/"));
            activity.startActivity(i);
            // finish comes after startActivity, so the help page opens while this Activity closes.
            activity.finish();
        }
    }
}
