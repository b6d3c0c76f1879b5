/*
 * Asks PermissionHandler for the permissions first; the drawer and screens are built only in
 * runStartupTasks. Until then navigationDrawer is null, so onNewIntent and onOptionsItemSelected
 * check it first. Every screen change ends in NavigationDrawer.show. It titles the action bar by
 * drawer position and shows the recording checkbox only at position 0. Search intents reach the
 * same recordings screen, with their query as the fragment argument.
 */
package polis.app.callrecorder.pro;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import polis.app.callrecorder.pro.cloud.CloudFragment;
import polis.app.callrecorder.pro.notification.NotificationHelper;
import polis.app.callrecorder.pro.permission.PermissionHandler;
import polis.app.callrecorder.pro.recordings.EmptyRecordingsFragment;
import polis.app.callrecorder.pro.recordings.RecordingsFragment;
import polis.app.callrecorder.pro.settings.SettingsFragment;
import polis.app.callrecorder.pro.storage.StorageFragment;
import polis.app.callrecorder.pro.ui.HelpFragment;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.RecordingProblemDialog;
import polis.app.callrecorder.pro.util.RecordsDatabase;

/**
 * Launcher screen: asks for the permissions, then shows the drawer screens (recordings, cloud,
 * storage, settings, help) with the recording on/off checkbox in the action bar.
 */
public class MainActivity extends AppCompatActivity {
    public NavigationDrawer navigationDrawer;
    private PermissionHandler permissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        // The checkbox view is installed before permissions are settled. Later, show() only
        // toggles whether it is displayed, so the view itself stays in place for every screen.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_status);

        permissionHandler = new PermissionHandler(this);
        permissionHandler.requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHandler.onPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs once every permission is held.
     */
    public void runStartupTasks() {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(this);

        navigationDrawer = new NavigationDrawer();
        // getIntent() is the launch intent or, after onNewIntent, the latest one. So a search that
        // arrived while permissions were pending is shown here instead of the default screen.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            showSearchResults(getIntent());
        } else {
            navigationDrawer.selectItem(0);
        }

        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        notificationHelper.init(this);
        notificationHelper.update();

        // The dialog appears on each startup while this flag reads false.
        if (!settings.isLastRecordingSuccessful()) {
            new RecordingProblemDialog(this).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps the newest intent for getIntent(). If the drawer is not built yet,
        // runStartupTasks picks the search up later.
        setIntent(intent);
        if (navigationDrawer != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            showSearchResults(intent);
        }
    }

    /**
     * A typed search carries its query as an extra; a picked suggestion carries it as the data.
     */
    private void showSearchResults(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        // If neither the extra nor the data is set, query stays null, and recordingsScreen then
        // returns a RecordingsFragment with a null query argument.
        if (query == null) {
            query = intent.getDataString();
        }
        // The drawer selection is set by hand because this path skips selectItem.
        navigationDrawer.list.setItemChecked(0, true);
        navigationDrawer.show(recordingsScreen(query), 0);
    }

    private Fragment recordingsScreen(String query) {
        RecordsDatabase db = new RecordsDatabase(getApplicationContext());
        // Only the unfiltered list can count as empty. Any non-empty query still gets a
        // RecordingsFragment; for example, "555" against an empty database does.
        boolean empty = "".equals(query) && db.getAllRecords().isEmpty();
        db.close();
        if (empty) {
            return new EmptyRecordingsFragment();
        }
        RecordingsFragment fragment = new RecordingsFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer. Before startup there is no
        // toggle, and the item falls through to the default handling.
        if (navigationDrawer != null && navigationDrawer.toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The side list of screens; item 0 is the recordings list.
     */
    public class NavigationDrawer {
        final DrawerLayout layout;
        final ListView list;
        final ActionBarDrawerToggle toggle;
        /**
         * The order matches the positions selectItem switches on and the index show() uses for the
         * action bar title.
         */
        final String[] titles = {getString(R.string.recordings), getString(R.string.cloud),
                getString(R.string.storage), getString(R.string.settings), getString(R.string.help)};

        NavigationDrawer() {
            layout = (DrawerLayout) findViewById(R.id.drawer_layout);
            list = (ListView) findViewById(R.id.drawer_list);
            list.setAdapter(new ArrayAdapter<>(MainActivity.this,
                    android.R.layout.simple_list_item_activated_1, titles));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });
            // Registering the toggle as a drawer listener keeps its icon in step with the drawer,
            // and syncState aligns it with the current open state.
            toggle = new ActionBarDrawerToggle(MainActivity.this, layout, R.string.app_name, R.string.app_name);
            layout.addDrawerListener(toggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toggle.syncState();
        }

        public void selectItem(int position) {
            Fragment fragment;
            switch (position) {
                case 1:
                    fragment = new CloudFragment();
                    break;
                case 2:
                    fragment = new StorageFragment();
                    break;
                case 3:
                    fragment = new SettingsFragment();
                    break;
                case 4:
                    fragment = new HelpFragment();
                    break;
                // Position 0 and any out-of-range value land here and are reset to 0, so
                // setItemChecked and titles[position] stay in range. For example, selectItem(7)
                // shows the recordings screen under the recordings title.
                default:
                    fragment = recordingsScreen("");
                    position = 0;
            }
            list.setItemChecked(position, true);
            show(fragment, position);
        }

        void show(Fragment fragment, int position) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(titles[position]);
            // The on/off checkbox belongs to the recordings screens, which wire it.
            actionBar.setDisplayShowCustomEnabled(position == 0);
            // commit() is scheduled on the main thread rather than run at once, so the new
            // fragment is in the container only after the looper runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            layout.closeDrawer(list);
        }
    }
}
