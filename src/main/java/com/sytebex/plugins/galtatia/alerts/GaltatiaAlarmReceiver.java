package com.sytebex.plugins.galtatia.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.ConnectivityWatcher;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayLauncher;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GaltatiaAlarmReceiver
 *
 * BroadcastReceiver that fires when an AlarmManager alarm triggers.
 * Skips duplicate triggers of the same alarm, checks the session and
 * notification gates, acquires a WakeLock, then shows the native overlay
 * (or a full-screen notification when the overlay could not be shown).
 */
public class GaltatiaAlarmReceiver extends BroadcastReceiver {

  private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.AlarmReceiver";
  private static final String CHANNEL_ID = "routine_alarm_channel_v6";
  private static final String NOTE_CHANNEL_ID = "note_alert_channel_v8";
  private static final long WAKELOCK_TIMEOUT_MS = 30_000;

  /**
   * Saved notification ID from the last fired alarm.
   * Used by dismissNotification() to cancel the notification.
   */
  private static int lastNotificationId = 9001;

  /**
   * Tracks recently-triggered alarm IDs with timestamps.
   * If the same alarmId fires twice within DEDUP_WINDOW_MS, skip the duplicate.
   * Entries auto-expire so this map does not grow indefinitely.
   */
  private static final long DEDUP_WINDOW_MS = 2000;
  /**
   * Expiry is only checked when an entry is added, and removeEldestEntry removes at most the
   * single eldest entry per put. A stale entry can therefore stay until later alarms fire. This
   * map lives only as long as the process.
   */
  private static final Map<String, Long> recentAlarms = new LinkedHashMap<String, Long>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
      // Insertion order is kept, and re-putting a key keeps its slot, so "eldest" means first
      // inserted. The 10 000 ms age limit is longer than DEDUP_WINDOW_MS (2000 ms), so age
      // eviction never drops an entry that could still suppress a duplicate. Only the cap of 50
      // can do that.
      return size() > 50 || (System.currentTimeMillis() - eldest.getValue()) > 10_000;
    }
  };

  /**
   * Delayed audio start handler — tracks the pending Runnable so it can be cancelled
   * if dismiss fires before the delay elapses.
   */
  private static Handler audioDelayHandler = null;
  private static Runnable audioDelayRunnable = null;

  /**
   * Dismiss the alarm notification.
   */
  public static void dismissNotification(Context context) {
    // This must run before the cancel below. Otherwise a pending delayed re-post could bring the
    // notification back after it was dismissed.
    cancelPendingAudioDelay();
    NotificationManager nm = (NotificationManager)
      context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    nm.cancel(lastNotificationId);

    // Also cancel the notification ID persisted on disk. After process death the
    // static lastNotificationId resets to its initializer, so the persisted ID is
    // the one that still points at the real notification.
    SharedPreferences meta = context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
    int persistedId = meta.getInt("last_notification_id", -1);
    // Both IDs come from stableNotificationId, so they are usually equal. This check skips a
    // second cancel of the same ID.
    if (persistedId != -1 && persistedId != lastNotificationId) {
      nm.cancel(persistedId);
    }
    // The key is removed even when it was absent (-1). After this, only the static
    // lastNotificationId still refers to the last alarm.
    meta.edit().remove("last_notification_id").apply();

    PluginLogger.d(TAG, "Notification dismissed (ids=" + lastNotificationId + "," + persistedId + ").");
  }

  /**
   * Cancel a pending delayed audio start (cleanup on dismiss / destroy).
   */
  public static void cancelPendingAudioDelay() {
    if (audioDelayHandler != null) {
      // A null token removes every callback and message posted to this handler, not only
      // audioDelayRunnable.
      audioDelayHandler.removeCallbacksAndMessages(null);
      PluginLogger.d(TAG, "Pending audio delay cancelled.");
    }
    audioDelayHandler = null;
    audioDelayRunnable = null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;

    String alarmId = intent.getStringExtra("alarmId");

    if (alarmId == null || alarmId.isEmpty()) {
      PluginLogger.w(TAG, "Alarm received but no alarmId in extras.");
      return;
    }

    PluginLogger.d(TAG, "Alarm fired: " + alarmId);

    // ── Dedup — runtime check ─────────────────────────────────────────────────
    // If the same alarmId fired within DEDUP_WINDOW_MS, skip this duplicate.
    synchronized (recentAlarms) {
      // onReceive can run for several alarms, and recentAlarms is static, so the check and the put
      // happen under one lock. That way two triggers of the same ID cannot both pass.
      Long lastTriggered = recentAlarms.get(alarmId);
      long now = System.currentTimeMillis();
      if (lastTriggered != null && (now - lastTriggered) < DEDUP_WINDOW_MS) {
        PluginLogger.d(TAG, "Alarm dedup — skipping duplicate within " + DEDUP_WINDOW_MS + "ms: " + alarmId);
        return;
      }
      recentAlarms.put(alarmId, now);
    }

    // ── Mark as triggered ──────────────────────────────────────────────────
    SharedPreferences prefs = context.getSharedPreferences(
      "galtatia_alarms_meta", Context.MODE_PRIVATE
    );
    // This is written before any gate, so an alarm suppressed by the checks below is still marked
    // triggered.
    prefs.edit().putBoolean(alarmId + "::triggered", true).apply();

    // ── Check session state ──────────────────────────────────────────────────
    // Gate order:
    //   1. Explicit logout (TV exception)
    //   2. No active session (with self-heal fallback)
    //   3. Caregiver mode (note alerts pass through)
    //   4. Notifications disabled
    //   5. Global silent-monitor toggle

    boolean hasSession    = prefs.getBoolean("global::hasActiveSession", false);
    // Gates run in this order and return early. The WakeLock is acquired only after all of them
    // pass, so none of these returns has to release it.
    boolean explicitLogout = prefs.getBoolean("global::explicitLogout", false);

    // Check 1 — Explicit logout: only blocked on phone/tablet.
    // TV is exempt from Check 1.
    if (explicitLogout && !isTvDevice(context)) {
      PluginLogger.d(TAG, "Explicit logout — skipping alarm: " + alarmId);
      return;
    }

    // Check 2 — No active session
    // Self-heal: if the alarm record carries a scheduleId or a senior profile ID is
    // stored, restore the session flag so this alarm still fires.
    if (!hasSession) {
      String schedId = Alarm.getAlarmScheduleId(context, alarmId);
      String seniorInPrefs = com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler.getSeniorProfileId(context);
      // The senior ID default is "", so the isEmpty() call cannot hit null. Either source is
      // enough to treat the session as active.
      if ((schedId != null && !schedId.isEmpty()) || !seniorInPrefs.isEmpty()) {
        // The restored flag is persisted, so later alarms pass check 2 without repeating the
        // fallback.
        prefs.edit().putBoolean("global::hasActiveSession", true).apply();
        PluginLogger.d(TAG,
          "Self-heal: restored hasactivesession from alarm metadata (scheduleid=" + schedId + ")");
        // Fall through — alarm fires with restored session
        hasSession = true;
      }
    }

    if (!hasSession) {
      PluginLogger.d(TAG, "No active session — skipping alarm: " + alarmId);
      return;
    }

    // Check 3 — Caregiver mode: routine alarms are blocked; note alerts pass through.
    String alarmAlertType = Alarm.getAlarmAlertType(context, alarmId);
    boolean isCaregiverMode = prefs.getBoolean("global::isCaregiverMode", false);
    // A null or unknown alert type counts as routine and is blocked here.
    if (isCaregiverMode && !"note".equals(alarmAlertType)) {
      PluginLogger.d(TAG, "Caregiver mode — skipping routine alarm: " + alarmId);
      return;
    }

    // A missing key defaults to enabled. Only an explicit false suppresses the alarm.
    boolean notificationsEnabled = prefs.getBoolean("global::appNotificationEnabled", true);
    if (!notificationsEnabled) {
      PluginLogger.d(TAG, "Notifications disabled — suppressing alarm: " + alarmId);
      return;
    }

    boolean silentMonitorMode = prefs.getBoolean("global::isSilentMonitor", false);
    if (silentMonitorMode) {
      PluginLogger.d(TAG, "Silent monitor mode — suppressing alarm: " + alarmId);
      return;
    }

    // ── Acquire WakeLock ──────────────────────────────────────────────────────
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = null;
    if (pm != null) {
      wakeLock = pm.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "galtatia:alarm_wakelock"
      );
      // The timeout releases the lock after 30 s on its own, even if a path leaves without calling
      // release().
      wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
      PluginLogger.d(TAG, "Wakelock acquired for " + WAKELOCK_TIMEOUT_MS + "ms.");
    }

    // ── Connectivity watcher — start monitoring network ───────────────────────
    try {
      // Any exception from registering is swallowed, so connectivity monitoring never stops the
      // alert.
      ConnectivityWatcher.getInstance().register(context);
    } catch (Exception e) {
      // Non-blocking — if watcher fails, alert still fires
    }

    // ── Launch app to full-screen alert ───────────────────────────────────────
    Intent launchIntent = buildLaunchIntent(context, alarmId);

    // A null launch intent skips the overlay, the notification and the JS broadcast entirely, and
    // lastNotificationId is not updated.
    if (launchIntent != null) {
      // Save this notification's ID so dismissNotification() can cancel it later.
      int notificationId = stableNotificationId(alarmId);
      // The ID is derived from alarmId, so the same alarm always overwrites its own notification
      // instead of stacking new ones.
      lastNotificationId = notificationId;

      // Persist the notification ID so dismissNotification() can find and cancel it
      // even after a cold process restart.
      prefs.edit().putInt("last_notification_id", notificationId).apply();

      // ── Audio delay / mute ────────────────────────────────────────────────────
      // Muted when any of:
      //   1. Per-alarm mute (Alarm.getAlarmMuteAudio)
      //   2. Global sound toggle OFF (soundNotifications = false)
      //   3. Global audio delay = "-1"
      long audioDelayMs = Alarm.getAlarmAudioDelay(context, alarmId);
      // audioDelayMs is per-alarm. The global "global::audioDelay" value is only compared with
      // "-1" here, never parsed as a delay.
      boolean isMuted = Alarm.getAlarmMuteAudio(context, alarmId);
      if (!isMuted) {
        boolean inAppSoundNotifications = prefs.getBoolean("global::soundNotifications", true);
        String inAppAudioDelayRaw = prefs.getString("global::audioDelay", "0s");
        if (!inAppSoundNotifications || "-1".equals(inAppAudioDelayRaw)) {
          isMuted = true;
          PluginLogger.d(TAG, "Audio muted by global config — soundNotifications=" +
            inAppSoundNotifications + " audioDelay=" + inAppAudioDelayRaw);
        }
      }

      String scheduleId = Alarm.getAlarmScheduleId(context, alarmId);
      String deviceId = Alarm.getAlarmDeviceId(context, alarmId);
      String seniorProfileId = Alarm.getAlarmSeniorProfileId(context, alarmId);
      if (seniorProfileId == null || seniorProfileId.isEmpty()) {
        // When the alarm record has no senior ID, the ID stored with the routine is used instead.
        seniorProfileId = RoutineStore.getRoutineSeniorProfileId(context, alarmId);
      }

      // ── Show native full-screen overlay ──────────────────────────────────
      // Note alarms use the note overlay, everything else the routine overlay.
      boolean nativeOverlayShown;
      if ("note".equals(alarmAlertType)) {
        String caregiverName = Alarm.getAlarmCaregiverName(context, alarmId);
        String title = Alarm.getAlarmTitle(context, alarmId);
        // The note overlay gets a "note-alarm::"-prefixed ID, while the routine overlay gets the
        // raw alarmId.
        nativeOverlayShown = OverlayLauncher.showNoteOverlay(
          context, "note-alarm::" + alarmId, caregiverName, title, notificationId, isMuted,
          null, null, null, seniorProfileId
        );
      } else {
        nativeOverlayShown = OverlayLauncher.showRoutineOverlay(
          context, alarmId,
          Alarm.getAlarmTitle(context, alarmId),
          Alarm.getAlarmSubtitle(context, alarmId),
          Alarm.getAlarmSnoozeLabel(context, alarmId),
          notificationId, isMuted, scheduleId, deviceId, seniorProfileId
        );
      }

      // If the overlay could not be shown, fall back to a full-screen notification
      // so the senior can still tap to open. It is posted silently when muted or
      // when audio is delayed.
      if (!nativeOverlayShown) {
        // Any positive delay posts the first notification silently. Sound is only enabled by the
        // delayed re-post below.
        showAlarmNotification(context, launchIntent, alarmId, notificationId, isMuted || audioDelayMs > 0);

        // ── Delayed audio ─────────────────────────────────────────────────
        // Re-post the notification with sound once the configured delay elapses.
        if (!isMuted && audioDelayMs > 0) {
          // There is only one static handler/runnable slot. Any earlier pending re-post is
          // cancelled so that at most one is outstanding.
          cancelPendingAudioDelay();
          // The application context is used because the receiver's context must not be kept after
          // onReceive returns.
          final Context fallbackCtx = context.getApplicationContext();
          final Intent fallbackIntent = new Intent(launchIntent);
          // The main looper is used so the runnable does not depend on the receiver's own thread.
          audioDelayHandler = new Handler(Looper.getMainLooper());
          audioDelayRunnable = () -> {
            // This reuses the same notification ID, so it replaces the silent notification instead
            // of adding a second one.
            showAlarmNotification(fallbackCtx, fallbackIntent, alarmId, notificationId, false);
            PluginLogger.d(TAG, "Audio started after " + audioDelayMs + "ms delay for: " + alarmId);
            audioDelayRunnable = null;
          };
          audioDelayHandler.postDelayed(audioDelayRunnable, audioDelayMs);
        }
      }

      // Broadcast to the JS layer so it can update state.
      Intent broadcastIntent = new Intent("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED");
      broadcastIntent.putExtra("alarmId", alarmId);
      broadcastIntent.putExtra("audioDelayMs", audioDelayMs);
      broadcastIntent.putExtra("overlayMode", nativeOverlayShown);
      broadcastIntent.putExtra("nativeOverlayShown", nativeOverlayShown);
      // Limiting the broadcast to this package keeps other apps from receiving alarm IDs.
      broadcastIntent.setPackage(context.getPackageName());
      context.sendBroadcast(broadcastIntent);

      PluginLogger.d(TAG, "Alarm broadcast sent: " + alarmId + " (nativeOverlay=" + nativeOverlayShown + ")");
    } else {
      PluginLogger.w(TAG, "Could not build launch intent for package.");
      // This path returns before the release step at the end, so the lock has to be released here.
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
      return;
    }

    // ── Release WakeLock ──────────────────────────────────────────────────────
    if (wakeLock != null && wakeLock.isHeld()) {
      // Reached after the overlay or notification calls return. The lock covers only this
      // synchronous work, not the delayed audio.
      wakeLock.release();
      PluginLogger.d(TAG, "Wakelock released after service start.");
    }
  }

  /**
   * Builds an Intent to launch the main activity.
   * Uses Intent.FLAG_ACTIVITY_NEW_TASK to start from a background context, and
   * the extras "galtatia_trigger_reason" / "alarm_id" so the app can detect the trigger.
   */
  private Intent buildLaunchIntent(Context context, String alarmId) {
    Intent intent = context.getPackageManager()
      .getLaunchIntentForPackage(context.getPackageName());

    if (intent == null) return null;

    // NEW_TASK is required to start an activity from a receiver context. REORDER_TO_FRONT brings
    // an existing instance forward instead of creating another.
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    );
    intent.putExtra("galtatia_trigger_reason", "alarm");
    intent.putExtra("alarm_id", alarmId);

    return intent;
  }

  /**
   * Shows a full-screen alarm notification.
   * Used when the native overlay could not be shown.
   */
  private void showAlarmNotification(Context context, Intent launchIntent, String alarmId, int notificationId, boolean isMuted) {
    try {
      android.app.NotificationManager nm =
        (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;

      // Once a channel exists, the system keeps its importance and sound. Re-creating it with the
      // same ID only updates its name and description.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          "Medication Reminders",
          NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alerts for scheduled medication reminders");
        channel.enableLights(true); channel.enableVibration(false);

        // The channel rings with the alarm sound; a muted or delayed post is silenced by setSilent.
        channel.setSound(android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI,
          new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_ALARM).build());
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        nm.createNotificationChannel(channel);
      }

      // The request code is the base ID (offset 0), and the action buttons use +1 to +3. That
      // keeps the four PendingIntents distinct, so FLAG_UPDATE_CURRENT does not overwrite one's
      // extras with another's.
      PendingIntent pendingFull = PendingIntent.getActivity(
        context,
        stableNotificationId(alarmId),
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      // Action PendingIntents for the notification buttons.
      PendingIntent takenIntent   = buildActionPendingIntent(context, alarmId, "taken",   1);
      // These can be null when the package has no launch intent.
      PendingIntent snoozeIntent  = buildActionPendingIntent(context, alarmId, "snoozed", 2);
      PendingIntent skippedIntent = buildActionPendingIntent(context, alarmId, "skipped", 3);

      // Branch on alertType: note alarms use the note channel + caregiver-name
      // title; routine alarms keep the medication channel + TvCardBuilder copy.
      boolean isNote = "note".equals(Alarm.getAlarmAlertType(context, alarmId));
      // The alert type is read again here rather than passed in. It selects the same branch as the
      // overlay choice in onReceive.
      String pkgName = context.getPackageName();

      if (isNote) {
        showNoteNotification(context, pkgName, alarmId, notificationId, isMuted,
          pendingFull, takenIntent, snoozeIntent, skippedIntent, nm);
      } else {
        showRoutineNotification(context, pkgName, alarmId, notificationId, isMuted,
          pendingFull, takenIntent, snoozeIntent, skippedIntent, nm);
      }
    } catch (Exception e) {
      PluginLogger.w(TAG, "Failed to show notification: " + e.getMessage());
    }
  }

  /**
   * Note-alert variant of showAlarmNotification. Mirrors the routine path but
   * uses a note-specific channel + caregiver-name title.
   */
  private void showNoteNotification(
      Context context, String pkgName, String alarmId, int notificationId,
      boolean isMuted, PendingIntent pendingFull,
      PendingIntent takenIntent, PendingIntent snoozeIntent, PendingIntent skippedIntent,
      android.app.NotificationManager nm) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        NOTE_CHANNEL_ID,
        "Incoming Note Calls",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription("Alerts for incoming caregiver notes");
      channel.enableLights(true); channel.enableVibration(false);

      channel.setSound(null, null);
      channel.setBypassDnd(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(channel);
    }

    String alarmCaregiverName = Alarm.getAlarmCaregiverName(context, alarmId);
    String alarmTitle = Alarm.getAlarmTitle(context, alarmId);
    // A null or empty caregiver name falls back to "Caregiver". A null or empty title falls back
    // to the default note body.
    String notifTitle = (alarmCaregiverName != null && !alarmCaregiverName.isEmpty())
      ? alarmCaregiverName : "Caregiver";
    String notifBody = (alarmTitle != null && !alarmTitle.isEmpty())
      ? alarmTitle : "You have a note from your caregiver.";

    // The note variant sets only a content intent, with no full-screen intent, and uses the call
    // category.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTE_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle(notifTitle)
      .setContentText(notifBody)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setSilent(isMuted)
      .setContentIntent(pendingFull)
      .addAction(0, "Taken", takenIntent)
      .addAction(0, "Remind Later", snoozeIntent)
      .addAction(0, "Skip", skippedIntent);

    nm.notify(notificationId, builder.build());
    PluginLogger.d(TAG, "Note notification shown for alarm: " + alarmId);
  }

  /** Routine-alert variant of showAlarmNotification. */
  private void showRoutineNotification(
      Context context, String pkgName, String alarmId, int notificationId,
      boolean isMuted, PendingIntent pendingFull,
      PendingIntent takenIntent, PendingIntent snoozeIntent, PendingIntent skippedIntent,
      android.app.NotificationManager nm) {

    // Use the alarm title/subtitle; fall back to the per-type title from
    // TvCardBuilder and a default body when they are unavailable.
    String routineTypeCode = com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getRoutineTypeCode(context, alarmId);
    String rawTitle    = Alarm.getAlarmTitle(context, alarmId);
    String rawSubtitle = Alarm.getAlarmSubtitle(context, alarmId);

    String notifTitle = (rawTitle != null && !rawTitle.isEmpty())
      ? rawTitle
      : com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getFallbackTitle(routineTypeCode);

    String notifBody  = (rawSubtitle != null && !rawSubtitle.isEmpty())
      ? rawSubtitle
      : "Time for your scheduled medication";

    String takenLabel;
    // Only the first button label depends on the routine type. The snooze and skip labels are
    // fixed.
    switch (routineTypeCode) {
      case "doctor-appointment":
        takenLabel = "Got It";
        break;
      case "safety-check-in":
        takenLabel = "I'm OK";
        break;
      default:
        takenLabel = "I Took Them";
        break;
    }

    // The full-screen intent and the content intent share pendingFull, so both open the app with
    // the "alarm" trigger extras.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle(notifTitle)
      .setContentText(notifBody)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      // Silences notification sound/vibration when muted or audio is delayed.
      .setSilent(isMuted)
      .setFullScreenIntent(pendingFull, true)
      .setContentIntent(pendingFull)
      .addAction(0, takenLabel, takenIntent)
      .addAction(0, "Remind Me", snoozeIntent)
      .addAction(0, "Skip", skippedIntent);

    nm.notify(notificationId, builder.build());
    PluginLogger.d(TAG, "Routine notification shown for alarm: " + alarmId + " (routineTypeCode=" + routineTypeCode + ")");
  }

  /**
   * Computes a stable notification ID for an alarm by hashing its ID string (FNV-1a).
   * This guarantees the same alarm always maps to the same notification number,
   * which allows dismissNotification() to cancel the correct notification even
   * after a process death + relaunch. The result is always non-negative.
   */
  private static int stableNotificationId(String alarmId) {
    // Both constants are the standard 32-bit FNV-1a parameters, and int multiplication wraps
    // modulo 2^32 as FNV requires. Each char is hashed as one 16-bit value, not as UTF-8 bytes.
    int hash = 0x811c9dc5;
    for (int i = 0; i < alarmId.length(); i++) {
      hash ^= alarmId.charAt(i);
      hash *= 0x01000193; // FNV-1a prime
    }
    // Clearing the sign bit maps the hash into 0..Integer.MAX_VALUE. For example, 0x80000001
    // becomes 1.
    hash = hash & 0x7fffffff;
    return hash;
  }

  /**
   * Builds a PendingIntent that launches the app with the given alert action.
   * The requestCode offset differentiates the three action buttons
   * (+1=Taken, +2=Snoozed, +3=Skipped) while all sharing the same base notifId,
   * so the system creates distinct PendingIntents that don't overwrite each other.
   */
  private PendingIntent buildActionPendingIntent(Context context, String alarmId, String action, int requestCodeOffset) {
    Intent actionIntent = context.getPackageManager()
      .getLaunchIntentForPackage(context.getPackageName());
    if (actionIntent == null) return null;
    actionIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    );
    actionIntent.putExtra("galtatia_trigger_reason", "alarm_action");
    actionIntent.putExtra("alarm_id", alarmId);
    actionIntent.putExtra("alert_action", action);

    // Use a base ID derived from the alarmId, with an offset for each action.
    int baseId = stableNotificationId(alarmId);
    // baseId can be as large as Integer.MAX_VALUE, so adding 1 to 3 can wrap to a negative int.
    // The three codes still differ from each other and from baseId.
    int requestCode = baseId + requestCodeOffset;

    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. These extras are
    // fixed when the intent is built.
    return PendingIntent.getActivity(
      context,
      requestCode,
      actionIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * Detect whether this device is an Android TV / leanback device using the
   * UiModeManager system service. Hand-held phones & tablets return false;
   * Android TV / Google TV return true.
   *
   * Used by onReceive to let alarms fire on TV even when explicitLogout is set.
   */
  private static boolean isTvDevice(Context context) {
    try {
      UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
      return uiModeManager != null
        && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    } catch (Exception e) {
      // Any failure counts as "not a TV", so an explicit logout then blocks the alarm.
      return false;
    }
  }
}
