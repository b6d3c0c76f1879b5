/*
 * Gets the user's yes or no answer from ImportDialog.
 */
package polis.app.callrecorder.pro.storage;

public interface ImportChoiceListener {
    void onPermissionResult(boolean writeEnabled);
}
