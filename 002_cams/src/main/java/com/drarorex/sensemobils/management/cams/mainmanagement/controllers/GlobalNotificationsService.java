package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.drarorex.sensemobils.management.cams.trial.R;

/**
 * Started by OnBroadcastServicesStarter. From Android O on it is started with
 * startForegroundService, so it goes to the foreground as soon as it starts.
 */
public class GlobalNotificationsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = getPackageName() + ".globalNotificationsChannel";
            if (manager.getNotificationChannel(id) == null) {
                manager.createNotificationChannel(new NotificationChannel(id, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(1, new Notification.Builder(this, id)
                    .setSmallIcon(R.drawable.ic_notifier)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }
        return START_NOT_STICKY;
    }
}
