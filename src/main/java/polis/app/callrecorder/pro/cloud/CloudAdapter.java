/*
 * Supplies the rows of a RecyclerView that lists cloud services. Each row shows the name and the
 * drawable resource at the same index of two parallel collections that the owning Fragment passes
 * in. onCreateViewHolder and onBindViewHolder hand off to public helpers that inflate row_cloud
 * and fill its text and image. A tap goes to the holder, which uses the row's adapter position to
 * open a settings activity for result through the Fragment, so the Fragment receives request code
 * 500 or 501.
 */
package polis.app.callrecorder.pro.cloud;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxPreferencesActivity;

public class CloudAdapter extends RecyclerView.Adapter {
    private final ArrayList<String> names;
    /**
     * Indexed by the same position as names, so it must hold at least as many entries as names or
     * binding throws ArrayIndexOutOfBoundsException.
     */
    private final Integer[] icons;
    /**
     * Handed to every holder so that clicks start activities from the Fragment, and the Fragment's
     * onActivityResult receives their results.
     */
    public final Fragment fragment;

    /**
     * The list and array are kept by reference, so changes the caller makes to them show up after
     * notifyDataSetChanged.
     */
    public CloudAdapter(Fragment fragment, ArrayList<String> names, Integer[] icons) {
        this.fragment = fragment;
        this.names = names;
        this.icons = icons;
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a CloudViewHolder.
        CloudViewHolder holder = (CloudViewHolder)viewHolder;
        bindCloudRow(holder, position);
    }

    public void bindCloudRow(CloudViewHolder holder, int position) {
        holder.nameView.setText(names.get(position));
        holder.iconView.setImageResource(icons[position]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public CloudViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cloud, parent, false);
        return new CloudViewHolder(view, fragment);
    }

    public static class CloudViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public ImageView iconView;
        public Fragment fragment;

        public CloudViewHolder(View itemView, Fragment fragment) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.cloud_name);
            iconView = (ImageView) itemView.findViewById(R.id.cloud_image);
            this.fragment = fragment;

            itemView.setOnClickListener(this);
        }

            @Override
            public void onClick(View view) {
                // getAdapterPosition is -1 (NO_POSITION) when the holder is not bound, and any
                // value other than 0 or 1 matches no case and does nothing. Position 0 opens the
                // Dropbox screen with code 500 and position 1 opens the Google Drive screen with
                // code 501, so the row order must match the order of the names list.
                switch (getAdapterPosition()) {
                    case 0:
                        fragment.startActivityForResult(new Intent(fragment.getActivity(), DropboxPreferencesActivity.class), 500);
                        break;
                    case 1:
                        fragment.startActivityForResult(new Intent(fragment.getActivity(), GoogleDrivePreferencesActivity.class), 501);
                        break;
                }
            }
        }

}
