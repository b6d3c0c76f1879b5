/*
 * Settings screen for where recordings are stored and how they are cleaned up. It builds a list of
 * storage roots (from getExternalFilesDirs on API 19 and later, from environment variables before
 * that), shows it in a spinner and saves the chosen root in AppPreferences. Toggling the SD-card
 * write checkbox rebuilds that list. A background thread counts files and measures used and free
 * space in the recording folder, then posts the numbers to three text views; this refresh runs
 * after each change and after a clean. The screen also starts an import, sets the cleanup interval
 * through a days dialog that re-arms the daily alarm, and runs an immediate clean with progress.
 */
package polis.app.callrecorder.pro.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.importer.RecordingImporter;

public class StorageFragment extends Fragment implements StorageCleaner.OnCleanedListener, ImportChoiceListener {

    AppPreferences settings;
    ArrayAdapter<String> folderAdapter;
    /**
     * This same list object backs folderAdapter, so it is refilled in place, never replaced.
     */
    ArrayList<String> folderPaths;
    CheckBox allowWriteCheckBox;
    Spinner folderSpinner;
    private View rootView;
    private Button deleteOlderButton;

    /**
     * Adds up file lengths under the directory, recursing into subfolders. A missing path or a
     * plain file gives 0.
     */
    private static long folderSize(String directory) {
        File dir = new File(directory);
        long length = 0;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        System.out.println(file.getName() + " " + file.length());
                        length += file.length();
                    } else {
                        length += folderSize(file.getPath());
                    }
                }
            }
        }

        return length;
    }

    /**
     * With si, 1,500,000 gives exponent floor(log 1500000 / log 1000) = 2, prefix 'M' and "1.5
     * MB". Without si, 1536 gives "1.5 KiB". The decimal separator follows the default locale.
     */
    private static String formatSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    /**
     * File counting and size walks run off the UI thread, and only the three text updates are
     * posted back to the view's activity.
     */
    private void refreshStats(final View view) {
        new Thread(new Runnable() {
            String totalFiles = "0";
            String occupied = "0";
            String freeSpace = "0";
            Activity activity = (Activity) view.getContext();

            @Override
            public void run() {
                // countFiles counts only direct entries, each subfolder as one, and one is
                // subtracted from that count.
                totalFiles = String.valueOf(countFiles() - 1);

                // Unlike the file count, the occupied size includes files nested in subfolders.
                occupied = formatSize(folderSize(settings.getRecordingFolder()), true);
                freeSpace = formatSize(getFreeSpace(), true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView totalFilesView = (TextView) view.findViewById(R.id.text_sd_card_total_files_value);
                        totalFilesView.setText(totalFiles);
                        TextView occupiedView = (TextView) view.findViewById(R.id.text_sd_card_memory_occupied_value);
                        occupiedView.setText(occupied);
                        TextView freeSpaceView = (TextView) view.findViewById(R.id.text_sd_card_free_memory_value);
                        freeSpaceView.setText(freeSpace);
                    }
                });
            }

        }).start();
    }

    private int countFiles() {
        String path = settings.getRecordingFolder();
        File folder = new File(path);
        int items = 0;
        try {
            // listFiles returns null for a missing folder or a non-directory; the
            // NullPointerException is caught and the count stays 0.
            items = folder.listFiles().length;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_storage, container, false);

        this.settings = AppPreferences.getInstance();
        // Settings must be initialized here, before listStorageFolders or any listener reads them.
        this.settings.init(this.getActivity().getApplicationContext());

        final android.support.v7.app.ActionBar toolbar = ((android.support.v7.app.AppCompatActivity) this.getActivity()).getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayShowCustomEnabled(false);
            toolbar.setTitle(getString(R.string.storage));
        }

        this.allowWriteCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_sd_card_allow_to_write);
        // The initial value is set before the checked-change listener is attached below, so
        // opening the screen neither rebuilds the list nor saves a path.
        this.allowWriteCheckBox.setChecked(this.settings.isAllowWriteToSdCard());
        this.allowWriteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click comes after the toggle, which has already stored the new value.
                if (!settings.isAllowWriteToSdCard()) {
                    // The dialog's answer comes back through onPermissionResult, which sets the
                    // box again; OK therefore switches it back on and runs onCheckedChanged.
                    ImportDialog importDialog = new ImportDialog(getActivity());
                    importDialog.setCallback(StorageFragment.this);
                    importDialog.show();
                }
            }
        });
        // The explanation frame is shown only on API 19 and later, the same split that
        // listStorageFolders uses.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FrameLayout lnNotAllowWrite = (FrameLayout) rootView.findViewById(R.id.frame_layout_allow_to_write_sd);
            lnNotAllowWrite.setVisibility(View.VISIBLE);
        }
        this.allowWriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved first because listStorageFolders reads it to choose which
                // writability test to run.
                settings.setAllowWriteToSdCard(isChecked);
                // Refilled in place and notified, because the adapter holds this same list.
                folderPaths.clear();
                folderPaths.addAll(listStorageFolders());
                folderAdapter.notifyDataSetChanged();
                selectCurrentFolder();
                // An empty list has no root to store, so the stored path stays.
                if (!folderPaths.isEmpty())
                    settings.setSdCardPath(folderPaths.get(folderSpinner.getSelectedItemPosition()), getActivity());
                refreshStats(rootView);
            }
        });

        folderSpinner = (Spinner) rootView.findViewById(R.id.spinner_sd_card_selection);
        folderPaths = listStorageFolders();
        folderAdapter = new ArrayAdapter<>(rootView.getContext(),
                android.R.layout.simple_spinner_item, folderPaths);

        folderAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        folderSpinner.setAdapter(folderAdapter);
        selectCurrentFolder();
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tapped root is saved first, then reselected from the saved value, so the
                // spinner always shows what is stored.
                settings.setSdCardPath(folderPaths.get(position), getActivity());
                selectCurrentFolder();
                refreshStats(rootView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing
            }
        });

        refreshStats(rootView);

        ((Button) rootView.findViewById(R.id.button_import_recordings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingImporter importer = new RecordingImporter(rootView.getContext(), (Activity) rootView.getContext());
                importer.startImport(true);
            }
        });

        deleteOlderButton = (Button) rootView.findViewById(R.id.button_number_picker_delete_records_older_then);
        // The button text shows the current cleanup interval in days.
        deleteOlderButton.setText(String.valueOf(settings.getCleanStorageInterval()));
        deleteOlderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaysDialog();

                // Reads the interval before the dialog is answered, so this re-arms the
                // alarm with the earlier value; OK arms it for the new one.
                if (settings.getCleanStorageInterval() != 0) {
                    CleanStorageScheduler cleanStorageScheduler = new CleanStorageScheduler(getContext());
                    cleanStorageScheduler.schedule();
                }
            }
        });

        // One cleaner per view with this fragment as listener, so each finished clean refreshes
        // the stats through onCleaned.
        final StorageCleaner storageCleaner = new StorageCleaner(rootView.getContext(), (Activity) rootView.getContext(), this);
        ((Button) rootView.findViewById(R.id.button_clean_now)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageCleaner.clean(true);
            }
        });

        return rootView;
    }

    @Override
    public void onCleaned() {
        // StorageCleaner calls this on the UI thread after a clean with progress.
        refreshStats(this.rootView);
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
    }

    /**
     * Selects the first list entry that the saved path contains. For example,
     * "/storage/1234-ABCD/CallRecorder" with roots ["/storage/emulated/0", "/storage/1234-ABCD"]
     * gives index 1. With no match, index ends on the last entry, and with an empty list it stays
     * -1.
     */
    private void selectCurrentFolder() {
        String currentPath = settings.getSdCardPath();
        int index = -1;
        for (String lPath : folderPaths) {
            index++;

            if (currentPath.contains(lPath)) {
                break;
            }
        }

        if (currentPath != null) {
            folderSpinner.setSelection(index);
        }
    }

    /**
     * Saves the number of days the user enters. Blank input counts as 0, which turns cleanup off
     * and arms no alarm. A nonzero value re-arms the daily alarm and updates the button text.
     */
    private void showDaysDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.number_of_days);
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View valuesLayout = inflater.inflate(R.layout.dialog_clean_storage, (ViewGroup) this.getView(), false);
        final EditText input = (EditText) valuesLayout.findViewById(R.id.edit_text_input_clean_storage_deys);
        builder.setView(valuesLayout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                int interval = 0;
                if (!input.getText().toString().equals(""))
                    try {
                        // Text that does not fit in an int, such as "99999999999", throws here;
                        // the handler returns, so the saved interval and the button stay
                        // unchanged.
                        interval = Integer.valueOf(input.getText().toString());
                    } catch (NumberFormatException tooLarge) {
                        return;
                    }
                settings.setCleanStorageInterval(interval);
                if (interval != 0)
                    new CleanStorageScheduler(getContext()).schedule();
                deleteOlderButton.setText(String.valueOf(interval));
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private long getFreeSpace() {
        File path = new File(settings.getRecordingFolder());
        // File.getFreeSpace gives the free bytes on the partition holding the folder, or 0 when
        // the path names no partition.
        return path.getFreeSpace();
    }

    /**
     * getExternalFilesDirs gives one app folder per volume, such as
     * ".../Android/data/polis.app.callrecorder.pro/files". Stripping that suffix leaves the volume
     * root, for example "/storage/1234-ABCD", which is added only when its test folder can be
     * written.
     */
    private ArrayList<String> listStorageFolders() {
        ArrayList<String> result = new ArrayList<>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File[] folders = ContextCompat.getExternalFilesDirs(getContext(), null);
            if (folders != null && folders.length > 0) {
                for (File folder : folders) {
                    // Null entries, which getExternalFilesDirs returns for volumes that are not
                    // available, are skipped.
                    if (folder != null) {
                        String path = folder.getAbsolutePath();
                        // With write allowed, the CallRecorder folder is created inside the app's
                        // own folder and tested there. Otherwise the test uses CallRecorder under
                        // the volume root and creates nothing.
                        if (this.settings.isAllowWriteToSdCard()) {
                            String baseFolder = path.replaceAll("/Android/data/polis.app.callrecorder.pro/files", "");
                            File folderPath = new File(path + "/CallRecorder/");
                            folderPath.mkdir();
                            if (folderPath.canWrite()) {
                                result.add(baseFolder);
                            }
                        } else {
                            String baseFolder = path.replaceAll("/Android/data/polis.app.callrecorder.pro/files", "");
                            File folderPath = new File(baseFolder + "/CallRecorder/");
                            if (folderPath.canWrite()) {
                                result.add(baseFolder);
                            }
                        }
                    }
                }
            } else {
                // When the call returns no folders, only the primary external storage root is
                // offered.
                result.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        } else {
            // Older systems expose the storage roots through environment variables
            Pattern DIR_SEPORATOR = Pattern.compile("/");
            String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
            String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

            // Without an emulated target, the primary root comes from EXTERNAL_STORAGE, or
            // "/storage/sdcard0" when that is unset.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    result.add("/storage/sdcard0");
                } else {
                    result.add(rawExternalStorage);
                }
            } else {
                String rawUserId;
                // Before API 17 no user id is appended. Later, the last segment of the primary
                // storage path is used when it is numeric, so "/storage/emulated/0" gives "0" and
                // the entry becomes EMULATED_STORAGE_TARGET + "/0".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rawUserId = "";
                } else {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String[] folders = DIR_SEPORATOR.split(path);
                    String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {
                    }
                    rawUserId = isDigit ? lastFolder : "";
                }
                if (TextUtils.isEmpty(rawUserId)) {
                    result.add(rawEmulatedStorageTarget);
                } else {
                    result.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                }
            }

            if (!TextUtils.isEmpty(rawSecondaryStorages)) {
                // SECONDARY_STORAGE may list several paths joined by File.pathSeparator. Each is
                // added as-is, with no writability check.
                String[] rawSecondaryStorage = rawSecondaryStorages.split(File.pathSeparator);
                Collections.addAll(result, rawSecondaryStorage);
            }
        }

        return result;
    }

    @Override
    public void onPermissionResult(boolean writeEnabled) {
        // setChecked runs onCheckedChanged only when the value actually changes, so Cancel on an
        // already unchecked box does nothing more.
        allowWriteCheckBox.setChecked(writeEnabled);
    }

    @Override
    public void onActivityCreated(Bundle savedBundle) {
        super.onActivityCreated(savedBundle);
        setHasOptionsMenu(true);
    }
}
