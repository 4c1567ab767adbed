/*
 * Wraps two SharedPreferences stores, the default one and the private app_state file, and creates
 * one editor for each in the constructor. Callers stage changes on the editor a getter returns and
 * then call the matching commit method. Because each editor is reused, edits that were staged but
 * not committed stay pending until the next commit.
 */
package com.selleto.vc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selleto.vc.R;

/**
 * The settings (the default preferences, written by the settings screen) and the app state
 * (version, open counter, licence), each with one editor that is kept until it is committed.
 */
public class Preferences {

    private final SharedPreferences settings;
    private final SharedPreferences appState;
    private final SharedPreferences.Editor settingsEditor;
    private final SharedPreferences.Editor appStateEditor;

    public Preferences(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        appState = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        appStateEditor = appState.edit();
    }

    public void init(Context context) {
        // readAgain false applies the XML defaults only the first time, so later calls keep values
        // the user has changed.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    /**
     * Returns the same object as getSettings.
     */
    public SharedPreferences getSharedPreferences() {
        return settings;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public SharedPreferences.Editor getSettingsEditor() {
        return settingsEditor;
    }

    public void commitSettings() {
        settingsEditor.commit();
    }

    public SharedPreferences getAppState() {
        return appState;
    }

    public SharedPreferences.Editor getAppStateEditor() {
        return appStateEditor;
    }

    public void commitAppState() {
        appStateEditor.commit();
    }
}
