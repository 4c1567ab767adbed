/*
 * Turns tracked events and screen names into info lines in the Android log under one tag. The
 * constructor ignores its context.
 */
package com.selleto.vc.util;

import android.content.Context;
import android.util.Log;

/**
 * Records what the user did. No analytics service runs here, so each event is a line in the log.
 */
public class AnalyticsHelper {

    private static final String TAG = "AnalyticsHelper";

    public AnalyticsHelper(Context context) {
    }

    public void trackEvent(String category, String action, String label) {
        // Null parts print as the text null rather than throwing.
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trackScreen(String name) {
        Log.i(TAG, "screen: " + name);
    }
}
