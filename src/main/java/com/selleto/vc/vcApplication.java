/*
 * Application subclass that creates the shared Preferences, LicenseManager and AnalyticsHelper
 * once per process, keeps them in static fields, then starts and binds ControlService. The
 * ServiceConnection built in the constructor stores the bound service and a bound flag in statics.
 * The static volume and notification methods forward to the service only while that flag is set,
 * and they log exceptions instead of throwing them, so calls made before binding completes or
 * after disconnection are silently dropped.
 */
package com.selleto.vc;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selleto.vc.util.AnalyticsHelper;
import com.selleto.vc.util.LicenseManager;
import com.selleto.vc.util.Preferences;

public class vcApplication extends Application {

    /**
     * StreamType enum which takes values RINGER, NOTIFICATION, SYSTEM, MEDIA,
     * ALARM, INCALL for referencing audio streams.
     */
    public enum StreamType {
        /**
         * ControlService.getStreamIndex maps each value to one AudioManager stream.
         */
        RINGER, NOTIFICATION, SYSTEM, MEDIA, ALARM, INCALL
    }

    private static LicenseManager licenseManager;
    private static AnalyticsHelper analyticsHelper;
    private static Preferences preferences;
    /**
     * Static so the static forwarding methods can reach it; only the service connection sets and
     * clears it.
     */
    public static ControlService service;
    private ServiceConnection serviceConnection;


    /**
     * Stays false until onServiceConnected runs, which happens asynchronously after bindService
     * returns.
     */
    public static boolean serviceBound = false;

    /**
     * Forwards to the bound service, and does nothing before binding or after disconnection.
     */
    public static void raiseVolume(StreamType streamType, boolean playSound) {
        try {
            if (serviceBound)
                service.raiseVolume(streamType, playSound);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void lowerVolume(StreamType streamType, boolean playSound) {
        try {
            if (serviceBound)
                service.lowerVolume(streamType, playSound);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void hideNotification() {
        try {
            if (serviceBound)
                service.hideNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void refreshNotification() {
        try {
            if (serviceBound)
                service.refreshNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public vcApplication() {
        super();
        // Built in the constructor so it exists before onCreate binds; the cast to LocalBinder
        // holds only because ControlService runs in this process.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                ControlService.LocalBinder binder = (ControlService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
            }

            public void onServiceDisconnected(ComponentName name) {
                service = null;
                serviceBound = false;
            }
        };
    }

    /**
     * Calling startService before bindService keeps the service alive as a started service after
     * unbinding and triggers onStartCommand, which posts the notification; BIND_AUTO_CREATE
     * creates the service if it is not running.
     */
    void bindControlService() {
        Intent controlServiceIntent = new Intent(this, ControlService.class);
        startService(controlServiceIntent);
        bindService(controlServiceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }


    void unbindControlService() {
        if (serviceBound) {
            unbindService(serviceConnection);
        }

    }


    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The helpers must exist before binding, because the bound service builds its notification
        // from these preferences and this license state; MainActivity also reads them in its
        // onCreate.
        preferences = new Preferences(this);
        licenseManager = new LicenseManager(this);
        analyticsHelper = new AnalyticsHelper(this);

        preferences.init(this);

        bindControlService();
    }

    @Override
    public void onTerminate() {
        unbindControlService();
        super.onTerminate();
    }

}
