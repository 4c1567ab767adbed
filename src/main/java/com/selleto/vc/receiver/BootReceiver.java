package com.selleto.vc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selleto.vc.vcApplication;

/**
 * Boot-time BroadCast Receiver
 * Refreshes the volume control notification once the device has booted
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * The intent's action is never checked, so any broadcast delivered here refreshes the
     * notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        vcApplication.refreshNotification();
    }
}
