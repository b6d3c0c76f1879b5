package polis.app.callrecorder.pro.ui;

import android.os.Bundle;
import android.support.v7.preference.e;

import polis.app.callrecorder.pro.R;

/**
 * Preference screen; the single-argument override passes the help preference resource, while the
 * two-argument override does nothing.
 */
public class SettingsFragment extends e {

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(R.xml.help_preferances);
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {

    }
}
