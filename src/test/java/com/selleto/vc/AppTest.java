/*
 * Base for the app's Robolectric tests. Before each test it takes the application and its
 * AudioManager and drains the main looper. Its helpers launch MainActivity, write settings, fake
 * the unlock app and the licence, and set or check all six stream volumes at once. Subclasses set
 * settings, licence and volumes before calling launch, and launch again to see changed state.
 */
package com.selleto.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as the system does: the application from the manifest with its service bound, and
 * MainActivity started by the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Cast to the app's own class so tests can reach its LicenseManager and Preferences.
     */
    protected vcApplication app;
    protected AudioManager audio;
    protected ActivityController<MainActivity> controller;

    @Before
    public void bindService() {
        app = (vcApplication) RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Runs whatever the application queued on the main looper while starting, so each test
        // begins with that work done.
        idle();
    }

    protected static void idle() {
        // With Robolectric's paused looper, posted tasks wait until the looper is idled. Calling
        // this after each action lets handlers, dialogs and broadcasts finish before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity as the launcher starts it, not yet created. */
    protected ActivityController<MainActivity> fromLauncher() {
        // Kept in the field so tests can drive later lifecycle steps by hand or read the activity
        // after launch.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return controller;
    }

    protected MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible in that order.
        fromLauncher().setup();
        idle();
        return controller.get();
    }

    protected void setting(String key, Object value) {
        // Any value that is not a Boolean is cast to String, so other types throw
        // ClassCastException. commit writes synchronously, so the app reads the new value at once.
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
        }
    }

    protected void installUnlockApp() {
        PackageInfo unlockApp = new PackageInfo();
        // Only the package name is set, which is enough for a package lookup by that name to
        // succeed.
        unlockApp.packageName = "com.selleto.vc.donate";
        shadowOf(app.getPackageManager()).installPackage(unlockApp);
    }

    /** The unlock app is installed and has licensed this install. */
    protected void license() {
        installUnlockApp();
        // Goes through the app's own LicenseManager, so the flag lands in the same app_state store
        // the app reads.
        app.getLicenseManager().setLicensed(true);
    }

    protected void volumes(int ring, int notification, int system, int music, int alarm, int call) {
        // Flags 0 sets each stream silently, with no volume panel.
        audio.setStreamVolume(AudioManager.STREAM_RING, ring, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notification, 0);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, system, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, call, 0);
    }

    protected void assertVolumes(int ring, int notification, int system, int music, int alarm, int call) {
        // Compares whole arrays, so a failure shows all six volumes in argument order: ring,
        // notification, system, music, alarm, call.
        assertArrayEquals(new int[]{ring, notification, system, music, alarm, call}, new int[]{
                audio.getStreamVolume(AudioManager.STREAM_RING),
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                audio.getStreamVolume(AudioManager.STREAM_SYSTEM),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_ALARM),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)});
    }
}
