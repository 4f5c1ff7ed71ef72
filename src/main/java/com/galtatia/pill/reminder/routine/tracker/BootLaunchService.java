/*
 * Runs as a foreground service for about three seconds and then stops itself. onCreate registers a
 * minimal-importance notification channel. onStartCommand posts the foreground notification and
 * schedules stopSelf on a main-thread handler. onDestroy clears that handler, so a pending stop
 * cannot run after the service is destroyed. The service cannot be bound.
 */
package com.galtatia.pill.reminder.routine.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Short-lived foreground service that runs on device boot.
 * 
 * It shows a minimal foreground notification, waits a few seconds and
 * stops itself. No app UI is shown.
 */
public class BootLaunchService extends Service {

    private static final String TAG = "CustomLog.BootLaunchService";
    private static final String CHANNEL_ID = "boot_launch_channel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Tied to the main looper, so the delayed stop runs on the main thread whichever thread
     * started the service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");
        // The channel must exist before onStartCommand builds a notification that uses its ID on
        // API 26 and later.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start as foreground service
        Notification notification = createNotification();
        // A service started through startForegroundService must call startForeground promptly, so
        // this comes before any other work.
        startForeground(NOTIFICATION_ID, notification);

        // No app launch on boot — the service is only kept alive briefly,
        // then it stops itself.
        Log.d(TAG, "Background services ready — waiting for FCM / alarms. No app UI launched.");

        // Auto-stop after 3 seconds so the service doesn't linger
        handler.postDelayed(() -> {
            stopSelf();
            Log.d(TAG, "Service stopped");
        }, 3000);

        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message, including the delayed stopSelf.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Log.d(TAG, "Service destroyed");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; below that, the channel ID passed to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Background Service",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription("Background service for alarm and notification recovery");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Galtatia")
                .setContentText("Background service running")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .build();
    }
}
