package com.sytebex.plugins.galtatia.alerts;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import org.json.JSONObject;

/**
 * Displays a fullscreen overlay on top of any foreground app
 * when an alarm fires. Handles full lifecycle:
 *
 *   Show → Play audio → Wait for action → Dismiss → Remove view
 *
 * Extras: alarmId, routineJson, alertType
 */
public class AlertOverlayService extends Service {

    private static final String LOG_TAG = "CustomLog.GaltatiaAlertsPlugin.AlertOverlayService";

    // ── Static flag — whether an alert is currently showing ──────────────────
    private static volatile boolean isShowing = false;

    // ── View reference ────────────────────────────────────────────────────────
    private View overlayView             = null;

    // ── Current alert state ───────────────────────────────────────────────────
    private String  currentAlarmId       = null;
    /**
     * One id is shared by the foreground notification and the alert notification that is cancelled
     * on dismiss or snooze.
     */
    private int     currentNotificationId = 9001;

    // ── Routine read aloud config ─────────────────────────────────────────────
    private boolean isReadRemindersAloud = false;
    private String  routineTitle         = "";
    private String  routineDetails       = "";

    // ── Check-in escalation tracking ─────────────────────────────────────────
    // Retry ordinal parsed from the checkInRetryCount extra.
    private int checkInRetryCount = 0;

    // ── Off-screen deadline (appointment + medication) ───────────────────────
    private String appointmentReminderLabel = null;

    // ── Routine type code (from intent extra, for missed structured events) ──
    private String currentRoutineTypeCode = null;

    // ── Auto-dismiss ─────────────────────────────────────────────────────────
    private Handler autoDismissHandler   = null;

    // ── Cached config ─────────────────────────────────────────────────────────
    private boolean cachedIsTv = false;
    private String  cachedPkg  = null;

    // ── Alert queue — pending repeated alarms when overlay is busy ───────
    private static final java.util.LinkedList<Intent> pendingAlerts = new java.util.LinkedList<>();
    // Upper bound on queued alerts; the oldest are dropped beyond it.
    private static final int MAX_QUEUE_SIZE = 30;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // FOREGROUND service — startForeground() is called at the TOP, before any
        // early returns, with a silent notification.
        startForeground(currentNotificationId, buildSilentNotification("Galtatia Alert", "routine"));

        // startForeground has already run above, so this stop path still meets the
        // foreground-service start requirement.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // Handle dismiss action from lock screen buttons
        if ("com.sytebex.plugins.galtatia.alerts.DISMISS_FROM_LOCK".equals(action)) {
            String dismissAction = intent.getStringExtra("alertAction");
            // A lock-screen dismiss without an explicit action counts as "taken".
            if (dismissAction == null) dismissAction = "taken";

            PluginLogger.d(LOG_TAG, "Dismiss from lock screen: action=" + dismissAction);
            dismiss(dismissAction);
            return START_NOT_STICKY;
        }

        // Notification tapped — re-show the overlay view if it was hidden
        if ("com.sytebex.plugins.galtatia.alerts.RESHOW_OVERLAY".equals(action)) {
            PluginLogger.d(LOG_TAG, "Notification tapped — re-showing overlay");
            // Only a hidden overlay is re-shown, so the entry animation does not replay on a view
            // already visible.
            if (overlayView != null && isShowing && overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.VISIBLE);
                animateIn(overlayView);
            }
            return START_NOT_STICKY;
        }

        // Cross-device dismiss — another device handled this alert.
        // Stop audio and overlay immediately (current or queued).
        if ("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS".equals(action)) {

            if (cachedIsTv) {
                // TV: find matching slot and dismiss it
                String dismissScheduleId = intent.getStringExtra("scheduleId");
                String dismissAlarmId    = intent.getStringExtra("alarmId");
                PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss check — dismissScheduleId=" + dismissScheduleId + " dismissAlarmId=" + dismissAlarmId + " activeSlots=" + tvGetActiveSlotCount());
                // Lookup order matters. An active slot is checked first, then the TV queues, and
                // only then the stale isShowing state.
                int matchSlot = tvFindSlotIndexByScheduleOrAlarm(dismissScheduleId, dismissAlarmId);
                if (matchSlot >= 0) {
                    tvDismissSlot(matchSlot, "cross-device");
                } else if (tvRemoveFromQueues(dismissScheduleId, dismissAlarmId)) {
                    PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss — removed queued alert: scheduleId=" + dismissScheduleId);
                } else if (isShowing && !tvIsAnySlotActive()) {
                    // No slot is active although isShowing is still set — clean up.
                    PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss — no active slots but isShowing=true, cleaning up");
                    AudioSpooler.getInstance().stop();
                    // isShowing is set with no slot active, so there is no slot to dismiss. Audio
                    // is stopped and the flag reset directly, or later alerts would be routed as
                    // if the overlay were busy.
                    isShowing = false;
                    stopSelf();
                } else {
                    PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss — no match, ignoring (already resolved)");
                }
                return START_NOT_STICKY;
            }

            String dismissScheduleId = intent.getStringExtra("scheduleId");
            String dismissAlarmId    = intent.getStringExtra("alarmId");

            String currentScheduleId = currentAlarmId != null
                ? Alarm.getAlarmScheduleId(this, currentAlarmId) : null;
            String currentRoutineId = currentAlarmId != null
                ? Alarm.routineIdFromAlarmId(currentAlarmId) : null;
            // The dismiss alarmId is compared with the routine id derived from the current
            // alarmId, not with the raw alarmId. Either id matching is enough.
            boolean matchesCurrent = (dismissScheduleId != null && dismissScheduleId.equals(currentScheduleId))
                || (dismissAlarmId != null && dismissAlarmId.equals(currentRoutineId));

            if (matchesCurrent) {
                PluginLogger.d(LOG_TAG, "Cross-device dismiss — matches current alert (queue: " + pendingAlerts.size() + ")");

                // Stop CommandSchedules listener
                stopScheduleListener();

                // Cancel auto-dismiss timer
                cancelAutoDismiss();

                // Stop audio
                AudioSpooler.getInstance().stop();

                // Finish LockScreenActivity if showing
                Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
                // Restricts the broadcast to receivers in cachedPkg.
                finishIntent.setPackage(cachedPkg);
                sendBroadcast(finishIntent);

                // Animate out overlay
                animateOutAndRemove(() -> {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(currentNotificationId);

                    // After a cross-device dismiss, the next queued alert is shown after a 1000 ms
                    // delay on autoDismissHandler.
                    if (!pendingAlerts.isEmpty()) {
                        Intent nextAlert = pendingAlerts.poll();
                        int remaining = pendingAlerts.size();
                        PluginLogger.d(LOG_TAG, "Showing next queued alert after cross-device dismiss in 1000ms (remaining: " + remaining + ")");
                        autoDismissHandler.postDelayed(() -> showAlert(nextAlert), 1000);
                    } else {
                        stopSelf();
                    }
                });
                return START_NOT_STICKY;
            }

            // Check queued alerts
            Iterator<Intent> iter = pendingAlerts.iterator();
            while (iter.hasNext()) {
                Intent pending = iter.next();
                String alarmId = pending.getStringExtra("alarmId");
                // Entries without an alarmId cannot be matched and remain in the queue.
                if (alarmId == null) continue;
                // Metadata from SP (may be null)
                String qScheduleId = Alarm.getAlarmScheduleId(this, alarmId);
                String qRoutineId = Alarm.routineIdFromAlarmId(alarmId);
                if ((dismissScheduleId != null && dismissScheduleId.equals(qScheduleId)) ||
                    (dismissAlarmId != null && dismissAlarmId.equals(qRoutineId))) {
                    iter.remove();
                    PluginLogger.d(LOG_TAG, "Cross-device dismiss — removed queued alert: alarmId=" + alarmId + " (remaining: " + pendingAlerts.size() + ")");
                    // Only the first matching queued alert is removed. Further entries for the
                    // same schedule stay queued.
                    return START_NOT_STICKY;
                }
            }
            // No match — alert was already handled locally (ignore)
            PluginLogger.d(LOG_TAG, "Cross-device dismiss — no match for scheduleId=" + dismissScheduleId + " alarmId=" + dismissAlarmId + " in current or queue — ignoring (already resolved)");
            return START_NOT_STICKY;
        }

        // Cross-device snooze sync — checks scheduleId first, alarmId fallback.
        if ("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE".equals(action)) {

            // On TV a cross-device snooze only closes the matching slot, with reason "snoozed".
            // Nothing is rescheduled here.
            if (cachedIsTv) {
                // TV: find matching slot and dismiss it
                String snoozeScheduleId = intent.getStringExtra("scheduleId");
                String snoozeAlarmId    = intent.getStringExtra("alarmId");
                int matchSlot = tvFindSlotIndexByScheduleOrAlarm(snoozeScheduleId, snoozeAlarmId);
                if (matchSlot >= 0) {
                    tvDismissSlot(matchSlot, "snoozed");
                }
                return START_NOT_STICKY;
            }

            // A missing extra gives 0, which is never in the future. The queue is then cleared and
            // no overlapping alarms are shifted.
            long snoozedUntilMs  = intent.getLongExtra("snoozedUntilMs", 0);
            String snoozeScheduleId = intent.getStringExtra("scheduleId");
            String snoozeAlarmId    = intent.getStringExtra("alarmId");

            // Check if this matches the currently showing alert
            String currentScheduleId = currentAlarmId != null
                ? Alarm.getAlarmScheduleId(this, currentAlarmId) : null;
            String currentRoutineId = currentAlarmId != null
                ? Alarm.routineIdFromAlarmId(currentAlarmId) : null;
            boolean matchesCurrent = (snoozeScheduleId != null && snoozeScheduleId.equals(currentScheduleId))
                || (snoozeAlarmId != null && snoozeAlarmId.equals(currentRoutineId));

            if (matchesCurrent) {
                // Current alert is being snoozed: stop everything, reschedule queue.
                PluginLogger.d(LOG_TAG, "Cross-device snooze — matches current alert, rescheduling "
                    + pendingAlerts.size() + " queued alert(s) to after " + snoozedUntilMs);

                stopScheduleListener();
                cancelAutoDismiss();
                AudioSpooler.getInstance().stop();

                Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
                finishIntent.setPackage(cachedPkg);
                sendBroadcast(finishIntent);

                // Cleared before the animation rather than in its callback. A new alert arriving
                // while the view animates out is then shown straight away instead of being queued.
                isShowing = false;
                animateOutAndRemove(() -> {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(currentNotificationId);

                    int queuedCount;
                    if (!pendingAlerts.isEmpty() && snoozedUntilMs > System.currentTimeMillis()) {
                        Alarm alarmManager = new Alarm(this);
                        long scheduleTime = snoozedUntilMs;
                        queuedCount = 1;
                        while (!pendingAlerts.isEmpty()) {
                            Intent queued = pendingAlerts.poll();
                            String qAlarmId = queued.getStringExtra("alarmId");
                            if (qAlarmId == null) continue;
                            // Each queued alert is rescheduled 5 s apart after the snooze end.
                            // With snoozedUntilMs = T and three queued alerts, they fire at
                            // T+5000, T+10000 and T+15000. Entries without an alarmId are skipped
                            // and do not use up an ordinal.
                            long alarmTime = scheduleTime + (queuedCount * 5000L);
                            // Read routine metadata from RoutineStore
                            String qRoutineId = Alarm.routineIdFromAlarmId(qAlarmId);
                            RoutineStore.RoutineData qRoutine = RoutineStore.getRoutine(this, qRoutineId);
                            String qTitle = qRoutine != null ? qRoutine.title : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, qRoutineId));
                            String qSubtitle = qRoutine != null ? qRoutine.subtitle : "";
                            boolean qMuteAudio = qRoutine != null && qRoutine.muteAudio;
                            // The alarm is rescheduled under the routine id, not the original
                            // alarmId. Title, subtitle and mute fall back to defaults when the
                            // routine is not stored.
                            alarmManager.scheduleAlarm(qRoutineId, alarmTime, qTitle, qSubtitle, RoutineStore.getSnoozeLabel(this), 0L, qMuteAudio, "routine", "");
                            String qParentId = Alarm.getAlarmScheduleId(this, qAlarmId);
                            String qDeviceId = Alarm.getAlarmDeviceId(this, qAlarmId);
                            // Schedule metadata is copied to the new alarm only when a non-empty
                            // schedule id was recorded for the old one.
                            if (qParentId != null && !qParentId.isEmpty()) {
                                alarmManager.persistScheduleMetadata(qRoutineId, qParentId, qDeviceId);
                            }
                            PluginLogger.d(LOG_TAG, "Cross-device snooze shift: " + qAlarmId
                                + " → " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                                    .format(new java.util.Date(alarmTime)));
                            queuedCount++;
                        }
                    } else {
                        // Reached when the queue is empty, or when snoozedUntilMs is not in the
                        // future. In the second case the queued alerts are dropped without being
                        // rescheduled.
                        pendingAlerts.clear();
                        queuedCount = 1;
                    }
                    // Shift overlapping scheduled alarms past the snooze time
                    if (snoozedUntilMs > System.currentTimeMillis()) {
                        Alarm alarmManager = new Alarm(this);
                        // An empty routine id is passed when no alert is current.
                        String shiftRoutineId = currentAlarmId != null
                            ? Alarm.routineIdFromAlarmId(currentAlarmId) : "";
                        // queuedCount is the next free ordinal: 1 when nothing was rescheduled,
                        // otherwise one past the last. With three rescheduled alerts it is 4, so
                        // the overlapping alarms start after the requeued ones.
                        int shifted = alarmManager.shiftOverlappingAlarms(shiftRoutineId, System.currentTimeMillis(), snoozedUntilMs, queuedCount);
                        if (shifted > 0) PluginLogger.d(LOG_TAG, "Cross-device snooze shift (AlarmManager): " + shifted + " alarm(s) shifted");
                    }
                    stopSelf();
                });
                return START_NOT_STICKY;
            }

            // Check if this matches a queued alert
            Iterator<Intent> iter = pendingAlerts.iterator();
            while (iter.hasNext()) {
                Intent pending = iter.next();
                String alarmId = pending.getStringExtra("alarmId");
                if (alarmId == null) continue;
                // Metadata from SP (may be null)
                String qScheduleId = Alarm.getAlarmScheduleId(this, alarmId);
                String qRoutineId = Alarm.routineIdFromAlarmId(alarmId);
                if ((snoozeScheduleId != null && snoozeScheduleId.equals(qScheduleId)) ||
                    (snoozeAlarmId != null && snoozeAlarmId.equals(qRoutineId))) {
                    iter.remove();
                    PluginLogger.d(LOG_TAG, "Cross-device snooze — removed queued alert: alarmId=" + alarmId + " (remaining: " + pendingAlerts.size() + ")");
                    return START_NOT_STICKY;
                }
            }
            PluginLogger.d(LOG_TAG, "Cross-device snooze — no match for scheduleId=" + snoozeScheduleId + " alarmId=" + snoozeAlarmId + " in current or queue — ignoring");
            return START_NOT_STICKY;
        }

        // Activity finished without action — re-show the overlay
        if ("com.sytebex.plugins.galtatia.alerts.SHOW_OVERLAY".equals(action)) {
            PluginLogger.d(LOG_TAG, "Activity finished — showing overlay");
            // Unlike RESHOW_OVERLAY, this sets the view visible and animates it even when it is
            // already visible.
            if (overlayView != null && isShowing) {
                overlayView.setVisibility(View.VISIBLE);
                animateIn(overlayView);
            }
            return START_NOT_STICKY;
        }

        // Identify device overlay
        if ("com.sytebex.plugins.galtatia.alerts.IDENTIFY_DEVICE".equals(action)) {
            PluginLogger.d(LOG_TAG, "Identify device overlay requested");
            showIdentifyOverlay(intent);
            return START_NOT_STICKY;
        }

        // Read all fields from intent extras.
        String alarmId   = intent.getStringExtra("alarmId");
        intent.getStringExtra("alertType");

        // Parse isReadRemindersAloud from routineJson intent extra
        try {
            String jsonStr = intent.getStringExtra("routineJson");
            if (jsonStr != null) {
                JSONObject json = new JSONObject(jsonStr);
                // These fields change only when routineJson is present and parses. Otherwise they
                // keep the values from an earlier alert.
                isReadRemindersAloud = json.optBoolean("isReadRemindersAloud", false);
                routineTitle = json.optString("title", "");
                routineDetails = json.optString("details", "");
            }
        } catch (Exception e) {
            // Ignore parse errors — use defaults
        }

        // Parse checkInRetryCount — 0 = first alert.
        try {
            String retryStr = intent.getStringExtra("checkInRetryCount");
            if (retryStr != null && !retryStr.isEmpty()) {
                // A value that is not a number leaves the count from the previous start in place.
                // It is not reset to 0.
                checkInRetryCount = Integer.parseInt(retryStr);
            }
        } catch (Exception e) {
            // Ignore parse errors — keep current value
        }

        // Off-screen deadline (appointment + medication)
        appointmentReminderLabel = intent.getStringExtra("appointmentReminderLabel");

        // Parse routineTypeCode for missed structured events
        currentRoutineTypeCode = intent.getStringExtra("routineTypeCode");

        // All the field parsing above has already run at this point. A rejected intent still
        // overwrites the routine, retry, label and type-code fields.
        if (alarmId == null || alarmId.isEmpty()) {
            PluginLogger.e(LOG_TAG, "onStartCommand: missing alarmId — cannot show alert, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        // TV: multi-slot routing
        if (cachedIsTv && isShowing && alarmId != null) {
            String seniorProfileId = extractSeniorProfileId(intent);
            int matchedSlot = tvFindSlotIndexBySenior(seniorProfileId);
            // Only one slot per senior is active at a time. Further alerts for that senior wait in
            // the queue even when other slots are free.
            if (matchedSlot >= 0) {
                // Same senior is already active — queue the alert.
                tvEnqueueAlert(intent);
                PluginLogger.d(LOG_TAG, "TV: Alert queued for senior " + seniorProfileId + " (already in slot " + matchedSlot + ")");
                return START_NOT_STICKY;
            }
            // A new senior takes the first empty slot. When every slot is full the alert is queued
            // instead of replacing one.
            int emptySlot = tvFindFirstEmptySlot();
            if (emptySlot >= 0) {
                PluginLogger.d(LOG_TAG, "TV: New senior alert — showing in slot " + emptySlot + ": " + seniorProfileId);
                tvShowAlertInSlot(intent, emptySlot);
                return START_NOT_STICKY;
            }
            tvEnqueueAlert(intent);
            PluginLogger.d(LOG_TAG, "TV: All slots full — alert queued for senior " + seniorProfileId);
            return START_NOT_STICKY;
        }

        // Single-alert queue path for phones
        if (!cachedIsTv && isShowing && alarmId != null) {
            // Cap queue size by dropping the oldest alerts
            Intent queueCopy = new Intent(intent);
            // The list is kept sorted by alarmId, so the head that gets dropped has the lowest
            // alarmId, not necessarily the earliest arrival. After the insert below, the size is
            // at most MAX_QUEUE_SIZE.
            while (pendingAlerts.size() >= MAX_QUEUE_SIZE) {
                Intent dropped = pendingAlerts.pollFirst();
                PluginLogger.w(LOG_TAG, "Queue at capacity — dropped oldest: " + (dropped != null ? dropped.getStringExtra("alarmId") : "null"));
            }
            // Insert in sorted order (ascending alarmId)
            int insertAt = 0;
            // Finds the slot after the last entry whose alarmId sorts lower. Comparison is by
            // String, so "10" sorts before "9". An id equal to an existing one goes in front of
            // it. Entries without an alarmId never move the insert point.
            for (int i = 0; i < pendingAlerts.size(); i++) {
                String existingId = pendingAlerts.get(i).getStringExtra("alarmId");
                if (existingId != null && alarmId.compareTo(existingId) > 0) {
                    insertAt = i + 1;
                }
            }
            pendingAlerts.add(insertAt, queueCopy);
            PluginLogger.d(LOG_TAG, "Alert queued (overlay busy): " + alarmId + " at position " + insertAt + " (queue size: " + pendingAlerts.size() + ")");
            return START_NOT_STICKY;
        }

        // Show alert immediately (TV: in slot 0)
        if (cachedIsTv) {
            // With nothing showing on TV, the first alert always goes into slot 0.
            tvShowAlertInSlot(intent, 0);
        } else {
            showAlert(intent);
        }

        return START_NOT_STICKY;
    }
}
