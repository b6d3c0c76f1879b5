/*
 * Robolectric tests of MainActivity: a denied permission, the failed-recording dialog, drawer
 * navigation and a search launch. All but the first start through AppStart.launch, which grants
 * every permission. The container is read only after the main looper has idled, because fragment
 * commits run later.
 */
package polis.app.callrecorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import polis.app.callrecorder.pro.cloud.CloudFragment;
import polis.app.callrecorder.pro.recordings.EmptyRecordingsFragment;
import polis.app.callrecorder.pro.recordings.RecordingsFragment;
import polis.app.callrecorder.pro.settings.SettingsFragment;
import polis.app.callrecorder.pro.storage.StorageFragment;
import polis.app.callrecorder.pro.ui.HelpFragment;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void deniedPermissionOpensHelpPageAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] all = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // All permissions are granted, then RECORD_AUDIO alone is denied, so the request checked
        // below must hold exactly that one.
        shadowOf(app).grantPermissions(all);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The activity is built directly rather than through AppStart.launch, which would grant
        // the denied permission back.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // The user's denial is simulated by calling the callback with the request's own code and
        // permission names.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://app.example/permissions/", help.getDataString());
        // A denial ends with a view intent started and the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLastRecordingShowsProblemDialog() throws Exception {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        // The flag is set before launch, so runStartupTasks reads false and opens the dialog.
        settings.setLastRecordingSuccessful(false);
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.last_recording), dialog.getTitle().toString());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        MainActivity activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // The expected screens are shifted one place: step i clicks position (i + 1) % 5. So i = 0
        // clicks 1 for the cloud screen, and i = 4 clicks 0, which with no records is the empty
        // recordings screen.
        Class<?>[] screens = {CloudFragment.class, StorageFragment.class,
                SettingsFragment.class, HelpFragment.class, EmptyRecordingsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            int position = (i + 1) % screens.length;
            // performItemClick fires the drawer's listener, which calls selectItem.
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            // The replace commit runs only once the looper idles.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], screen(activity).getClass());
        }

        // With a recording stored, item 0 is the list.
        RecordsDatabase db = new RecordsDatabase(activity);
        // One stored record makes getAllRecords non-empty, so item 0 now yields the list instead
        // of the empty screen.
        db.insertRecord(new CallRecord("", "5551234", "In", System.currentTimeMillis(), 0, "/x.3gp", 0));
        db.close();
        activity.navigationDrawer.selectItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingsFragment.class, screen(activity).getClass());
    }

    @Test
    public void searchIntentOpensResultsForQuery() throws Exception {
        // As a launch intent, the search takes the search branch of runStartupTasks. "555" is
        // non-empty, so the list screen is used even with no records, and the query travels as its
        // argument.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "555");
        MainActivity activity = AppStart.launch(search);
        assertEquals(RecordingsFragment.class, screen(activity).getClass());
        assertEquals("555", screen(activity).getArguments().getString("query"));
    }
}
