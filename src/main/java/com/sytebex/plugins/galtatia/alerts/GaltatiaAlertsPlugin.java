package com.sytebex.plugins.galtatia.alerts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.ConnectivityWatcher;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreQueue;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor bridge "GaltatiaAlerts" for alarm scheduling, the native routine store, identity and
 * session flags in "galtatia_alarms_meta" (keys prefixed "global::"), the note overlay and the
 * Firestore offline queue.
 */
@CapacitorPlugin(name = "GaltatiaAlerts", permissions = @Permission(alias = "postNotifications", strings = "android.permission.POST_NOTIFICATIONS"))
public class GaltatiaAlertsPlugin extends Plugin {

	/** How often the identity watchdog checks plugin state (ms). */
	private static final long IDENTITY_WATCHDOG_INTERVAL_MS = 30 * 60 * 1000L; // 30 minutes
private static final String TAG = "CustomLog.GaltatiaAlertsPlugin";

	/**
	 * Stays null if the Alarm constructor throws in load(). Several methods check it before use.
	 */
	private Alarm alarmUtils;

	// \u2500\u2500 Alarm trigger broadcast receiver \u2500\u2500
	private BroadcastReceiver alarmTriggerReceiver;

	// \u2500\u2500 Identity watchdog: periodically verifies plugin state and self-heals \u2500\u2500
	private Handler identityWatchdogHandler;
	private Runnable identityWatchdogRunnable;

	@Override
	public void load() {
		// Set up logger bridge so native logs can be forwarded through this plugin
		PluginLogger.setPlugin(this);
		PluginLogger.d(TAG + ".load", "Loading Galtatia Alerts plugin...");

		Context ctx = getContext();

		// Initialize Alarm utility
		PluginLogger.d(TAG + ".load", "Initializing alarm utility...");
		// Each setup step has its own try so a failure in one does not stop receiver registration
		// or cold-start handling below.
		try {
			alarmUtils = new Alarm(ctx);
			// Countdown logger for scheduled alarms.
			alarmUtils.setEnableCountdownLogger(true);
			alarmUtils.ensureCountdownLoggerRunning();
			PluginLogger.d(TAG + ".load", "Alarm utility initialized");
		} catch (Exception e) {
			PluginLogger.e(TAG + ".load", "Alarm utility init failed", e);
		}

			// Start connectivity watcher early so it is live before any network-dependent operations
			PluginLogger.d(TAG + ".load", "Registering connectivity watcher...");
			try {
				ConnectivityWatcher.getInstance().register(ctx);
			} catch (Exception e) {
				PluginLogger.w(TAG + ".load",
						"Connectivity watcher registration failed (non-blocking): " + e.getMessage());
			}

		// \u2500\u2500 Self-heal: if identity/routines exist but hasActiveSession was lost \u2500\u2500
		try {
			SharedPreferences alarmsMeta = ctx.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
			boolean hasSession = alarmsMeta.getBoolean("global::hasActiveSession", false);
			boolean explicitLogout = alarmsMeta.getBoolean("global::explicitLogout", false);
			java.util.Set<String> seniorIds = RoutineReconciler.getSeniorProfileIds(ctx);
			String deviceId = com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getDeviceId(ctx);

			// Restores the session only if there was no explicit logout and some identity remains
			// (at least one senior ID or a non-empty deviceId). The watchdog's check #3 is
			// stricter and also needs senior IDs and active routines.
			if (!hasSession && !explicitLogout && (!seniorIds.isEmpty() || !deviceId.isEmpty())) {
				// We have identity \u2014 self-heal hasActiveSession.
				alarmsMeta.edit().putBoolean("global::hasActiveSession", true).apply();
				PluginLogger.d(TAG + ".load", "Self-heal: restored hasActiveSession on load " +
						"(seniorIds=" + seniorIds.size() + ", deviceId=" + !deviceId.isEmpty() + ")");
			}

			// \u2500\u2500 Self-heal seniorProfileIds \u2500\u2500
			// If we have no seniorProfileIds but we DO have a deviceId, recover them
			// from the Firestore devices doc.
			if (seniorIds.isEmpty() && !deviceId.isEmpty()) {
				PluginLogger.d(TAG + ".load", "Self-heal: seniorprofileids missing on load \u2014 recovering from firestore device doc");
				RoutineReconciler.recoverSeniorIdsFromDevice(ctx, deviceId);
			}
		} catch (Exception e) {
			PluginLogger.w(TAG + ".load", "Self-heal on load failed (non-blocking): " + e.getMessage());
		}

		// \u2500\u2500 Identity watchdog: periodically verify plugin state and self-heal \u2500\u2500
		// Catches cases where identity disappears mid-session.
		startIdentityWatchdog(ctx);

		// Register for alarm trigger broadcasts from the receiver
		alarmTriggerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String alarmId = intent.getStringExtra("alarmId");
				// Broadcasts without an alarmId are ignored entirely.
				if (alarmId != null) {
					JSObject data = new JSObject();
					// Check for note dismissal (user tapped X) vs normal alarm trigger
					boolean isDismissed = intent.getBooleanExtra("dismissed", false);
					// Reason mapping: dismissed with an action gives "alarm_action", dismissed
					// without one gives "note_dismissed", and anything else gives "alarm". An
					// alertAction on a non-dismissed trigger is not forwarded.
					String alertAction = intent.getStringExtra("alertAction");

					// \u2500\u2500 Map dismissed+action to canonical JS reasons \u2500\u2500
					if (isDismissed && alertAction != null) {
						data.put("reason", "alarm_action");
						data.put("alertAction", alertAction);
					} else if (isDismissed) {
						data.put("reason", "note_dismissed");
					} else {
						data.put("reason", "alarm");
					}
					data.put("alarmId", alarmId);
					data.put("audioDelayMs", intent.getLongExtra("audioDelayMs", 0L));
					data.put("overlayMode", intent.getBooleanExtra("overlayMode", false));
					data.put("nativeOverlayShown", intent.getBooleanExtra("nativeOverlayShown", false));

					// Always retain: native can fire trigger events outside a loaded JS page
					// (e.g. activity destroy/recreate, background wake). Do not drop them.
					notifyListeners("appLaunchTrigger", data, true);

					PluginLogger.d(TAG,
							"Alarm trigger forwarded to JS (retained): " + alarmId
									+ (isDismissed ? " (dismissed)" : ""));
				}
			}
		};
		// Register as not exported: the broadcast is internal to the app
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// API 33+ takes the not-exported flag directly. Below that, ContextCompat gives the
			// same not-exported registration.
			ctx.registerReceiver(alarmTriggerReceiver,
					new IntentFilter("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED"),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			ContextCompat.registerReceiver(ctx, alarmTriggerReceiver,
					new IntentFilter("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED"),
					ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// Handle cold start \u2014 check if MainActivity was launched by an alarm
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = activity.getIntent();
			if (intent != null) {
				// Launch-intent extras use snake_case keys (galtatia_trigger_reason, alarm_id,
				// alert_action, overlay_audio_mode, audio_delay_ms). The in-app broadcast uses
				// camelCase keys.
				String triggerReason = intent.getStringExtra("galtatia_trigger_reason");
				if (triggerReason != null) {
					PluginLogger.d(TAG + ".load", "Cold start alarm trigger detected: reason=" + triggerReason);
					// Convert to JSObject and dispatch as appLaunchTrigger event
					JSObject data = new JSObject();
					data.put("reason", triggerReason);

					String alarmId = intent.getStringExtra("alarm_id");
					if (alarmId != null) {
						data.put("alarmId", alarmId);
					}

					String alertAction = intent.getStringExtra("alert_action");
					if (alertAction != null) {
						// The notification is dismissed only when the user already chose an
						// action.
						data.put("alertAction", alertAction);
						// Dismiss the alert notification since user already acted
						GaltatiaAlarmReceiver.dismissNotification(getContext());
					}

					data.put("overlayMode", intent.getBooleanExtra("overlay_audio_mode", false));
					data.put("audioDelayMs", intent.getLongExtra("audio_delay_ms", 0L));

					// Delay 2 seconds so JS listeners can register after cold start
					activity.getWindow().getDecorView().postDelayed(() -> {
						// The 2000 ms delay lets JS listeners register first. retain=true still
						// keeps the event if they are not ready by then.
						notifyListeners("appLaunchTrigger", data, true); // retain=true as fallback
						PluginLogger.d(TAG + ".load",
								"Cold start alarm trigger forwarded to JS (retained=true).");
					}, 2000);

					// Clear intent extras to prevent re-processing on subsequent onResume calls
					// This ensures one-time consumption of the trigger data
					intent.removeExtra("galtatia_trigger_reason");
					// Only the reason key has to go for one-time use: the other extras are read
					// only when galtatia_trigger_reason is present, so overlay_audio_mode and
					// audio_delay_ms left behind are never dispatched again.
					intent.removeExtra("alarm_id");
					intent.removeExtra("alert_action");
				}
			}
		}

		PluginLogger.d(TAG + ".load", "Galtatia alerts plugin loaded.");
	}

	/** Handle warm-start \u2014 app was already open when alarm fired or notification tapped */
	@Override
	public void handleOnNewIntent(Intent intent) {
		// Uses the same extras and mapping as the cold-start path in load(), but dispatches at
		// once with no delay. Extras are not removed here.
		super.handleOnNewIntent(intent);
		if (intent != null) {
			String triggerReason = intent.getStringExtra("galtatia_trigger_reason");
			if (triggerReason != null) {
				// Convert to JSObject and dispatch as appLaunchTrigger event
				JSObject data = new JSObject();
				data.put("reason", triggerReason);

				String alarmId = intent.getStringExtra("alarm_id");
				if (alarmId != null) {
					data.put("alarmId", alarmId);
				}

				String alertAction = intent.getStringExtra("alert_action");
				if (alertAction != null) {
					data.put("alertAction", alertAction);
					// Dismiss the alert notification since user already acted
					GaltatiaAlarmReceiver.dismissNotification(getContext());
				}

				data.put("overlayMode", intent.getBooleanExtra("overlay_audio_mode", false));
				data.put("audioDelayMs", intent.getLongExtra("audio_delay_ms", 0L));

				notifyListeners("appLaunchTrigger", data, true); // retain=true
			}
		}
	}

	@Override
	public void handleOnDestroy() {
		// \u2500\u2500 Stop identity watchdog on destroy \u2500\u2500
		if (identityWatchdogHandler != null) {
			// Clears the pending watchdog run. Nulling the handler lets startIdentityWatchdog
			// start a fresh one on a later load.
			identityWatchdogHandler.removeCallbacksAndMessages(null);
			identityWatchdogHandler = null;
			identityWatchdogRunnable = null;
		}

		// Unregister alarm trigger receiver to prevent memory leaks.
		// Guard with null-check: context may be null if handleOnDestroy fires before
		// load() completes.
		Context ctx = getContext();
		if (ctx != null && alarmTriggerReceiver != null) {
			try {
				// unregisterReceiver throws if the receiver is not registered, so the error is
				// logged rather than interrupting destroy.
				ctx.unregisterReceiver(alarmTriggerReceiver);
			} catch (Exception e) {
				PluginLogger.e(TAG, "Failed to unregister alarm trigger receiver.", e);
			}
		}
		super.handleOnDestroy();
	}

	/**
	 * Public override of notifyListeners so other classes can emit events
	 * through this plugin.
	 */
	@Override
	public void notifyListeners(String eventName, JSObject data, boolean retain) {
		// Widened to public so PluginLogger and other classes can emit events through this plugin.
		super.notifyListeners(eventName, data, retain);
	}

	/**
	 * Internal helper for PluginLogger to forward logs to JS.
	 */
	public void forwardLog(String level, String tag, String message) {
		JSObject data = new JSObject();
		data.put("level", level);
		data.put("tag", tag);
		data.put("message", message);
		// Sent without retain, so log events emitted while no JS listener is attached are not
		// kept.
		notifyListeners("log", data);
	}

	/**
	 * Return the FCM token stored in native preferences.
	 * Null if no token has been stored yet.
	 */
	@PluginMethod
	public void getFcmToken(PluginCall call) {
		// Read with a null default, so the result has no token until one has been stored.
		Context ctx = getContext();
		SharedPreferences prefs = ctx.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
		String token = prefs.getString("global::fcm_token", null);

		JSObject result = new JSObject();
		result.put("token", token);
		call.resolve(result);
	}

	// ================================================================
	// ALARM MANAGEMENT
	// ================================================================

	/** Schedule an alarm via the plugin's Alarm utility. */
	@PluginMethod
	public void scheduleAlarm(PluginCall call) {
		String alarmId = call.getString("alarmId");
		// Read as a long because epoch milliseconds exceed int range (1,700,000,000,000 >
		// 2,147,483,647). The -1 default marks a missing value, so 0 is accepted and any negative
		// value is rejected.
		long triggerAtMs = call.getData().optLong("triggerAtMs", -1L);
		if (alarmId == null || triggerAtMs < 0) {
			PluginLogger.w(TAG, "scheduleAlarm \u2014 rejected: missing alarmId or triggerAtMs (alarmId=" + alarmId + ", triggerAtMs=" + triggerAtMs + ")");
			call.reject("alarmId and triggerAtMs are required. Got alarmId=" + alarmId + " triggerAtMs=" + triggerAtMs);
			return;
		}
		String title = call.getString("title", "");
		String subtitle = call.getString("subtitle", "");
		String snoozeLabel = call.getString("snoozeLabel", "");
		long audioDelayMs = call.getData().optLong("audioDelayMs", 0L);
		boolean muteAudio = call.getBoolean("muteAudio", false);
		String alertType = call.getString("alertType", "routine");
		String caregiverName = call.getString("caregiverName", "");
		PluginLogger.d(TAG, "scheduleAlarm — scheduling alarm: alarmId=" + alarmId
				+ ", triggerAtMs=" + triggerAtMs + ", title=\"" + title
				+ "\", muteAudio=" + muteAudio + ", alertType=" + alertType
				+ ", audioDelayMs=" + audioDelayMs);

		alarmUtils.scheduleAlarm(
				alarmId,
				triggerAtMs,
				title,
				subtitle,
				snoozeLabel,
				audioDelayMs,
				muteAudio,
				alertType,
				caregiverName);

		PluginLogger.d(TAG, "scheduleAlarm — done");
		call.resolve();
	}

	/** Persist schedule metadata (scheduleId, deviceId) for alarm dismissal tracking. */
	@PluginMethod
	public void persistScheduleMetadata(PluginCall call) {
		String alarmId = call.getString("alarmId");
		String scheduleId = call.getString("scheduleId");
		String deviceId = call.getString("deviceId");
		PluginLogger.d(TAG, "persistScheduleMetadata — alarmId=" + alarmId
				+ ", scheduleId=" + scheduleId + ", deviceId=" + deviceId);

		// Resolves even when skipped. scheduleId and deviceId may be null and are passed on as
		// they are.
		if (alarmId != null && alarmUtils != null) {
			alarmUtils.persistScheduleMetadata(alarmId, scheduleId, deviceId);
			PluginLogger.d(TAG, "persistScheduleMetadata — metadata persisted to SharedPreferences");
		} else {
			PluginLogger.w(TAG, "persistScheduleMetadata \u2014 skipped: alarmId=" + alarmId
					+ ", alarmUtils=" + (alarmUtils != null));
		}
		call.resolve();
	}

	/** Cancel a scheduled alarm by its ID. */
	@PluginMethod
	public void cancelAlarm(PluginCall call) {
		String alarmId = call.getString("alarmId");
		if (alarmId == null) {
			PluginLogger.w(TAG, "cancelAlarm — rejected: alarmId is null");
			call.reject("alarmId is required.");
			return;
		}
		PluginLogger.d(TAG, "cancelAlarm — cancelling: " + alarmId);
		alarmUtils.cancelAlarm(alarmId);
		PluginLogger.d(TAG, "cancelAlarm — done");
		call.resolve();
	}

	/** Cancel alarms matching a prefix. */
	@PluginMethod
	public void cancelAlarmsByPrefix(PluginCall call) {
		String prefix = call.getString("prefix", "");
		PluginLogger.d(TAG, "cancelAlarmsByPrefix — prefix=\"" + prefix + "\"");
		int cancelled = alarmUtils.cancelAlarmsByPrefix(prefix);
		PluginLogger.d(TAG, "cancelAlarmsByPrefix — cancelled " + cancelled + " alarm(s)");
		JSObject result = new JSObject();
		result.put("cancelled", cancelled);
		call.resolve(result);
	}

	/** Cancel all scheduled alarms. */
	@PluginMethod
	public void cancelAllAlarms(PluginCall call) {
		PluginLogger.d(TAG, "cancelAllAlarms — cancelling all alarms");
		alarmUtils.cancelAllAlarms();
		PluginLogger.d(TAG, "cancelAllAlarms — done");
		call.resolve();
	}

	/** Dismiss the currently active alarm notification. */
	@PluginMethod
	public void dismissAlarmNotification(PluginCall call) {
		PluginLogger.d(TAG, "dismissAlarmNotification — dismissing active notification");
		GaltatiaAlarmReceiver.dismissNotification(getContext());
		PluginLogger.d(TAG, "dismissAlarmNotification — done");
		call.resolve();
	}

	/**
	 * Dismiss note overlay from JS when cross-device dismiss event arrives.
	 * Sends a CROSS_DEVICE_DISMISS intent to AlertOverlayService if the overlay
	 * is showing.
	 */
	@PluginMethod
	public void dismissNoteOverlay(PluginCall call) {
		// Sends the cross-device dismiss only while the overlay is showing. The call resolves in
		// every case, including failure.
		PluginLogger.d(TAG, "dismissNoteOverlay \u2014 cross-device dismiss (preserves queue)");
		try {
			if (com.sytebex.plugins.galtatia.alerts.AlertOverlayService.isShowing()) {
				// Send cross-device dismiss intent to overlay service (NOT local dismiss!)
				Intent intent = new Intent(getContext(),
						com.sytebex.plugins.galtatia.alerts.AlertOverlayService.class);
				intent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
				intent.putExtra("scheduleId", call.getString("scheduleId"));
				intent.putExtra("alarmId", call.getString("alarmId"));
				getContext().startService(intent);
			}
			PluginLogger.d(TAG, "dismissNoteOverlay \u2014 done");
		} catch (Exception e) {
			PluginLogger.w(TAG, "dismissNoteOverlay \u2014 failed: " + e.getMessage());
		}
		call.resolve();
	}

	/**
	 * Dismiss overlay when cross-device snooze is received.
	 * Sends a CROSS_DEVICE_SNOOZE intent with the snooze end time to
	 * AlertOverlayService if the overlay is showing.
	 */
	@PluginMethod
	public void dismissOverlayForSnooze(PluginCall call) {
		// An omitted snoozedUntilMs is sent as 0.
		long snoozedUntilMs = call.getData().optLong("snoozedUntilMs", 0);
		PluginLogger.d(TAG,
				"dismissOverlayForSnooze \u2014 cross-device snooze dismiss (snoozedUntilMs=" + snoozedUntilMs + ")");
		try {
			if (com.sytebex.plugins.galtatia.alerts.AlertOverlayService.isShowing()) {
				Intent intent = new Intent(getContext(),
						com.sytebex.plugins.galtatia.alerts.AlertOverlayService.class);
				intent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE");
				intent.putExtra("snoozedUntilMs", snoozedUntilMs);
				intent.putExtra("scheduleId", call.getString("scheduleId"));
				intent.putExtra("alarmId", call.getString("alarmId"));
				getContext().startService(intent);
			}
			PluginLogger.d(TAG, "dismissOverlayForSnooze \u2014 done");
		} catch (Exception e) {
			PluginLogger.w(TAG, "dismissOverlayForSnooze \u2014 failed: " + e.getMessage());
		}
		call.resolve();
	}

	// ================================================================
	// PERMISSIONS
	// ================================================================

	/**
	 * Check whether the app can schedule exact alarms.
	 */
	@PluginMethod
	public void hasExactAlarmPermission(PluginCall call) {
		boolean granted = alarmUtils.hasExactAlarmPermission();
		PluginLogger.d(TAG, "hasExactAlarmPermission — granted=" + granted);
		JSObject result = new JSObject();
		result.put("granted", granted);
		call.resolve(result);
	}

	/**
	 * Open Android settings so the user can grant exact alarm permission.
	 */
	@PluginMethod
	public void openExactAlarmSettings(PluginCall call) {
		PluginLogger.d(TAG, "openExactAlarmSettings — opening system settings");
		alarmUtils.openExactAlarmSettings();
		call.resolve();
	}

	/** Check whether the app has full-screen intent permission (API 34+). */
	@PluginMethod
	public void hasFullScreenIntentPermission(PluginCall call) {
		JSObject result = new JSObject();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			NotificationManager nm = (NotificationManager) getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// canUseFullScreenIntent exists only from API 34. Earlier releases report true.
			boolean granted = nm != null && nm.canUseFullScreenIntent();
			PluginLogger.d(TAG, "hasFullScreenIntentPermission — granted=" + granted + " (API 34+)");
			result.put("granted", granted);
		} else {
			PluginLogger.d(TAG, "hasFullScreenIntentPermission — granted=true (pre-API 34, always allowed)");
			result.put("granted", true);
		}
		call.resolve(result);
	}

	/** Open app settings for full-screen intent (required for API 34+). */
	@PluginMethod
	public void openFullScreenIntentSettings(PluginCall call) {
		PluginLogger.d(TAG, "openFullScreenIntentSettings — opening system settings");
		// Below API 34 nothing opens, but the call still resolves.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// API 34+ requires ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
			Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
					Uri.parse("package:" + getContext().getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
		call.resolve();
	}

	// \u2500\u2500 ROUTINE STORE (Local Routines mode) \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

	/** Sync a single routine to native storage. */
	@PluginMethod
	public void syncRoutine(PluginCall call) {
		String routineId = call.getString("routineId");
		if (routineId == null) {
			PluginLogger.w(TAG, "syncRoutine \u2014 rejected: routineId is null");
			call.reject("routineId required");
			return;
		}

		// Defaults: time "", frequency "every-day", timezone "UTC", active true, audio not muted.
		String time = call.getString("time", "");
		String frequencyType = call.getString("frequencyType", "every-day");
		JSONArray selectedDaysJson = call.getArray("selectedDays");
		String timezone = call.getString("timezone", "UTC");
		boolean isActive = call.getBoolean("isActive", true);
		boolean muteAudio = call.getBoolean("muteAudio", false);

		PluginLogger.d(TAG, "syncRoutine \u2014 routineId=" + routineId + ", time=" + time
				+ ", freq=" + frequencyType + ", tz=" + timezone + ", active=" + isActive
				+ ", muteAudio=" + muteAudio);

		// Build string array from JSON for selectedDays
		String[] selectedDays = toStringArray(selectedDaysJson);

		// Save to RoutineStore
		RoutineStore.saveRoutine(
				getContext(), routineId, time, frequencyType, selectedDays,
				call.getData().optLong("specificDateMs", 0L),
				timezone,
				call.getString("title",
						TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(getContext(), routineId))),
				call.getString("subtitle", ""),
				isActive,
				muteAudio);

		// \u2500\u2500 Persist full raw Firestore routine JSON for TV history card display \u2500\u2500
		String routineJsonStr = call.getString("routineJson", "");
		// An empty routineJson leaves any previously saved JSON for this routine in place.
		if (!routineJsonStr.isEmpty()) {
			RoutineStore.saveRoutineJson(getContext(), routineId, routineJsonStr);
		}

		PluginLogger.d(TAG, "syncRoutine \u2014 saved to RoutineStore");
		call.resolve();
	}

	/** Remove a routine from native storage and cancel its alarm. */
	@PluginMethod
	public void removeRoutine(PluginCall call) {
		String routineId = call.getString("routineId");
		if (routineId == null) {
			PluginLogger.w(TAG, "removeRoutine \u2014 rejected: routineId is null");
			call.reject("routineId required");
			return;
		}

		PluginLogger.d(TAG, "removeRoutine \u2014 removing routineId=" + routineId + " and cancelling alarm");
		// A routine's alarm uses the routineId as its alarm ID, the same ID syncAllRoutines
		// schedules with.
		RoutineStore.removeRoutine(getContext(), routineId);

		// Cancel any pending alarm for this routine
		if (alarmUtils != null) {
			alarmUtils.cancelAlarm(routineId);
			PluginLogger.d(TAG, "removeRoutine \u2014 cancelled alarm for routine " + routineId);
		}

		call.resolve();
	}

	/** Bulk sync all routines. */
	@PluginMethod
	public void syncAllRoutines(PluginCall call) {
		PluginLogger.d(TAG, "syncAllRoutines \u2014 starting bulk sync from JS");
		try {
			// Every routine is parsed before syncAll runs, so a bad entry (for example a missing
			// routineId, where getString throws) rejects the whole call and stores nothing. The
			// JSON pass and the sync-time stamp come only after syncAll succeeds.
			JSONArray jsonRoutines = call.getArray("routines");
			List<RoutineStore.RoutineData> routines = new ArrayList<>();

			for (int i = 0; i < jsonRoutines.length(); i++) {
				JSONObject r = jsonRoutines.getJSONObject(i);

				String[] days = new String[0];
				if (r.has("selectedDays")) {
					JSONArray daysArr = r.getJSONArray("selectedDays");
					days = new String[daysArr.length()];
					for (int j = 0; j < daysArr.length(); j++) {
						days[j] = daysArr.getString(j);
					}
				}

				RoutineStore.RoutineData rd = new RoutineStore.RoutineData(
						r.getString("routineId"),
						r.optString("time", ""),
						r.optString("frequencyType", "every-day"),
						days,
						r.optLong("specificDateMs", 0L),
						r.optString("timezone", "UTC"),
						r.optString("title",
								TvCardBuilder.getFallbackTitle(
										TvCardBuilder.getRoutineTypeCode(getContext(), r.getString("routineId")))),
						r.optString("subtitle", ""),
						r.optBoolean("isActive", true),
						r.optBoolean("muteAudio", false),
						System.currentTimeMillis());
				routines.add(rd);
			}

			RoutineStore.syncAll(getContext(), routines);

			// \u2500\u2500 Persist full raw Firestore routine JSON for TV history card display \u2500\u2500
			for (int i = 0; i < jsonRoutines.length(); i++) {
				JSONObject r = jsonRoutines.getJSONObject(i);
				String routineJsonStr = r.optString("routineJson", "");
				if (!routineJsonStr.isEmpty()) {
					RoutineStore.saveRoutineJson(getContext(), r.getString("routineId"), routineJsonStr);
				}
			}

			// ── Mark reconciler healthy after successful sync ──
			RoutineReconciler.setLastSyncTime(getContext());

			// Schedule alarms for any synced routines that don't have a pending alarm.
			if (alarmUtils != null) {
				// The keys of "galtatia_alarms" serve as the set of alarm IDs that already have a
				// pending alarm. A routine whose ID is already there is not rescheduled, so its
				// existing trigger time is kept. Only active routines with a next time above 0 get
				// scheduled, with no audio delay, alert type "routine" and an empty caregiver
				// name.
				android.content.SharedPreferences alarmsPrefs = getContext()
						.getSharedPreferences("galtatia_alarms", android.content.Context.MODE_PRIVATE);
				java.util.Set<String> scheduled = alarmsPrefs.getAll().keySet();
				for (RoutineStore.RoutineData rd : routines) {
					if (rd.isActive && !scheduled.contains(rd.id)) {
						long nextMs = com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer
								.computeNextTriggerMs(rd);
						if (nextMs > 0) {
							String snoozeLabel = RoutineStore.getSnoozeLabel(getContext());
							alarmUtils.scheduleAlarm(rd.id, nextMs, rd.title, rd.subtitle,
									snoozeLabel, 0L, rd.muteAudio, "routine", "");
							PluginLogger.d(TAG, "syncAllRoutines \u2014 scheduled missing alarm: " + rd.id);
						}
					}
				}
			}

			// Ensure countdown logger is running.
			alarmUtils.ensureCountdownLoggerRunning();

			PluginLogger.d(TAG, "syncAllRoutines \u2014 synced " + routines.size() + " routine(s) to RoutineStore, reconciler marked fresh");
			call.resolve();
		} catch (Exception e) {
			PluginLogger.e(TAG, "syncAllRoutines \u2014 failed: " + e.getMessage(), e);
			call.reject("Failed to sync routines: " + e.getMessage());
		}
	}

	/**
	 * Sync senior snooze duration from JS.
	 * Also saves additional senior preferences (autoRedisplayInterval, etc).
	 */
	@PluginMethod
	public void syncSnoozeDuration(PluginCall call) {
		// Snooze defaults to "20m" / "20 MIN". The three extra preferences stay null when omitted.
		String snoozeDuration = call.getString("duration", "20m");
		String snoozeLabel = call.getString("label", "20 MIN");

		// Additional senior preferences (optional)
		String autoRedisplayInterval = call.getString("autoRedisplayInterval");
		String missedDoseNotifications = call.getString("missedDoseNotifications");
		String timeoutWindow = call.getString("timeoutWindow");

		PluginLogger.d(TAG, "syncSnoozeDuration — snooze=" + snoozeDuration
				+ "/" + snoozeLabel
				+ " autoRedisplay=" + autoRedisplayInterval
				+ " missedDose=" + missedDoseNotifications
				+ " timeout=" + timeoutWindow);
		RoutineStore.saveSeniorPreferences(
				getContext(),
				snoozeDuration,
				snoozeLabel,
				autoRedisplayInterval,
				missedDoseNotifications,
				timeoutWindow);
		call.resolve();
	}

	// \u2500\u2500 TV MODE \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

	/**
	 * Enable or disable TV mode, along with the respond and activate URLs.
	 */
	@PluginMethod
	public void setTvMode(PluginCall call) {
		boolean enabled = call.getBoolean("isTv", false);
		String respondUrl = call.getString("respondUrl", "");
		String activateUrl = call.getString("activateUrl", "");
		PluginLogger.d(TAG, "setTvMode — isTv=" + enabled + " respondUrl=" + respondUrl);

		// Relay to FirestoreWriter
		com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getInstance()
				.setTvMode(getContext(), enabled, respondUrl, activateUrl);

		call.resolve();
	}

	// \u2500\u2500 FIRESTORE WRITER \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

	/**
	 * Relay a custom auth token from the JS layer to FirestoreWriter, which
	 * signs in asynchronously.
	 */
	@PluginMethod
	public void setAuthToken(PluginCall call) {
		String token = call.getString("token");
		// An empty token is rejected like a missing one. Only its length is logged.
		if (token == null || token.isEmpty()) {
			PluginLogger.w(TAG, "setAuthToken \u2014 rejected: token is null or empty");
			call.reject("token required");
			return;
		}
		PluginLogger.d(TAG, "setAuthToken \u2014 received custom token (length=" + token.length()
				+ "), relaying to FirestoreWriter for sign-in");
		com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getInstance()
				.setAuthToken(getContext(), token);
		PluginLogger.d(TAG, "setAuthToken \u2014 token relay initiated (sign-in is async)");
		call.resolve();
	}

	/**
	 * Sync native identity from JS.
	 * Persists deviceId, seniorProfileId, seniorName, seniorPhotoUrl and
	 * caregiver mode, and marks the session as active.
	 */
	@PluginMethod
	public void setNativeIdentity(PluginCall call) {
		String deviceId = call.getString("deviceId");
		String seniorProfileId = call.getString("seniorProfileId");
		String seniorName = call.getString("seniorName");
		String seniorPhotoUrl = call.getString("seniorPhotoUrl");

		// Read boxed so an omitted flag stays null and leaves the stored caregiver mode unchanged.
		Boolean isCaregiverMode = call.getBoolean("isCaregiverMode");

		PluginLogger.d(TAG, "setNativeIdentity — deviceId=" + deviceId
				+ ", seniorProfileId=" + seniorProfileId + ", seniorName=" + seniorName
				+ ", isCaregiverMode=" + isCaregiverMode);

		// Persist deviceId to BOTH FirestoreWriter and alarms_meta
		if (deviceId != null) {
			// deviceId is kept in two stores. The watchdog copies whichever side is empty from the
			// other.
			FirestoreWriter.getInstance().setDeviceId(getContext(), deviceId);
			// Also write to alarms_meta for consistency (watchdog reads from there)
			getContext().getSharedPreferences("galtatia_alarms_meta", android.content.Context.MODE_PRIVATE)
					.edit()
					.putString("global::deviceId", deviceId)
					.apply();
			PluginLogger.d(TAG, "setNativeIdentity — deviceId persisted to both FirestoreWriter + alarms_meta");
		}
		// Persist seniorProfileId to RoutineReconciler for multi-senior fetch
		if (seniorProfileId != null && !seniorProfileId.isEmpty()) {
			RoutineReconciler.setSeniorProfileId(getContext(), seniorProfileId);
			// Also store per-senior identity (seniorName, seniorPhotoUrl)
			com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveSeniorIdentity(
				getContext(), seniorProfileId, seniorName, seniorPhotoUrl);
			PluginLogger.d(TAG, "setNativeIdentity — seniorProfileId persisted to RoutineReconciler + per-senior identity");
		}
		// Persist seniorName and seniorPhotoUrl to alarms_meta
		android.content.SharedPreferences.Editor editor = getContext()
				.getSharedPreferences("galtatia_alarms_meta", android.content.Context.MODE_PRIVATE)
				.edit();
		// A null seniorName keeps the stored one, while an empty string overwrites it. A null or
		// empty photo URL keeps the previous URL.
		if (seniorName != null) {
			editor.putString("global::seniorName", seniorName);
			PluginLogger.d(TAG, "setNativeIdentity — seniorName persisted");
		}
		if (seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
			// Invalidate the photo cache if the URL has CHANGED — prevents
			// serving a stale bitmap for an outdated URL.
			android.content.SharedPreferences existing = getContext()
					.getSharedPreferences("galtatia_alarms_meta", android.content.Context.MODE_PRIVATE);
			String oldUrl = existing.getString("global::seniorPhotoUrl", "");
			// The old URL is read from preferences because the editor above is not applied yet.
			// With the "" default, the first URL ever stored also clears the cache.
			if (!seniorPhotoUrl.equals(oldUrl)) {
				com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader.clearCache();
			}
			editor.putString("global::seniorPhotoUrl", seniorPhotoUrl);
			PluginLogger.d(TAG, "setNativeIdentity — seniorPhotoUrl persisted (" + seniorPhotoUrl.substring(0, Math.min(60, seniorPhotoUrl.length())) + "...)");
		} else {
			PluginLogger.d(TAG, "setNativeIdentity — seniorPhotoUrl is empty/null");
		}
		if (isCaregiverMode != null) {
			editor.putBoolean("global::isCaregiverMode", isCaregiverMode);
			PluginLogger.d(TAG, "setNativeIdentity — isCaregiverMode=" + isCaregiverMode);
		}
	// Always mark session as active when identity is set
	editor.putBoolean("global::hasActiveSession", true);
	// Clear explicit logout flag — a fresh login was just established
	editor.putBoolean("global::explicitLogout", false);
	// A single apply writes the name, photo, caregiver flag and both session flags together.
	editor.apply();

		call.resolve();
	}

	/**
	 * Clear native session state on logout.
	 * Cancels all alarms, clears RoutineStore, clears identity.
	 */
	@PluginMethod
	public void clearNativeSession(PluginCall call) {
		PluginLogger.d(TAG, "clearNativeSession — clearing all native alert state");

		// Cancel all pending alarms
		if (alarmUtils != null) {
			// If load() could not create the Alarm utility, a temporary one still cancels pending
			// alarms.
			alarmUtils.cancelAllAlarms();
		} else {
			// Fallback: use a temporary Alarm if not yet initialized
			Alarm tempUtils = new Alarm(getContext());
			tempUtils.cancelAllAlarms();
		}

		// Mark session as inactive + explicit logout, clear senior info
		android.content.SharedPreferences alarmsMeta = getContext()
				.getSharedPreferences("galtatia_alarms_meta", android.content.Context.MODE_PRIVATE);
		// deviceId and seniorPhotoUrl stay stored after logout. Only explicitLogout=true keeps
		// load() and the watchdog from setting hasActiveSession back to true, because both
		// self-heals check it first.
		alarmsMeta.edit()
				.putBoolean("global::hasActiveSession", false)
				.putBoolean("global::explicitLogout", true)
				.putBoolean("global::isCaregiverMode", false)
				.remove("global::seniorName")
				.apply();

		// Clear routine store
		RoutineStore.clearAll(getContext());

		// Reset seniorProfileId for multi-senior fetch
		RoutineReconciler.setSeniorProfileIds(getContext(), new java.util.HashSet<>());

		PluginLogger.d(TAG, "clearNativeSession — native session cleared");
		call.resolve();
	}

	/**
	 * Starts the identity watchdog \u2014 a periodic handler that verifies native
	 * identity data is intact. If anything is missing, it self-heals by recovering
	 * from the other stored copy or the Firestore device doc.
	 *
	 * The watchdog runs every IDENTITY_WATCHDOG_INTERVAL_MS (30 min), first after 10s.
	 */
	private void startIdentityWatchdog(Context ctx) {
		// Idempotent: a second call while running is a no-op. The handler uses the main looper, so
		// checks run on the main thread.
		if (identityWatchdogHandler != null) return; // already started

		// The first check runs after 10 s and later ones every 30 minutes (1,800,000 ms).
		identityWatchdogHandler = new Handler(Looper.getMainLooper());
		identityWatchdogRunnable = new Runnable() {
			@Override
			public void run() {
				// All checks sit inside one try so the re-post at the end always runs. A single
				// failing check never stops later watchdog runs.
				try {
					SharedPreferences alarmsMeta = ctx.getSharedPreferences(
							"galtatia_alarms_meta", Context.MODE_PRIVATE);

					// Read before check #3 may change it, so the status log shows the value from
					// before any self-heal.
					boolean hasSession = alarmsMeta.getBoolean("global::hasActiveSession", false);

					// \u2500\u2500 Check #1: deviceId \u2500\u2500
					// deviceId lives in TWO places (alarms_meta and FirestoreWriter) that can drift.
					// If only one has a value, copy it to the other.
					String deviceIdMeta = alarmsMeta.getString("global::deviceId", "");
					// The copy happens only when exactly one store is empty. If both hold
					// different values, neither is changed, and recovery below uses the
					// alarms_meta value.
					String deviceIdWriter = com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getDeviceId(ctx);
					if (deviceIdMeta.isEmpty() && !deviceIdWriter.isEmpty()) {
						// FirestoreWriter has it but alarms_meta doesn't \u2192 copy to alarms_meta
						alarmsMeta.edit().putString("global::deviceId", deviceIdWriter).apply();
						PluginLogger.d(TAG, "Watchdog: copied deviceid from firestorewriter to alarms_meta: " + deviceIdWriter);
					} else if (!deviceIdMeta.isEmpty() && deviceIdWriter.isEmpty()) {
						// alarms_meta has it but FirestoreWriter doesn't \u2192 copy to FirestoreWriter
						com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getInstance()
								.setDeviceId(ctx, deviceIdMeta);
						PluginLogger.d(TAG, "Watchdog: copied deviceid from alarms_meta to firestorewriter: " + deviceIdMeta);
					}

					// \u2500\u2500 Check #2: seniorProfileIds \u2500\u2500
					java.util.Set<String> seniorIds = RoutineReconciler.getSeniorProfileIds(ctx);
					// Use the best available deviceId for recovery
					String effectiveDeviceId = !deviceIdMeta.isEmpty() ? deviceIdMeta : deviceIdWriter;
					if (!effectiveDeviceId.isEmpty()) {
						long lastSyncTime = RoutineReconciler.getLastSyncTime(ctx);
						long msSinceLastSync = System.currentTimeMillis() - lastSyncTime;
						// 6 h is 21,600,000 ms. For example, a last sync 7 h ago gives 25,200,000
						// ms, so the IDs are refreshed even though some are present.
						// syncAllRoutines resets this clock.
						boolean dataStale = msSinceLastSync > 6 * 60 * 60 * 1000L; // 6 hours

						if (seniorIds.isEmpty()) {
							// Recover missing seniorProfileIds from the device doc
							PluginLogger.d(TAG, "Watchdog: seniorprofileids missing \u2014 recovering from firestore device doc");
							RoutineReconciler.recoverSeniorIdsFromDevice(ctx, effectiveDeviceId);
						} else if (dataStale) {
							// Data is older than 6h, force refresh
							PluginLogger.d(TAG, "Watchdog: data stale (" + (msSinceLastSync / 60000) + "min) \u2014 refreshing seniorProfileIds from device doc");
							RoutineReconciler.recoverSeniorIdsFromDevice(ctx, effectiveDeviceId);
						}
					}

					// \u2500\u2500 Check #3: If hasActiveSession is false but identity + routines exist, self-heal \u2500\u2500
					boolean explicitLogout = alarmsMeta.getBoolean("global::explicitLogout", false);
					// Restores the session only when senior IDs exist, at least one routine is
					// active, and there was no explicit logout.
					if (!hasSession && !explicitLogout && !seniorIds.isEmpty()) {
						java.util.List<com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.RoutineData> allRoutines =
								com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.getAllActiveRoutines(ctx);
						if (!allRoutines.isEmpty()) {
							alarmsMeta.edit().putBoolean("global::hasActiveSession", true).apply();
							PluginLogger.d(TAG, "Watchdog: restored hasactivesession (found " + allRoutines.size()
									+ " active routines + " + seniorIds.size() + " seniorId(s))");
						}
					}

					PluginLogger.d(TAG, "Watchdog: session=" + hasSession
							+ " deviceId=" + (!deviceIdMeta.isEmpty() ? "OK" : "MISSING")
							+ " writerDeviceId=" + (deviceIdWriter.isEmpty() ? "MISSING" : "OK")
							+ " seniorProfileIds=" + (!seniorIds.isEmpty() ? seniorIds.size() + "=" + seniorIds : "MISSING"));

				} catch (Exception e) {
					PluginLogger.w(TAG, "Watchdog: identity check failed (non-blocking): " + e.getMessage());
				}

				// Schedule next check
				identityWatchdogHandler.postDelayed(this, IDENTITY_WATCHDOG_INTERVAL_MS);
			}
		};

		// Start first check after 10s (give app time to fully init)
		identityWatchdogHandler.postDelayed(identityWatchdogRunnable, 10 * 1000L);
		PluginLogger.d(TAG, "Identity watchdog started (interval=" + IDENTITY_WATCHDOG_INTERVAL_MS + "ms)");
	}

	// ================================================================
	// FIRESTORE OFFLINE QUEUE
	// ================================================================

	/**
	 * Get the Firestore offline queue.
	 * Returns an array of entries queued while Firestore was unreachable.
	 */
	@PluginMethod
	public void getFirestoreQueue(PluginCall call) {
		List<FirestoreQueue.QueueEntry> entries = FirestoreQueue.getAll(getContext());
		PluginLogger.d(TAG, "getFirestoreQueue — returning " + entries.size() + " pending queue item(s)");
		if (!entries.isEmpty()) {
			// Log summary for debugging
			for (int i = 0; i < entries.size(); i++) {
				FirestoreQueue.QueueEntry entry = entries.get(i);
				PluginLogger.d(TAG, "getFirestoreQueue — [" + i + "] routineId=" + entry.routineId
						+ ", action=" + entry.userAction + ", scheduleId=" + entry.scheduleId);
			}
		}
		JSONArray jsonArray = new JSONArray();
		for (FirestoreQueue.QueueEntry entry : entries) {
			jsonArray.put(entry.toJson());
		}
		JSObject result = new JSObject();
		result.put("queue", jsonArray);
		call.resolve(result);
	}

	/** Clear the Firestore offline queue. */
	@PluginMethod
	public void clearFirestoreQueue(PluginCall call) {
		// The count is read before clearing only for the log line.
		int count = FirestoreQueue.getCount(getContext());
		PluginLogger.d(TAG, "clearFirestoreQueue — clearing " + count + " item(s) from queue");
		FirestoreQueue.clear(getContext());
		PluginLogger.d(TAG, "clearFirestoreQueue — queue cleared");
		call.resolve();
	}

	/** Convert JSONArray to String[] array. */
	private String[] toStringArray(JSONArray jsonArray) {
		// A missing array becomes an empty one, and each entry is read with optString and an
		// empty-string fallback.
		if (jsonArray == null) return new String[0];
		String[] result = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			result[i] = jsonArray.optString(i, "");
		}
		return result;
	}
}
