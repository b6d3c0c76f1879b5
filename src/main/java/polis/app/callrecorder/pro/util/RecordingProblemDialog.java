/*
 * Builds and shows a cancelable alert telling the user the last recording had a problem. It offers
 * to open the instructions web page in a viewer app or to close the alert.
 */
package polis.app.callrecorder.pro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import polis.app.callrecorder.pro.R;

public class RecordingProblemDialog {

    private Activity activity;

    public RecordingProblemDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(this.activity.getString(R.string.last_recording_problem_description))
                .setTitle(this.activity.getString(R.string.last_recording))
                .setCancelable(true)
                .setPositiveButton(this.activity.getString(R.string.read_instructions), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_VIEW with an http URI is resolved by the system to a browser;
                        // startActivity throws if no installed app can handle it.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/products/call-recorder/call-recorder-settings-configuration-instructions/")));
                    }
                })
                .setNeutralButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Nothing to do here, because AlertDialog buttons dismiss the dialog after
                    // their listener runs.
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
