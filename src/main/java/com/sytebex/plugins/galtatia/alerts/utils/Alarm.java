package com.sytebex.plugins.galtatia.alerts.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

import com.sytebex.plugins.galtatia.alerts.GaltatiaAlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Alarm — central class for scheduling and cancelling one-shot alarms.
 * Delegates AlarmManager calls directly — the caller decides when/what to schedule.
 *
 * Persists scheduled alarm metadata in SharedPreferences for rescheduling after reboot.
 * Also stores alarm metadata (title, subtitle, snoozeLabel, audioDelay) so
 * the notification can be built locally.
 * On reboot, Android clears all alarms — call rescheduleAlarmsAfterBoot() from
 * a BOOT_COMPLETED / LOCKED_BOOT_COMPLETED receiver.
 */
public class Alarm {

    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.Alarm";
    /**
     * The timestamp store holds one Long per alarm, keyed by the bare alarm ID. The meta store
     * holds "alarmId::field" keys plus shared "global::" keys.
     */
    private static final String PREFS_NAME = "galtatia_alarms";
    private static final String PREFS_META_NAME = "galtatia_alarms_meta";

    /** Delay in ms between successive overlap-shifted alarms (5 seconds). */
    private static final long SHIFT_STAGGER_MS = 5000L;

    private final Context context;
    /**
     * scheduleAlarm() and cancelAlarm() return early when this is null. The prefix and cancel-all
     * paths still clear their stores.
     */
    private final AlarmManager alarmManager;

    private Timer countdownTimer;
    private static final long COUNTDOWN_INTERVAL_MS = 10_000L;

    /** When true, startCountdownLogger() is allowed to run. Default: false. */
    private boolean enableCountdownLogger = false;

    public Alarm(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    // ─── Countdown Logger Control ──────────────────────────────────────────────

    /**
     * Enable or disable the debug countdown logger at runtime.
     * When disabled, any running timer is stopped.
     */
    public void setEnableCountdownLogger(boolean enabled) {
        // Enabling does not start the timer; that happens on the next scheduleAlarm() or
        // ensureCountdownLoggerRunning().
        this.enableCountdownLogger = enabled;
        if (!enabled) {
            stopCountdownLogger();
        }
    }

    /**
     * Start the countdown logger if it's enabled, there are alarms scheduled,
     * AND the app is running in debug/dev mode. No-op otherwise.
     */
    public void ensureCountdownLoggerRunning() {
        // A timer starts only when none is running and at least one alarm is persisted.
        if (enableCountdownLogger && countdownTimer == null) {
            if (!getPrefs().getAll().isEmpty()) {
                startCountdownLogger();
            }
        }
    }

    // ─── Static Accessors ──────────────────────────────────────────────────────

    /**
     * Check whether an alarm has already fired (triggered).
     */
    public static boolean isAlarmTriggered(Context context, String alarmId) {
        // The flag is false when absent, so an unknown alarm ID reads as not yet triggered.
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getBoolean(alarmId + "::triggered", false);
    }

    /**
     * Remove a resolved (completed/closed) alarm from all tracking stores.
     * Unlike cancelAlarm(), this does NOT call AlarmManager.cancel() since the
     * alarm has already fired — it only cleans up SharedPreferences entries so
     * the alarm won't be reported as active on subsequent polls.
     *
     * @param alarmId The alarm ID to remove (e.g. "standalone::{routineId}").
     */
    public void removeResolvedAlarm(String alarmId) {
        // Remove from scheduled timestamps
        getPrefs().edit().remove(alarmId).apply();
        // Remove metadata (disambiguation + triggered flag + caregiver info)
        SharedPreferences.Editor metaEditor = getMetaPrefs().edit();
        // This key list must match the ones in cancelAlarm() and cancelAlarmsByPrefix(). A new
        // per-alarm meta key has to be added to all three, or it outlives its alarm.
        metaEditor.remove(alarmId + "::title")
                .remove(alarmId + "::subtitle")
                .remove(alarmId + "::snoozeLabel")
                .remove(alarmId + "::audioDelayMs")
                .remove(alarmId + "::muteAudio")
                .remove(alarmId + "::alertType")
                .remove(alarmId + "::caregiverName")
                .remove(alarmId + "::maxAutoDisplays")
                .remove(alarmId + "::autoRedisplayIntervalMs")
                .remove(alarmId + "::triggered")
                .remove(alarmId + "::scheduleId")
                .remove(alarmId + "::deviceId")
                .remove(alarmId + "::seniorProfileId");
        metaEditor.apply();
    }

    /**
     * Starts the debug-only countdown timer that logs time-to-alarm every
     * {@link #COUNTDOWN_INTERVAL_MS} for all scheduled alarms, or shows
     * "No alarms scheduled." when the prefs store is empty.
     *
     * Only starts when the app is debuggable (BuildConfig.DEBUG equivalent).
     * Replaces any previously running timer — call as many times as you like.
     * Stops automatically via {@link #stopCountdownLogger()} when all alarms are cancelled.
     */
    private void startCountdownLogger() {
        // Non-debuggable builds never start the timer, whatever enableCountdownLogger says.
        boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!isDebug) {
            return;
        }

        // Cancelling first guarantees only one timer exists, so repeated scheduleAlarm() calls do
        // not stack loggers.
        stopCountdownLogger();

        // Daemon thread, so the timer does not keep the process alive. The task runs on the
        // timer's own thread, which is also where logNextAlarmCountdown() calls
        // stopCountdownLogger().
        countdownTimer = new Timer("GaltatiaAlarmCountdown", true);
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                logNextAlarmCountdown();
            }
        }, 0, COUNTDOWN_INTERVAL_MS);
    }

    private void stopCountdownLogger() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Scans SharedPreferences for all scheduled alarms and displays a table
     * of every alarm sorted by soonest first. Does NOT filter to snoozes only.
     * Stops the timer when no alarms remain.
     */
    private void logNextAlarmCountdown() {
        SharedPreferences prefs = getPrefs();
        SharedPreferences metaPrefs = getMetaPrefs();
        java.util.Map<String, ?> all = prefs.getAll();

        if (all.isEmpty()) {
            PluginLogger.d(TAG, "⏱ No alarms scheduled.");
            // Stopping here ends the logging once the store empties, even if no cancel call ran.
            stopCountdownLogger();
            return;
        }

        long now = System.currentTimeMillis();

        // Build sorted list of (alarmId, fireAtMillis) for ALL alarms
        java.util.List<java.util.Map.Entry<String, Long>> sorted = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, ?> entry : all.entrySet()) {
            sorted.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), (Long) entry.getValue()));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            sorted.sort((a, b) -> Long.compare(a.getValue(), b.getValue()));
        }

        // Senior name shown in the SENIOR column of every row
        String seniorName = metaPrefs.getString("global::seniorName", "");
        // An empty name is shown as a dash, so the SENIOR column is never blank.
        if (seniorName.isEmpty()) {
            seniorName = "—";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        // Header rows
        sb.append("\u23f1 \u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        sb.append("\u23f1 \u2502 ETA        \u2502 FIRE AT             \u2502 TITLE                  \u2502 STATUS   \u2502 TYPE     \u2502 SENIOR\n");
        sb.append("\u23f1 \u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // Data rows — ALL alarms, soonest first
        for (java.util.Map.Entry<String, Long> e : sorted) {
            long fireAt       = e.getValue();
            long diffMs       = fireAt - now;
            // Dividing before abs() truncates toward zero. Example: diffMs = -90,500 gives 90 s,
            // shown as "-1m 30s". diffMs = 125,000 gives " 2m 05s".
            long absSec       = Math.abs(diffMs / 1000);
            long m            = absSec / 60;
            long s            = absSec % 60;
            String sign       = diffMs < 0 ? "-" : " ";
            String eta        = String.format(Locale.getDefault(), "%s%dm %02ds", sign, m, s);
            String title      = metaPrefs.getString(e.getKey() + "::title", "Unknown");
            // Only the first entry of the sorted list gets the arrow marker.
            boolean isNext    = e.getKey().equals(sorted.get(0).getKey());
            String marker     = isNext ? "→" : " ";
            boolean triggered = metaPrefs.getBoolean(e.getKey() + "::triggered", false);
            // A fired alarm shows "fired" even when its time has passed; "overdue" applies only to
            // alarms not yet triggered.
            String status     = triggered ? "fired" : (diffMs < 0 ? "overdue" : "pending");

            // Resolve frequency type from RoutineStore
            String routineId    = routineIdFromAlarmId(e.getKey());
            RoutineStore.RoutineData alarmRoutine = RoutineStore.getRoutine(context, routineId);
            // An alarm whose routine is not in RoutineStore shows "—" in the TYPE column.
            String freqType     = alarmRoutine != null ? shortFreqLabel(alarmRoutine.frequencyType) : "—";

            sb.append("⏱ ")
                    .append(String.format(Locale.getDefault(),
                            "│ %s%-9s │ %-19s │ %-22s │ %-8s │ %-8s │ %s\n",
                            marker, eta, fmt(fireAt), title, status, freqType, seniorName));
        }

        // Bottom border
        sb.append("\u23f1 \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        sb.append("⏱   ").append(sorted.size()).append(" alarm(s) scheduled");

        PluginLogger.d(TAG, sb.toString());
    }

    /**
     * Schedule a one-shot alarm.
     *
     * @param alarmId        Unique key for tracking this alarm
     * @param triggerAtMillis Unix ms timestamp when the alarm should fire
     * @param title          Notification title displayed at fire time
     * @param subtitle       Notification body/detail text
     * @param snoozeLabel    Label for the snooze action button (e.g., "5 minutes")
     * @param audioDelayMs   Milliseconds to wait before starting audio (0 = immediate)
     */
    public void scheduleAlarm(String alarmId, long triggerAtMillis,
                              String title, String subtitle, String snoozeLabel,
                              long audioDelayMs, boolean muteAudio, String alertType, String caregiverName) {
        if (alarmManager == null) {
            PluginLogger.w(TAG, "AlarmManager not available.");
            return;
        }

        PendingIntent pendingIntent = createPendingIntent(alarmId);

        // Always cancel any previous alarm with the same ID (handles reschedule cleanly)
        alarmManager.cancel(pendingIntent);

        // Schedule as an AlarmClock-type alarm; fall back to exact-while-idle if setAlarmClock fails.
        try {
            // Separate PendingIntent used as the AlarmClockInfo "show intent".
            PendingIntent showIntent = createPendingIntent(alarmId);
            AlarmManager.AlarmClockInfo clockInfo =
                    new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent);
            // If setAlarmClock throws, the exact-while-idle fallback runs. An exception from the
            // fallback is not caught, so it leaves the method before the timestamp and metadata
            // are persisted.
            alarmManager.setAlarmClock(clockInfo, pendingIntent);
        } catch (Exception e) {
            PluginLogger.w(TAG, "setAlarmClock failed, falling back: " + e.getMessage());
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }

        // Persist timestamp
        SharedPreferences prefs = getPrefs();
        // The timestamp store is the only list of alarms that boot recovery, overlap shifting,
        // prefix cancel and the countdown read.
        prefs.edit().putLong(alarmId, triggerAtMillis).apply();

        // Persist metadata for offline notification building
        SharedPreferences.Editor metaEditor = getMetaPrefs().edit();
        // title, subtitle and snoozeLabel are written only when a title is given. Rescheduling the
        // same ID with an empty title keeps whatever values an earlier call stored.
        if (title != null && !title.isEmpty()) {
            metaEditor.putString(alarmId + "::title", title);
            metaEditor.putString(alarmId + "::subtitle", subtitle != null ? subtitle : "");
            if (snoozeLabel != null && !snoozeLabel.isEmpty()) {
                metaEditor.putString(alarmId + "::snoozeLabel", snoozeLabel);
            }
        }
        // audioDelayMs and muteAudio are always overwritten, even when the title is empty.
        metaEditor.putLong(alarmId + "::audioDelayMs", audioDelayMs);
        metaEditor.putBoolean(alarmId + "::muteAudio", muteAudio);
        if (alertType != null && !alertType.isEmpty()) {
            metaEditor.putString(alarmId + "::alertType", alertType);
        }
        if (caregiverName != null && !caregiverName.isEmpty()) {
            metaEditor.putString(alarmId + "::caregiverName", caregiverName);
        }
        metaEditor.apply();

        PluginLogger.d(TAG, "Alarm scheduled: " + alarmId + " at " + fmt(triggerAtMillis) + " — " + title);

        // Start debug-only countdown logger (no-op if not enabled or disabled)
        if (enableCountdownLogger) {
            startCountdownLogger();
        }
    }

    /**
     * Persist schedule tracking metadata for an alarm (scheduleId, deviceId).
     *
     * @param alarmId          Alarm identifier used in scheduleAlarm()
     * @param scheduleId       ScheduleInstance.id
     * @param deviceId         Device owning the alarm
     */
    public void persistScheduleMetadata(String alarmId, String scheduleId, String deviceId) {
        // Passing null leaves any stored seniorProfileId unchanged, because null values are
        // skipped.
        persistScheduleMetadata(alarmId, scheduleId, deviceId, null);
    }

    /**
     * Persist schedule tracking metadata including the associated senior profile ID.
     * Empty or null values are not written.
     *
     * @param alarmId          Alarm identifier used in scheduleAlarm()
     * @param scheduleId       ScheduleInstance.id
     * @param deviceId         Device owning the alarm
     * @param seniorProfileId  Senior profile ID associated with the alert
     */
    public void persistScheduleMetadata(String alarmId, String scheduleId, String deviceId, String seniorProfileId) {
        SharedPreferences.Editor metaEditor = getMetaPrefs().edit();
        // Null or empty values are skipped, never written as "", so an earlier stored value
        // survives.
        if (scheduleId != null && !scheduleId.isEmpty()) {
            metaEditor.putString(alarmId + "::scheduleId", scheduleId);
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            metaEditor.putString(alarmId + "::deviceId", deviceId);
        }
        if (seniorProfileId != null && !seniorProfileId.isEmpty()) {
            metaEditor.putString(alarmId + "::seniorProfileId", seniorProfileId);
        }
        metaEditor.apply();
    }

    /**
     * Read the scheduled ScheduleInstance ID for an alarm.
     */
    public static String getAlarmScheduleId(Context context, String alarmId) {
        // Returns "" when no scheduleId was persisted.
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::scheduleId", "");
    }

    /**
     * Read the device ID that owns this alarm.
     */
    public static String getAlarmDeviceId(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::deviceId", "");
    }

    /**
     * Read the senior profile ID associated with this alarm.
     */
    public static String getAlarmSeniorProfileId(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::seniorProfileId", "");
    }

    /**
     * Cancel a previously scheduled alarm.
     */
    public void cancelAlarm(String alarmId) {
        if (alarmManager == null) return;

        PendingIntent pendingIntent = createPendingIntent(alarmId);
        alarmManager.cancel(pendingIntent);
        // cancel() on the PendingIntent invalidates the token, so the next getBroadcast() for this
        // ID creates a new one.
        pendingIntent.cancel();

        getPrefs().edit().remove(alarmId).apply();
        getMetaPrefs().edit()
                .remove(alarmId + "::title")
                .remove(alarmId + "::subtitle")
                .remove(alarmId + "::snoozeLabel")
                .remove(alarmId + "::audioDelayMs")
                .remove(alarmId + "::muteAudio")
                .remove(alarmId + "::alertType")
                .remove(alarmId + "::caregiverName")
                .remove(alarmId + "::maxAutoDisplays")
                .remove(alarmId + "::autoRedisplayIntervalMs")
                .remove(alarmId + "::triggered")
                .remove(alarmId + "::scheduleId")
                .remove(alarmId + "::deviceId")
                .remove(alarmId + "::seniorProfileId")
                .apply();

        PluginLogger.d(TAG, "Alarm cancelled: " + alarmId);

        // Stop countdown timer if no alarms remain
        if (getPrefs().getAll().isEmpty()) {
            stopCountdownLogger();
        }
    }

    /**
     * Cancel all alarms whose IDs start with the given prefix.
     * Also cleans up associated metadata (title, subtitle, snoozeLabel, etc.).
     *
     * @param prefix Alarm ID prefix to match (e.g., "redisplay::deviceX::")
     * @return Number of alarms cancelled
     */
    public int cancelAlarmsByPrefix(String prefix) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences metaPrefs = getMetaPrefs();
        java.util.Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        SharedPreferences.Editor metaEditor = metaPrefs.edit();
        int cancelled = 0;

        // Only IDs present in the timestamp store are matched. Meta entries with no timestamp are
        // left alone.
        for (String alarmId : all.keySet()) {
            if (alarmId.startsWith(prefix)) {
                if (alarmManager != null) {
                    PendingIntent pi = createPendingIntent(alarmId);
                    alarmManager.cancel(pi);
                    pi.cancel();
                }
                editor.remove(alarmId);
                metaEditor.remove(alarmId + "::title")
                        .remove(alarmId + "::subtitle")
                        .remove(alarmId + "::snoozeLabel")
                        .remove(alarmId + "::audioDelayMs")
                        .remove(alarmId + "::muteAudio")
                        .remove(alarmId + "::alertType")
                        .remove(alarmId + "::caregiverName")
                        .remove(alarmId + "::maxAutoDisplays")
                        .remove(alarmId + "::autoRedisplayIntervalMs")
                        .remove(alarmId + "::triggered")
                        .remove(alarmId + "::scheduleId")
                        .remove(alarmId + "::deviceId")
                        .remove(alarmId + "::seniorProfileId");
                cancelled++;
            }
        }

        // Neither editor is applied when nothing matched, so a prefix with no hits writes nothing.
        if (cancelled > 0) {
            editor.apply();
            metaEditor.apply();
            PluginLogger.d(TAG, "Cancelled " + cancelled + " alarm(s) with prefix: " + prefix);
        }
        return cancelled;
    }

    /**
     * Cancel every alarm currently tracked in SharedPreferences.
     * Clears both timestamp and metadata stores.
     */
    public void cancelAllAlarms() {
        SharedPreferences prefs     = getPrefs();
        java.util.Map<String, ?> all = prefs.getAll();

        for (String alarmId : all.keySet()) {
            if (alarmManager != null) {
                PendingIntent pi = createPendingIntent(alarmId);
                alarmManager.cancel(pi);
                pi.cancel();
            }
        }

        // The timestamps are cleared only after every PendingIntent is cancelled, because the IDs
        // come from this store.
        prefs.edit().clear().apply();

        // Preserve "global::" keys (global::seniorName, etc.); only remove
        // per-alarm meta keys.
        SharedPreferences metaPrefs = getMetaPrefs();
        SharedPreferences.Editor metaEditor = metaPrefs.edit();
        for (String key : metaPrefs.getAll().keySet()) {
            // Everything not under "global::" is removed, even meta keys whose alarm never had a
            // timestamp. global::seniorName feeds the SENIOR column of the countdown table.
            if (!key.startsWith("global::")) {
                metaEditor.remove(key);
            }
        }
        metaEditor.apply();

        PluginLogger.d(TAG, "All alarms cancelled. Count: " + all.size());
        stopCountdownLogger();
    }

    // ─── Exact Alarm Permission (Android 12+ / API 31+) ────────────────────────

    /**
     * Check if the app can schedule exact alarms.
     * On Android 12+ (API 31+), the user must explicitly grant SCHEDULE_EXACT_ALARM.
     * On older versions, exact alarms are always allowed.
     */
    public boolean hasExactAlarmPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // A missing AlarmManager reports no permission rather than throwing.
            return alarmManager != null && alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * Open the system settings page for granting exact alarm permission.
     * Only needed on Android 12+ when {@link #hasExactAlarmPermission()} returns false.
     */
    public void openExactAlarmSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            // The "package:" URI opens this app's entry directly. NEW_TASK is required when the
            // context is not an Activity. Below API 31 this method does nothing.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Reschedule all persisted alarms after device reboot.
     * Called from a BOOT_COMPLETED / LOCKED_BOOT_COMPLETED receiver.
     */
    public static void rescheduleAlarmsAfterBoot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        // Returns before touching AlarmManager when nothing was persisted.
        if (all.isEmpty()) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // now is captured once, so every entry is judged against the same instant.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String alarmId = entry.getKey();
            // The timestamp store must hold only Long values. Any other type throws
            // ClassCastException here and ends recovery for all remaining entries.
            long triggerAt = (Long) entry.getValue();

            // This must build the same intent and flags as createPendingIntent(). Otherwise
            // boot-time PendingIntents would not match the ones cancelAlarm() and the other
            // instance methods rebuild.
            Intent alarmIntent = new Intent(context, GaltatiaAlarmReceiver.class);
            alarmIntent.putExtra("alarmId", alarmId);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    stableRequestCode(alarmId),
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Cancel any existing alarm first to prevent duplicates.
            alarmManager.cancel(pendingIntent);

            // Equality with now counts as overdue and goes to the +1 second branch.
            if (triggerAt > now) {
                // Future alarm — reschedule as AlarmClock-type
                try {
                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(triggerAt, pendingIntent),
                            pendingIntent);
                } catch (Exception e) {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                }
                PluginLogger.d(TAG, "Boot recovery — re-scheduled: " + alarmId + " at " + fmt(triggerAt));
            } else {
                // Overdue alarm — fire at now + 1 second
                long fallbackTime = now + 1000L;
                try {
                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(fallbackTime, pendingIntent),
                            pendingIntent);
                } catch (Exception e) {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, fallbackTime, pendingIntent);
                }
                PluginLogger.w(TAG, "Boot recovery — missed alarm (was " + fmt(triggerAt) + "), firing now: " + alarmId);
            }
        }
    }

    /**
     * A PendingIntent is matched by request code plus the intent's component; the alarmId extra is
     * not part of the match. Rebuilding this for the same ID therefore returns the same
     * PendingIntent, and that is how cancel() finds an alarm scheduled earlier.
     * FLAG_UPDATE_CURRENT replaces the extras in place. FLAG_IMMUTABLE is required to state
     * mutability on API 31+.
     */
    private PendingIntent createPendingIntent(String alarmId) {
        Intent intent = new Intent(context, GaltatiaAlarmReceiver.class);
        intent.putExtra("alarmId", alarmId);

        int requestCode = stableRequestCode(alarmId);

        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences getMetaPrefs() {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Read the notification title stored for an alarm.
     * Returns empty string if no metadata was stored.
     */
    public static String getAlarmTitle(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::title", "");
    }

    public static String getAlarmSubtitle(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::subtitle", "");
    }

    public static String getAlarmSnoozeLabel(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::snoozeLabel", "");
    }

    public static long getAlarmAudioDelay(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getLong(alarmId + "::audioDelayMs", 0);
    }

    /**
     * Get the alert type for a given alarm ID.
     * @param context Android context
     * @param alarmId Alarm identifier
     * @return the stored alert type, or 'routine' if none was stored
     */
    public static String getAlarmAlertType(Context context, String alarmId) {
        // Alarms scheduled without an alertType read back as "routine".
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::alertType", "routine");
    }

    /** Get the caregiver name stored for an alarm. */
    public static String getAlarmCaregiverName(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(alarmId + "::caregiverName", "");
    }

    /**
     * Get whether the audio should be muted for this alarm. */
    public static boolean getAlarmMuteAudio(Context context, String alarmId) {
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getBoolean(alarmId + "::muteAudio", false);
    }

    /** Max auto-displays for this alarm. Default 3. */
    public static int getAlarmMaxAutoDisplays(Context context, String alarmId) {
        // Falls back to 3 when the key is absent.
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getInt(alarmId + "::maxAutoDisplays", 3);
    }
    /** Auto-redisplay interval in ms for this alarm. Default 60000 (1 minute). */
    public static long getAlarmAutoRedisplayIntervalMs(Context context, String alarmId) {
        // The default is 1 * 60 * 1000 = 60,000 ms.
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getLong(alarmId + "::autoRedisplayIntervalMs", 1 * 60 * 1000L);
    }

    // ─── Overlap Shifting ──────────────────────────────────────────────────────

    /**
     * Shift all alarms that fall within the given time range to start at
     * {@code rangeEnd}, staggered by {@link #SHIFT_STAGGER_MS} each.
     * Delegates to {@link #shiftOverlappingAlarms(String, long, long, int)}
     * with offset = 0.
     *
     * @param excludeRoutineId routineId to skip (the one being placed)
     * @param rangeStart       inclusive start of overlap window
     * @param rangeEnd         exclusive end of overlap window; shifted alarms land here
     * @return number of alarms that were moved
     */
    public int shiftOverlappingAlarms(String excludeRoutineId, long rangeStart, long rangeEnd) {
        return shiftOverlappingAlarms(excludeRoutineId, rangeStart, rangeEnd, 0);
    }

    /**
     * Shift all alarms that fall within the given time range to start at
     * {@code rangeEnd + stagger}, staggered by {@link #SHIFT_STAGGER_MS} each.
     * A full reschedule is used (cancel + setAlarmClock).
     * <p>
     * {@code indexOffset} shifts the starting position in the chain:
     * <ul>
     *   <li>offset=0  → first shifted alarm gets {@code rangeEnd + 0}</li>
     *   <li>offset=1  → first shifted alarm gets {@code rangeEnd + 5000ms}</li>
     *   <li>offset=2  → first shifted alarm gets {@code rangeEnd + 10000ms}</li>
     * </ul>
     *
     * @param excludeRoutineId routineId to skip (the one being placed)
     * @param rangeStart       inclusive start of overlap window
     * @param rangeEnd         exclusive end of overlap window; shifted alarms land here
     * @param indexOffset      number of stagger slots to skip (0, 1, 2, ...)
     * @return number of alarms that were moved
     */
    public int shiftOverlappingAlarms(
            String excludeRoutineId, long rangeStart, long rangeEnd, int indexOffset) {
        SharedPreferences prefs = getPrefs();
        Map<String, ?> all = prefs.getAll();
        List<Map.Entry<String, Long>> overlapping = new ArrayList<>();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String alarmId = entry.getKey();
            long triggerAt = (Long) entry.getValue();

            // The exclusion compares routine IDs, not alarm IDs. Every alarm of the excluded
            // routine stays put, whatever its prefix (snooze, redisplay, ...).
            if (routineIdFromAlarmId(alarmId).equals(excludeRoutineId)) continue;
            // The window is half-open, [rangeStart, rangeEnd). An alarm set exactly at rangeEnd
            // stays where it is.
            if (triggerAt < rangeStart || triggerAt >= rangeEnd) continue;

            overlapping.add(new java.util.AbstractMap.SimpleEntry<>(alarmId, triggerAt));
        }

        // With no alarm in the window, nothing is cancelled or written.
        if (overlapping.isEmpty()) return 0;

        // Sort by original trigger time so we preserve relative order
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            overlapping.sort((a, b) -> Long.compare(a.getValue(), b.getValue()));
        }

        int shifted = 0;
        for (int i = 0; i < overlapping.size(); i++) {
            String alarmId = overlapping.get(i).getKey();
            // Example: rangeEnd = 1,000,000 and indexOffset = 1 give 1,005,000 for the first alarm
            // and 1,010,000 for the second. (i + indexOffset) is promoted to long by
            // SHIFT_STAGGER_MS, so the product does not overflow int.
            long newTriggerAt = rangeEnd + (i + indexOffset) * SHIFT_STAGGER_MS;

            // Cancel old PendingIntent
            PendingIntent oldPi = createPendingIntent(alarmId);
            if (alarmManager != null) {
                alarmManager.cancel(oldPi);
                oldPi.cancel();
            }

            // Reschedule via setAlarmClock
            PendingIntent newPi = createPendingIntent(alarmId);
            try {
                PendingIntent showIntent = createPendingIntent(alarmId);
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(newTriggerAt, showIntent), newPi);
            } catch (Exception e) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, newTriggerAt, newPi);
            }

            // Persist the new timestamp
            prefs.edit().putLong(alarmId, newTriggerAt).apply();

            PluginLogger.d(TAG, "Overlap shift: " + alarmId + " moved from "
                    + fmt(overlapping.get(i).getValue()) + " → " + fmt(newTriggerAt));
            shifted++;
        }

        if (shifted > 0) {
            PluginLogger.d(TAG, "Shifted " + shifted + " overlapping alarm(s) to after " + fmt(rangeEnd));
        }
        return shifted;
    }

    // ─── Routine ID Extraction ─────────────────────────────────────────────────

    /**
     * Known alarm ID prefixes. Each has the format "prefix::routineId".
     */
    private static final String[] KNOWN_PREFIXES = {
        "snooze", "redisplay", "device-alert",
        "fallback",
        "standalone",
        "note-alarm",
        "note-fcm"
    };

    /**
     * Extract the routineId from an alarm ID.
     * The ID is split on "::"; if the first segment is a known prefix, the
     * second segment is returned, otherwise the first segment.
     * <p>
     * Examples:
     * <ul>
     *   <li>{@code "snooze::abc-123"}                 → {@code "abc-123"}</li>
     *   <li>{@code "redisplay::abc-123::device-1"}    → {@code "abc-123"}</li>
     *   <li>{@code "device-alert::abc-123::miband-1"} → {@code "abc-123"}</li>
     *   <li>{@code "note-alarm::med::Vitamin C"}      → {@code "med"}</li>
     *   <li>{@code "abc-123"}                          → {@code "abc-123"}</li>
     * </ul>
     *
     * @param alarmId Alarm ID, possibly with a known prefix
     * @return The extracted routineId
     */
    public static String routineIdFromAlarmId(String alarmId) {
        // Null or empty IDs map to "", which never equals a real routine ID.
        if (alarmId == null || alarmId.isEmpty()) return "";
        // split() takes a regex, and "::" has no special characters. Trailing empty segments are
        // dropped, so "snooze::" yields ["snooze"] and returns "snooze". Segments after the second
        // are ignored.
        String[] parts = alarmId.split("::");
        if (parts.length > 1) {
            // Check each known prefix
            for (String prefix : KNOWN_PREFIXES) {
                if (parts[0].equals(prefix)) {
                    return parts[1];
                }
            }
        }
        // No known prefix — the first segment is the routineId
        return parts[0];
    }

    // ─── Stale Alarm Safety Net ─────────────────────────────────────────────────

    /**
     * Ensure every active routine has at least one pending alarm in
     * {@link #PREFS_NAME}. For any orphaned routine (active in RoutineStore but
     * no matching alarm found), compute its next trigger and create a standalone
     * alarm entry so the receiver can deliver the alert.
     *
     * @param context Android context
     */
    public static void ensureAllRoutinesHaveAlarms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allAlarms = prefs.getAll();

        // Build set of routineIds that already have an alarm (any prefix — use for dedup)
        java.util.Set<String> routinesWithAlarms = new java.util.HashSet<>();
        for (String alarmId : allAlarms.keySet()) {
            // Strip any known prefix to get the routineId
            routinesWithAlarms.add(routineIdFromAlarmId(alarmId));
        }

        // Get ALL active routines
        List<RoutineStore.RoutineData> allRoutines = RoutineStore.getAllActiveRoutines(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without AlarmManager, orphaned routines get neither an alarm nor a persisted entry.
        if (am == null) return;

        for (RoutineStore.RoutineData routine : allRoutines) {
            // Skip if an alarm already exists for this routine (any prefix)
            if (routinesWithAlarms.contains(routine.id)) continue;

            // Compute next trigger
            long nextTriggerMs = NextTimeComputer.computeNextTriggerMs(routine);
            // A non-positive result means the routine has no next occurrence, so no alarm is
            // created.
            if (nextTriggerMs <= 0) continue;

            // Create standalone alarm directly
            String alarmId = routine.id; // plain routineId, no prefix
            // Mirrors createPendingIntent() so that cancelAlarm() on the instance side can later
            // match this PendingIntent.
            Intent intent = new Intent(context, GaltatiaAlarmReceiver.class);
            intent.putExtra("alarmId", alarmId);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                stableRequestCode(alarmId),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Cancel any stale pending intent first (idempotent)
            am.cancel(pendingIntent);

            try {
                am.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(nextTriggerMs, pendingIntent),
                    pendingIntent
                );
            } catch (Exception e) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerMs, pendingIntent);
            }

            // Persist for the receiver (alarmId + metadata)
            prefs.edit().putLong(alarmId, nextTriggerMs).apply();
            // Only notification fields are written here. scheduleId, deviceId and seniorProfileId
            // stay unset, and their getters return "".
            context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE).edit()
                .putString(alarmId + "::title",       routine.title)
                .putString(alarmId + "::subtitle",    routine.subtitle)
                .putString(alarmId + "::snoozeLabel", RoutineStore.getSnoozeLabel(context))
                .putLong(alarmId   + "::audioDelayMs", 0)
                .putBoolean(alarmId + "::muteAudio",  routine.muteAudio)
                .putString(alarmId + "::alertType",   "routine")
                .apply();

            PluginLogger.d(TAG,
                    "Boot recovery — standalone alarm for orphaned routine: " + routine.id
                    + " at " + fmt(nextTriggerMs));
        }
    }

    // ─── Shared Helpers ──────────────────────────────────────────────────────────

    /** Convert frequency type to a short label for the ETA table. */
    private static String shortFreqLabel(String freqType) {
        if (freqType == null) return "—";
        switch (freqType) {
            case "one-time-only":   return "once";
            case "every-day":       return "daily";
            case "every-x-days":    return "x-days";
            case "every-x-hours":   return "x-hours";
            case "select-days":     return "days";
            case "specific-dates":  return "dates";
            // Unknown types are cut to 8 chars to fit the TYPE column, e.g. "biweekly-x" becomes
            // "biweekly". Shorter ones pass through unchanged.
            default:                return freqType.length() > 8 ? freqType.substring(0, 8) : freqType;
        }
    }

    // ─── Utility ───────────────────────────────────────────────────────────────

    private static String fmt(long epochMs) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and fmt() also
        // runs on the countdown timer thread. The output uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(epochMs));
    }

    // ─── Stable Request Code Generation ──────────────────────────────────────

    /**
     * Deterministic 32-bit hash that produces a stable, collision-unlikely
     * request code from an alarm ID string. Must be stable across process
     * restarts.
     */
    public static int stableRequestCode(String alarmId) {
        // FNV-1a over the UTF-16 chars of the ID. The int multiply is meant to wrap around, since
        // Java int arithmetic overflows silently. The result must never change for a given ID.
        // Alarms scheduled earlier, including those re-armed after boot, are found again only by
        // rebuilding a PendingIntent with the same request code.
        int hash = 0x811C9DC5; // FNV-1a 32-bit offset basis
        for (int i = 0; i < alarmId.length(); i++) {
            hash ^= alarmId.charAt(i);
            hash *= 0x01000193; // FNV-1a 32-bit prime
        }
        // Clearing the sign bit keeps the request code in 0..Integer.MAX_VALUE, so it is never
        // negative.
        return hash & Integer.MAX_VALUE;
    }
}
