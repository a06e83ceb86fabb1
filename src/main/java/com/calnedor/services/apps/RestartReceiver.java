package com.calnedor.services.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that NotificationService sets when it is destroyed: starts the service again,
 * unless logout has disabled the restart.
 */
public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RestartReceiver.restart".equals(intent.getAction()) && !Applications.restartDisabled) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
