/*
 * Shows the placeholder screen used when there are no recordings. Its two texts follow the
 * recording service checkbox in the action bar's custom view. onCreateView reads the stored
 * service status, sets the checkbox to it and fills the texts once. The checkbox listener then
 * writes each change back to the preferences, rewrites the texts and refreshes the notification.
 */
package polis.app.callrecorder.pro.recordings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.notification.NotificationHelper;

public class EmptyRecordingsFragment extends Fragment {
    AppPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_main_no_data, container, false);

        //load service status
        settings = AppPreferences.getInstance();
        settings.init(v.getContext());
        boolean serviceStarted = settings.isServiceRunning();
        // The cast requires the host activity to be an AppCompatActivity; any other host fails
        // here with a ClassCastException.
        AppCompatActivity ownerActivity = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar toolbar = ownerActivity.getSupportActionBar();

        if (toolbar != null) {
            View mView = toolbar.getCustomView();
            // The action bar's custom view must exist and contain the ch_status checkbox, or this
            // lookup fails.
            CheckBox checkBox = (CheckBox) mView.findViewById(R.id.ch_status);
            // The box is checked before the listener is attached, so setting its first state
            // neither writes the preference back nor refreshes the notification.
            checkBox.setChecked(serviceStarted);
            // The texts are only set inside this branch; with no action bar they keep whatever the
            // layout defines.
            updateEmptyText(serviceStarted, v);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setServiceStatus(isChecked);
                    updateEmptyText(isChecked, v);
                    NotificationHelper notificationHelper = NotificationHelper.getInstance();
                    // The context is read when the box is clicked, not when the view was created.
                    notificationHelper.setContext(getContext());
                    notificationHelper.update();
                }
            });
        }
        return v;
    }

    /**
     * Does nothing unless isAdded() holds; otherwise the texts keep what the layout set.
     */
    private void updateEmptyText(boolean isChecked, View view) {
        if (isAdded()) {
            TextView textEmpty = (TextView)view.findViewById(R.id.text_emptydata);
            TextView textEmptyDetails = (TextView)view.findViewById(R.id.text_emptydata_details);
            if (isChecked) {
                textEmpty.setText(getString(R.string.start_recording));
                textEmptyDetails.setText(getString(R.string.start_recording_details));
            }
            else {
                textEmpty.setText(getString(R.string.stop_recording));
                textEmptyDetails.setText(getString(R.string.stop_recording_details));
            }
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);
    }
}
