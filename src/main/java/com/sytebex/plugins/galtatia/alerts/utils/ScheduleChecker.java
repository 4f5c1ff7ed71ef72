package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One-off check of a routineSchedules document before an alert keeps showing.
 * Blocks for up to 3 s, so it must run off the main thread.
 */
public class ScheduleChecker {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.ScheduleChecker";

    /** Statuses for which an alert may be shown, as in the service's schedule listener. */
    private static final Set<String> ALERTABLE_STATUSES = new HashSet<>(Arrays.asList(
        "upcoming", "active", "snoozed"
    ));

    /**
     * False when the schedule document is missing (an orphan, as the schedule sync treats it),
     * has a status outside ALERTABLE_STATUSES, or carries a userAction other than "none".
     * A missing status or userAction counts as alertable. When the read can't be made
     * (offline, timeout, no Firestore), the alert proceeds: true.
     */
    public static boolean isScheduleAlertable(Context context, String scheduleId) {
        try {
            FirebaseFirestore db = FirestoreWriter.getFirestore(context);
            if (db == null) return true;
            DocumentSnapshot doc = Tasks.await(
                db.collection("routineSchedules").document(scheduleId).get(),
                3, TimeUnit.SECONDS);
            if (!doc.exists()) {
                PluginLogger.d(TAG, "Schedule missing — not alertable: " + scheduleId);
                return false;
            }
            String status = doc.getString("status");
            String userAction = doc.getString("userAction");
            boolean alertable = (status == null || ALERTABLE_STATUSES.contains(status))
                && (userAction == null || "none".equals(userAction));
            PluginLogger.d(TAG, "Schedule " + scheduleId + " status=" + status
                + " userAction=" + userAction + " alertable=" + alertable);
            return alertable;
        } catch (Exception e) {
            PluginLogger.d(TAG, "Schedule check skipped (offline/timeout), proceeding: " + scheduleId
                + " — " + e.getMessage());
            return true;
        }
    }
}
