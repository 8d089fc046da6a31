/*
 * Stand-in for the OneSignal SDK's NotificationExtenderService: not OneSignal's code. The SDK's
 * 3.x line, the only one with this class, needs libraries that no registry here serves. A plain
 * service: it takes a push as an intent with "title" and "message" extras, wraps it as an
 * OSNotificationReceivedResult, and shows it as a notification when onNotificationProcessing
 * returns false.
 */
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public abstract class NotificationExtenderService extends Service {

    private static final String CHANNEL_ID = "push_channel_id";

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OSNotificationReceivedResult receivedResult =
                new OSNotificationReceivedResult(intent.getStringExtra("title"), intent.getStringExtra("message"));
        if (!onNotificationProcessing(receivedResult)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(startId, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(receivedResult.title)
                    .setContentText(receivedResult.message)
                    .build());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
