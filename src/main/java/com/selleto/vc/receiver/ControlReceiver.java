/*
 * Turns broadcasts from the notification's action buttons into volume changes or a notification
 * refresh. On each broadcast it reads the target stream and the play-sound flag from the default
 * shared preferences, then dispatches on the intent action to static vcApplication methods.
 */
package com.selleto.vc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selleto.vc.vcApplication;
import com.selleto.vc.vcApplication.StreamType;

/**
 * BroadCast ControlReceiver.
 * <p/>
 * This is how the volume buttons communicate with the rest of the application
 */
public class ControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action is ignored, and preferences are not read.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            SharedPreferences saved_values = PreferenceManager.getDefaultSharedPreferences(context);

            String savedType = saved_values.getString("statusbar_action_buttons_type", "ringer");
            // RINGER is preset so that an unrecognised saved type, such as "music", still ends on
            // the ringer stream.
            StreamType stream = StreamType.RINGER;
            // When the preference is unset, volume changes default to playing a confirmation
            // sound.
            boolean confirm = saved_values.getBoolean("statusbar_action_buttons_play_sound", true);

            if (savedType.equals("ringer")) {
                stream = StreamType.RINGER;
            } else if (savedType.equals("notification")) {
                stream = StreamType.NOTIFICATION;
            } else if (savedType.equals("system")) {
                stream = StreamType.SYSTEM;
            } else if (savedType.equals("media")) {
                stream = StreamType.MEDIA;
            } else if (savedType.equals("alarm")) {
                stream = StreamType.ALARM;
            } else if (savedType.equals("incall")) {
                stream = StreamType.INCALL;
            }

            // Any other action string does nothing, though preferences were already read.
            if (action.equals("vcApplication.ACTION_INCREMENT")) {
                vcApplication.raiseVolume(stream, confirm);
            } else if (action.equals("vcApplication.ACTION_DECREMENT")) {
                vcApplication.lowerVolume(stream, confirm);
            } else if (action.equals("vcApplication.ACTION_UPDATE_NOTIFICATION")) {
                vcApplication.refreshNotification();
            }
        }
    }
}
