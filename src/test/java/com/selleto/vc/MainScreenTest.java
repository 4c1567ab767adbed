/*
 * Drives the main screen through its views and checks the effect on Robolectric's AudioManager.
 * Covered are which sliders show, when moved sliders are written, the ringer-mode and silence-all
 * buttons, the support prompt counted in app state, dark-theme icons and volume keys. Volumes are
 * set before each launch so the sliders start from known values. Distinct per-stream values make a
 * slider bound to the wrong stream show up in the assertions.
 */
package com.selleto.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.selleto.vc.fragments.AboutFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    private static void click(MainActivity activity, int id) {
        // Idles after the click so that posted work, such as dialogs, completes before asserting.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void slide(MainActivity activity, int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    private static boolean shows(MainActivity activity, int id) {
        // Checks only this view's own visibility flag, not its parents' as isShown would.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        // Casts to Button, so it is only usable on button ids.
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /** This version was opened ten times before. */
    private void promptOnNextOpen() {
        // Stages both values on the shared app-state editor. Nothing is stored until
        // commitAppState runs.
        app.getPreferences().getAppStateEditor().putInt("storedVersionCode", 1).putInt("appOpenCounter", 10);
        app.getPreferences().commitAppState();
    }

    @Test
    public void launchShowsASliderForEachEnabledStreamAndAnAd() {
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();

        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertTrue(activity.findViewById(R.id.container).findViewById(R.id.btn_save).isShown());
        // With default settings, the ringer, system, media and alarm sliders show, while the
        // notification and in-call ones stay hidden.
        for (int id : new int[]{R.id.sb_ringer, R.id.tv_ringer, R.id.sb_system, R.id.sb_media, R.id.sb_alarm}) {
            assertTrue(shows(activity, id));
        }
        assertFalse(shows(activity, R.id.sb_notification) || shows(activity, R.id.tv_notification) || shows(activity, R.id.sb_incall));
        SeekBar media = activity.findViewById(R.id.sb_media);
        assertEquals(9, media.getProgress());
        // The slider's max follows the stream's own maximum rather than a fixed scale.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), media.getMax());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.sb_ringer)).getProgress());
        assertTrue(shows(activity, R.id.adView));
    }

    @Test
    public void setVolumeWritesTheMovedStreamsAndCloses() {
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();
        slide(activity, R.id.sb_media, 12);
        slide(activity, R.id.sb_ringer, 6);
        // Moving sliders changes nothing before save, because real-time writing is off by default.
        assertVolumes(3, 2, 4, 9, 5, 1);

        click(activity, R.id.btn_save);
        // Save writes only the moved streams: ring goes from 3 to 6 and music from 9 to 12, while
        // the other four stay as they were.
        assertVolumes(6, 2, 4, 12, 5, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setVolumeInVibrateModeLeavesRingerNotificationAndSystem() {
        // Turns the notification slider on so that it can be moved too.
        setting("notification_enabled", true);
        volumes(3, 2, 4, 9, 5, 1);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MainActivity activity = launch();
        // In vibrate mode the ringer slider is disabled, yet setProgress still moves it. After
        // save, ring, notification and system keep their values, and only alarm is written, from 5
        // to 6.
        assertFalse(activity.findViewById(R.id.sb_ringer).isEnabled());
        slide(activity, R.id.sb_ringer, 6);
        slide(activity, R.id.sb_notification, 6);
        slide(activity, R.id.sb_system, 6);
        slide(activity, R.id.sb_alarm, 6);

        click(activity, R.id.btn_save);
        assertVolumes(3, 2, 4, 9, 6, 1);
    }

    @Test
    public void realTimeWritesAtOnceAndDoneCloses() {
        license();
        setting("realtime_enabled", true);
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();
        // Real-time writing shows only with the licence, and its save button then reads done.
        assertEquals(activity.getString(R.string.done), text(activity, R.id.btn_save));

        slide(activity, R.id.sb_media, 12);
        slide(activity, R.id.sb_system, 6);
        // Each slide is written at once, before any click: system goes from 4 to 6 and music from
        // 9 to 12.
        assertVolumes(3, 2, 6, 12, 5, 1);
        click(activity, R.id.btn_save);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void realTimeNeedsTheLicenceAndNormalModeForTheRinger() {
        setting("realtime_enabled", true);
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();
        // Without the licence the setting has no effect: the button keeps its set-volume label and
        // a slide writes nothing.
        assertEquals(activity.getString(R.string.set_volume), text(activity, R.id.btn_save));
        slide(activity, R.id.sb_media, 12);
        assertVolumes(3, 2, 4, 9, 5, 1);

        license();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // A fresh launch picks up the new licence. Vibrate mode then keeps the ringer slide from
        // being written, while the media slide still is.
        activity = launch();
        slide(activity, R.id.sb_ringer, 6);
        slide(activity, R.id.sb_media, 12);
        assertVolumes(3, 2, 4, 12, 5, 1);
    }

    @Test
    public void ringerModeButtonCyclesWithDoNotDisturbAccess() {
        // Grants notification-policy access, so the ringer mode may be changed and no access
        // dialog shows at launch.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        MainActivity activity = launch();
        ImageButton button = activity.findViewById(R.id.btn_ringer_mode);
        assertEquals(R.drawable.ic_ring_normal, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Starting from normal, clicks move the mode to vibrate, then silent, then back to normal,
        // with the icon following each mode.
        int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        int[] icons = {R.drawable.ic_ring_vibrate, R.drawable.ic_ring_silent, R.drawable.ic_ring_normal};
        for (int i = 0; i < modes.length; i++) {
            click(activity, R.id.btn_ringer_mode);
            assertEquals(modes[i], audio.getRingerMode());
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void ringerModeButtonWithoutAccessAsksForIt() {
        MainActivity activity = launch();
        // Without access, a dialog already shows at launch. It is dismissed so the dialog raised
        // by the click can be told apart from it.
        Dialog launchDialog = ShadowDialog.getLatestDialog();
        launchDialog.dismiss();

        click(activity, R.id.btn_ringer_mode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != launchDialog && dialog.isShowing());
        // The ringer mode stays normal when access is missing.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void silenceAllSavesTheVolumesAndRestoreBringsThemBack() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        license();
        // The silence-all button needs both the licence and this setting; the Pro-only test below
        // shows the setting alone is not enough.
        setting("silence_all_realtime", true);
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.silence_volumes), text(activity, R.id.btn_silence_all));

        click(activity, R.id.btn_silence_all);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Silence sets system, music and alarm to 0, while ring, notification and call keep 3, 2
        // and 1. The granted access lets the ringer mode go silent.
        assertVolumes(3, 2, 0, 0, 0, 1);
        assertTrue(activity.isFinishing());

        // The system reports a silenced ring stream as 0.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // The relaunch reads the ring stream now at 0 and offers restore. Restore puts back the
        // six saved volumes and normal mode.
        activity = launch();
        assertEquals(activity.getString(R.string.restore_volumes), text(activity, R.id.btn_silence_all));
        click(activity, R.id.btn_silence_all);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertVolumes(3, 2, 4, 9, 5, 1);
    }

    @Test
    public void silenceAllWithoutDoNotDisturbAccessLeavesTheRingerMode() {
        license();
        setting("silence_all_realtime", true);
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();
        click(activity, R.id.btn_silence_all);
        // Without access, the volumes still drop but the ringer mode stays normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertVolumes(3, 2, 0, 0, 0, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreWithNothingSavedSetsOne() {
        license();
        setting("silence_all_realtime", true);
        volumes(0, 0, 0, 0, 0, 0);
        MainActivity activity = launch();
        // With every stream at 0 at launch, the button offers restore. With no saved volumes,
        // restore sets ring, system, music and alarm to 1, while notification and call stay at 0.
        click(activity, R.id.btn_silence_all);
        assertVolumes(1, 0, 1, 1, 1, 0);
    }

    @Test
    public void silenceAllIsOnlyForPro() {
        setting("silence_all_realtime", true);
        assertFalse(shows(launch(), R.id.btn_silence_all));
    }

    @Test
    public void supportPromptShowsOnTheEleventhOpenAndContinueEndsIt() {
        // None of the first ten launches shows a prompt. Destroying the activity between launches
        // ends each open before the next one.
        for (int open = 1; open <= 10; open++) {
            launch();
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            controller.pause().stop().destroy();
        }
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // The negative button is the continue choice: it stores version code 2 and resets the open
        // counter to 0. The read defaults 1 and -1 make a missing key fail these assertions.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, app.getPreferences().getAppState().getInt("storedVersionCode", 1));
        assertEquals(0, app.getPreferences().getAppState().getInt("appOpenCounter", -1));
        controller.pause().stop().destroy();
        launch();
        // Another launch after continue leaves the counter at 0, so opens are no longer counted.
        assertEquals(0, app.getPreferences().getAppState().getInt("appOpenCounter", -1));
    }

    @Test
    public void supportPromptLeadsToAboutAndToTheStore() {
        promptOnNextOpen();
        MainActivity activity = launch();
        // The neutral button opens this app's own store page, not the unlock app's.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("market://details?id=com.selleto.vc", shadowOf(activity).getNextStartedActivity().getDataString());

        promptOnNextOpen();
        activity = launch();
        // The positive button swaps the About screen into the main container.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
    }

    @Test
    public void licensedUsersAreNotPrompted() {
        license();
        // Even with the counters staged for a prompt, a licensed install gets none.
        promptOnNextOpen();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void darkThemeUsesItsOwnIcons() {
        setting("pref_dark_theme", true);
        MainActivity activity = launch();
        ImageButton button = activity.findViewById(R.id.btn_ringer_mode);
        // The dark theme selects the _dark variant of the normal-mode ringer icon.
        assertEquals(R.drawable.ic_ring_normal_dark, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeKeysAreSwallowed() {
        volumes(3, 2, 4, 9, 5, 1);
        MainActivity activity = launch();
        // Both volume keys return true, and no stream changes afterwards, so the screen consumes
        // the keys without adjusting any volume.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertVolumes(3, 2, 4, 9, 5, 1);
    }
}
