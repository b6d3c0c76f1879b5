/*
 * Shows a cancelable alert asking whether the app may write to the SD card and passes the answer
 * to an ImportChoiceListener. OK reports true, and the neutral Cancel button reports false.
 */
package polis.app.callrecorder.pro.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import polis.app.callrecorder.pro.R;

/**
 * setCallback must be called before show, or a button press throws on the null callback.
 */
public class ImportDialog {
    private Activity activity;
    private ImportChoiceListener callback;

    public ImportDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Dismissing with back or an outside touch, allowed by setCancelable(true), presses
        // neither button, so the callback is not called at all.
        builder.setMessage(this.activity.getString(R.string.not_able_to_import)).setTitle(this.activity.getString(R.string.allow_to_write_to_sd_card)).setCancelable(true).setPositiveButton(this.activity.getString(R.string.rateOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPermissionResult(true);
            }
        }).setNeutralButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPermissionResult(false);
            }
        });
        builder.create().show();
    }

    public void setCallback(ImportChoiceListener callback) {
        this.callback = callback;
    }
}
