package polis.app.callrecorder.pro.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.cloud.GCMService;

/**
 * Hosts DropboxSettingsFragment as the whole content of the activity.
 */
public class DropboxPreferencesActivity extends e {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		f().b(true);
		e().a().a(android.R.id.content,
				new DropboxSettingsFragment()).a();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
				// refresh here only shows a sign-out, because a new token is stored later in r().
				manager.link(j());
				updateLinkState(manager.settings.hasDropboxAccessToken());
				return true;
			}
		};

		Preference.OnPreferenceClickListener syncClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				manager.startSync(preference.G());
				return true;
			}
		};

		Preference.OnPreferenceClickListener ignoreClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		};

		// Loads the preference screen and wires the click listeners.
		@Override
		public void a(Bundle savedInstanceState) {
			super.a(savedInstanceState);
			manager = new DropboxManager(i());
			e(R.xml.dropbox_preferances);
			linkPreference = a("dropbox_link");
			linkPreference.setOnPreferenceClickListener(linkClickListener);
			syncPreference = a("dropbox_sync");
			syncPreference.setOnPreferenceClickListener(syncClickListener);
			wifiOnlyPreference = a("dropbox_wifi_only");
			// Must run after all three preferences are looked up, since updateLinkState
			// dereferences each of them.
			updateLinkState(manager.settings.hasDropboxAccessToken());
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
		}

		/**
		 * When linked, sync and Wi-Fi-only are enabled and background sync is scheduled. When
		 * unlinked, both are disabled and the schedule is cancelled. Every refresh repeats the
		 * schedule or cancel call.
		 */
		public void updateLinkState(boolean linkState) {
			if (linkState) {
				linkPreference.b(a(R.string.logout));
				linkPreference.a(a(R.string.dropbox_unlink));
				syncPreference.a(true);
				wifiOnlyPreference.a(true);
				GCMService.scheduleDropboxSync(i());
			} else {
				linkPreference.b(a(R.string.login));
				linkPreference.a(a(R.string.dropbox_link));
				syncPreference.a(false);
				wifiOnlyPreference.a(false);
				GCMService.cancelDropboxSync(i());
			}

		}

		// Completes a pending Dropbox sign-in and refreshes the link state.
		@Override
		public void r() {
			super.r();
			// If Auth.a() yields no token, nothing is stored and the current state is shown again.
			manager.finishLink();
			updateLinkState(manager.settings.hasDropboxAccessToken());
		}
	}
}
