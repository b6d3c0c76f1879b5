/*
 * Shows the help screen as a support-library preference fragment. Its entries are loaded from an
 * XML resource in onCreate, and onCreatePreferences adds nothing.
 */
package polis.app.callrecorder.pro.ui;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import polis.app.callrecorder.pro.R;

public class HelpFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.help_preferances);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
