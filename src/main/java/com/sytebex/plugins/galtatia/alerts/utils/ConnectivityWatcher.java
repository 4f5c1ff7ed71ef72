/*
 * Watches for networks that have validated internet access and, when one appears, runs a recovery
 * pass on a background thread. The pass finds a device id, restores missing senior profile ids,
 * reconciles stale routine data and writes queued user responses straight to Firestore. One shared
 * instance comes from getInstance. register must succeed before any callback fires, and unregister
 * hands the same callback back to the system. A trigger that comes less than five minutes after
 * the last accepted one is skipped, using the time kept in lastTriggerMs.
 */
package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.List;

public class ConnectivityWatcher {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.ConnectivityWatcher";

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * create just one object.
     */
    private static ConnectivityWatcher instance;
    /**
     * Kept so that unregister can pass the same object back to ConnectivityManager; it is replaced
     * on each register call that gets past the guard.
     */
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Set only after registerNetworkCallback returns without throwing, so a failed attempt leaves
     * it false and a later register call tries again.
     */
    private boolean registered = false;
    /**
     * Starts at 0, so the first available network always passes the interval check: elapsed is
     * then the whole current epoch time.
     */
    private volatile long lastTriggerMs = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms, shown as 300 s in the skip log.
     */
    private static final long MIN_INTERVAL_MS = 5 * 60 * 1000;

    private ConnectivityWatcher() {
    }

    public static synchronized ConnectivityWatcher getInstance() {
        if (instance == null) {
            instance = new ConnectivityWatcher();
        }
        return instance;
    }

    public void register(Context context) {
        if (registered) return;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            PluginLogger.w(TAG, "register — ConnectivityManager not available, skipping");
            return;
        }

        // Requiring both capabilities means the callback fires only for networks the system has
        // validated as reaching the internet, not for networks that are merely connected.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastTriggerMs;
                // Example: a trigger accepted at 1,000,000 ms and a new network at 1,120,000 ms
                // give elapsed 120,000 < 300,000, so this one is skipped and logs "120s ago".
                if (elapsed < MIN_INTERVAL_MS) {
                    PluginLogger.d(TAG, "onAvailable — skipping, last trigger was "
                        + (elapsed / 1000) + "s ago (min interval=" + (MIN_INTERVAL_MS / 1000) + "s)");
                    return;
                }
                // Stamped before the worker starts, so a recovery pass that later fails still
                // counts against the interval.
                lastTriggerMs = now;

                PluginLogger.d(TAG, "onAvailable — internet connection restored, triggering reconciliation and queue flush");

                // The work runs on its own named thread, off the callback thread, and uses the
                // Context that was given to register.
                new Thread(() -> {
                    try {
                        String deviceId = FirestoreWriter.getDeviceId(context);
                        // If the writer has no id, the id stored in the alarm metadata preferences
                        // is used; if that is empty too, profile id recovery is skipped.
                        if (deviceId == null || deviceId.isEmpty()) {
                            SharedPreferences prefs = context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
                            deviceId = prefs.getString("global::deviceId", "");
                        }

                        // Recovery bei leeren seniorProfileIds — Wiederherstellung aus dem Firestore-Device-Dokument
                        // vor dem Reconcile
                        if (deviceId != null && !deviceId.isEmpty()) {
                            if (RoutineReconciler.getSeniorProfileIds(context).isEmpty()) {
                                PluginLogger.d(TAG, "onAvailable — seniorProfileIds MISSING — recovering from Firestore device doc");
                                RoutineReconciler.recoverSeniorIdsFromDevice(context, deviceId);
                            }
                        }

                        PluginLogger.d(TAG, "onAvailable — checking if routine data is stale");
                        // Runs after the id recovery, so reconciliation can see any profile ids
                        // that were just restored.
                        RoutineReconciler.reconcileIfStale(context);
                        // The count only decides whether a direct flush is worth trying.
                        int sqliteCount = FirestoreQueue.getCount(context);
                        if (sqliteCount > 0) {
                            PluginLogger.d(TAG, "onAvailable — " + sqliteCount + " item(s) in Firestore queue, attempting direct writes");
                            flushQueueViaFirestoreWriter(context);
                        } else {
                            PluginLogger.d(TAG, "onAvailable — Firestore queue is empty, nothing to flush");
                        }

                        PluginLogger.d(TAG, "onAvailable — connectivity recovery complete");
                    } catch (Exception e) {
                        // Any exception ends the pass with only a log entry; lastTriggerMs is not
                        // reset, so the next attempt still waits out the interval.
                        PluginLogger.e(TAG, "onAvailable — error during connectivity recovery", e);
                    }
                }, "galtatia-connectivity-recovery").start();
            }

            @Override
            public void onLost(Network network) {
                PluginLogger.d(TAG, "onLost — internet connection lost");
            }
        };

        try {
            connectivityManager.registerNetworkCallback(request, callback);
            registered = true;
            PluginLogger.d(TAG, "register — NetworkCallback registered successfully");
        } catch (Exception e) {
            PluginLogger.e(TAG, "register — failed to register NetworkCallback", e);
        }
    }

    public void unregister(Context context) {
        if (!registered || callback == null) return;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(callback);
            }
            // Cleared even when the service lookup returns null, so a later register creates a new
            // callback; if unregisterNetworkCallback throws, the flag stays true and register
            // keeps returning early.
            registered = false;
            PluginLogger.d(TAG, "unregister — NetworkCallback unregistered");
        } catch (Exception e) {
            PluginLogger.w(TAG, "unregister — failed: " + e.getMessage());
        }
    }

    /**
     * Writes each queued entry directly and removes it from FirestoreQueue on success; entries
     * whose write fails stay queued for a later pass.
     */
    private void flushQueueViaFirestoreWriter(Context context) {
        FirestoreWriter writer = FirestoreWriter.getInstance();
        // init runs on every flush, before the authentication check.
        writer.init(context);

        if (!writer.isAuthenticated()) {
            PluginLogger.d(TAG, "flushQueueViaFirestoreWriter — FirestoreWriter not authenticated, queue items will wait for JS flush");
            return;
        }

        List<FirestoreQueue.QueueEntry> entries = FirestoreQueue.getAll(context);
        int flushed = 0;

        for (FirestoreQueue.QueueEntry entry : entries) {
            // Entries without a scheduleId are left in the queue untouched.
            if (entry.scheduleId == null || entry.scheduleId.isEmpty()) {
                PluginLogger.d(TAG, "flushQueueViaFirestoreWriter — skipping entry without scheduleId: routineId=" + entry.routineId);
                continue;
            }

            boolean success = writer.writeUserResponse(context, entry.scheduleId,
                    entry.routineId, entry.userAction, entry.alarmId);
            if (success) {
                flushed++;
                // Removal matches on routineId, userAction and alarmId, so any duplicates with the
                // same key are removed too.
                FirestoreQueue.remove(context, entry);
                PluginLogger.d(TAG, "flushQueueViaFirestoreWriter — wrote response: scheduleId="
                    + entry.scheduleId + ", action=" + entry.userAction);
            }
        }

        if (flushed > 0) {
            PluginLogger.d(TAG, "flushQueueViaFirestoreWriter — flushed " + flushed + " item(s), removed from queue");
        }
    }
}
