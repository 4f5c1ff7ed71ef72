package com.sytebex.plugins.galtatia.alerts.utils;

import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.sytebex.plugins.galtatia.alerts.AlertOverlayService;
import com.sytebex.plugins.galtatia.alerts.NoteAlarmActivity;

/**
 * OverlayLauncher — Shows the overlay-based alert UI (AlertOverlayService)
 * and returns false when the caller should fall back to the legacy path.
 *
 * Also launches NoteAlarmActivity for the lock screen when the device is
 * locked or the screen is off and showOnLockScreen is enabled.
 */
public class OverlayLauncher {

  private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.OverlayLauncher";

  /**
   * Returns true if "Display over other apps" permission is currently granted.
   */
  public static boolean hasOverlayPermission(Context context) {
    // This reflects the current grant, so it is checked on every show.
    return Settings.canDrawOverlays(context);
  }

  /**
   * Starts the given activity intent in overlay audio mode with the given audio delay.
   * Returns false if startActivity() fails.
   */
  public static boolean tryForceLaunch(Context context, Intent intent, long audioDelayMs) {
    // The extras are written into the caller's intent before the launch, so they stay on it even
    // when startActivity fails.
    intent.putExtra("overlay_audio_mode", true);
    intent.putExtra("audio_delay_ms", audioDelayMs);
    try {
      // Any launch exception is reported as false, so the caller can take the legacy path instead
      // of losing the alert.
      context.startActivity(intent);
      PluginLogger.d(TAG, "Overlay mode: startActivity() succeeded");
      return true;
    } catch (Exception e) {
      PluginLogger.w(TAG, "Overlay mode: startActivity() failed — falling back to legacy: " + e.getMessage());
      return false;
    }
  }

  /**
   * Returns true if we should launch NoteAlarmActivity for the lock screen
   * (not on a TV, showOnLockScreen enabled, and device locked or screen off).
   */
  private static boolean shouldShowOnLockScreen(Context context) {
    // Never launch NoteAlarmActivity directly on Android TV.
    UiModeManager uiModeManager =
        (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
    // The TV check comes first, so a TV never gets the lock-screen activity, whatever the
    // preference says.
    if (uiModeManager != null
        && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
      return false;
    }

    // Read user setting
    android.content.SharedPreferences galtatiaPrefs =
        context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
    // Defaults to true, so a user who never touched the setting still gets the lock-screen
    // activity.
    boolean showOnLockScreen = galtatiaPrefs.getBoolean("global::showOnLockScreen", true);
    if (!showOnLockScreen) {
      return false;
    }

    // Check if device is currently locked or screen is off
    KeyguardManager km =
        (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    PowerManager pm =
        (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // A missing system service counts as unlocked with the screen on, so it never forces the
    // lock-screen launch.
    boolean isLocked = (km != null && km.isKeyguardLocked());
    boolean isScreenOff = (pm != null && !pm.isInteractive());

    // Either condition alone is enough. An unlocked device with the screen on gets the overlay
    // only.
    return isLocked || isScreenOff;
  }

  /**
   * Shows a note alert via AlertOverlayService.
   * Also launches NoteAlarmActivity when showOnLockScreen is enabled and the
   * device is locked or the screen is off.
   */
  public static boolean showNoteOverlay(
      Context context,
      String alarmId,
      String caregiverName,
      String noteText,
      int notificationId,
      boolean muteAudio,
      String caregiverTitle,
      String caregiverNotes,
      String caregiverPhotoUrl
  ) {
    // This overload passes null for seniorProfileId, which leaves that extra out.
    return showNoteOverlay(context, alarmId, caregiverName, noteText, notificationId,
        muteAudio, caregiverTitle, caregiverNotes, caregiverPhotoUrl, null);
  }

  /**
   * Shows a note alert via AlertOverlayService.
   * Also launches NoteAlarmActivity when showOnLockScreen is enabled and the
   * device is locked or the screen is off.
   *
   * seniorProfileId is forwarded to AlertOverlayService when present.
   */
  public static boolean showNoteOverlay(
      Context context,
      String alarmId,
      String caregiverName,
      String noteText,
      int notificationId,
      boolean muteAudio,
      String caregiverTitle,
      String caregiverNotes,
      String caregiverPhotoUrl,
      String seniorProfileId
  ) {
    // Without the permission nothing is started, and false tells the caller to use the legacy
    // path.
    if (!hasOverlayPermission(context)) {
      PluginLogger.d(TAG, "Note overlay: permission not granted — falling back to legacy");
      return false;
    }

    // Show the overlay window
    try {
      Intent intent = new Intent(context, AlertOverlayService.class);
      intent.putExtra("alarmId", alarmId);
      intent.putExtra("alertType", "note");
      intent.putExtra("caregiverName", caregiverName);
      intent.putExtra("noteText", noteText);
      intent.putExtra("notificationId", notificationId);
      intent.putExtra("muteAudio", muteAudio);
      // Optional fields are added only when non-null, so the service can tell a missing value from
      // one that was set.
      if (caregiverTitle != null) {
        intent.putExtra("caregiverTitle", caregiverTitle);
      }
      if (caregiverNotes != null) {
        intent.putExtra("caregiverNotes", caregiverNotes);
      }
      if (caregiverPhotoUrl != null) {
        intent.putExtra("caregiverPhotoUrl", caregiverPhotoUrl);
      }
      if (seniorProfileId != null) {
        intent.putExtra("seniorProfileId", seniorProfileId);
      }
      // From Android 8.0, background starts need startForegroundService. The service then has to
      // call startForeground promptly or the system stops it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      PluginLogger.d(TAG, "Note overlay: AlertOverlayService started for alarmId=" + alarmId);
    } catch (Exception e) {
      PluginLogger.w(TAG, "Note overlay: failed to start AlertOverlayService: " + e.getMessage());
      return false;
    }

    // Also launch lock screen activity if device is locked
    if (shouldShowOnLockScreen(context)) {
      launchLockScreenActivity(context,
          alarmId, "note", caregiverName, noteText,
          null, null, null,
          notificationId, caregiverTitle, caregiverNotes, caregiverPhotoUrl);
    }

    return true;
  }

  /**
   * Shows a routine alert via AlertOverlayService.
   * Also launches NoteAlarmActivity when showOnLockScreen is enabled and the
   * device is locked or the screen is off.
   */
  public static boolean showRoutineOverlay(
      Context context,
      String alarmId,
      String title,
      String subtitle,
      String defaultSnoozeLabel,
      int notificationId,
      boolean muteAudio,
      String scheduleId,
      String deviceId
  ) {
    // This overload passes null for seniorProfileId, which leaves that extra out.
    return showRoutineOverlay(context, alarmId, title, subtitle, defaultSnoozeLabel,
        notificationId, muteAudio, scheduleId, deviceId, null);
  }

  /**
   * Shows a routine alert via AlertOverlayService.
   * Also launches NoteAlarmActivity when showOnLockScreen is enabled and the
   * device is locked or the screen is off.
   *
   * seniorProfileId is forwarded to AlertOverlayService when present.
   */
  public static boolean showRoutineOverlay(
      Context context,
      String alarmId,
      String title,
      String subtitle,
      String defaultSnoozeLabel,
      int notificationId,
      boolean muteAudio,
      String scheduleId,
      String deviceId,
      String seniorProfileId
  ) {
    if (!hasOverlayPermission(context)) {
      PluginLogger.d(TAG, "Routine overlay: permission not granted — falling back to legacy");
      return false;
    }

    // Start the service based on version
    try {
      Intent intent = new Intent(context, AlertOverlayService.class);
      intent.putExtra("alarmId", alarmId);
      intent.putExtra("alertType", "routine");
      intent.putExtra("title", title);
      intent.putExtra("subtitle", subtitle);
      intent.putExtra("snoozeLabel", defaultSnoozeLabel);
      intent.putExtra("notificationId", notificationId);
      intent.putExtra("muteAudio", muteAudio);
      if (scheduleId != null) {
        intent.putExtra("scheduleId", scheduleId);
      }
      if (deviceId != null) {
        intent.putExtra("deviceId", deviceId);
      }
      if (seniorProfileId != null) {
        intent.putExtra("seniorProfileId", seniorProfileId);
      }
      // Routine type code for the overlay's background image
      intent.putExtra("routineTypeCode", TvCardBuilder.getRoutineTypeCode(context, alarmId));
      // The stored routine JSON, from which the service reads isReadRemindersAloud
      String routineJson = RoutineStore.getRoutineJson(context, Alarm.routineIdFromAlarmId(alarmId));
      if (routineJson != null) {
        intent.putExtra("routineJson", routineJson);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      PluginLogger.d(TAG, "Routine overlay: AlertOverlayService started for alarmId=" + alarmId);
    } catch (Exception e) {
      PluginLogger.w(TAG, "Routine overlay: failed to start AlertOverlayService: " + e.getMessage());
      return false;
    }

    // Also launch lock screen activity if device is locked
    if (shouldShowOnLockScreen(context)) {
      // Note-only fields are null here. The activity gets the same title, subtitle and snooze
      // label as the overlay.
      launchLockScreenActivity(context,
          alarmId, "routine", null, null,
          title, subtitle, defaultSnoozeLabel,
          notificationId, null, null, null);
    }

    return true;
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Lock Screen Launcher
  // ─────────────────────────────────────────────────────────────────────────

  /**
   * Launches NoteAlarmActivity with the alert details for the lock screen.
   *
   * Called when:
   *   - showOnLockScreen toggle is true (global::showOnLockScreen)
   *   - AND (device is locked OR screen is off)
   */
  public static void launchLockScreenActivity(
      Context context,
      String alarmId,
      String alertType,
      String caregiverName,
      String noteText,
      String title,
      String subtitle,
      String snoozeLabel,
      int notificationId,
      String caregiverTitle,
      String caregiverNotes,
      String caregiverPhotoUrl
  ) {
    // Failures are only logged and callers get no signal, so the overlay remains the only alert UI
    // in that case.
    try {
      Intent intent = new Intent(context, NoteAlarmActivity.class);
      // Every extra is put even when null, so the activity receives both note and routine keys for
      // either alert type.
      intent.putExtra("alarmId", alarmId);
      intent.putExtra("alertType", alertType);
      intent.putExtra("caregiverName", caregiverName);
      intent.putExtra("noteText", noteText);
      intent.putExtra("title", title);
      intent.putExtra("subtitle", subtitle);
      intent.putExtra("snoozeLabel", snoozeLabel);
      intent.putExtra("notificationId", notificationId);
      if (caregiverTitle != null) intent.putExtra("caregiverTitle", caregiverTitle);
      if (caregiverNotes != null) intent.putExtra("caregiverNotes", caregiverNotes);
      if (caregiverPhotoUrl != null) intent.putExtra("caregiverPhotoUrl", caregiverPhotoUrl);

      // Routine type code for routine alerts so the activity can render
      // the matching background image.
      if ("routine".equals(alertType) && alarmId != null) {
        intent.putExtra("routineTypeCode", TvCardBuilder.getRoutineTypeCode(context, alarmId));
      }

      // NEW_TASK is required when starting an activity from a non-activity context such as a
      // service or receiver. SINGLE_TOP with CLEAR_TOP reuses an existing NoteAlarmActivity
      // through onNewIntent instead of stacking a second one.
      intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK      |
        Intent.FLAG_ACTIVITY_SINGLE_TOP    |
        Intent.FLAG_ACTIVITY_CLEAR_TOP
      );

      context.startActivity(intent);
      PluginLogger.d(TAG, "Lock screen activity launched for alarmId=" + alarmId);

    } catch (Exception e) {
      PluginLogger.w(TAG, "Lock screen activity: failed to launch: " + e.getMessage());
    }
  }
}
