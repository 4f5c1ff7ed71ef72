/*
 * Reacts only to the boot-completed broadcast and does its recovery work on a new thread, keeping
 * the broadcast open with goAsync until that thread ends. The steps run in a fixed order:
 * initialise Firebase and request an FCM token, reschedule stored alarms, ensure routines have
 * alarms, recover seniorProfileIds from Firestore when none are stored, reconcile stale data,
 * register a connectivity watcher, then start BootLaunchService. Each step catches and logs its
 * own exceptions, so a failed step does not stop later ones. The FCM token and the fallback device
 * ID share the "galtatia_alarms_meta" preferences.
 */
package com.galtatia.pill.reminder.routine.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.ConnectivityWatcher;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "CustomLog.BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Boot completed received");

            // goAsync lets work continue after onReceive returns; the finally block calls finish
            // once the thread is done, and the system still limits how long the result may stay
            // open.
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            // The application context is passed to the thread because the receiver's own context
            // is not meant to be used after onReceive.
            final Context appContext = context.getApplicationContext();
            new Thread(() -> {
                try {
                    // Initialize Firebase and refresh FCM token first
                    initFirebaseAndRefreshToken(appContext);
                    // Restore all schedules + reconcile routines
                    rescheduleAlarms(appContext);
                    ensureRoutineAlarms(appContext);
                    recoverSeniorIds(appContext);
                    reconcileStaleData(appContext);
                    registerConnectivityWatcher(appContext);
                    Log.d(TAG, "Alarm recovery after boot completed");
                    // Start the short-lived boot launch service
                    checkAndStartApp(appContext);
                } catch (Throwable t) {
                    // Catching Throwable logs errors as well as exceptions that escape the
                    // per-step handlers, and the finally block still finishes the broadcast.
                    Log.e(TAG, "Critical boot error", t);
                } finally {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }).start();
        }
    }

    private void rescheduleAlarms(Context context) {
        try {
            Alarm.rescheduleAlarmsAfterBoot(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to reschedule alarms after boot", e);
        }
    }

    private void ensureRoutineAlarms(Context context) {
        try {
            Alarm.ensureAllRoutinesHaveAlarms(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to ensure routine alarms", e);
        }
    }

    private void recoverSeniorIds(Context context) {
        try {
            // When FirestoreWriter gives null or empty, the ID is read from "global::deviceId";
            // the "" default keeps the empty check below meaningful.
            String deviceId = FirestoreWriter.getDeviceId(context);
            if (deviceId == null || deviceId.isEmpty()) {
                SharedPreferences gp = context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
                deviceId = gp.getString("global::deviceId", "");
            }
            // Recovery runs only when a device ID is known and no seniorProfileIds are stored
            // locally; otherwise nothing happens.
            if (deviceId != null && !deviceId.isEmpty() && RoutineReconciler.getSeniorProfileIds(context).isEmpty()) {
                Log.d(TAG, "Boot: seniorProfileIds missing — recovering from Firestore device doc");
                RoutineReconciler.recoverSeniorIdsFromDevice(context, deviceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to recover senior IDs", e);
        }
    }

    private void reconcileStaleData(Context context) {
        try {
            RoutineReconciler.reconcileIfStale(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to reconcile stale data", e);
        }
    }

    private void registerConnectivityWatcher(Context context) {
        try {
            ConnectivityWatcher.getInstance().register(context);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register connectivity watcher", e);
        }
    }

    private void initFirebaseAndRefreshToken(Context context) {
        // 1. Initialize Firebase via reflection
        try {
            // Firebase is reached through reflection; if the class or method is missing, the
            // exception is only logged as a warning.
            Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
            java.lang.reflect.Method initMethod = firebaseAppClass.getMethod("initializeApp", Context.class);
            initMethod.invoke(null, context);
            Log.d(TAG, "Firebase initialized after boot");
        } catch (Exception e) {
            Log.w(TAG, "Firebase init (may already be initialized): " + e.getMessage());
        }

        // 2. Fetch current FCM token and store it
        try {
            Class<?> msgClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Object instance = msgClass.getMethod("getInstance").invoke(null);
            // getToken returns a task, and the token arrives later through the listener, so this
            // method can return before the token is saved.
            Object task = msgClass.getMethod("getToken").invoke(instance);

            // Use reflection on Task.addOnSuccessListener(OnSuccessListener)
            Class<?> taskClass = task.getClass();
            Class<?> listenerClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");

            // A dynamic proxy implements OnSuccessListener; only an onSuccess call whose first
            // argument is a String stores anything, and every call returns null.
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class<?>[]{ listenerClass },
                (proxy, method, args) -> {
                    if ("onSuccess".equals(method.getName()) && args != null) {
                        Object tokenObj = args[0];
                        if (tokenObj instanceof String) {
                            String token = (String) tokenObj;
                            SharedPreferences gp = context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
                            // apply writes asynchronously, storing the token under
                            // "global::fcm_token".
                            gp.edit().putString("global::fcm_token", token).apply();
                            Log.d(TAG, "FCM token refreshed after boot");
                        }
                    }
                    return null;
                }
            );

            // addOnSuccessListener is looked up on the task's runtime class with the listener
            // interface as its parameter type.
            taskClass.getMethod("addOnSuccessListener", listenerClass).invoke(task, listener);
        } catch (Exception e) {
            Log.w(TAG, "FCM token refresh failed: " + e.getMessage());
        }
    }

    private void checkAndStartApp(Context context) {
        try {
            // Start a short-lived foreground service.
            Intent serviceIntent = new Intent(context, BootLaunchService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later, startForegroundService is used, and BootLaunchService then
                // calls startForeground from onStartCommand.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.d(TAG, "Boot launch service started for missed alert recovery");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start boot launch service", e);
        }
    }
}
