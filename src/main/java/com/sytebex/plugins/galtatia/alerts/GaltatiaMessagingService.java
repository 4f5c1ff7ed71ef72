/*
 * Receives push data messages and turns them into local state and screen output. onMessageReceived
 * tests the "type" and "alertType" fields against each branch in turn, with no else between them,
 * so one payload can start several handlers before the message goes to the Capacitor push plugin.
 * Schedule syncs write routines, preferences and alarm times into RoutineStore, the Alarm helper
 * and the galtatia_alarms_meta and galtatia_alarms preference files, and other native code reads
 * these back by the same keys. Note alerts pass a two-second dedup map, then logout, notification
 * and silent-monitor checks, before the overlay and a three-action notification appear. The dedup
 * map and the silence handler are static, so every message handled by the process shares them.
 */
package com.sytebex.plugins.galtatia.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayLauncher;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FCM Messaging Service for Galtatia Alerts Plugin.
 *
 * Handles FCM data messages natively:
 *
 * 1. SCHEDULE-SYNC messages (type="schedule-sync"):
 *    - Updates RoutineStore + Alarm based on action: schedule|cancel|snooze|dismiss
 * 2. CONFIG-SYNC messages (type="config-sync"): stores global settings
 * 3. IDENTIFY-DEVICE messages (type="identify-device"): shows the identification overlay
 * 4. SIMPLE NOTE messages (type="note-simple"|"note-outcome"): notification, or a toast on TV
 * 5. NOTE ALERTS (alertType="note"): native overlay + notification
 *
 * Every message is also forwarded to Capacitor's PushNotificationsPlugin.
 *
 * DEDUP: Note alerts with the same scheduleId arriving within 2 seconds are shown only once.
 */
public class GaltatiaMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.MessagingService";

    /**
     * Dedup cache for rapid-fire note alerts.
     * Only intercepts alerts arriving within 2 seconds of each other.
     * On insert, the eldest entry is evicted when the cache holds more than 50 entries
     * or that entry is older than 10 seconds.
     */
    private static final long DEDUP_WINDOW_MS = 2000;
    /**
     * Insertion-ordered map from a key such as "note:" plus a scheduleId to the epoch millisecond
     * when that alert was last shown. removeEldestEntry runs after each put and checks only the
     * first-inserted entry, so at most one entry leaves per insert, and a stale entry further back
     * stays until it becomes the eldest. The only access is inside the synchronized block in
     * onMessageReceived, because LinkedHashMap has no locking of its own.
     */
    private static final java.util.Map<String, Long> recentAlerts = new LinkedHashMap<String, Long>() {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Long> eldest) {
            // Example: if a put brings the map to 51 entries, the eldest is dropped. With only 3
            // entries, the eldest is still dropped when it was recorded 12,000 ms ago, because
            // 12,000 is over 10,000.
            return size() > 50 || (System.currentTimeMillis() - eldest.getValue()) > 10000;
        }
    };

    /**
     * Android keeps a channel's importance, sound and vibration as first created and ignores later
     * changes made under the same ID. A change to the channel settings in
     * showNoteNotificationDirectly therefore only reaches devices that already hold this channel
     * if the ID changes.
     */
    private static final String NOTE_CHANNEL_ID = "note_alert_channel_v8";

    /** Persistent 30-second silence timer — survives across onMessageReceived calls. */
    static Handler silenceHandler = null;
    /**
     * Both fields are static and package-visible, so at most one delayed silent re-post is pending
     * at a time. cancelSilenceTimer resets both fields, and the runnable clears its own field
     * after it runs.
     */
    static Runnable silenceRunnable = null;

    /**
     * Branches run in a fixed order: schedule-sync, config-sync, identify-device, simple notes,
     * note alerts, then connectivity registration and the Capacitor hand-off. handleScheduleSync
     * and showIdentifyOverlay have no try block around their calls here, so an exception from
     * either leaves this method before the later steps run.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Always persist the current token, even if onNewToken() never fired
        try {
            // getToken completes asynchronously. The success listener writes the token later, and
            // the rest of this method does not wait for it. A null token is ignored, and a failure
            // to start the request is swallowed so message handling continues.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    if (token != null) {
                        persistFcmToken(getApplicationContext(), token);
                    }
                });
        } catch (Exception ignored) {}

        // All payload values are strings and any key may be absent. Comparisons are written as
        // "literal".equals(value), so a missing key simply fails to match and never throws.
        Map<String, String> data = remoteMessage.getData();
        String msgType = data.get("type");
        String alertType = data.get("alertType");

        // ========================================
        // SCHEDULE-SYNC MESSAGES (always handled natively)
        // ========================================
        if ("schedule-sync".equals(msgType)) {
            Log.d(TAG, "SCHEDULE-SYNC RECEIVED VIA FCM");
            handleScheduleSync(data);
        }

        // ========================================
        // CONFIG-SYNC MESSAGES (global setting changes)
        // Updates galtatia_alarms_meta SharedPreferences so native code respects new settings.
        // ========================================
        if ("config-sync".equals(msgType)) {
            Log.d(TAG, "CONFIG-SYNC RECEIVED VIA FCM");
            // Only keys present in the payload are written, and absent keys keep their stored
            // values. A flag is stored true only for the exact text "true", so "TRUE" or "1" store
            // false. audioDelay is kept as raw text; the value "-1" later mutes note and routine
            // audio.
            android.content.SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
            String silentMonitor = data.get("isSilentMonitor");
            if (silentMonitor != null) editor.putBoolean("global::isSilentMonitor", "true".equals(silentMonitor));
            String appNotif = data.get("appNotificationEnabled");
            if (appNotif != null) editor.putBoolean("global::appNotificationEnabled", "true".equals(appNotif));
            String soundNotifs = data.get("soundNotifications");
            if (soundNotifs != null) editor.putBoolean("global::soundNotifications", "true".equals(soundNotifs));
            String audioDelay = data.get("audioDelay");
            if (audioDelay != null) editor.putString("global::audioDelay", audioDelay);
            // One apply commits all four writes together. It updates the in-memory preferences at
            // once and writes to disk in the background.
            editor.apply();
            Log.d(TAG, "CONFIG-SYNC APPLIED — isSilentMonitor=" + silentMonitor + " appNotificationEnabled=" + appNotif + " soundNotifications=" + soundNotifs + " audioDelay=" + audioDelay);
        }

        // ========================================
        // IDENTIFY DEVICE MESSAGES
        // ========================================
        if ("identify-device".equals(msgType)) {
            Log.d(TAG, "IDENTIFY DEVICE RECEIVED VIA FCM");
            showIdentifyOverlay(data);
        }

        // ========================================
        // SIMPLE NOTE MESSAGES
        // TV devices show a toast, all other devices a standard notification.
        // Supports both "note-simple" and "note-outcome" types.
        // ========================================
        if ("note-simple".equals(msgType) || "note-outcome".equals(msgType)) {
            // The TV check here uses the current UI mode, not the stored is_tv_device flag that
            // the note and sync paths read from the writer preferences.
            if (isTvDevice()) {
                Log.d(TAG, "TV TOAST: Showing toast overlay for " + msgType);
                showTvToast(data);
            } else {
                Log.d(TAG, "SIMPLE NOTE RECEIVED VIA FCM — SHOWING STANDARD NOTIFICATION (type=" + msgType + ")");
                showSimpleNoteNotification(data);
            }
        }

        // ========================================
        // NOTE ALERTS (quick message from caregiver)
        // ========================================
        if ("note".equals(alertType)) {
            String scheduleId = data.get("scheduleId");
            // A missing scheduleId gives the key "note:", which still goes through dedup.
            // showNoteNotificationDirectly then returns early, so nothing is shown for such a
            // message.
            String dedupKey = "note:" + (scheduleId != null ? scheduleId : "");

            // The check and the put happen under one lock, so two messages processed at the same
            // moment cannot both find no entry. The whole note display also runs while the lock is
            // held, so a second note alert waits for it to finish.
            synchronized (recentAlerts) {
                Long lastShown = recentAlerts.get(dedupKey);
                // Example: alerts for one scheduleId at t=0, t=1500 and t=2500 ms. The first is
                // shown and recorded at 0. The second is skipped because 1500 < 2000. The third is
                // shown because 2500 is not under 2000. A skipped alert does not refresh the
                // stored time, so the window is always measured from the last alert that was
                // shown.
                if (lastShown != null && (System.currentTimeMillis() - lastShown) < DEDUP_WINDOW_MS) {
                    Log.d(TAG, "NOTE ALERT DEDUP — skipping duplicate within " + DEDUP_WINDOW_MS + "ms: " + dedupKey);
                } else {
                    recentAlerts.put(dedupKey, System.currentTimeMillis());

                    Log.d(TAG, "NOTE ALERT RECEIVED VIA FCM — SHOWING NOTIFICATION");
                    showNoteNotificationDirectly(data);
                }
            }
        }

        // ========================================
        // AUTO-REGISTER CONNECTIVITY LISTENER
        // Registers on FCM wake if not already registered.
        // ========================================
        try {
            // Called for every message that reaches this point. Any exception is swallowed so the
            // Capacitor hand-off below still runs.
            com.sytebex.plugins.galtatia.alerts.utils.ConnectivityWatcher
                .getInstance()
                .register(getApplicationContext());
        } catch (Exception ignored) {}

        // Also dispatch to Capacitor's PushNotificationsPlugin.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    /**
     * The token is stored natively first and then passed to the Capacitor plugin.
     * onMessageReceived also refreshes the same global::fcm_token key, so both paths write one
     * shared value.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Persist to SharedPreferences
        persistFcmToken(getApplicationContext(), token);

        PushNotificationsPlugin.onNewToken(token);
    }

    /**
     * Write FCM token to SharedPreferences so native code can read it.
     * Called from both onNewToken() and onMessageReceived().
     */
    static void persistFcmToken(Context context, String token) {
        // Each call overwrites global::fcm_token. apply makes the new value visible to readers in
        // this process at once, while the disk write happens later.
        context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE)
                .edit()
                .putString("global::fcm_token", token)
                .apply();
        Log.d(TAG, "FCM TOKEN PERSISTED TO SharedPreferences");
    }

    /**
     * Show a note alert directly from GaltatiaMessagingService.
     * Launches the native note overlay and shows a notification with OK / Later / Decline actions.
     */
    private void showNoteNotificationDirectly(Map<String, String> data) {
        // Any exception inside is logged and swallowed. A failure partway through therefore leaves
        // the earlier preference writes in place with no notification shown.
        try {
            Context context = getApplicationContext();
            String scheduleId = data.get("scheduleId");
            String message = data.get("noteText");
            String senderName = data.get("caregiverName");
            String title = data.get("title");

            // Without a scheduleId there is nothing to derive the notification ID, the dismiss
            // intents or the per-note preference keys from, so the alert is dropped.
            if (scheduleId == null || scheduleId.isEmpty()) return;

            // The order of checks matters. The logout check runs first, then hasActiveSession is
            // forced true, so a device with no recorded session still shows the note unless the
            // logout was explicit. On a device that reports TV UI mode, the logout check is
            // skipped entirely.
            android.content.SharedPreferences globalPrefs =
                context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);

            // CHECK: Did the user explicitly log out? Suppress the alert if so (not on TV devices).
            if (globalPrefs.getBoolean("global::explicitLogout", false) && !isTvDevice()) {
                Log.d(TAG, "NOTE ALERT SUPPRESSED — user explicitly logged out");
                return;
            }
            // SELF-HEAL: restore hasActiveSession.
            if (!globalPrefs.getBoolean("global::hasActiveSession", false)) {
                globalPrefs.edit().putBoolean("global::hasActiveSession", true).apply();
                Log.d(TAG, "SELF-HEAL: Restored hasActiveSession from FCM note alert");
            }

            // CROSS-DEVICE CONFIG SYNC: Update appNotificationEnabled if sender included it.
            String appNotifVal = data.get("appNotificationEnabled");
            // The payload value is stored before the check below reads it. A note carrying
            // appNotificationEnabled="false" is therefore itself suppressed, and one carrying
            // "true" re-enables notifications before it is shown. A key never stored reads as
            // enabled.
            if (appNotifVal != null) {
                context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("global::appNotificationEnabled", "true".equals(appNotifVal))
                    .apply();
            }
            // ENFORCE: Suppress notification if "App Notifications" is toggled off.
            android.content.SharedPreferences notifPrefs =
                context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
            if (!notifPrefs.getBoolean("global::appNotificationEnabled", true)) {
                Log.d(TAG, "NOTE ALERT SUPPRESSED — appNotificationEnabled=false");
                return;
            }
            // ENFORCE: Suppress the alert in silent monitor mode.
            if (notifPrefs.getBoolean("global::isSilentMonitor", false)) {
                Log.d(TAG, "NOTE ALERT SUPPRESSED — silent monitor mode");
                return;
            }

            // CROSS-DEVICE CONFIG SYNC: Update vibration/lockScreen globals if sender included them.
            String vibrationVal = data.get("vibrationEnabled");
            String lockScreenVal = data.get("showOnLockScreen");
            // These two flags are written only after the suppression checks pass, so a suppressed
            // note does not change them. The editor is opened only when at least one of the two
            // values is present.
            if (vibrationVal != null || lockScreenVal != null) {
                android.content.SharedPreferences.Editor configEditor =
                    context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
                if (vibrationVal != null)
                    configEditor.putBoolean("global::vibrationEnabled", "true".equals(vibrationVal));
                if (lockScreenVal != null)
                    configEditor.putBoolean("global::showOnLockScreen", "true".equals(lockScreenVal));
                configEditor.apply();
            }

            // Derive display values
            String resolvedCaregiverName = (senderName != null && !senderName.isEmpty()) ? senderName : "Caregiver";
            // Example: with noteText empty and title "Lunch", the body becomes "Lunch"; with both
            // empty it becomes "Note from Caregiver". An empty or missing caregiverName falls back
            // to "Caregiver".
            String bodyText = (message != null && !message.isEmpty()) ? message
                            : (title != null && !title.isEmpty()) ? title
                            : "Note from Caregiver";

            // AUTO-HEAL: Refresh auth token from the note alert payload (not on TV devices).
            android.content.SharedPreferences writerPrefs =
                context.getSharedPreferences("galtatia_firestore_writer", Context.MODE_PRIVATE);
            // This TV flag is read from the writer's stored is_tv_device preference, not from
            // isTvDevice(). The token refresh therefore follows what the writer stored rather than
            // the current UI mode.
            boolean isTvDeviceNative = writerPrefs.getBoolean("is_tv_device", false);
            String freshToken = data.get("authToken");
            if (freshToken != null && !freshToken.isEmpty() && !isTvDeviceNative) {
                FirestoreWriter.getInstance().setAuthToken(context, freshToken);
                Log.d(TAG, "NOTE ALERT: AUTH TOKEN REFRESHED VIA FCM");
            }

            // SELF-HEAL: If native deviceId is missing, restore from payload.
            String payloadDeviceId = data.get("deviceId");
            // The payload deviceId is applied only when the writer has none, so a deviceId that is
            // already stored is never replaced from a note payload.
            if (payloadDeviceId != null && !payloadDeviceId.isEmpty()
                    && FirestoreWriter.getDeviceId(context).isEmpty()) {
                FirestoreWriter.getInstance().setDeviceId(context, payloadDeviceId);
                Log.d(TAG, "NOTE ALERT: SELF-HEAL deviceId from FCM: " + payloadDeviceId);
            }

            // Acquire a wake lock that turns the screen on for the notification
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // acquire with a timeout releases the lock by itself after 30,000 ms, so there is no
            // release call. ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it lit briefly after the timeout.
            if (pm != null) {
                PowerManager.WakeLock noteWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "galtatia:note_wakelock");
                noteWakeLock.acquire(30_000); // 30 seconds
            }

            NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager nothing is posted, but the wake lock taken above still
            // runs until its timeout.
            if (notificationManager == null) return;

            // Create high-priority notification channel (Android O+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose ID already exists keeps the earlier settings, so
                // calling this for every note only creates the channel the first time. The channel
                // itself makes no sound and does not vibrate, asks to bypass Do Not Disturb and is
                // fully visible on the lock screen.
                NotificationChannel channel = new NotificationChannel(
                    NOTE_CHANNEL_ID,
                    "Incoming Note Calls",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Alerts for incoming caregiver notes");
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setSound(null, null);
                channel.setBypassDnd(true);
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            // Build intent to open app on tap
            Intent launchIntent = new Intent();
            // The target activity is named from the package name plus ".LauncherActivity".
            // REORDER_TO_FRONT brings a running instance forward instead of stacking a new one on
            // top.
            launchIntent.setClassName(
                context.getPackageName(),
                context.getPackageName() + ".LauncherActivity"
            );
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            // The same "note-fcm::" plus scheduleId string is used as this extra, as the broadcast
            // alarmId and as the input to the notification ID, so all three refer to the same
            // note.
            launchIntent.putExtra("galtatia_trigger_reason", "alarm");
            launchIntent.putExtra("alarm_id", "note-fcm::" + scheduleId);

            // Hashing the prefixed ID gives the same number for every message with this
            // scheduleId. A repeated note therefore replaces the earlier notification instead of
            // adding one, and the delayed silent re-post lands on the same entry.
            int noteId = stableNotificationId("note-fcm::" + scheduleId);

            // Cache notification ID
            context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE)
                .edit()
                .putInt("last_notification_id", noteId)
                .apply();

            // ENFORCE: Suppress audio based on muteAudio flag, senior's soundNotifications, and audioDelay
            boolean muteAudio = "true".equals(data.get("muteAudio"));
            // Audio is muted when the payload says so, when the senior's soundNotifications is
            // false, or when audioDelay is the text "-1". The stored default "0s" leaves audio on.
            // Example: muteAudio absent, soundNotifications true and audioDelay "-1" gives
            // muteAudio = true.
            if (!muteAudio) {
                android.content.SharedPreferences audioPrefs =
                    context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
                boolean soundEnabled = audioPrefs.getBoolean("global::soundNotifications", true);
                String audioDelay = audioPrefs.getString("global::audioDelay", "0s");
                if (!soundEnabled || "-1".equals(audioDelay)) {
                    muteAudio = true;
                    Log.d(TAG, "Note audio muted by global config — soundNotifications=" + soundEnabled + " audioDelay=" + audioDelay);
                }
            }

            // Parse audioDelayMs (defaults to 0)
            long audioDelayMs = 0;
            // A non-numeric audioDelayMs throws before the assignment, so the value stays 0.
            // Negative numbers are kept as given.
            try {
                String audioDelayStr = data.get("audioDelayMs");
                if (audioDelayStr != null) audioDelayMs = Long.parseLong(audioDelayStr);
            } catch (Exception ignored) {}

            // Persist scheduleId metadata for this note
            String noteSeniorProfileId = data.get("seniorProfileId");
            // The note's scheduleId is passed as both the alarm ID and the schedule ID, so the
            // schedule metadata for a note is filed under its own scheduleId.
            com.sytebex.plugins.galtatia.alerts.utils.Alarm noteAlarm =
                new com.sytebex.plugins.galtatia.alerts.utils.Alarm(context);
            noteAlarm.persistScheduleMetadata(scheduleId, scheduleId,
                FirestoreWriter.getDeviceId(context), noteSeniorProfileId);

            // Store per-notification delay/mute flags
            context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE)
                .edit()
                .putLong(scheduleId + "::audioDelayMs", audioDelayMs)
                .putBoolean(scheduleId + "::muteAudio", muteAudio)
                .apply();

            String caregiverTitle = data.get("caregiverTitle");
            String caregiverNotes = data.get("caregiverNotes");
            String caregiverPhotoUrl = data.get("caregiverPhotoUrl");

            // Cache senior identity for notifications + overlay
            String noteSeniorName = data.get("seniorName");
            String noteSeniorPhotoUrl = data.get("seniorPhotoUrl");
            // Only non-empty values are cached, so a payload without a senior name keeps the name
            // cached earlier. apply runs even when nothing was put, which changes nothing.
            android.content.SharedPreferences.Editor noteCacheEditor =
                context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
            if (noteSeniorName != null && !noteSeniorName.isEmpty())
                noteCacheEditor.putString("global::seniorName", noteSeniorName);
            if (noteSeniorPhotoUrl != null && !noteSeniorPhotoUrl.isEmpty())
                noteCacheEditor.putString("global::seniorPhotoUrl", noteSeniorPhotoUrl);
            noteCacheEditor.apply();

            // Cache senior identity in RoutineStore
            if (noteSeniorProfileId != null && !noteSeniorProfileId.isEmpty()) {
                com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveSeniorIdentity(
                    context, noteSeniorProfileId, noteSeniorName, noteSeniorPhotoUrl);
            }
            // The photo URL is cut to its first 80 characters for the log, and "..." is appended
            // even when the URL was shorter.
            Log.d(TAG, "NOTE ALERT DATA: scheduleId=" + scheduleId +
                " caregiverName=" + senderName +
                " caregiverTitle=" + caregiverTitle +
                " caregiverNotes=" + caregiverNotes +
                " caregiverPhotoUrl=" + (caregiverPhotoUrl != null ? caregiverPhotoUrl.substring(0, Math.min(80, caregiverPhotoUrl.length())) + "..." : "null") +
                " noteText=" + message);

            // Trigger native overlay
            boolean overlayMode = OverlayLauncher.showNoteOverlay(context, scheduleId, resolvedCaregiverName, bodyText, noteId, muteAudio, caregiverTitle, caregiverNotes, caregiverPhotoUrl);

            // overlayMode, returned by OverlayLauncher.showNoteOverlay, decides below whether the
            // notification is silent at once or made silent after 30 seconds. The tap intent uses
            // noteId as its request code, so each note has its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras when the same note arrives again.
            PendingIntent contentIntent = PendingIntent.getActivity(
                context, noteId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Notification with 3 action buttons; the actions go through
            // GaltatiaNoteDismissReceiver broadcasts.
            PendingIntent doneIntent = buildDismissIntent(context, noteId, 1, scheduleId, "taken");
            // The system treats intents that differ only in extras as one PendingIntent. The
            // offsets 1, 2 and 3 give three distinct request codes; for example, noteId 1000
            // yields 1001, 1002 and 1003. Without them, FLAG_UPDATE_CURRENT would leave all three
            // buttons carrying the last action. OK maps to "taken", Later to "later" and Decline
            // to "skipped".
            PendingIntent laterIntent = buildDismissIntent(context, noteId, 2, scheduleId, "later");
            PendingIntent skipIntent = buildDismissIntent(context, noteId, 3, scheduleId, "skipped");

            // Before Android O the builder's PRIORITY_MAX and CATEGORY_CALL control how the
            // notification shows; from O on, the channel's importance governs. Auto-cancel removes
            // the entry when its body is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(resolvedCaregiverName)
                .setContentText(bodyText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .addAction(0, "OK", doneIntent)
                .addAction(0, "Later", laterIntent)
                .addAction(0, "Decline", skipIntent);

            notificationBuilder.setContentIntent(contentIntent);

            // When the overlay is shown, post the notification silently.
            if (overlayMode) {
                notificationBuilder.setSilent(true);
            }
            // The builder is kept after this build and is later changed for the silent re-post.
            // The notification already posted is not affected by those later changes.
            Notification persistentNotification = notificationBuilder.build();
            notificationManager.notify(noteId, persistentNotification);
            Log.d(TAG, "NOTE NOTIFICATION SHOWN DIRECTLY FOR: " + scheduleId + " (overlayMode=" + overlayMode + ")");

            // Broadcast to in-app listeners
            Intent broadcastIntent = new Intent("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED");
            // The same overlayMode value is sent under two keys, overlayMode and
            // nativeOverlayShown. setPackage limits delivery to receivers in this app.
            broadcastIntent.putExtra("alarmId", "note-fcm::" + scheduleId);
            broadcastIntent.putExtra("overlayMode", overlayMode);
            // Tell JS if native overlay was already shown
            broadcastIntent.putExtra("nativeOverlayShown", overlayMode);
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);

            // Without the overlay, re-post the notification silently at default priority
            // after 30 seconds. It stays in the tray.
            if (!overlayMode) {
                // These setters change the same builder used above. The re-post therefore keeps
                // the title, text, actions and tap intent, but makes no sound and sits at default
                // priority. Posting under the same noteId replaces the alerting entry in place.
                final Notification silentVersion = notificationBuilder
                    .setSilent(true)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();
                // Cancel any existing timer first
                cancelSilenceTimer();
                // A new Handler on the main looper is created for each note. cancelSilenceTimer
                // first drops any pending re-post from an earlier note, so when two notes arrive
                // within 30 seconds only the later one gets its silent re-post.
                silenceHandler = new Handler(Looper.getMainLooper());
                silenceRunnable = () -> {
                    notificationManager.notify(noteId, silentVersion);
                    Log.d(TAG, "NOTE NOTIFICATION SILENCED AFTER 30s (stays in tray): " + scheduleId);
                    silenceRunnable = null;
                };
                // Example: a note posted at t=0 without the overlay is replaced by its silent copy
                // at t=30,000 ms, unless cancelSilenceTimer runs first.
                silenceHandler.postDelayed(silenceRunnable, 30_000);
            }

        } catch (Exception e) {
            Log.w(TAG, "FAILED TO SHOW NOTE NOTIFICATION: " + e.getMessage());
        }
    }

    // ── Simple Note Notification ──────────────────────

    private static final String NOTE_SIMPLE_CHANNEL_ID = "note_simple_channel_v1";

    /**
     * Show a simple notification for a note-simple FCM data message
     * and play the notification sound.
     */
    private void showSimpleNoteNotification(Map<String, String> data) {
        // Unlike note alerts, this path has no dedup, logout, notification-setting or
        // silent-monitor checks. It only builds text, posts a notification and plays a sound.
        try {
            Context context = getApplicationContext();

            // Extract fields from flat FCM data map
            String noteText = data.get("noteText");
            String senderTitle = data.get("caregiverTitle");
            // The title falls back from caregiverTitle to caregiverName, then title, then
            // "Senior". The text falls back from noteText to body, then "You have a message".
            // Example: a payload with only caregiverName "X" and body "Hi" gives title "X" and
            // text "Hi".
            if (senderTitle == null || senderTitle.isEmpty()) senderTitle = data.get("caregiverName");
            if (senderTitle == null || senderTitle.isEmpty()) senderTitle = data.get("title");
            if (senderTitle == null || senderTitle.isEmpty()) senderTitle = "Senior";
            if (noteText == null || noteText.isEmpty()) noteText = data.get("body");
            if (noteText == null || noteText.isEmpty()) noteText = "You have a message";

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Create channel (Android O+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This channel keeps the system default sound, unlike the note channel whose sound
                // is set to none. The posted notification can therefore sound in addition to the
                // asset played below.
                NotificationChannel channel = new NotificationChannel(
                    NOTE_SIMPLE_CHANNEL_ID,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Simple note messages from seniors");
                nm.createNotificationChannel(channel);
            }

            // Build tap intent → open app
            Intent launchIntent = new Intent();
            launchIntent.setClassName(context.getPackageName(), context.getPackageName() + ".LauncherActivity");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Keying on the current time gives a new ID for almost every message, so simple notes
            // stack instead of replacing one another. Two notes in the same millisecond would
            // share an ID.
            int noteId = stableNotificationId("note-simple::" + System.currentTimeMillis());
            PendingIntent tapIntent = PendingIntent.getActivity(context, noteId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // BigTextStyle lets a long message expand in the notification shade instead of being
            // cut to one line.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTE_SIMPLE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(senderTitle)
                .setContentText(noteText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(noteText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tapIntent);

            nm.notify(noteId, builder.build());
            Log.d(TAG, "SIMPLE NOTE NOTIFICATION SHOWN: " + senderTitle + " — " + noteText);

            // Play notification sound (non-blocking on failure)
            try {
                // prepare runs synchronously on this thread. The asset descriptor is closed once
                // setDataSource has read it, and the completion listener releases the player after
                // playback. Audio failures are only logged, and the notification already posted
                // stays.
                android.content.res.AssetFileDescriptor afd = context.getAssets().openFd("public/sounds/alarm-notification.mp3");
                android.media.MediaPlayer mp = new android.media.MediaPlayer();
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.setOnCompletionListener(android.media.MediaPlayer::release);
                mp.prepare();
                mp.start();
            } catch (Exception audioErr) {
                Log.w(TAG, "SIMPLE NOTE AUDIO FAILED (non-blocking): " + audioErr.getMessage());
            }

        } catch (Exception e) {
            Log.w(TAG, "FAILED TO SHOW SIMPLE NOTE NOTIFICATION: " + e.getMessage());
        }
    }

    // ── TV Toast ─────────────────────────────────────────────────────────

    /** Check if this device is a TV. */
    private boolean isTvDevice() {
        // Reads the current UI mode on every call. A missing UiModeManager or any exception counts
        // as not a TV.
        try {
            android.app.UiModeManager uiModeManager =
                (android.app.UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            return uiModeManager != null
                && uiModeManager.getCurrentModeType()
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Show a toast overlay on TV for a simple note message.
     * No notification, no auto-navigation — just a passive text toast.
     * Plays the notification sound on TV so the senior is alerted.
     */
    private void showTvToast(Map<String, String> data) {
        // The fallbacks match the simple note path, except that the last sender fallback is
        // "Notification" instead of "Senior". Example: caregiverTitle "X" and noteText "Hi" give
        // the toast "X: Hi".
        try {
            Context context = getApplicationContext();

            // Extract sender name and message
            String senderName = data.get("caregiverTitle");
            if (senderName == null || senderName.isEmpty()) senderName = data.get("caregiverName");
            if (senderName == null || senderName.isEmpty()) senderName = data.get("title");
            if (senderName == null || senderName.isEmpty()) senderName = "Notification";

            String noteText = data.get("noteText");
            if (noteText == null || noteText.isEmpty()) noteText = data.get("body");
            if (noteText == null || noteText.isEmpty()) noteText = "You have a message";

            // onMessageReceived runs off the main thread, and a Toast needs a thread with a
            // Looper, so the toast is posted to the main looper. The sound below starts without
            // waiting for the toast.
            final String toastMessage = senderName + ": " + noteText;

            // Must show toast on main thread
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                android.widget.Toast.makeText(context, toastMessage,
                    android.widget.Toast.LENGTH_LONG).show();
            });

            // Play notification sound so the senior is alerted on TV
            try {
                // Same asset and player handling as the simple note sound, and failures are again
                // only logged.
                android.content.res.AssetFileDescriptor afd = context.getAssets()
                    .openFd("public/sounds/alarm-notification.mp3");
                android.media.MediaPlayer mp = new android.media.MediaPlayer();
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.setOnCompletionListener(android.media.MediaPlayer::release);
                mp.prepare();
                mp.start();
            } catch (Exception audioErr) {
                Log.w(TAG, "TV TOAST AUDIO FAILED (non-blocking): " + audioErr.getMessage());
            }

            Log.d(TAG, "TV TOAST SHOWN: " + toastMessage);

        } catch (Exception e) {
            Log.w(TAG, "FAILED TO SHOW TV TOAST: " + e.getMessage());
        }
    }

    /** Cancel the persistent 30-second silencing timer. */
    static void cancelSilenceTimer() {
        // removeCallbacksAndMessages(null) removes only what was posted through this Handler
        // instance, so other work on the main thread is untouched. Both fields are cleared even
        // when the handler was already null, which leaves a clean start for the next note.
        if (silenceHandler != null) {
            // Clear ALL pending callbacks on the handler
            silenceHandler.removeCallbacksAndMessages(null);
            Log.d(TAG, "30-SECOND SILENCE TIMER CANCELLED.");
        }
        silenceHandler = null;
        silenceRunnable = null;
    }

    /** Build a broadcast PendingIntent that goes to GaltatiaNoteDismissReceiver. */
    private PendingIntent buildDismissIntent(Context context, int baseNoteId, int requestCodeOffset, String scheduleId, String alertAction) {
        // An explicit component intent, so only GaltatiaNoteDismissReceiver receives the
        // broadcast. notification_id carries the base ID rather than the offset request code, so
        // the receiver gets the ID the notification was posted under. A null scheduleId or action
        // simply leaves that extra out.
        Intent dismissIntent = new Intent(context, GaltatiaNoteDismissReceiver.class);
        dismissIntent.putExtra("notification_id", baseNoteId);
        if (scheduleId != null) {
            dismissIntent.putExtra("scheduleId", scheduleId);
        }
        if (alertAction != null) {
            dismissIntent.putExtra("alertAction", alertAction);
        }
        return PendingIntent.getBroadcast(context, baseNoteId + requestCodeOffset, dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Handle schedule-sync FCM messages natively.
     * Updates RoutineStore, AlarmManager, and optionally dismisses/snoozes the overlay.
     * Actions: schedule | cancel | snooze | dismiss
     */
    private void handleScheduleSync(Map<String, String> data) {
        // Steps run in order: validate, logout check, session and deviceId self-heal, auth token
        // refresh, then the action switch. The heal and token writes happen before the action is
        // checked, so even an unknown action still applies them.
        Context context = getApplicationContext();
        String action = data.get("action");
        String routineId = data.get("routineId");

        // Example: a payload with action "cancel" and no routineId stops here without touching any
        // store.
        if (action == null || routineId == null) {
            Log.w(TAG, "SCHEDULE-SYNC: MISSING action OR routineId");
            return;
        }

        android.content.SharedPreferences schedMetaPrefs =
            context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
        // If the user explicitly logged out, suppress the sync (not on TV devices)
        if (schedMetaPrefs.getBoolean("global::explicitLogout", false) && !isTvDevice()) {
            Log.d(TAG, "SCHEDULE-SYNC SUPPRESSED — user explicitly logged out");
            return;
        }
        // SELF-HEAL: restore hasActiveSession.
        if (!schedMetaPrefs.getBoolean("global::hasActiveSession", false)) {
            schedMetaPrefs.edit().putBoolean("global::hasActiveSession", true).apply();
            Log.d(TAG, "SELF-HEAL: Restored hasActiveSession from FCM schedule-sync");
        }

        // SELF-HEAL: If the native deviceId is missing, restore it from the sync payload.
        String syncDeviceId = data.get("deviceId");
        // Each of the two stores is filled from the payload on its own and only when empty. A
        // device that has an ID in one store but not the other gets only the missing one filled.
        if (syncDeviceId != null && !syncDeviceId.isEmpty()) {
            String storedDeviceId = schedMetaPrefs.getString("global::deviceId", "");
            String writerDeviceId = FirestoreWriter.getDeviceId(context);
            if (storedDeviceId.isEmpty()) {
                schedMetaPrefs.edit().putString("global::deviceId", syncDeviceId).apply();
                Log.d(TAG, "SELF-HEAL: Restored deviceId to galtatia_alarms_meta: " + syncDeviceId);
            }
            if (writerDeviceId.isEmpty()) {
                FirestoreWriter.getInstance().setDeviceId(context, syncDeviceId);
                Log.d(TAG, "SELF-HEAL: Restored deviceId to FirestoreWriter: " + syncDeviceId);
            }
        }

        // AUTO-HEAL: Update the stored auth token from the payload.
        // Skipped on TV devices.
        String freshAuthToken = data.get("authToken");
        android.content.SharedPreferences writerPrefs =
            context.getSharedPreferences("galtatia_firestore_writer", Context.MODE_PRIVATE);
        boolean isTvDevice = writerPrefs.getBoolean("is_tv_device", false);
        // As in the note path, the TV exclusion reads the writer's stored flag rather than the UI
        // mode used in the logout check above.
        if (freshAuthToken != null && !freshAuthToken.isEmpty() && !isTvDevice) {
            FirestoreWriter.getInstance().setAuthToken(context, freshAuthToken);
            Log.d(TAG, "SCHEDULE-SYNC: AUTH TOKEN REFRESHED VIA FCM");
        }

        // One Alarm helper serves every action branch below.
        com.sytebex.plugins.galtatia.alerts.utils.Alarm alarm =
            new com.sytebex.plugins.galtatia.alerts.utils.Alarm(context);

        switch (action) {
            // Handles two kinds of payload. The "__preferences_sync__" routineId carries only
            // preferences and returns before any alarm work and before setLastSyncTime. Any other
            // routineId is a full routine that is stored, checked against its parent schedule and
            // compared with the stored alarm time before an alarm is set.
            case "schedule": {
                // Handle preferences-only sync (no routine data)
                if ("__preferences_sync__".equals(routineId)) {
                    String snoozeDuration = data.get("snoozeDuration");
                    String snoozeLabel = data.get("snoozeLabel");
                    String autoRedisplayInterval = data.get("autoRedisplayInterval");
                    String missedDoseNotifications = data.get("missedDoseNotifications");
                    String timeoutWindow = data.get("timeoutWindow");
                    // Nothing is saved unless snoozeDuration is present. The label defaults to "20
                    // MIN" here, as in the full schedule path.
                    if (snoozeDuration != null) {
                        com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveSeniorPreferences(
                            context, snoozeDuration, snoozeLabel != null ? snoozeLabel : "20 MIN",
                            autoRedisplayInterval, missedDoseNotifications, timeoutWindow);
                    }
                    Log.d(TAG, "SCHEDULE-SYNC: PREFERENCES-ONLY SYNC — snooze=" + snoozeDuration);
                    return;
                }
                // CROSS-DEVICE CONFIG SYNC: Apply global settings from the payload.
                String syncAppNotif = data.get("appNotificationEnabled");
                String syncVibration = data.get("vibrationEnabled");
                String syncLockScreen = data.get("showOnLockScreen");
                // Unlike the config-sync branch, this writes only these three flags. The editor is
                // applied even when none was present, which commits nothing.
                android.content.SharedPreferences.Editor configEditor =
                    context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
                if (syncAppNotif != null)
                    configEditor.putBoolean("global::appNotificationEnabled", "true".equals(syncAppNotif));
                if (syncVibration != null)
                    configEditor.putBoolean("global::vibrationEnabled", "true".equals(syncVibration));
                if (syncLockScreen != null)
                    configEditor.putBoolean("global::showOnLockScreen", "true".equals(syncLockScreen));
                configEditor.apply();
                // Parse routine data from FCM payload and save to RoutineStore
                String time = data.get("time");
                String frequencyType = data.get("frequencyType");
                String timezone = data.get("timezone");
                String title = data.get("title");
                String subtitle = data.get("subtitle");
                String scheduleId = data.get("scheduleId");

                String snoozeDuration = data.get("snoozeDuration");
                String snoozeLabel = data.get("snoozeLabel");
                String autoRedisplayInterval = data.get("autoRedisplayInterval");
                String missedDoseNotifications = data.get("missedDoseNotifications");
                String timeoutWindow = data.get("timeoutWindow");

                // ENFORCE: Parse muteAudio from FCM payload
                boolean syncMuteAudio = "true".equals(data.get("muteAudio"));
                // ENFORCE: Mute audio if senior disabled sound notifications or set audioDelay="-1"
                if (!syncMuteAudio) {
                    // Same rule as for note alerts: sound turned off or audioDelay "-1" forces
                    // mute. The result is saved with the routine and passed to scheduleAlarm.
                    android.content.SharedPreferences sp =
                        context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
                    boolean soundEnabled = sp.getBoolean("global::soundNotifications", true);
                    String audioDelay = sp.getString("global::audioDelay", "0s");
                    if (!soundEnabled || "-1".equals(audioDelay)) {
                        syncMuteAudio = true;
                        Log.d(TAG, "Schedule-sync audio muted by global config — soundNotifications=" + soundEnabled + " audioDelay=" + audioDelay);
                    }
                }

                // ENFORCE: Persist isSilentMonitor from FCM payload
                String syncSilentMonitor = data.get("isSilentMonitor");
                // isSilentMonitor is stored for later readers and does not change anything in this
                // sync.
                if (syncSilentMonitor != null) {
                    context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("global::isSilentMonitor", "true".equals(syncSilentMonitor))
                        .apply();
                }

                // Parse selectedDays from comma-separated string
                String daysStr = data.get("selectedDays");
                // Entries are not trimmed: "MON,WED" gives ["MON","WED"], while "MON, WED" gives
                // ["MON"," WED"]. A missing or empty value gives an empty array.
                String[] selectedDays = (daysStr != null && !daysStr.isEmpty())
                    ? daysStr.split(",")
                    : new String[0];

                // Parse specificDateMs for one-time alarms
                long specificDateMs = 0;
                // A missing or non-numeric value leaves 0.
                try {
                    String dateMsStr = data.get("specificDateMs");
                    if (dateMsStr != null) specificDateMs = Long.parseLong(dateMsStr);
                } catch (Exception ignored) {}

                // The routine is saved before any alarm time is worked out, because the fallback
                // below reads it back through RoutineStore.getRoutine to compute the next trigger.
                // Missing timezone becomes "UTC", and an empty title takes TvCardBuilder's
                // fallback for the routine's type code.
                String seniorProfileId = data.get("seniorProfileId");

                // Save routine to RoutineStore BEFORE scheduling alarm
                com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveRoutine(
                    context,
                    routineId,
                    time,
                    frequencyType,
                    selectedDays,
                    specificDateMs,
                    timezone != null ? timezone : "UTC",
                    title != null && !title.isEmpty() ? title : com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getFallbackTitle(com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getRoutineTypeCode(context, routineId)),
                    subtitle != null ? subtitle : "",
                    true,  // isActive
                    syncMuteAudio,
                    false, // preserveLastExecuted
                    seniorProfileId
                );

                // Save full routine JSON if provided
                String routineJson = data.get("routineJson");
                if (routineJson != null && !routineJson.isEmpty()) {
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveRoutineJson(context, routineId, routineJson);
                }

                // Save senior preferences from FCM if provided
                if (snoozeDuration != null) {
                    // The snooze label defaults to "20 MIN" when only a duration is sent. Nothing
                    // is saved when no duration is sent.
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveSeniorPreferences(
                        context,
                        snoozeDuration,
                        snoozeLabel != null ? snoozeLabel : "20 MIN",
                        autoRedisplayInterval,
                        missedDoseNotifications,
                        timeoutWindow
                    );
                }

                // Cache senior identity if provided
                String seniorName = data.get("seniorName");
                String seniorPhotoUrl = data.get("seniorPhotoUrl");
                // Here the photo URL is cached only together with a non-empty name, unlike the
                // note path, which caches each field on its own.
                if (seniorName != null && !seniorName.isEmpty()) {
                    android.content.SharedPreferences.Editor editor = context
                        .getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE)
                        .edit()
                        .putString("global::seniorName", seniorName);
                    if (seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
                        editor.putString("global::seniorPhotoUrl", seniorPhotoUrl);
                    }
                    editor.apply();
                }
                // Cache senior identity in the dedicated store
                if (seniorProfileId != null && !seniorProfileId.isEmpty()) {
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler
                        .setSeniorProfileId(context, seniorProfileId);
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.saveSeniorIdentity(
                        context, seniorProfileId, seniorName, seniorPhotoUrl);
                }

                // ENFORCE: Verify parent schedule still exists before scheduling alarm.
                // If the schedule is missing or already processed, skip the orphan alarm.
                String parentScheduleId = data.get("scheduleId");
                // Tasks.await blocks this thread for up to 3 seconds and cannot be called on the
                // main thread. A missing document, or a status of executed, timeout, failed or
                // cancelled, breaks out of the switch: the routine stays saved, no alarm is set,
                // and the sync time is still recorded. A timeout or any other failure falls
                // through to scheduling.
                if (parentScheduleId != null && !parentScheduleId.isEmpty()) {
                    try {
                        com.google.firebase.firestore.FirebaseFirestore fsDb =
                            com.google.firebase.firestore.FirebaseFirestore.getInstance();
                        com.google.android.gms.tasks.Task<com.google.firebase.firestore.DocumentSnapshot> parentTask =
                            fsDb.collection("routineSchedules").document(parentScheduleId).get();
                        com.google.firebase.firestore.DocumentSnapshot parentDoc =
                            com.google.android.gms.tasks.Tasks.await(parentTask,
                                3, java.util.concurrent.TimeUnit.SECONDS);
                        if (!parentDoc.exists()) {
                            Log.d(TAG, "SCHEDULE-SYNC: ORPHAN — parent schedule missing, skipping alarm: " + routineId);
                            com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler.setLastSyncTime(context);
                            break;
                        }
                        String parentStatus = parentDoc.getString("status");
                        if ("executed".equals(parentStatus) || "timeout".equals(parentStatus)
                                || "failed".equals(parentStatus) || "cancelled".equals(parentStatus)) {
                            Log.d(TAG, "SCHEDULE-SYNC: ORPHAN — parent schedule " + parentStatus + ", skipping alarm: " + routineId);
                            com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler.setLastSyncTime(context);
                            break;
                        }
                    } catch (Exception parentLookupErr) {
                        Log.d(TAG, "SCHEDULE-SYNC: Orphan check skipped (offline/timeout): " + routineId);
                        // If the task fails or times out, proceed optimistically
                    }
                }

                // DEDUP: Skip scheduling if an alarm already exists at the exact same time.
                // Cancel the existing alarm when setSystemAlarmMs is missing or differs.
                android.content.SharedPreferences galtatiaAlarmsPrefs =
                    context.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE);
                // galtatia_alarms maps each routineId to its scheduled trigger time in ms, and 0
                // means none. Stored 5000 with no payload time: cancel and continue. Stored 5000
                // with payload 6000: cancel and continue. Stored 5000 with payload 5000: only
                // refresh the metadata and break. Stored 0: go straight to scheduling.
                long existingAlarmTime = galtatiaAlarmsPrefs.getLong(routineId, 0);
                long incomingSetSystemAlarmMs = 0;
                try {
                    String sysAlarmStr = data.get("setSystemAlarmMs");
                    if (sysAlarmStr != null) incomingSetSystemAlarmMs = Long.parseLong(sysAlarmStr);
                } catch (Exception ignored) {}

                if (existingAlarmTime > 0 && incomingSetSystemAlarmMs == 0) {
                    // No confirmed target time in the payload — cancel the existing alarm
                    // so the time is recomputed locally.
                    alarm.cancelAlarm(routineId);
                    PluginLogger.d(TAG, "SCHEDULE-SYNC: setSystemAlarmMs MISSING — cancelled stale alarm for " + routineId + " (will recompute locally)");
                } else if (existingAlarmTime > 0 && incomingSetSystemAlarmMs > 0
                        && existingAlarmTime != incomingSetSystemAlarmMs) {
                    // Time changed — cancel the old alarm before rescheduling below.
                    alarm.cancelAlarm(routineId);
                    PluginLogger.d(TAG, "SCHEDULE-SYNC: TIME CHANGED — old=" + existingAlarmTime + " new=" + incomingSetSystemAlarmMs + " — cancelled old alarm for " + routineId);
                } else if (existingAlarmTime > 0 && incomingSetSystemAlarmMs > 0
                        && existingAlarmTime == incomingSetSystemAlarmMs) {
                    // Update scheduleId metadata
                    if (parentScheduleId != null && !parentScheduleId.isEmpty()) {
                        alarm.persistScheduleMetadata(routineId, parentScheduleId, FirestoreWriter.getDeviceId(context), seniorProfileId);
                    }
                    int maxAutoDisplays = 3;
                    // maxAutoDisplays defaults to 3 and stays 3 for a non-integer value. The
                    // redisplay interval is 60,000 ms when absent, but parseDurationMs returns
                    // 300,000 for text it cannot read; for example "2m" gives 120,000 and "abc"
                    // gives 300,000.
                    try { String maxStr = data.get("maxAutoDisplays"); if (maxStr != null) maxAutoDisplays = Integer.parseInt(maxStr); } catch (Exception ignored) {}
                    long autoRedisplayIntervalMs = (autoRedisplayInterval != null) ? parseDurationMs(autoRedisplayInterval) : 60000;

                    android.content.SharedPreferences.Editor metaEditor = context
                        .getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
                    metaEditor.putInt(routineId + "::maxAutoDisplays", maxAutoDisplays);
                    metaEditor.putLong(routineId + "::autoRedisplayIntervalMs", autoRedisplayIntervalMs);
                    String routineTypeCode = data.get("routineTypeCode");
                    if (routineTypeCode != null && !routineTypeCode.isEmpty()) {
                        metaEditor.putString(routineId + "::routineTypeCode", routineTypeCode);
                    }
                    metaEditor.apply();
                    PluginLogger.d(TAG, "SCHEDULE-SYNC: DEDUP — ALARM EXISTS AT SAME TIME, METADATA UPDATED FOR " + routineId + " (scheduleId=" + parentScheduleId + ")");

                    // The sync time is recorded here even though no alarm was changed.
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler.setLastSyncTime(context);
                    break;
                }

                // Use the server-supplied setSystemAlarmMs if it is in the future;
                // otherwise recompute the next trigger from RoutineStore.
                long computedAlarmTime = 0;
                // setSystemAlarmMs is parsed again. A zero, missing, unparseable or past value all
                // lead to recomputing the time locally.
                try {
                    String sysAlarmStr = data.get("setSystemAlarmMs");
                    if (sysAlarmStr != null) computedAlarmTime = Long.parseLong(sysAlarmStr);
                } catch (Exception ignored) {}

                // Uses the routine saved earlier in this branch. If the lookup returns null, the
                // time becomes -1 and nothing is scheduled; a computed time of 0 or less also
                // skips scheduling.
                if (computedAlarmTime <= System.currentTimeMillis()) {
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.RoutineData rd =
                        com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.getRoutine(context, routineId);
                    if (rd != null) {
                        computedAlarmTime = com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer.computeNextTriggerMs(rd);
                    } else {
                        computedAlarmTime = -1;
                    }
                }

                // Only schedule if we have a valid trigger time
                if (computedAlarmTime > 0) {
                    // Resolve title — fall back to RoutineStore/TV label if FCM didn't send one
                    String schedTitle = (title != null && !title.isEmpty()) ? title : null;
                    // The title falls back to the stored routine title, then to TvCardBuilder's
                    // fallback for the routine's type code.
                    if (schedTitle == null) {
                        com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.RoutineData rd =
                            com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.getRoutine(context, routineId);
                        schedTitle = (rd != null && rd.title != null && !rd.title.isEmpty())
                            ? rd.title
                            : com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getFallbackTitle(
                                com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getRoutineTypeCode(context, routineId));
                    }

                    // The snooze label comes from the payload, or else from the stored label. The
                    // audio delay is fixed at 0 for routine alarms.
                    alarm.scheduleAlarm(
                        routineId,
                        computedAlarmTime,
                        schedTitle,
                        subtitle != null && !subtitle.isEmpty() ? subtitle : "",
                        snoozeLabel != null ? snoozeLabel : com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.getSnoozeLabel(context),
                        0, // audioDelayMs: no audio delay
                        syncMuteAudio,
                        "routine",
                        ""
                    );
                    // ENFORCE: Persist scheduleId + deviceId + seniorProfileId metadata.
                    if (scheduleId != null) {
                        // Skipped when the payload has no scheduleId, so in that case no schedule
                        // metadata is written for this alarm here.
                        alarm.persistScheduleMetadata(routineId, scheduleId, FirestoreWriter.getDeviceId(context), seniorProfileId);
                    }
                    // Store auto-redisplay settings from FCM
                    int maxAutoDisplays = 3;
                    try {
                        String maxStr = data.get("maxAutoDisplays");
                        if (maxStr != null) maxAutoDisplays = Integer.parseInt(maxStr);
                    } catch (Exception ignored) {}
                    long autoRedisplayIntervalMs = 60000;
                    if (autoRedisplayInterval != null) {
                        autoRedisplayIntervalMs = parseDurationMs(autoRedisplayInterval);
                    }
                    android.content.SharedPreferences.Editor autoEditor =
                        context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
                    autoEditor.putInt(routineId + "::maxAutoDisplays", maxAutoDisplays);
                    autoEditor.putLong(routineId + "::autoRedisplayIntervalMs", autoRedisplayIntervalMs);
                    String routineTypeCode = data.get("routineTypeCode");
                    if (routineTypeCode != null && !routineTypeCode.isEmpty()) {
                        autoEditor.putString(routineId + "::routineTypeCode", routineTypeCode);
                    }

                    // CROSS-DEVICE AUTO-DISPLAY SYNC
                    String autoDisplayCount = data.get("autoDisplayCount");
                    // A non-integer count is ignored and the stored count is kept.
                    if (autoDisplayCount != null) {
                        try {
                            autoEditor.putInt(routineId + "::autoDisplayCount", Integer.parseInt(autoDisplayCount));
                        } catch (Exception ignored) {}
                    }
                    // Cache appointment detail fields
                    String apptDoctor = data.get("appointmentDoctor");
                    String apptSpecialty = data.get("appointmentSpecialty");
                    String apptDate = data.get("appointmentDate");
                    String apptTime = data.get("appointmentTime");
                    String apptLocation = data.get("appointmentLocation");
                    // Appointment fields are written whenever present, including empty strings,
                    // and they go out in the same apply as the redisplay settings.
                    if (apptDoctor != null) autoEditor.putString(routineId + "::appointmentDoctor", apptDoctor);
                    if (apptSpecialty != null) autoEditor.putString(routineId + "::appointmentSpecialty", apptSpecialty);
                    if (apptDate != null) autoEditor.putString(routineId + "::appointmentDate", apptDate);
                    if (apptTime != null) autoEditor.putString(routineId + "::appointmentTime", apptTime);
                    if (apptLocation != null) autoEditor.putString(routineId + "::appointmentLocation", apptLocation);
                    autoEditor.apply();

                    Log.d(TAG, "SCHEDULE-SYNC: ALARM SCHEDULED " + routineId + " (maxAutoDisplays=" + maxAutoDisplays + ", autoRedisplayInterval=" + autoRedisplayIntervalMs + "ms, routineTypeCode=" + routineTypeCode + ")");
                }
                // Reached both after scheduling and when no valid time was found. The cancel,
                // snooze and dismiss branches do not record a sync time.
                com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler.setLastSyncTime(context);
                break;
            }
            // Unlike snooze and dismiss, this removes the routine itself and does not touch an
            // open overlay or notification.
            case "cancel": {
                // Remove from RoutineStore and cancel alarm
                com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.removeRoutine(context, routineId);
                alarm.cancelAlarm(routineId);
                Log.d(TAG, "SCHEDULE-SYNC: CANCELLED ALL ALARMS FOR ROUTINE " + routineId);
                break;
            }
            // There are three outcomes. A future local alarm wins and nothing is rescheduled;
            // otherwise a future snoozedUntilMs reschedules; otherwise nothing changes. In every
            // case the overlay forwarding and notification dismissal below still run. Example: a
            // local alarm at now+300,000 ms and a payload time of now+600,000 keep the local time.
            case "snooze": {
                // Parse snoozedUntilMs from FCM payload
                long snoozedUntilMs = 0;
                try {
                    String snoozedUntilStr = data.get("snoozedUntilMs");
                    if (snoozedUntilStr != null) snoozedUntilMs = Long.parseLong(snoozedUntilStr);
                } catch (Exception ignored) {}

                // DEDUP: Skip re-setting the snooze alarm if a future alarm is already
                // scheduled locally.
                android.content.SharedPreferences snzAlarmsPrefs =
                    context.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE);
                long existingSnoozeTime = snzAlarmsPrefs.getLong(routineId, 0);
                if (existingSnoozeTime > System.currentTimeMillis()) {
                    Log.d(TAG, "SCHEDULE-SYNC: SNOOZE SKIPPED — ALREADY SNOOZED LOCALLY FOR " + routineId
                        + " (fires at " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date(existingSnoozeTime)) + ")");
                    // Still fall through to the overlay and notification cleanup below.
                } else if (snoozedUntilMs > System.currentTimeMillis()) {
                    // Reschedule alarm for snooze time
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.RoutineData rd =
                        com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.getRoutine(context, routineId);
                    // Without a stored routine, the title comes from TvCardBuilder, the subtitle
                    // is empty and audio is not muted.
                    String snoozeTitle = rd != null ? rd.title : com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getFallbackTitle(com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getRoutineTypeCode(context, routineId));
                    String snoozeSubtitle = rd != null ? rd.subtitle : "";
                    String snoozeLabel = com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.getSnoozeLabel(context);

                    // Preserve existing scheduleId + deviceId metadata for snooze reschedule
                    String existingScheduleId = com.sytebex.plugins.galtatia.alerts.utils.Alarm.getAlarmScheduleId(context, routineId);
                    String existingDeviceId = com.sytebex.plugins.galtatia.alerts.utils.Alarm.getAlarmDeviceId(context, routineId);
                    int existingMaxAutoDisplays = com.sytebex.plugins.galtatia.alerts.utils.Alarm.getAlarmMaxAutoDisplays(context, routineId);
                    long existingAutoRedisplayMs = com.sytebex.plugins.galtatia.alerts.utils.Alarm.getAlarmAutoRedisplayIntervalMs(context, routineId);

                    // Clear any existing alarm before re-scheduling for snooze
                    alarm.cancelAlarm(routineId);
                    alarm.scheduleAlarm(
                        routineId,
                        snoozedUntilMs,
                        snoozeTitle,
                        snoozeSubtitle,
                        snoozeLabel,
                        0,
                        rd != null && rd.muteAudio,
                        "routine",
                        ""
                    );
                    // Re-persist scheduleId + deviceId (prefer FCM payload, fallback to existing)
                    String payloadScheduleId = data.get("scheduleId");
                    // The payload scheduleId takes priority over the stored one, and the writer's
                    // device ID over the stored device ID. The metadata is skipped when neither
                    // schedule ID is available.
                    String resolvedScheduleId = (payloadScheduleId != null && !payloadScheduleId.isEmpty())
                        ? payloadScheduleId : existingScheduleId;
                    String resolvedDeviceId = FirestoreWriter.getDeviceId(context);
                    if (resolvedDeviceId == null || resolvedDeviceId.isEmpty()) {
                        resolvedDeviceId = existingDeviceId;
                    }

                    if (resolvedScheduleId != null && !resolvedScheduleId.isEmpty()) {
                        alarm.persistScheduleMetadata(routineId, resolvedScheduleId, resolvedDeviceId != null ? resolvedDeviceId : "", data.get("seniorProfileId"));
                    }
                    // Re-persist existing auto-redisplay settings
                    android.content.SharedPreferences.Editor snzAutoEditor =
                        context.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit();
                    snzAutoEditor.putInt(routineId + "::maxAutoDisplays", existingMaxAutoDisplays);
                    snzAutoEditor.putLong(routineId + "::autoRedisplayIntervalMs", existingAutoRedisplayMs);
                    snzAutoEditor.apply();
                    Log.d(TAG, "SCHEDULE-SYNC: SNOOZE — ALARM RESCHEDULED FOR " + routineId
                        + " at " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date(snoozedUntilMs))
                        + " (scheduleId=" + resolvedScheduleId + ", maxAutoDisplays=" + existingMaxAutoDisplays + ")");
                } else {
                    Log.d(TAG, "SCHEDULE-SYNC: SNOOZE — snoozedUntilMs IN THE PAST, SKIPPING: " + routineId);
                }
                // If an overlay is currently showing, forward the snooze to it
                if (AlertOverlayService.isShowing()) {
                    // The overlay service receives snoozedUntilMs even when it is 0 or in the
                    // past. From Android O on, a service started from the background must be
                    // started with startForegroundService, and it then has to call startForeground
                    // promptly.
                    Intent snoozeIntent = new Intent(context, AlertOverlayService.class);
                    snoozeIntent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE");
                    String payloadScheduleId = data.get("scheduleId");
                    if (payloadScheduleId != null) snoozeIntent.putExtra("scheduleId", payloadScheduleId);
                    if (routineId != null) snoozeIntent.putExtra("alarmId", routineId);
                    snoozeIntent.putExtra("snoozedUntilMs", snoozedUntilMs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(snoozeIntent);
                    } else {
                        context.startService(snoozeIntent);
                    }
                }
                // Dismiss the notification as well
                try {
                    // Any exception from dismissNotification is swallowed, so the snooze branch
                    // still finishes.
                    GaltatiaAlarmReceiver.dismissNotification(context);
                } catch (Exception ignored) {}
                break;
            }
            case "dismiss": {
                // Another device handled this alarm — cancel it and dismiss overlays
                alarm.cancelAlarm(routineId);
                // The resolve time is taken from this device's clock when the message arrives, not
                // from a time in the payload.
                if (routineId != null) {
                    // Record when this alarm was resolved
                    com.sytebex.plugins.galtatia.alerts.utils.RoutineStore.setLastResolvedAtMs(context, routineId, System.currentTimeMillis());
                }
                // If an overlay is currently showing, dismiss it
                if (AlertOverlayService.isShowing()) {
                    Intent dismissIntent = new Intent(context, AlertOverlayService.class);
                    dismissIntent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
                    // Pass scheduleId if available
                    String payloadScheduleId = data.get("scheduleId");
                    if (payloadScheduleId != null) dismissIntent.putExtra("scheduleId", payloadScheduleId);
                    if (routineId != null) dismissIntent.putExtra("alarmId", routineId);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(dismissIntent);
                    } else {
                        context.startService(dismissIntent);
                    }
                }
                // Dismiss the notification as well
                try {
                    GaltatiaAlarmReceiver.dismissNotification(context);
                } catch (Exception ignored) {}

                Log.d(TAG, "SCHEDULE-SYNC: DISMISSED ALARM FOR ROUTINE " + routineId);
                break;
            }
            default:
                Log.w(TAG, "SCHEDULE-SYNC: UNKNOWN ACTION: " + action);
                break;
        }
    }

    /** Parse duration strings like "1m", "5h", "30s" into milliseconds (5 minutes if invalid). */
    private static long parseDurationMs(String duration) {
        // Accepts only digits followed by exactly one of s, m or h. For example, "30s" gives
        // 30,000 and "5h" gives 18,000,000. "1.5m", "10 m", "2d" and empty text give the 300,000
        // ms default. A digit string too long for a long makes parseLong throw and also yields the
        // default.
        if (duration == null || duration.isEmpty()) return 5 * 60 * 1000L;
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)(s|m|h)$").matcher(duration);
            if (m.matches()) {
                long value = Long.parseLong(m.group(1));
                String unit = m.group(2);
                return value * ("h".equals(unit) ? 3600000L : "m".equals(unit) ? 60000L : 1000L);
            }
        } catch (Exception ignored) {}
        return 5 * 60 * 1000L;
    }

    /**
     * Show the device identification overlay.
     * Starts AlertOverlayService with the identify-device action and the device details.
     */
    private void showIdentifyOverlay(Map<String, String> data) {
        // Unlike notes and syncs, this path is not held back by logout or notification settings.
        // Missing payload fields are passed as null extras. The wake lock is taken before the
        // service starts so the screen is on when the overlay appears.
        Context context = getApplicationContext();
        Intent intent = new Intent(context, AlertOverlayService.class);
        intent.setAction("com.sytebex.plugins.galtatia.alerts.IDENTIFY_DEVICE");
        intent.putExtra("deviceModel", data.get("deviceModel"));
        intent.putExtra("deviceName", data.get("deviceName"));
        intent.putExtra("devicePriority", data.get("devicePriority"));
        // Acquire a wake lock so the screen turns on; it auto-releases after 10s.
        PowerManager identifyPm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (identifyPm != null) {
            PowerManager.WakeLock identifyWl = identifyPm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "galtatia:identify_wakelock"
            );
            identifyWl.acquire(10_000); // 10 seconds
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Generate a deterministic notification ID from a string key using FNV-1a over its chars.
     * Produces non-negative IDs compatible with NotificationManager.
     */
    private static int stableNotificationId(String key) {
        // Starts from the 32-bit FNV offset basis, then for each UTF-16 char XORs it in and
        // multiplies by the FNV prime; int multiplication wraps modulo 2^32 as the hash expects.
        // The mask clears only the sign bit, so -1 becomes 2,147,483,647, and equal keys give the
        // same non-negative ID in every process.
        int hash = 0x811c9dc5;
        for (int i = 0; i < key.length(); i++) {
            hash ^= key.charAt(i);
            hash *= 0x01000193;
        }
        return hash & 0x7fffffff;
    }
}
