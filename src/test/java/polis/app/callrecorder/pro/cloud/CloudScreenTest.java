/*
 * Robolectric test of the cloud list opened from MainActivity's drawer item 1. It checks that the
 * list has two rows, each with an off or on icon, and that tapping a row starts that cloud's
 * settings activity for a result. It also checks that the icons follow AppPreferences once that
 * activity returns. Finally, the cloud fragment is detached and attached again to check that
 * rebuilding its view does not list the clouds twice.
 */
package polis.app.callrecorder.pro.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import polis.app.callrecorder.pro.MainActivity;
import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.pro.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class CloudScreenTest {

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // this line would then throw NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int icon(View row) {
        // Reads, through the drawable's shadow, the resource id it was created from, so icons are
        // compared by resource and not by pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.cloud_image)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a row and comes back from the settings screen it opened, which must be the given one. */
    private static void openAndReturn(MainActivity activity, View row, Class<?> screen) {
        row.performClick();
        // The tap must have started an activity for a result, and its component class must be the
        // expected settings screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Sending RESULT_CANCELED with no data acts as backing out. Idling lets the fragment
        // refresh its rows before the caller checks the icons.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsCloudsWithStateIconsAndOpensTheirSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no permission request is pending when
        // MainActivity is set up.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigationDrawer.selectItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cloudList);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dropbox", ((TextView) row(list, 0).findViewById(R.id.cloud_name)).getText().toString());
        assertEquals("Google Drive", ((TextView) row(list, 1).findViewById(R.id.cloud_name)).getText().toString());
        // With nothing linked, both rows show their off icons, and backing out of the Dropbox
        // screen leaves Dropbox off.
        assertEquals(R.drawable.ic_dropbox_off, icon(row(list, 0)));
        assertEquals(R.drawable.ic_google_drive_off, icon(row(list, 1)));

        openAndReturn(activity, row(list, 0), DropboxPreferencesActivity.class);
        assertEquals(R.drawable.ic_dropbox_off, icon(row(list, 0)));

        // Google Drive gets linked on its settings screen; back on the cloud screen its icon is on.
        AppPreferences settings = AppPreferences.getInstance();
        // Both Drive preferences are set before the round trip, so the refresh on return turns the
        // Drive icon on while Dropbox stays off.
        settings.setGoogleDriveConnected(true);
        settings.setGoogleDriveEmail("me@example.com");
        openAndReturn(activity, row(list, 1), GoogleDrivePreferencesActivity.class);
        assertEquals(R.drawable.ic_dropbox_off, icon(row(list, 0)));
        assertEquals(R.drawable.ic_google_drive_on, icon(row(list, 1)));

        // Its view built again on the same fragment (detached, then attached) lists each cloud once.
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        android.support.v4.app.Fragment cloud = fm.findFragmentById(R.id.container);
        // commitNow runs each transaction at once. Detach tears down the fragment's view and
        // attach builds it again on the same instance; the count must still be two.
        fm.beginTransaction().detach(cloud).commitNow();
        fm.beginTransaction().attach(cloud).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.cloudList)).getAdapter().getItemCount());
    }
}
