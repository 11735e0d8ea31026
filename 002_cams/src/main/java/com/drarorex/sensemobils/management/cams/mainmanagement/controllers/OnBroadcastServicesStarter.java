/*
 * Starts the global notifications service whenever a broadcast this receiver is registered for
 * arrives. From Android O on it uses startForegroundService. Any RuntimeException from the start
 * is swallowed, so a refused start leaves the service stopped with no notice.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class OnBroadcastServicesStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, GlobalNotificationsService.class));
            } else {
                context.startService(new Intent(context, GlobalNotificationsService.class));
            }
        } catch (RuntimeException e) {
            // Just ignore
        }
    }
}
