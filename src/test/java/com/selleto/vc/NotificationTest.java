/*
 * Checks the status-bar notification and ControlReceiver. The statusbar preference toggles the
 * notification through the settings screen, and the update broadcast rebuilds it. The
 * notification's action buttons and ControlReceiver's increment and decrement actions step the
 * volume of the stream chosen in settings by one. Buttons need both the licence and their own
 * setting.
 */
package com.selleto.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;

import com.selleto.vc.receiver.ControlReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTest {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Robolectric delivers the broadcast on the main looper, so idle must run before its
        // effect can be checked.
        idle();
    }

    @Test
    public void statusBarSettingShowsAndRemovesTheNotification() {
        MainActivity activity = launch();
        NavigationTest.menu(activity, R.id.action_settings);
        ListView list = activity.findViewById(android.R.id.list);
        int position = 0;
        // Finds the statusbar row by its key rather than by a fixed position, so reordering the
        // settings XML does not break the test.
        while (!"statusbar".equals(((android.preference.Preference) list.getItemAtPosition(position)).getKey())) {
            position++;
        }

        // Each click toggles the preference, and SettingsFragment's change listener sends the
        // update broadcast. Switching it on adds the notification, and switching it off removes
        // it.
        list.performItemClick(null, position, 0);
        idle();
        assertEquals(1, notifications().size());
        list.performItemClick(null, position, 0);
        idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void licensedNotificationButtonsChangeTheChosenStream() throws Exception {
        license();
        setting("statusbar", true);
        // The media type makes the buttons act on STREAM_MUSIC.
        setting("statusbar_action_buttons_type", "media");
        volumes(3, 2, 4, 9, 5, 1);
        broadcast("vcApplication.ACTION_UPDATE_NOTIFICATION");

        // 13851 is the id the notification is posted under.
        Notification notification = notifications().getNotification(13851);
        assertEquals(2, notification.actions.length);
        // The first action raises music by one, from 9 to 10. The second action lowers it by one,
        // so two sends give 8.
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        notification.actions[1].actionIntent.send();
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Tapping the notification body opens MainActivity.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
    }

    @Test
    public void notificationButtonsNeedTheLicenceAndTheirSetting() {
        setting("statusbar", true);
        broadcast("vcApplication.ACTION_UPDATE_NOTIFICATION");
        // Unlicensed, the notification has no actions array at all.
        assertNull(notifications().getNotification(13851).actions);

        license();
        // Licensed but with the buttons turned off, the notification is again built without
        // actions.
        setting("statusbar_enable_action_buttons", false);
        broadcast("vcApplication.ACTION_UPDATE_NOTIFICATION");
        assertNull(notifications().getNotification(13851).actions);
    }

    /** Robolectric's AudioManager gives every stream the adjusted one's new volume, so each starts apart. */
    @Test
    public void controlReceiverReachesEachStream() {
        // The type unknown is expected to act on STREAM_RING, so an unrecognised type falls back
        // to the ringer.
        String[] types = {"ringer", "notification", "system", "media", "alarm", "incall", "unknown"};
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM,
                AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_RING};
        for (int i = 0; i < types.length; i++) {
            // Reset every round so that each stream starts again from its own value.
            volumes(2, 3, 4, 8, 5, 6);
            int before = audio.getStreamVolume(streams[i]);
            setting("statusbar_action_buttons_type", types[i]);
            // The receiver is called directly, which skips broadcast delivery, so no idle is
            // needed.
            new ControlReceiver().onReceive(app, new Intent("vcApplication.ACTION_INCREMENT"));
            // The type is the assertion message, naming the failing stream. One increment and two
            // decrements end one below the start; for media that is 8, then 9, then 7.
            assertEquals(types[i], before + 1, audio.getStreamVolume(streams[i]));
            new ControlReceiver().onReceive(app, new Intent("vcApplication.ACTION_DECREMENT"));
            new ControlReceiver().onReceive(app, new Intent("vcApplication.ACTION_DECREMENT"));
            assertEquals(types[i], before - 1, audio.getStreamVolume(streams[i]));
        }
    }

    @Test
    public void controlReceiverIgnoresUnknownActions() {
        volumes(3, 3, 3, 3, 3, 3);
        // Neither an unknown action nor an intent without an action changes a volume or posts a
        // notification.
        new ControlReceiver().onReceive(app, new Intent("vcApplication.ACTION_OTHER"));
        new ControlReceiver().onReceive(app, new Intent());
        assertVolumes(3, 3, 3, 3, 3, 3);
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootShowsTheNotification() {
        setting("statusbar", true);
        // With statusbar on, the boot broadcast alone posts the notification.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, notifications().size());
    }
}
