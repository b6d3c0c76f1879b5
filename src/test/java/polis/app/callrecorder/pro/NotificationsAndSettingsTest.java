/*
 * Robolectric tests that launch MainActivity and check how the recording-status toggle, the
 * notification settings and the settings and help screens change stored preferences and posted
 * notifications. Results are read through the shadow NotificationManager and through the
 * AppPreferences singleton, which settings() initialises with the test application before each
 * read. Screens are opened through the navigation drawer. The main looper is drained so the
 * fragment transaction commits before the fragment is looked up. Preference changes are driven
 * through change listeners, the same path the dialogs use.
 */
package polis.app.callrecorder.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import polis.app.callrecorder.pro.notification.NotificationHelper;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndSettingsTest {
    /**
     * Application context shared by every helper. The field below is its shadow
     * NotificationManager, which records each notification posted or cancelled.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private AppPreferences settings() {
        // Calls init with this test's application each time before returning the singleton. Every
        // read of a setting in these tests goes through this order.
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(app);
        return settings;
    }

    private String statusText() {
        // Fails unless exactly one notification is showing, so a bare call also works as a check
        // that the status notification is present.
        List<Notification> all = notifications.getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private PreferenceFragmentCompat open(MainActivity activity, int item) {
        // In these tests index 3 opens the settings screen and index 4 the help screen. Idling the
        // main looper lets the queued fragment transaction commit; without it the container may
        // not yet hold the new fragment.
        activity.navigationDrawer.selectItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** As the list and text dialogs do: the value is stored only when the listener accepts it. */
    private static boolean choose(Preference preference, String value) {
        // If the listener vetoes the value, nothing is stored and false is returned, so callers
        // can assert that input such as an empty delay is rejected.
        if (!preference.callChangeListener(value)) return false;
        // Only ListPreference and EditTextPreference are handled; any other preference type makes
        // the cast in the else branch throw ClassCastException.
        if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value);
        else ((EditTextPreference) preference).setText(value);
        return true;
    }

    @Test
    public void statusCheckboxStoresStatusAndUpdatesNotificationAndTexts() throws Exception {
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        TextView empty = (TextView) activity.findViewById(R.id.text_emptydata);
        // Right after launch the single status notification carries the start_recording text.
        assertEquals(app.getString(R.string.start_recording), statusText());

        // The first click turns the service off. The stored flag becomes false, and both the
        // notification and the empty-list text switch to stop_recording.
        AppStart.status(activity).performClick();
        assertFalse(settings().isServiceRunning());
        assertEquals(app.getString(R.string.stop_recording), statusText());
        assertEquals(app.getString(R.string.stop_recording), empty.getText().toString());

        // The second click turns it back on. With persistent_notification never set, the
        // notification is not ongoing, so masking its flags with FLAG_ONGOING_EVENT gives zero.
        AppStart.status(activity).performClick();
        assertTrue(settings().isServiceRunning());
        assertEquals(app.getString(R.string.start_recording), empty.getText().toString());
        assertEquals(0, notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void persistentIsOngoingAndOffShowsNone() throws Exception {
        // commit writes synchronously, unlike apply, so the value is already stored when the
        // activity reads it at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("persistent_notification", true).commit();
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        // Called only for its check that exactly one notification is up; the next line then
        // requires it to be ongoing.
        statusText();
        assertTrue((notifications.getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // With notificationStatus false, the next status click must cancel the notification
        // instead of posting it again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationStatus", false).commit();
        AppStart.status(activity).performClick();
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Each saved recording gets its own notification.
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.setContext(app);
        // Two records with different numbers and files. The count of two shows the second did not
        // replace the first.
        helper.show(new CallRecord("", "5551234", "In", 0L, 0, "/a.3gp", 0));
        helper.show(new CallRecord("", "5559876", "Out", 0L, 0, "/b.3gp", 0));
        assertEquals(2, notifications.getAllNotifications().size());
        assertEquals(app.getString(R.string.recording_saved), notifications.getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void settingsScreenRules() throws Exception {
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        PreferenceFragmentCompat screen = open(activity, 3);

        ListPreference format = (ListPreference) screen.findPreference("fileFormat");
        // Choosing the audio method swaps the format entries to AMR, WAV and MP3 and stores mp3.
        // Switching back to media gives 3GP and MP4 and stores 3gp.
        assertTrue(choose(screen.findPreference("recording_method"), "audio"));
        assertArrayEquals(new String[]{"AMR", "WAV", "MP3"}, format.getEntries());
        assertEquals("mp3", settings().getFileFormat());
        assertTrue(choose(screen.findPreference("recording_method"), "media"));
        assertArrayEquals(new String[]{"3GP", "MP4"}, format.getEntries());
        assertEquals("3gp", settings().getFileFormat());
        assertEquals("media", settings().getRecordingMethod());

        Preference delay = screen.findPreference("in_call_delay");
        // The delay listener rejects empty text and a lone dot. It accepts 2.5, which is stored as
        // the float 2.5 and also shown as the summary.
        assertFalse(choose(delay, ""));
        assertFalse(choose(delay, "."));
        assertTrue(choose(delay, "2.5"));
        assertEquals(2.5f, settings().getInCallDelay(), 0f);
        assertEquals("2.5", delay.getSummary().toString());

        CheckBoxPreference persistent = (CheckBoxPreference) screen.findPreference("persistent_notification");
        // Checking persistent posts the status notification. Then turning notifications off stores
        // false, unchecks and disables persistent, and clears every notification.
        persistent.performClick();
        assertTrue(persistent.isChecked());
        statusText();
        screen.findPreference("notificationStatus").performClick();
        assertFalse(settings().isNotificationEnabled());
        assertFalse(persistent.isChecked());
        assertFalse(persistent.isEnabled());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void helpScreenShowsItsItems() throws Exception {
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        PreferenceFragmentCompat screen = open(activity, 4);
        // The help screen holds two entries, and tapping help_permissions starts an ACTION_VIEW
        // intent for the permissions page.
        assertEquals(2, screen.getPreferenceScreen().getPreferenceCount());
        screen.findPreference("help_permissions").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://app.example/permissions/", page.getDataString());
    }
}
