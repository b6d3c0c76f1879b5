/*
 * Shows the two cloud services in a list, with an icon for each that switches between an on and an
 * off drawable according to stored connection state. onCreateView loads the shared AppPreferences,
 * fills the names list, builds a CloudAdapter over that list and the icon array, and then calls
 * updateIcons. The adapter holds the same array, so overwriting its slots and notifying the
 * adapter refreshes the rows. When a settings screen started from a row returns with request code
 * 500 or 501, the icons are worked out again.
 */
package polis.app.callrecorder.pro.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;

public class CloudFragment extends Fragment {
    private View rootView;
    RecyclerView recyclerView;
    CloudAdapter adapter;
    private AppPreferences settings;

    ArrayList<String> cloudNames = new ArrayList<>();
    /**
     * Slot 0 is Dropbox and slot 1 is Google Drive, which matches cloudNames and the adapter's
     * click positions; updateIcons overwrites both slots.
     */
    Integer[] cloudIcons = {R.drawable.ic_dropbox_on,
            R.drawable.ic_google_drive_on};

    /**
     * Must run only after onCreateView has created the adapter and initialised settings, because
     * it reads both.
     */
    private void updateIcons() {
        if (this.settings.hasDropboxAccessToken()) {
            this.cloudIcons[0] = R.drawable.ic_dropbox_on;
        } else {
            this.cloudIcons[0] = R.drawable.ic_dropbox_off;
        }
        // Google Drive shows as on only when it is marked connected and also has a stored email;
        // if either is missing, the off icon is used.
        if (this.settings.isGoogleDriveConnected() && this.settings.getGoogleDriveEmail() != null) {
            this.cloudIcons[1] = R.drawable.ic_google_drive_on;
        } else {
            this.cloudIcons[1] = R.drawable.ic_google_drive_off;
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cloud, container, false);

        this.settings = AppPreferences.getInstance();
        // The singleton is initialised here, before updateIcons reads from it.
        this.settings.init(getActivity().getApplicationContext());

        // The cast requires the host Activity to be an AppCompatActivity, and the title is set
        // only when that Activity has an action bar.
        android.support.v7.app.ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setTitle(getString(R.string.cloud));
        }

        // Cleared first because onCreateView can run again on the same Fragment instance, and
        // without this the two names would be added a second time.
        this.cloudNames.clear();
        this.cloudNames.add( getActivity().getResources().getString(R.string.dropbox));
        this.cloudNames.add( getActivity().getResources().getString(R.string.google_drive));

        adapter = new CloudAdapter(this, cloudNames, cloudIcons);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.cloudList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        updateIcons();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 500 and 501 are the Dropbox and Google Drive settings screens
        if (requestCode == 500 || requestCode == 501) {
            updateIcons();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes this Fragment take part in its Activity's options menu.
        setHasOptionsMenu(true);
    }
}
