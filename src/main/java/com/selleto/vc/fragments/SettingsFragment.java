/*
 * Shows the settings screen from the preferences XML. While the screen is in the foreground, it
 * listens to the shared preferences, and every change sends an update broadcast addressed to
 * ControlReceiver.
 */
package com.selleto.vc.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.selleto.vc.R;
import com.selleto.vc.receiver.ControlReceiver;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered in onResume and removed in onPause, so edits made while the
        // screen is paused send no broadcast.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * The status-bar notification follows the settings at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Sent for every key, whichever setting changed. The explicit component means only
        // ControlReceiver receives it.
        getActivity().sendBroadcast(new Intent("vcApplication.ACTION_UPDATE_NOTIFICATION", null,
                getActivity(), ControlReceiver.class));
    }
}
