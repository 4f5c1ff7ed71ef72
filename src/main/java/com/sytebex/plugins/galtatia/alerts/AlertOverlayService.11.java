package com.sytebex.plugins.galtatia.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * AlertOverlayService
 *
 * Foreground service that hosts the full-screen alert overlay.
 * Alerts arriving while one is visible are queued and shown one after another;
 * the service stops itself once the queue is empty.
 */
public class AlertOverlayService extends Service {

    // ── State machine ─────────────────────────────────────────────────────────
    private static final LinkedList<Intent> pendingAlerts = new LinkedList<>();

    // ── Per-slot state ────────────────────────────────────────────────────────
    static class SlotData {
        View cardView;
        String alarmId;
        String subtitle;
        String alertType;
        String title;
        int notificationId;
        CountDownTimer countdownTimer;
        Runnable autoDismissRunnable;
        String snoozeLabel;
        long snoozeTargetMs;
        int slotIndex;
        boolean isDismissing;
        CountDownTimer deviceCountdown;
        ListenerRegistration scheduleListener;
        int btnTakenId;
        int btnSnoozeId;
        int btnSkipId;
        String scheduleId;
        String seniorProfileId;
        String noteText;
        String caregiverPhotoUrl;
        String caregiverName;
        String caregiverTitle;
        String caregiverNotes;
    }

    /**
     * This flag is static, so it is shared by every instance of the service in the process. It is
     * volatile because it can be read from more than one thread.
     */
    private static volatile boolean isShowing;

    // ── Service state ─────────────────────────────────────────────────────────
    private Handler autoDismissHandler;
    private Runnable autoDismissRunnable;
    private String currentAlarmId;
    private String currentAlertType;
    private int currentNotificationId = 9001;
    private String cachedPkg;


    private boolean notificationChannelCreated = false;

    // ── Snooze anchor ─────────────────────────────────────────────────────────
    private long snoozeTargetMs = 0L;

    // ── Cached prefs ──────────────────────────────────────────────────────────
    private SharedPreferences cachedMetaPrefs;

    // =========================================================================
    // SELF-CHAIN HELPER
    // =========================================================================

    /**
     * Automatically schedules the follow-up alarm for the current routine:
     *  - If alertAction == "snoozed": a snooze alarm after the configured
     *    snooze duration.
     *  - Otherwise: the next regular routine alarm based on the repeat
     *    pattern; does nothing if the routine is inactive or has no upcoming
     *    occurrence.
     *
     * All errors are caught and logged — failure here must never block dismiss.
     */
    private void selfChainNextAlarm(String alertAction, String scheduleId, String deviceId,
                                    int maxAutoDisplays, long autoRedisplayIntervalMs) {
        // With no current alarm there is no routine to chain from, so nothing is scheduled.
        if (currentAlarmId == null) return;
        
        String routineId = Alarm.routineIdFromAlarmId(currentAlarmId);
        // An empty routine id, or the note marker, means there is no routine to follow up, so no
        // follow-up alarm is scheduled.
        if (routineId.isEmpty() || "__note__".equals(routineId)) return;

        try {
            Alarm alarm = new Alarm(this);

            if ("snoozed".equals(alertAction)) {
                long snoozeMs = RoutineStore.getSnoozeDuration(this);
                long sTarget = NextTimeComputer.computeSnoozeTriggerMs(snoozeMs);
                // The snooze target is kept on the service as well as being passed to the alarm.
                this.snoozeTargetMs = sTarget;
                
                String routineTitle = "";
                String routineSubtitle = "";
                boolean muteAudio = false;
                RoutineStore.RoutineData rd = RoutineStore.getRoutine(this, routineId);
                if (rd != null) {
                    routineTitle = rd.title;
                    routineSubtitle = rd.subtitle;
                    muteAudio = rd.muteAudio;
                } else {
                    // If the routine is no longer stored, the snooze alarm still fires, using a
                    // fallback title picked from the routine's type code.
                    routineTitle = TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
                }
                String snoozeLabel = RoutineStore.getSnoozeLabel(this);
                
                alarm.scheduleAlarm(
                    routineId,
                    sTarget,
                    routineTitle,
                    routineSubtitle,
                    snoozeLabel,
                    0L,
                    muteAudio,
                    "routine",
                    ""
                );
                
                // Persist scheduleId for the snooze alarm.
                if (scheduleId != null && !scheduleId.isEmpty()) {
                    // Schedule metadata is written only when a non-empty scheduleId was passed in.
                    alarm.persistScheduleMetadata(routineId, scheduleId, deviceId);
                }
                
                // Preserve maxAutoDisplays for the snooze chain
                SharedPreferences.Editor metaEdit = cachedMetaPrefs.edit();
                // The key format must match the one written in handleAutoRetryOrTimeout. A snoozed
                // alert then keeps the same redisplay limit and interval as the alert that was
                // snoozed.
                metaEdit.putInt(routineId + "::maxAutoDisplays", maxAutoDisplays);
                metaEdit.putLong(routineId + "::autoRedisplayIntervalMs", autoRedisplayIntervalMs);
                metaEdit.apply();
                
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Self-chain: snooze alarm scheduled: " + routineId);

            } else { // any action that isn't snooze
                RoutineStore.RoutineData rd = RoutineStore.getRoutine(this, routineId);
                // A routine that is missing or inactive ends the chain here. No further alarm is
                // scheduled for it.
                if (rd == null || !rd.isActive) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                            "Self-chain: routine not found or inactive: " + routineId);
                    return;
                }
                long nextMs = NextTimeComputer.computeNextTriggerMs(rd);
                // A result of 0 or less means the repeat pattern has no upcoming time.
                if (nextMs <= 0L) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                            "Self-chain: no future occurrence for: " + routineId);
                    return;
                }
                String snoozeLabel = RoutineStore.getSnoozeLabel(this);
                alarm.scheduleAlarm(
                    routineId,
                    nextMs,
                    rd.title,
                    rd.subtitle,
                    snoozeLabel,
                    0L,
                    rd.muteAudio,
                    "routine",
                    ""
                );
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Self-chain: next alarm scheduled: " + routineId);
            }

        } catch (Exception e) {
            // If an exception is thrown after scheduleAlarm has run, the alarm stays scheduled.
            // Only the later steps are skipped.
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Self-chain failed (non-blocking)", e);
        }
    }

    // =========================================================================
    // FIRESTORE RESPONSE WRITER
    // =========================================================================

    /**
     * Write the user's response to Firestore using the provided alertAction.
     *
     * All errors are caught and logged — Firestore failure must never block the
     * local dismiss + audio stop path.
     */
    private void writeResponseToFirestore(String alertAction) {
        // With no current alarm, no response is written.
        if (currentAlarmId == null) return;

        String scheduleId = Alarm.routineIdFromAlarmId(currentAlarmId);
        String seniorProfileId = Alarm.getAlarmScheduleId(this, currentAlarmId);

        try {
            // init runs on every write. Any failure in getInstance, init or the write itself ends
            // up in the catch below.
            FirestoreWriter fw = FirestoreWriter.getInstance();
            fw.init(this);
            fw.writeUserResponse(this, seniorProfileId, scheduleId, alertAction, currentAlarmId);
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "Firestore write init failed (non-blocking)", e);
        }
    }

    private void scheduleAutoDismiss() {
        // Any earlier timer is cancelled first, so at most one auto-dismiss runnable is pending at
        // a time.
        cancelAutoDismiss();
        autoDismissRunnable = () -> {
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "Auto-dismiss after " + 3 * 60 * 1000L + "ms — checking retry cycle");
            handleAutoRetryOrTimeout();
        };
        // 3 * 60 * 1000 = 180000 ms, which is the 180 s timeout described for
        // handleAutoRetryOrTimeout.
        autoDismissHandler.postDelayed(autoDismissRunnable, 3 * 60 * 1000L);
    }

    /**
     * Called when the 180 s auto-dismiss timer fires (user did not respond).
     *
     * Logic:
     *  - If count < maxAutoDisplays: increment count in galtatia_retry_state,
     *    cancel the current auto-dismiss timer, clear isShowing, and schedule
     *    a fresh alarm that re-shows the overlay after autoRedisplayIntervalMs.
     *    No terminal timeout yet.
     *  - If count >= maxAutoDisplays: clear retry state and dismiss with
     *    "timeout".
     *
     * The key for retry state uses scheduleId (extracted via Alarm.getAlarmScheduleId)
     * when available, falling back to alarmId otherwise.
     */
    private void handleAutoRetryOrTimeout() {
        if (currentAlarmId == null) {
            // With no current alarm there is nothing to key retry state on, so this ends as a
            // terminal timeout. No count is stored and no re-show is scheduled.
            dismiss("timeout");
            return;
        }

        String scheduleId = Alarm.getAlarmScheduleId(this, currentAlarmId);
        String routineId  = Alarm.routineIdFromAlarmId(currentAlarmId);

        // For note alerts (routineId == "__note__"), always terminal timeout — no retry
        if ("__note__".equals(routineId) || "note".equals(currentAlertType)) {
            // Note alerts never redisplay. The first timeout ends them, whatever maxAutoDisplays
            // holds.
            dismiss("timeout");
            return;
        }

        int maxAutoDisplays          = Alarm.getAlarmMaxAutoDisplays(this, currentAlarmId);
        long autoRedisplayIntervalMs = Alarm.getAlarmAutoRedisplayIntervalMs(this, currentAlarmId);

        // Retry state is keyed by scheduleId when available, else by alarmId
        String retryKey = (scheduleId != null && !scheduleId.isEmpty())
                ? scheduleId : currentAlarmId;

        SharedPreferences retryPrefs = getSharedPreferences(
                "galtatia_retry_state", MODE_PRIVATE);
        // Number of redisplays already scheduled under this key. It is 0 when nothing is stored,
        // which happens on the first timeout and after a terminal timeout has removed the key.
        int count = retryPrefs.getInt(retryKey, 0);

        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "Auto-retry check: count=" + count + "/" + maxAutoDisplays
                + " scheduleId=" + scheduleId + " interval=" + autoRedisplayIntervalMs + "ms");

        // With maxAutoDisplays = 3, counts 0, 1 and 2 each schedule a redisplay, so the alert is
        // shown four times in all. The fourth timeout, at count 3, is terminal. A maxAutoDisplays
        // of 0 or less makes the first timeout terminal.
        if (count < maxAutoDisplays) {
            // ── Auto-retry ────────────────────────────────────────────────────
            // Increment redisplay count in SharedPreferences
            retryPrefs.edit().putInt(retryKey, count + 1).apply();

            // Clear the showing flag, then cancel timer, then stop audio
            isShowing = false;
            // The showing flag is cleared first, then the pending timer is cancelled, then audio
            // stops. After this nothing from the old display can fire while the overlay animates
            // out.
            cancelAutoDismiss();
            AudioSpooler.getInstance().stop();

            // Tell LockActivity to finish during the retry gap.
            Intent black = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
            black.setPackage(cachedPkg);
            sendBroadcast(black);

            // Schedule a fresh alarm for re-show
            long retryAt = System.currentTimeMillis() + autoRedisplayIntervalMs;
            Alarm retryAlarm = new Alarm(this);
            String retryTitle = "";
            String retrySubtitle = "";
            boolean retryMute = false;
            RoutineStore.RoutineData retryRd = RoutineStore.getRoutine(this, routineId);
            if (retryRd != null) {
                retryTitle = retryRd.title;
                retrySubtitle = retryRd.subtitle;
                retryMute = retryRd.muteAudio;
            } else {
                retryTitle = TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
            }
            String retrySnoozeLabel = RoutineStore.getSnoozeLabel(this);
            
            // The re-show is scheduled as an ordinary "routine" alarm. Its text comes from the
            // stored routine, or from the type-based fallback title if the routine is no longer
            // stored.
            retryAlarm.scheduleAlarm(
                routineId,
                retryAt,
                retryTitle,
                retrySubtitle,
                retrySnoozeLabel,
                0L,
                retryMute,
                "routine",
                ""
            );
            // Shift any overlapping scheduled occurrences out of the retry gap.
            int shifted = retryAlarm.shiftOverlappingAlarms(routineId, System.currentTimeMillis(), retryAt);
            if (shifted > 0) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Auto-retry: shifted " + shifted + " overlapping alarm(s) during redisplay");
            }
            // Persist scheduleId for the re-scheduled alarm
            if (scheduleId != null && !scheduleId.isEmpty()) {
                String deviceId = Alarm.getAlarmDeviceId(this, currentAlarmId);
                // The device id is read from the current alarm, so the re-scheduled alarm carries
                // the same schedule and device metadata.
                retryAlarm.persistScheduleMetadata(routineId, scheduleId, deviceId);
            }
            // Restore cascade config for the re-scheduled alarm
            SharedPreferences.Editor metaEdit = cachedMetaPrefs.edit();
            // These keys must use the same "routineId::" format as the snooze path in
            // selfChainNextAlarm, so both paths hand the cascade settings to the next alarm for
            // the routine.
            metaEdit.putInt(routineId + "::maxAutoDisplays",        maxAutoDisplays);
            metaEdit.putLong(routineId + "::autoRedisplayIntervalMs", autoRedisplayIntervalMs);
            metaEdit.apply();

            // Write autoDisplayCount to Firestore (non-blocking).
            try {
                FirestoreWriter fw = FirestoreWriter.getInstance();
                fw.init(this);
                fw.updateAutoDisplayCount(this, scheduleId, count + 1);
            } catch (Exception fwEx) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Auto-retry: Firestore count update failed (non-blocking): " + fwEx.getMessage());
            }

            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Auto-retry: redisplay scheduled at "
                    + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(retryAt))
                    + " (retry " + (count + 1) + "/" + maxAutoDisplays + ")");

            // Defer broadcast + stopSelf() until the animation completes
            final int retryCount = count;
            final int maxDisplays = maxAutoDisplays;
            animateOutAndRemove(() -> {
                // Cancel notification for this retry cycle
                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // This reads currentNotificationId when the animation callback runs, not when the
                // retry began.
                if (nm != null) nm.cancel(currentNotificationId);

                // retryCount is count + 1. This matches the value just persisted in
                // galtatia_retry_state and the value sent to Firestore.
                Intent broadcastIntent = new Intent("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED");
                broadcastIntent.putExtra("alarmId", currentAlarmId);
                broadcastIntent.putExtra("dismissed", true);
                broadcastIntent.putExtra("alertAction", "auto-retry");
                broadcastIntent.putExtra("retryCount", retryCount + 1);
                broadcastIntent.putExtra("maxAutoDisplays", maxDisplays);
                broadcastIntent.setPackage(cachedPkg);
                sendBroadcast(broadcastIntent);

                // Process queued alerts
                if (!pendingAlerts.isEmpty()) {
                    Intent nextIntent = pendingAlerts.poll();
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                            "Showing next queued alert after auto-retry in 1000ms (remaining: " + pendingAlerts.size() + ")");
                    // The next queued alert appears 1000 ms after the current card is removed. The
                    // service stays running until that alert is handled.
                    autoDismissHandler.postDelayed(() -> showAlert(nextIntent), 1000);
                } else {
                    // The service stops only when no alert is waiting in the queue.
                    stopSelf();
                }
            });

        } else {
            // ── Max retries reached → terminal timeout ────────────────────────
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "Auto-retry: max displays reached (" + maxAutoDisplays
                    + ") — terminal timeout");
            // Clean up retry state
            retryPrefs.edit().remove(retryKey).apply();
            // Terminal timeout via existing dismiss path
            dismiss("timeout");
        }
    }

    private void cancelAutoDismiss() {
        if (autoDismissRunnable != null) {
            autoDismissHandler.removeCallbacks(autoDismissRunnable);
            // Setting this to null makes repeated cancels no-ops and marks that no timer is
            // pending.
            autoDismissRunnable = null;
        }
    }

    // =========================================================================
    // TTS — buildSpeechText
    // =========================================================================

    /**
     * Builds a TTS-safe speech string by joining title + subtitle with ". ".
     * Null-safe: falls back gracefully when either field is null or empty.
     * Examples:
     *   buildSpeechText("Medication Time", "Lisinopril 10 mg")
     *     → "Medication Time. Lisinopril 10 mg"
     *   buildSpeechText("Medication Time", null)
     *     → "Medication Time"
     *   buildSpeechText(null, "Lisinopril")
     *     → "Lisinopril"
     */
    private String buildSpeechText(String title, String subtitle) {
        // If both fields are null or empty, the result is "". The ". " separator is added only
        // when both parts are present.
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            sb.append(title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            if (sb.length() > 0) sb.append(". ");
            sb.append(subtitle);
        }
        return sb.toString();
    }

    // =========================================================================
    // TTS — resolveLocale
    // =========================================================================

    /**
     * Parses a BCP-47 language tag into a {@link Locale} for TTS use.
     * Uses {@link Locale#forLanguageTag} for standards-compliant parsing.
     * Falls back to {@link Locale#getDefault()} if the tag is null, empty, or
     * unparseable.
     *
     * @param languageTag BCP-47 tag e.g. "en-US", "zu", "af"
     * @return Resolved Locale, never null
     */
    private Locale resolveLocale(String languageTag) {
        if (languageTag == null || languageTag.isEmpty()) {
            return Locale.getDefault();
        }
        try {
            // forLanguageTag does not throw on an ill-formed tag. It returns a locale built from
            // whatever part of the tag is well-formed, so such input does not fall back to the
            // default here.
            Locale locale = Locale.forLanguageTag(languageTag);
            return locale;
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    // =========================================================================
    // Foreground service notification (silent — overlay is the alert)
    // =========================================================================

    /**
     * Builds a silent persistent notification registered in the notification
     * centre for the foreground service. It produces no sound, vibration, or
     * heads-up popup. The full-screen overlay is the user-facing alert signal.
     *
     * Channel importance is IMPORTANCE_LOW (2) so it never peeks on screen.
     * setSilent(true) ensures sound/vibration are suppressed on all API levels.
     * Tapping the notification brings the overlay back if the user navigated away.
     */
    private Notification buildSilentNotification(String subtitle, String alertType) {
        // Android fixes a channel's importance and sound once the channel exists on the device.
        // Changing those settings needs a new channel id.
        final String CHANNEL_ID = "alert_overlay_channel_v1";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !notificationChannelCreated) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Alert Overlay",
                    NotificationManager.IMPORTANCE_LOW   // visible in tray, no heads-up
            );
            channel.setDescription("Shows when an alert overlay is active");
            channel.setSound(null, null);            // no sound from the channel itself
            channel.enableVibration(false);
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
            // This flag belongs to one instance. A new service instance creates the channel again,
            // and Android treats that as an update of the existing channel.
            notificationChannelCreated = true;
        }

        // Tap → re-show overlay (if user navigated away and came back)
        Intent reshowIntent = new Intent(this, AlertOverlayService.class);
        reshowIntent.setAction("com.sytebex.plugins.galtatia.alerts.RESHOW_OVERLAY");
        // Request code 0 with FLAG_UPDATE_CURRENT means every alert reuses one PendingIntent.
        // FLAG_IMMUTABLE is required for apps targeting API 31 or later.
        PendingIntent reshowPi = PendingIntent.getForegroundService(
                this, 0, reshowIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String note;
        if ("note".equals(alertType)) {
            note = "You have a note alert. Tap to show.";
        } else {
            note = "Medication reminder active. Tap to show.";
        }

        // Ongoing means the user cannot swipe this notification away while the foreground service
        // runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(subtitle)
                .setContentText(note)
                .setContentIntent(reshowPi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)                     // ← no sound or vibration
                .setOngoing(true)                    // ← cannot be swiped away
                .setAutoCancel(false)
                .build();
    }

    // =========================================================================
    // Type-aware alert button label resolver
    // =========================================================================

    /**
     * Returns the three dismiss-button labels for the given alertType.
     * Index 0 = Taken, Index 1 = Snooze, Index 2 = Skip.
     * Falls back to generic medication labels for unknown or null alertType.
     *
     * @param alertType    e.g. doctor-appointment, safety-check-in, or "" / null
     * @param snoozeLabel  formatted snooze string e.g. "5 min" — may be null
     */
    private String[] getTypeAwareLabels(String alertType, String snoozeLabel) {
        // A switch on a null String throws NullPointerException, so null is mapped to "" and gets
        // the default labels.
        if (alertType == null) alertType = "";
        switch (alertType) {
            case "doctor-appointment":
                return new String[]{"GOT IT",
                    snoozeLabel != null ? "REMIND ME IN " + snoozeLabel : "REMIND ME",
                    "SKIP"};
            case "safety-check-in":
                return new String[]{"I'M OK",
                    snoozeLabel != null ? "REMIND ME IN " + snoozeLabel : "REMIND ME",
                    "SKIP"};
            default:
                // all other and unknown types
                return new String[]{"I TOOK THEM",
                    snoozeLabel != null ? "REMIND ME IN " + snoozeLabel : "REMIND ME",
                    "SKIP"};
        }
    }

    // =========================================================================
    // Master Habit / Health Check emoji helpers
    // =========================================================================

    /** Returns the emoji for a given habit type id, or "" if unknown. */
    private static String getHabitEmoji(String habitId) {
        // There is no null guard here, so a null habitId throws NullPointerException. The same
        // applies to the other id and metric helpers below.
        switch (habitId) {
            case "hydration":       return "\uD83D\uDCA7"; // 💧
            case "meal":            return "\uD83C\uDF7D\uFE0F"; // 🍽️
            case "short-walk":      return "\uD83D\uDEB6"; // 🚶
            case "stretch":         return "\uD83E\uDDD8"; // 🧘
            case "morning-routine": return "\u2600\uFE0F"; // ☀️
            case "rest-sleep":      return "\uD83D\uDE34"; // 😴
            case "custom":          return "\u270F\uFE0F"; // ✏️
            default:                return "";
        }
    }

    /** Returns the emoji for a given check-in window id, or "" if unknown. */
    private static String getCheckInWindowEmoji(String windowId) {
        switch (windowId) {
            case "morning":       return "\uD83C\uDF05"; // 🌅
            case "afternoon":     return "\u2600\uFE0F"; // ☀️
            case "evening":       return "\uD83C\uDF19"; // 🌙
            case "specific-time": return "\u23F0";       // ⏰
            default:              return "";
        }
    }

    /** Returns the human-readable label for a check-in window id. */
    private static String getCheckInWindowLabel(String windowId) {
        switch (windowId) {
            case "morning":       return "Morning";
            case "afternoon":     return "Afternoon";
            case "evening":       return "Evening";
            case "specific-time": return "Specific time";
            default:              return "";
        }
    }

    /** Returns the unit string for a health threshold metric. */
    private static String getThresholdUnit(String metric) {
        switch (metric) {
            case "heart-rate-pulse":   return "bpm";
            case "blood-pressure-pulse": return "mmHg";
            case "oxygen-saturation":  return "%";
            case "body-temperature":   return "\u00B0C";
            case "blood-sugar-glucose": return "mg/dL";
            default:                   return "";
        }
    }

    /** Formats a double threshold value — strips trailing ".0" for whole numbers. */
    private static String formatThresholdValue(double val) {
        // 72.0 gives "72" and 98.6 gives "98.6". The int cast clamps whole values beyond the int
        // range to Integer.MAX_VALUE or Integer.MIN_VALUE.
        if (val == Math.floor(val)) {
            return String.valueOf((int) val);
        }
        return String.valueOf(val);
    }

    /**
     * Returning null means the service can only be started; binding to it is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

}
