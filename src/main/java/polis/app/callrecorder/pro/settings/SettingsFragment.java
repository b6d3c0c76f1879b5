package polis.app.callrecorder.pro.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.notification.NotificationHelper;

/**
 * Settings screen built on the support preference library. The file formats offered depend on the
 * chosen recording method.
 */
public class SettingsFragment extends e  {
    private AppPreferences settings;

    private ListPreference recordingMethodPref;
    private ListPreference fileFormatPref;
    private ListPreference audioSourcePref;

    /**
     * Switches the list of format entries and values to match the method. If the current value has
     * no match, it falls back to index 0 for "media" and index 2 for "audio". Any other method
     * string leaves the list unchanged.
     */
    private void updateFileFormat(String method) {
        switch (method) {
            case "media":
                fileFormatPref.b(R.array.fileMediaFormat);
                fileFormatPref.c(R.array.fileMediaFormatValues);

                // The fallback is chosen by index, so it depends on the order of the entries in
                // the array resource.
                if(fileFormatPref.p() == null)
                    fileFormatPref.a(0);
                break;
            case "audio":
                fileFormatPref.b(R.array.fileAudioFormat);
                fileFormatPref.c(R.array.fileAudioFormatValues);

                if(fileFormatPref.p() == null)
                    fileFormatPref.a(2);
                break;
        }

        updateSummaries(method);
    }

    /**
     * Summaries are set by hand only before KITKAT_WATCH. position would be -1 for a value that is
     * not in the list, which makes items[position] throw.
     */
    private void updateSummaries(String method) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            int position = recordingMethodPref.c(method);
            CharSequence[] items = recordingMethodPref.l();
            recordingMethodPref.a(items[position]);

            position = fileFormatPref.c(settings.getFileFormat());
            items = fileFormatPref.l();
            fileFormatPref.a(items[position]);

            position = audioSourcePref.c(settings.getAudioSource());
            items = audioSourcePref.l();
            audioSourcePref.a(items[position]);
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        settings = AppPreferences.getInstance();
        // The preferences are initialized before any getter below is read.
        settings.init(j());

        e(R.xml.settings_preferances);

        recordingMethodPref = (ListPreference) a("recording_method");
        fileFormatPref = (ListPreference) a("fileFormat");
        audioSourcePref = (ListPreference) a("audioSource");

        // Runs before the change listener is attached, so the formats match the stored method when
        // the screen opens.
        updateFileFormat(settings.getRecordingMethod());

        recordingMethodPref.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // Uses the new value, because the stored preference is not updated until this
                // returns true.
                updateFileFormat(newValue.toString());
                return true;
            }
        });

        // These summary updates follow the same API-level rule as updateSummaries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            audioSourcePref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    int pos = ((ListPreference) preference).c(newValue.toString());
                    CharSequence items[] = ((ListPreference) preference).l();
                    preference.a(items[pos]);
                    return true;
                }
            });

            fileFormatPref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    int pos = ((ListPreference) preference).c(newValue.toString());
                    CharSequence items[] = ((ListPreference) preference).l();
                    preference.a(items[pos]);
                    return true;
                }
            });
        }
        
        final EditTextPreference inCallDelayPref = (EditTextPreference) a("in_call_delay");
        inCallDelayPref.a((CharSequence) inCallDelayPref.h());
        inCallDelayPref.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                // Rejects an empty value and a lone "." so that the stored delay can be parsed as
                // a number. Returning false discards the edit.
                if (newValue.toString().length() > 0 && !newValue.toString().contentEquals(".")) {
                    preference.a(newValue.toString());
                    return true;
                } else {
                    return false;
                }
            }
        });
        final EditTextPreference outCallDelayPref = (EditTextPreference) a("out_call_delay");
        outCallDelayPref.a((CharSequence) outCallDelayPref.h());
        outCallDelayPref.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                if (newValue.toString().length() > 0 && !newValue.toString().contentEquals(".")) {
                    preference.a(newValue.toString());
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Looked up through the preference manager, not through a(...) as above.
        Preference statusPref = a().c("notificationStatus");
        final CheckBoxPreference persistentNotificationPref = (CheckBoxPreference) a().c("persistent_notification");

        statusPref.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                NotificationHelper nh = NotificationHelper.getInstance();
                nh.init(i());

                // Turning the status notification off also turns the persistent option off and
                // disables it, then cancels any notification that is showing.
                if (newValue.toString().equals("true")) {
                    persistentNotificationPref.a(true);
                } else {

                    persistentNotificationPref.e(false);
                    persistentNotificationPref.a(false);

                    nh.cancel();
                }
                return true;
            }
        });

        // The checkbox's initial state comes from the stored notification setting.
        if (settings.isNotificationEnabled()) {
            persistentNotificationPref.a(true);
        } else {
            persistentNotificationPref.a(false);
        }

        persistentNotificationPref.a(new Preference.c() {
            @Override
            public boolean a(Preference preference, Object newValue) {
                NotificationHelper nh = NotificationHelper.getInstance();
                nh.init(i());

                if (newValue.toString().equals("true")) {
                    nh.showPersistent(true);
                } else {
                    nh.cancel();
                }
                return true;
            }
        });

    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
    	
    }

}
