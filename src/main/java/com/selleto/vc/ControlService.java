/*
 * Runs as a sticky service, both started and bound, that owns the system AudioManager and the
 * app's single status-bar notification. onCreate fetches the application, audio and notification
 * managers, and every other method relies on those fields. onStartCommand calls
 * refreshNotification, which reads the "statusbar" preference and either posts or cancels the
 * notification. When the app is licensed, the notification also carries increment and decrement
 * buttons that broadcast to ControlReceiver. raiseVolume and lowerVolume map a StreamType to an
 * AudioManager stream and step it one unit, and in-process clients reach this instance through
 * LocalBinder.
 */
package com.selleto.vc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.selleto.vc.receiver.ControlReceiver;

public class ControlService extends Service {

    /**
     * Set from getApplication in onCreate; showNotification reads preferences and license state
     * through it.
     */
    vcApplication app;

    NotificationManagerCompat notificationManager;
    private AudioManager audioManager;

    /**
     * One binder is handed to every client from onBind, and it returns this instance directly, so
     * clients must run in the same process to cast it.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        ControlService getService() {
            return ControlService.this;
        }

    }

    /**
     * Starts from STREAM_RING, so any value the switch does not list falls back to the ringer
     * stream; for example, MEDIA gives STREAM_MUSIC and INCALL gives STREAM_VOICE_CALL.
     */
    public int getStreamIndex(vcApplication.StreamType streamType) {
        int streamIndex = AudioManager.STREAM_RING;
        switch (streamType) {
            case INCALL:
                streamIndex = AudioManager.STREAM_VOICE_CALL;
                break;
            case NOTIFICATION:
                streamIndex = AudioManager.STREAM_NOTIFICATION;
                break;
            case SYSTEM:
                streamIndex = AudioManager.STREAM_SYSTEM;
                break;
            case MEDIA:
                streamIndex = AudioManager.STREAM_MUSIC;
                break;
            case ALARM:
                streamIndex = AudioManager.STREAM_ALARM;
                break;
            case RINGER:
                streamIndex = AudioManager.STREAM_RING;
                break;
        }
        return streamIndex;
    }

    /**
     * The "statusbar" flag defaults to false, so the notification stays hidden until the user
     * enables it; onStartCommand runs this on every start.
     */
    public void refreshNotification() {
        boolean notificationOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("statusbar", false);
        if (notificationOn) {
            showNotification();
        } else {
            hideNotification();
        }
    }

    /**
     * Steps the mapped stream up one unit; FLAG_PLAY_SOUND makes the system play its feedback
     * tone, while 0 adjusts silently.
     */
    public void raiseVolume(vcApplication.StreamType streamType, boolean playSound) {
        audioManager.adjustStreamVolume(getStreamIndex(streamType), AudioManager.ADJUST_RAISE, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
    }


    /**
     * Posts under id 13851, so each call replaces the previous notification instead of adding
     * another, and hideNotification removes it by the same id.
     */
    public void showNotification() {
        // assemble notification

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this);
        notBuilder.setSmallIcon(R.drawable.ic_stat_volume);
        notBuilder.setContentTitle(getString(R.string.app_name));
        notBuilder.setOngoing(true);
        notBuilder.setTicker(getString(R.string.app_name));

        // With "notification_persistent" on, the notification gets default priority; otherwise it
        // gets minimum priority.
        notBuilder.setPriority(app
                .getPreferences()
                .getSharedPreferences()
                .getBoolean("notification_persistent", false)
                ? NotificationCompat.PRIORITY_DEFAULT
                : NotificationCompat.PRIORITY_MIN);

        // Buttons are added only when all three hold: licensed, Jelly Bean or later, and
        // "statusbar_enable_action_buttons" (default true); otherwise the notification has just
        // the title and the launcher intent.
        if (app.getLicenseManager().isLicensed()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && app.getPreferences().getSharedPreferences().getBoolean("statusbar_enable_action_buttons", true)) {

            notBuilder.setContentText(getString(R.string.notification_expand));
            NotificationCompat.InboxStyle s = new NotificationCompat.InboxStyle();
            s.addLine(getString(R.string.notification_action_buttons_control));

            // The stored type only picks the label line; an unrecognised value leaves volumeText
            // empty, so the second inbox line shows just a tab.
            String volumeType = app.getPreferences().getSharedPreferences().getString("statusbar_action_buttons_type", "ringer");
            String volumeText = "";

            if (volumeType.equals("ringer")) volumeText = getString(R.string.ringer_volume);
            if (volumeType.equals("notification")) volumeText = getString(R.string.notification_volume);
            if (volumeType.equals("system")) volumeText = getString(R.string.system_volume);
            if (volumeType.equals("media")) volumeText = getString(R.string.media_volume);
            if (volumeType.equals("alarm")) volumeText = getString(R.string.alarm_volume);
            if (volumeType.equals("incall")) volumeText = getString(R.string.incall_volume);

            s.addLine("\t" + volumeText);
            notBuilder.setStyle(s);

            // Each button is a broadcast to ControlReceiver with its own action and request code;
            // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent, updating its extras,
            // rather than creating a second one.
            String action = getString(R.string.action_increment);
            Intent incBroadcast = new Intent(this,
                    ControlReceiver.class);
            incBroadcast.setAction("vcApplication.ACTION_INCREMENT");
            PendingIntent incIntent = PendingIntent.getBroadcast(this, 10329, incBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action incAction = new NotificationCompat.Action(
                    R.drawable.ic_increment, action, incIntent);
            notBuilder.addAction(incAction);

            action = getString(R.string.action_decrement);
            Intent decBroadcast = new Intent(this,
                    ControlReceiver.class);
            decBroadcast.setAction("vcApplication.ACTION_DECREMENT");
            PendingIntent decIntent = PendingIntent.getBroadcast(this, 10330, decBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action decAction = new NotificationCompat.Action(
                    R.drawable.ic_decrement, action, decIntent);
            notBuilder.addAction(decAction);

        }

        // Tapping the notification body opens MainActivity with a launcher-style MAIN intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);


        PendingIntent launcher = PendingIntent.getActivity(this, 0, intent, 0);

        notBuilder.setContentIntent(launcher);

        notificationManager.notify(13851, notBuilder.build());
    }

    public void lowerVolume(vcApplication.StreamType streamType, boolean playSound) {
        audioManager.adjustStreamVolume(getStreamIndex(streamType), AudioManager.ADJUST_LOWER, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
    }

    /**
     * Cancels only the id that showNotification posts under.
     */
    public void hideNotification() {
        notificationManager.cancel(13851);
    }

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (vcApplication) getApplication();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelAll removes every notification this app has posted, not only the volume one.
        notificationManager.cancelAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service runs this again and rebuilds the notification from preferences, since the intent
        // is never read.
        refreshNotification();
        return START_STICKY;
    }

}
