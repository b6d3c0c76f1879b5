/*
 * Shows the Dropbox settings screen, hosting a preference fragment in place of the activity
 * content. The fragment drives a DropboxManager: its link item toggles sign-in and sign-out, and
 * its sync item starts a manual sync. onResume completes a pending sign-in. Every state change
 * passes through updateLinkState, which relabels the link item, enables or disables the sync and
 * Wi-Fi-only items, and schedules or cancels background sync through GCMService.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.cloud.GCMService;

public class DropboxPreferencesActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				new DropboxSettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public static class DropboxSettingsFragment extends PreferenceFragmentCompat {
		private DropboxManager manager;
		private Preference linkPreference;
		private Preference syncPreference;
		private Preference wifiOnlyPreference;

		Preference.OnPreferenceClickListener linkClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// link() signs out when a token is stored and starts sign-in otherwise. The
				// refresh here only shows a sign-out, because a new token is stored later in onResume().
				manager.link(getActivity());
				updateLinkState(manager.settings.hasDropboxAccessToken());
				return true;
			}
		};

		Preference.OnPreferenceClickListener syncClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				manager.startSync(preference.getContext());
				return true;
			}
		};

		/**
		 * Returning false leaves the click to the preference's default handling.
		 */
		Preference.OnPreferenceClickListener ignoreClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		};

		// Loads the preference screen and wires the click listeners.
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The manager must exist before updateLinkState reads its settings. The three
			// preferences must be found before it runs, because it touches all of them.
			manager = new DropboxManager(getContext());
			addPreferencesFromResource(R.xml.dropbox_preferances);
			linkPreference = findPreference("dropbox_link");
			linkPreference.setOnPreferenceClickListener(linkClickListener);
			syncPreference = findPreference("dropbox_sync");
			syncPreference.setOnPreferenceClickListener(syncClickListener);
			wifiOnlyPreference = findPreference("dropbox_wifi_only");
			updateLinkState(manager.settings.hasDropboxAccessToken());
		}

		/**
		 * Left empty because the screen is loaded in onCreate with addPreferencesFromResource.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
		}

		/**
		 * Called on create, after each link click and on every resume. Scheduling is repeated on
		 * each of these calls while linked.
		 */
		public void updateLinkState(boolean linkState) {
			if (linkState) {
				linkPreference.setTitle(getString(R.string.logout));
				linkPreference.setSummary(getString(R.string.dropbox_unlink));
				syncPreference.setEnabled(true);
				wifiOnlyPreference.setEnabled(true);
				GCMService.scheduleDropboxSync(getContext());
			} else {
				linkPreference.setTitle(getString(R.string.login));
				linkPreference.setSummary(getString(R.string.dropbox_link));
				syncPreference.setEnabled(false);
				wifiOnlyPreference.setEnabled(false);
				GCMService.cancelDropboxSync(getContext());
			}

		}

		// Completes a pending Dropbox sign-in and refreshes the link state.
		@Override
		public void onResume() {
			super.onResume();
			// If Auth.getOAuth2Token() yields no token, nothing is stored and the current state is shown again.
			manager.finishLink();
			updateLinkState(manager.settings.hasDropboxAccessToken());
		}
	}
}
