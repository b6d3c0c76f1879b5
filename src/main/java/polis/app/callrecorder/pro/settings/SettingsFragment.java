/*
 * Backs the settings screen, loading the preference layout in onCreate and attaching change
 * listeners. The chosen recording method decides which list the file format preference offers,
 * resetting its value when the old one is not in the new list. Below API 20 (KITKAT_WATCH) the
 * list summaries are set by hand from the selected entry. The two call delay fields reject empty
 * or "." input, and turning the notification status off also unchecks, disables and cancels the
 * persistent notification.
 */
package polis.app.callrecorder.pro.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.notification.NotificationHelper;

public class SettingsFragment extends PreferenceFragmentCompat  {
    private AppPreferences settings;

    private ListPreference recordingMethodPref;
    private ListPreference fileFormatPref;
    private ListPreference audioSourcePref;

    /**
     * For "media" or "audio", swaps in that method's format entries; getEntry returns null when
     * the stored value is not among them, so a default is chosen: index 0 for media, index 2 for
     * audio. Any other method string leaves the list unchanged, and a null method throws in the
     * switch.
     */
    private void updateFileFormat(String method) {
        switch (method) {
            case "media":
                fileFormatPref.setEntries(R.array.fileMediaFormat);
                fileFormatPref.setEntryValues(R.array.fileMediaFormatValues);

                if(fileFormatPref.getEntry() == null)
                    fileFormatPref.setValueIndex(0);
                break;
            case "audio":
                fileFormatPref.setEntries(R.array.fileAudioFormat);
                fileFormatPref.setEntryValues(R.array.fileAudioFormatValues);

                if(fileFormatPref.getEntry() == null)
                    fileFormatPref.setValueIndex(2);
                break;
        }

        updateSummaries(method);
    }

    /**
     * Only runs below API 20. findIndexOfValue returns -1 for a value not in the list, and
     * items[-1] would throw, so each stored value must be one of its list's values.
     */
    private void updateSummaries(String method) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            // The method is passed in because during a change callback the new value is not stored
            // yet, so reading it from settings would show the old one.
            int position = recordingMethodPref.findIndexOfValue(method);
            CharSequence[] items = recordingMethodPref.getEntries();
            recordingMethodPref.setSummary(items[position]);

            position = fileFormatPref.findIndexOfValue(settings.getFileFormat());
            items = fileFormatPref.getEntries();
            fileFormatPref.setSummary(items[position]);

            position = audioSourcePref.findIndexOfValue(settings.getAudioSource());
            items = audioSourcePref.getEntries();
            audioSourcePref.setSummary(items[position]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppPreferences.getInstance();
        settings.init(getActivity());

        // The XML must be loaded before the findPreference calls below, which would otherwise
        // return null.
        addPreferencesFromResource(R.xml.settings_preferances);

        recordingMethodPref = (ListPreference) findPreference("recording_method");
        fileFormatPref = (ListPreference) findPreference("fileFormat");
        audioSourcePref = (ListPreference) findPreference("audioSource");

        // Brings the format list and summaries in line with the stored method once, since the
        // listener below only fires on later changes.
        updateFileFormat(settings.getRecordingMethod());

        recordingMethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true accepts the change so the new method is stored.
                updateFileFormat(newValue.toString());
                return true;
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            audioSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the chosen entry value, so its index picks the matching label
                    // for the summary.
                    int pos = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                    CharSequence items[] = ((ListPreference) preference).getEntries();
                    preference.setSummary(items[pos]);
                    return true;
                }
            });

            fileFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int pos = ((ListPreference) preference).findIndexOfValue(newValue.toString());
                    CharSequence items[] = ((ListPreference) preference).getEntries();
                    preference.setSummary(items[pos]);
                    return true;
                }
            });
        }
        
        final EditTextPreference inCallDelayPref = (EditTextPreference) findPreference("in_call_delay");
        // The summary starts as the stored text; later updates come only from the listener.
        inCallDelayPref.setSummary((CharSequence) inCallDelayPref.getText());
        inCallDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Empty input and a lone "." are refused by returning false, which keeps the old
                // value and summary; "2.5", say, is accepted and shown.
                if (newValue.toString().length() > 0 && !newValue.toString().contentEquals(".")) {
                    preference.setSummary(newValue.toString());
                    return true;
                } else {
                    return false;
                }
            }
        });
        final EditTextPreference outCallDelayPref = (EditTextPreference) findPreference("out_call_delay");
        outCallDelayPref.setSummary((CharSequence) outCallDelayPref.getText());
        outCallDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same rule as the incoming delay: empty or "." is refused, anything else is
                // stored and shown.
                if (newValue.toString().length() > 0 && !newValue.toString().contentEquals(".")) {
                    preference.setSummary(newValue.toString());
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Looked up through the preference manager, not through findPreference as above.
        Preference statusPref = getPreferenceManager().findPreference("notificationStatus");
        final CheckBoxPreference persistentNotificationPref = (CheckBoxPreference) getPreferenceManager().findPreference("persistent_notification");

        // The checkbox passes a Boolean, so its string is compared with "true".
        statusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                NotificationHelper nh = NotificationHelper.getInstance();
                nh.init(getContext());

                if (newValue.toString().equals("true")) {
                    persistentNotificationPref.setEnabled(true);
                } else {

                    // setChecked does not call the change listener of the persistent checkbox, so
                    // its cancel path does not run and the notification is cancelled directly
                    // below.
                    persistentNotificationPref.setChecked(false);
                    persistentNotificationPref.setEnabled(false);

                    nh.cancel();
                }
                return true;
            }
        });

        // Sets the initial enabled state from the stored status, since the listener only reacts to
        // later changes.
        if (settings.isNotificationEnabled()) {
            persistentNotificationPref.setEnabled(true);
        } else {
            persistentNotificationPref.setEnabled(false);
        }

        // Checking shows the persistent notification and unchecking cancels it; either way the
        // change is accepted.
        persistentNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                NotificationHelper nh = NotificationHelper.getInstance();
                nh.init(getContext());

                if (newValue.toString().equals("true")) {
                    nh.showPersistent(true);
                } else {
                    nh.cancel();
                }
                return true;
            }
        });

    }

    /**
     * Left empty; the screen is filled in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	
    }

}
