/*
 * Binds a caller-owned list of CallRecord objects to recording rows and runs multi-selection with
 * an action mode for lock, share, delete and select all. Each record's status field holds its
 * selection: -1 means unselected, and 0 or above means selected and stores the record's position
 * at that time, which undo uses to reinsert it. A tap on a row plays the recording in Player or an
 * external app, while a long press or avatar tap toggles selection. Deletion is two-stage: records
 * move to pendingDeletes, and their files and database rows go only on snackbar timeout, swipe or
 * a later delete.
 */
package polis.app.callrecorder.pro.recordings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.ContactResolver;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class RecordingAdapter extends RecyclerView.Adapter {

    /**
     * Non-null only while the contextual bar is shown; updateActionMode and onDestroyActionMode
     * keep it in step.
     */
    public ActionMode actionMode;
    public ContactResolver avatars;
    /**
     * Both lists are changed in place. pendingDeletes holds records already removed from
     * recordings whose file and database row still exist.
     */
    private List<CallRecord> recordings;
    private List<CallRecord> pendingDeletes;
    private Activity activity;
    private ImageButton searchButton;
    /**
     * Hides the search button while selection is active and shows it again when the mode ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            searchButton.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean res = true;
            switch (item.getItemId()) {

                case R.id.menu_lock:
                    // Each action reads the status flags before finish(), because finishing runs
                    // onDestroyActionMode, which clears them.
                    lockSelected();
                    mode.finish();
                    break;

                case R.id.menu_share:
                    shareSelected();
                    mode.finish();
                    break;

                case R.id.menu_delete:
                    // Deleted records have already left recordings, so the clearing in
                    // onDestroyActionMode keeps their status, the stored position, for undo.
                    deleteSelected();
                    mode.finish();
                    break;

                case R.id.menu_select_all:
                    // Select all keeps the mode open so the user can act on the result.
                    selectAll();
                    break;

                default:
                    res = false;
                    break;
            }
            return res;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including back or the count reaching 0. It resets every
            // flag to -1 and redraws only if something changed.
            boolean deselected = false;
            for (int i = 0; i < recordings.size(); i++) {
                if (recordings.get(i).status >= 0) {
                    recordings.get(i).status = -1;
                    deselected = true;
                }
            }
            if (deselected)
                notifyDataSetChanged();

            searchButton.setVisibility(View.VISIBLE);
            actionMode = null;
        }
    };

    public RecordingAdapter(Activity mActivity, List<CallRecord> records, List<CallRecord> pendingDeletes, ImageButton searchButton) {
        this.activity = mActivity;
        this.recordings = records;
        this.pendingDeletes = pendingDeletes;
        this.searchButton = searchButton;
        avatars = new ContactResolver(mActivity);
    }

    /**
     * Same split as Player: 125,000 ms prints 02:05 and 3,600,000 ms prints 01:00:00, with whole
     * days dropped.
     */
    private String formatDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        if (hours == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Returns the extension with its dot, for example .amr for call.amr. With no dot, lastIndexOf
     * gives -1, substring throws, and the empty string is returned.
     */
    private String getFileExtension(File file) {
        String fileName = file.getName();
        String extension = "";
        try {
            extension = fileName.substring(fileName.lastIndexOf("."));
        } catch (Exception e) {
            // file without extension
        }

        return extension;
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public RecordingViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recording, parent, false);
        return new RecordingViewHolder(v);
    }

    /**
     * Flips the record between -1 and its current index. It then sets the highlight on the parent
     * of the given view, the photo's container, and animates the avatar: a check on select, the
     * contact photo back on deselect.
     */
    public void toggleSelection(int index, RecordingViewHolder holder, View view) {
        if (recordings.get(index).status >= 0) {
            recordings.get(index).status = -1;
        } else {
            recordings.get(index).status = index;
        }
        View parent = (View) view.getParent();
        if (recordings.get(index).status >= 0) {
            animateSelect(view, holder);
            parent.setSelected(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                parent.setActivated(true);
        } else {
            holder.photo.setImageDrawable(avatars.getContactPhoto(recordings.get(index).getPhoneNumber()));
            animateDeselect(view, holder);
            parent.setSelected(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                parent.setActivated(false);
        }

        // Keeps the action mode and its count in step with the new selection.
        updateActionMode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindRecording((RecordingViewHolder) viewHolder, i);
    }

    /**
     * Rows are recycled, so each bind sets every view both ways, selected or not and locked or
     * not.
     */
    public void bindRecording(final RecordingViewHolder holder, int index) {

        if (recordings.get(index).status >= 0) {
            holder.photo.setImageResource(R.drawable.ic_check);
            ((View) holder.photo.getParent()).setSelected(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                ((View) holder.photo.getParent()).setActivated(true);
        } else {
            holder.photo.setImageDrawable(avatars.getContactPhoto(recordings.get(index).getPhoneNumber()));
            ((View) holder.photo.getParent()).setSelected(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                ((View) holder.photo.getParent()).setActivated(false);
        }
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because the bound index can go stale after
                // inserts and removals.
                toggleSelection(holder.getAdapterPosition(), holder, v);
            }
        });

        // Any call state containing In gets the incoming icon; every other state shows as
        // outgoing.
        if (recordings.get(index).getCallState().contains("In")) {
            holder.callTypeIcon.setImageResource(R.drawable.call_incoming_normal);
        } else {
            holder.callTypeIcon.setImageResource(R.drawable.call_outgoing_normal);
        }

        // Locked records (locked == 1) get a tinted name and a visible lock icon.
        if (recordings.get(index).getLocked() == 1) {
            holder.nameView.setTextColor(Color.rgb(125, 219, 231));
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setTextColor(Color.rgb(77, 77, 77));
            holder.lockIcon.setVisibility(View.GONE);
        }
        holder.nameView.setText(recordings.get(index).getContactName());
        // Relative date with minute resolution; times more than a week old fall back to an
        // absolute date.
        holder.dateView.setText(DateUtils.getRelativeDateTimeString(activity,
                recordings.get(index).getCallTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        holder.durationView.setText(formatDuration(recordings.get(index).getDuration()));

    }

    /**
     * Shows the check at once and plays the scale animation on it, clearing the animation when it
     * ends.
     */
    private void animateSelect(View view, final RecordingViewHolder viewHolder) {

        Animation scale = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale);
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {

                viewHolder.photo.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });
        viewHolder.photo.setImageResource(R.drawable.ic_check);
        viewHolder.photo.startAnimation(scale);
    }

    /**
     * Same scale effect without changing the image; toggleSelection has already set the contact
     * photo.
     */
    private void animateDeselect(View view, final RecordingViewHolder viewHolder) {

        Animation scale = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale);
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                viewHolder.photo.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });
        viewHolder.photo.startAnimation(scale);
    }

    /**
     * Looks up the MIME type from the text after the last dot and sends an ACTION_VIEW intent. On
     * Android M and later the file goes as a FileProvider content URI with read permission; before
     * that it goes as a plain file URI.
     */
    private void openWithExternalApp(final int position) {

        final File recordFile = new File(recordings.get(position).getFileName());
        String mime_type = MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(
                        recordFile.getName().substring(
                                recordFile.getName().lastIndexOf(".")+1
                                                                 )
                                         );

        try {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(activity, "polis.app.callrecorder.pro.fileprovider", recordFile), mime_type);
            } else

                intent.setDataAndType(Uri.fromFile(recordFile), mime_type);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_player_app_found, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the URI as a string and the bare file name, the two extras Player.onCreate reads. The
     * URI type follows the same Android M split as the external player.
     */
    private void openInPlayerActivity(final int position) {
        final File recordFile = new File(recordings.get(position).getFileName());
        Intent intent = new Intent(activity, Player.class);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("play_Uri",
                    FileProvider.getUriForFile(activity, "polis.app.callrecorder.pro.fileprovider", recordFile).toString());
            intent.putExtra("file_Name", recordFile.getName());
        } else {
            intent.putExtra("play_Uri", Uri.fromFile(recordFile).toString());
            intent.putExtra("file_Name", recordFile.getName());
        }
        activity.startActivity(intent);

    }

    /**
     * The preference chooses between an outside player app and the built-in Player screen.
     */
    private void playRecording(int position) {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(activity.getApplicationContext());

        if (settings.isUseExternalPlayer()) {
            openWithExternalApp(position);
        } else {
            openInPlayerActivity(position);
        }
    }

    /**
     * Recounts selected records on every call. A count of 0 ends the mode; otherwise the mode is
     * started if needed, and the title shows the count.
     */
    private void updateActionMode() {
        int selectedItems = 0;
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).status >= 0) {
                selectedItems++;
            }
        }
        if (selectedItems == 0) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        } else {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);
            }
        }
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedItems));
        }
    }

    /**
     * Toggles the lock of each selected record by renaming its file and saving the new name.
     * Locking puts _lock before the extension, so rec.amr becomes rec_lock.amr; unlocking replaces
     * _lock. with a dot to reverse it.
     */
    private void lockSelected() {
        RecordsDatabase db = new RecordsDatabase(activity.getApplicationContext());
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).status >= 0) {
                if (recordings.get(i).getLocked() == 0) {
                    recordings.get(i).setLocked(1);
                    File old = new File(recordings.get(i).getFileName());
                    String newPath = recordings.get(i).getFileName()
                            .replace(getFileExtension(old), "_lock" + getFileExtension(old));
                    File newfn = new File(newPath);
                    old.renameTo(newfn);
                    recordings.get(i).setFileName(newPath);

                } else {
                    recordings.get(i).setLocked(0);
                    File old = new File(recordings.get(i).getFileName());
                    String newPath = recordings.get(i).getFileName().replace("_lock.", ".");
                    File newfn = new File(newPath);
                    old.renameTo(newfn);
                    recordings.get(i).setFileName(newPath);
                }
                // Stores the new lock flag and file name for this record.
                db.updateRecord(recordings.get(i));
            }
        }
        // Redraws once after all changes, then closes the database.
        notifyDataSetChanged();
        db.close();
    }

    /**
     * Collects a file URI for each selected record and offers them through a chooser with the
     * app's subject line.
     */
    private void shareSelected() {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("audio/file");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));

        final ArrayList<Uri> filesUris = new ArrayList<>();
        filesUris.clear();

        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).status >= 0) {
                try {
                    filesUris.add(Uri.fromFile(new File(recordings.get(i).getFileName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUris);

        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.share_via)));
    }

    /**
     * Final deletion of file and database row. It runs once the snackbar times out or is swiped
     * away, or a newer delete replaces it, so undo must come before that.
     */
    private void purgePendingDeletes() {
        RecordsDatabase db = new RecordsDatabase(activity.getApplicationContext());
        // Also runs with an empty list, which happens on the first delete.
        for (CallRecord record : pendingDeletes) {
            File file = new File(record.getFileName());
            file.delete();
            db.deleteRecord(record);
        }
        // Clearing stops a later undo from reinserting records that are already gone.
        pendingDeletes.clear();
        db.close();
    }

    private void deleteSelected() {
        int selected = 0;
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).status >= 0) {
                // Locked records are never deleted; they are only deselected and stay in the list.
                if (recordings.get(i).getLocked() != 1) {
                    // The new snackbar replaces the shown one, whose records are deleted for good.
                    if (selected == 0) purgePendingDeletes();
                    pendingDeletes.add(recordings.get(i));
                    selected++;
                } else {
                    recordings.get(i).status = -1;
                    notifyDataSetChanged();
                }
            }
        }
        // Records leave the visible list now; their files remain until purgePendingDeletes.
        recordings.removeAll(pendingDeletes);
        notifyDataSetChanged();

        if (selected > 0) {
            final String undoString = activity.getString(R.string.undo).toUpperCase(Locale.getDefault());
            final View root = activity.findViewById(android.R.id.content);
            // The snackbar needs a view to attach to: the content view, focused or not.
            if (root != null) {
                // The snackbar shows the count, for example 3 deleted, for 10000 ms, with an
                // upper-cased undo action.
                Snackbar snackbar = Snackbar.make(root, String.valueOf(selected) + " " +
                        activity.getResources().getString(R.string.deleted), 10000).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        switch (event) {
                            // Timeout or a swipe commits the deletion.
                            case DISMISS_EVENT_SWIPE:
                            case DISMISS_EVENT_TIMEOUT:
                                purgePendingDeletes();
                                break;
                            // Undo puts each record back at the position stored in its status,
                            // then clears the flag. pendingDeletes is in ascending list order, so
                            // reinserting in that order restores the layout: rows 1 and 3 removed
                            // from five go back to 1, then 3.
                            case DISMISS_EVENT_ACTION:
                                for (int i = 0; i < pendingDeletes.size(); i++) {
                                    recordings.add(pendingDeletes.get(i).status, pendingDeletes.get(i));
                                    recordings.get(pendingDeletes.get(i).status).status = -1;
                                }
                                notifyDataSetChanged();
                                pendingDeletes.clear();
                                break;
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        //Do nothing
                    }
                })
                        .setAction(undoString, new View.OnClickListener() {
                            // The listener is needed for the action button to appear; its effect
                            // arrives in onDismissed as DISMISS_EVENT_ACTION.
                            @Override
                            public void onClick(View view) {
                                // undo is handled in onDismissed
                            }
                        })
                        .setActionTextColor(Color.WHITE);
                snackbar.show();
            }
        }
    }

    /**
     * Only unselected records take their index, so records already selected keep their stored
     * position.
     */
    private void selectAll() {
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).status < 0) {
                recordings.get(i).status = i;
            }
        }
        updateActionMode();
        notifyDataSetChanged();
    }

    /**
     * Holds one row's views; the row itself handles tap to play and long press to select.
     */
    public class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView nameView;
        public TextView dateView;
        public TextView durationView;
        public ImageView lockIcon;
        public ImageView callTypeIcon;
        public ImageView photo;

        public RecordingViewHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.contactPhoto);
            lockIcon = (ImageView) view.findViewById(R.id.lockState);
            callTypeIcon = (ImageView) view.findViewById(R.id.callState);
            nameView = (TextView) view.findViewById(R.id.contactName);
            dateView = (TextView) view.findViewById(R.id.callDate);
            durationView = (TextView) view.findViewById(R.id.call_duration);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playRecording(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Passing the photo view makes toggleSelection highlight its parent and animate the
            // avatar, the same as a tap on the photo.
            toggleSelection(getAdapterPosition(), this, v.findViewById(R.id.contactPhoto));
            return true;
        }
    }
}
