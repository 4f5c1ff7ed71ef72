package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ensures routines are fresh by reconciling with Firestore if data is stale.
 *
 * If the last successful sync is older than STALE_THRESHOLD_MS, routines are re-fetched
 * from Firestore directly (native SDK) and hydrated into SharedPrefs. Senior preferences
 * (snooze, auto-redisplay, timeout) are also re-fetched from the profiles collection.
 *
 * This runs the reconciliation asynchronously and does not block the UI thread.
 *
 * Multi-senior support: A device can be linked to multiple seniors.
 * Reconciliation fetches routines for ALL linked seniors.
 */
public class RoutineReconciler {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.RoutineReconciler";
    private static final String PREFS_NAME = "galtatia_reconciler";
    private static final String KEY_LAST_SYNC = "last_sync_ms";
    // Single senior ID (first/primary senior)
    private static final String KEY_SENIOR_PROFILE_ID = "senior_profile_id";
    // Comma-separated list of all linked senior IDs
    private static final String KEY_SENIOR_PROFILE_IDS = "senior_profile_ids";

    /**
     * Maximum age of data before we consider it "stale" and reconcile with Firestore.
     * 6 hours.
     */
    private static final long STALE_THRESHOLD_MS = 6 * 60 * 60 * 1000L;

    // Runs the orphan checks, whose Tasks.await is refused on the main thread.
    private static final java.util.concurrent.Executor ORPHAN_EXECUTOR =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Check if routine data is stale and reconcile with Firestore if needed.
     * No-op if data is fresh (less than STALE_THRESHOLD_MS old).
     * Skips reconciliation on TV devices.
     */
    public static void reconcileIfStale(Context context) {
        // TV devices: skip native Firestore SDK reconciliation.
        boolean isTv = context
            .getSharedPreferences("galtatia_firestore_writer", Context.MODE_PRIVATE)
            .getBoolean("is_tv_device", false);
        // The TV flag is read from the "galtatia_firestore_writer" prefs file, not from this class's
        // own file.
        if (isTv) {
            PluginLogger.d(TAG, "TV mode — skipping reconciliation (webview + FCM handle sync)");
            return;
        }

        long lastSync = getLastSyncTime(context);
        long now = System.currentTimeMillis();
        long age = now - lastSync;

        // The threshold is 21,600,000 ms (6 × 60 × 60 × 1000), which the log shows as 360 min.
        // With no stored sync time, lastSync is 0, so age is the full epoch time and the first run
        // always reconciles.
        if (age < STALE_THRESHOLD_MS) {
            // Data is fresh — skip reconciliation
            PluginLogger.d(TAG, "Data fresh (" + (age / 60000) + "min old) — skipping reconciliation");
            return;
        }

        // An offline skip leaves the sync time untouched, so reconciliation is retried on a later
        // call.
        if (!isOnline(context)) {
            PluginLogger.d(TAG, "Device offline — skipping reconciliation");
            return;
        }

        Set<String> seniorIds = getSeniorProfileIds(context);
        if (seniorIds.isEmpty()) {
            PluginLogger.d(TAG, "No senior profile IDs — skipping reconciliation");
            return;
        }

        PluginLogger.d(TAG, "Data stale (" + (age / 60000) + "min) — reconciling "
            + seniorIds.size() + " senior(s) from Firestore...");

        // Collect all fetched routine IDs across all seniors for pruning
        final Set<String> allFetchedIds = new HashSet<>();
        final AtomicInteger pendingSeniors = new AtomicInteger(seniorIds.size());

        for (String seniorId : seniorIds) {
            reconcileFromFirestore(context, seniorId, allFetchedIds, pendingSeniors);
        }
        // This runs right after the routine queries are started, not after they finish. It sends
        // its own queries for each senior.
        pruneOrphanedAlerts(context, seniorIds);
    }

    /**
     * Reconcile routines for a single senior profile with Firestore.
     * Called in a loop for each linked senior by reconcileIfStale().
     *
     * @param context The app context
     * @param seniorProfileId The senior's Firestore profile ID
     * @param allFetchedIds Shared set to collect all routine IDs across seniors (for pruning)
     * @param pendingSeniors Counter — decrements when a senior's routines arrive; prune runs when 0
     */
    private static void reconcileFromFirestore(final Context context,
                                                final String seniorProfileId,
                                                final Set<String> allFetchedIds,
                                                final java.util.concurrent.atomic.AtomicInteger pendingSeniors) {
        try {
            // Initializes the default Firebase app when this process has none yet, so
            // getInstance() below has an app to use.
            if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                com.google.firebase.FirebaseApp.initializeApp(context);
            }

            com.google.firebase.firestore.FirebaseFirestore fs =
                com.google.firebase.firestore.FirebaseFirestore.getInstance();

            // Fetch routines for this senior
            fs.collection("routines")
                .whereEqualTo("seniorProfileId", seniorProfileId)
                .whereEqualTo("isActive", true)
                .whereEqualTo("isDeleted", false)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    Set<String> thisSeniorIds = applyReconciliation(context, querySnapshot);
                    // Listeners for different seniors add to the same set, so every addition and
                    // the final prune lock on it.
                    synchronized (allFetchedIds) {
                        allFetchedIds.addAll(thisSeniorIds);
                    }

                    // If this was the last senior to finish, prune and mark sync
                    if (pendingSeniors.decrementAndGet() <= 0) {
                        synchronized (allFetchedIds) {
                            pruneStaleRoutines(context, allFetchedIds);
                        }
                        // The sync time is written only after every senior has answered. A call
                        // that returned early, or whose queries are still pending, leaves the data
                        // counted as stale, so the next call tries again.
                        setLastSyncTime(context);
                    }
                    PluginLogger.d(TAG, "Reconciliation complete for senior " + seniorProfileId
                        + " — " + querySnapshot.size() + " active routine(s)");
                })
                .addOnFailureListener(e -> {
                    // This senior is not counted as done, so this pass neither prunes its routines
                    // nor records the sync time, and the next call tries again.
                    PluginLogger.w(TAG, "Reconciliation failed for senior " + seniorProfileId + ": " + e.getMessage());
                });

            // Fetch senior preferences from profiles collection
            fs.collection("profiles").document(seniorProfileId)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) return;
                    try {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> prefs = (java.util.Map<String, Object>) doc.get("reminderPreferences");
                        if (prefs == null) return;
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> gen = (java.util.Map<String, Object>) prefs.get("generalSettings");
                        if (gen == null) return;

                        // A field that is present but isn't a string throws ClassCastException.
                        // The catch below handles it, and no preferences are saved for this
                        // senior.
                        String snoozeDuration       = (String) gen.get("snoozeDuration");
                        String autoRedisplay        = (String) gen.get("autoRedisplayInterval");
                        String missedNotifications  = (String) gen.get("missedDoseNotifications");
                        String timeoutWindow        = (String) gen.get("timeoutWindow");

                        // A missing snooze duration is stored as "20m", and its label falls back
                        // to "20 MIN" to match.
                        RoutineStore.saveSeniorPreferences(context,
                            snoozeDuration != null ? snoozeDuration : "20m",
                            computeSnoozeLabel(snoozeDuration),
                            autoRedisplay, missedNotifications, timeoutWindow);
                        PluginLogger.d(TAG, "Senior preferences synced from profile: snooze=" + snoozeDuration
                            + " autoRedisplay=" + autoRedisplay + " timeout=" + timeoutWindow);
                    } catch (Exception e) {
                        PluginLogger.w(TAG, "Failed to parse profile preferences: " + e.getMessage());
                    }
                })
                .addOnFailureListener(e -> {
                    PluginLogger.w(TAG, "Profile preferences sync failed: " + e.getMessage());
                });

        } catch (Exception e) {
            PluginLogger.e(TAG, "Reconciliation error", e);
        }
    }

    private static String computeSnoozeLabel(String value) {
        if (value == null) return "20 MIN";
        try {
            // Accepts digits followed by one unit letter. For example, "15m" gives "15 MIN", "30s"
            // gives "30 SEC", "1h" gives "1 HOUR" and "2h" gives "2 HOURS". Anything else, such as
            // "15" or "1.5h", falls through to "20 MIN".
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)(s|m|h)$").matcher(value);
            if (m.matches()) {
                String num = m.group(1);
                String unit = m.group(2);
                if ("h".equals(unit)) return num + " HOUR" + ("1".equals(num) ? "" : "S");
                if ("m".equals(unit)) return num + " MIN";
                return num + " SEC";
            }
        } catch (Exception ignored) {}
        return "20 MIN";
    }

    /**
     * Apply Firestore reconciliation data — only save/reschedule if a routine is new or has changed.
     *
     * Returns the Set of routine IDs from this Firestore response (for global pruning).
     */
    private static Set<String> applyReconciliation(Context context,
                                                    com.google.firebase.firestore.QuerySnapshot querySnapshot) {
        Set<String> fetchedIds = new HashSet<>();
        Alarm alarmHelper = new Alarm(context);
        boolean anyChanged = false;

        // Every returned ID goes into the result, including unchanged ones, so the later prune
        // keeps routines that didn't need rewriting.
        for (com.google.firebase.firestore.DocumentSnapshot doc : querySnapshot.getDocuments()) {
            String routineId = doc.getId();
            fetchedIds.add(routineId);

            String time = doc.getString("time");
            String frequencyType = doc.getString("frequencyType");
            String timezone = doc.getString("timezone");
            String title = doc.getString("title");
            String subtitle = doc.getString("details");

            java.util.List<?> daysList = (java.util.List<?>) doc.get("selectedDays");
            // Defaults to an empty array when the field is absent.
            String[] selectedDays = new String[0];
            if (daysList != null) {
                selectedDays = daysList.toArray(new String[0]);
            }

            com.google.firebase.Timestamp ts = doc.getTimestamp("specificDate");
            // Zero stands for no specific date.
            long specificDate = (ts != null) ? ts.toDate().getTime() : 0;

            // Only write when the routine is new or its schedule fields changed.
            RoutineStore.RoutineData existing = RoutineStore.getRoutine(context, routineId);
            // A routine not yet in the local store is always written, regardless of the grace
            // window.
            boolean isNew = (existing == null);
            // Grace window: routines updated locally within the last 30s are left untouched.
            boolean justUpdated = !isNew && (System.currentTimeMillis() - existing.updatedAt) < 30_000L;
            // Time, frequency type, timezone, selected days and specific date are compared. A
            // change to title or details alone leaves the stored routine and its alarm unchanged.
            boolean changed = !isNew && !justUpdated && (
                !safeEquals(time, existing.time)
                    || !safeEquals(frequencyType, existing.frequencyType)
                    || !safeEquals(timezone, existing.timezone)
                    || !Arrays.equals(selectedDays, existing.selectedDays != null ? existing.selectedDays : new String[0])
                    || specificDate != existing.specificDateMs
            );

            if (isNew || changed) {
                // This default is applied only to the value being saved.
                if (timezone == null) timezone = "UTC";

                RoutineStore.saveRoutine(context, routineId, time, frequencyType,
                    selectedDays, specificDate, timezone,
                    title != null ? title : com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder.getFallbackTitle(doc.getString("routineTypeCode") != null ? doc.getString("routineTypeCode") : "scheduled-routine"), subtitle != null ? subtitle : "",
                    true, false);

                // Rebuild routineJson with meds, vitals and routineTypeCode.
                try {
                    JSONObject routineJson = new JSONObject();
                    routineJson.put("id", routineId);
                    routineJson.put("title", title != null ? title : "");
                    routineJson.put("details", subtitle != null ? subtitle : "");
                    routineJson.put("routineTypeCode", doc.getString("routineTypeCode") != null ? doc.getString("routineTypeCode") : "scheduled-routine");

                    // meds — array of {name, dose, type, amount}
                    java.util.List<?> medsList = (java.util.List<?>) doc.get("meds");
                    if (medsList != null) {
                        JSONArray medsArr = new JSONArray();
                        // An element that isn't a map throws here. The surrounding catch then
                        // skips the whole routineJson write, although the routine itself was
                        // already saved above.
                        for (Object o : medsList) {
                            @SuppressWarnings("unchecked")
                            java.util.Map<String, Object> m = (java.util.Map<String, Object>) o;
                            JSONObject med = new JSONObject();
                            med.put("name", m.get("name") != null ? m.get("name") : "");
                            med.put("dose", m.get("dose") != null ? m.get("dose") : "");
                            med.put("type", m.get("type") != null ? m.get("type") : "other");
                            // Numbers are truncated, so an amount of 2.5 is stored as 2.
                            med.put("amount", m.get("amount") != null ? ((Number) m.get("amount")).intValue() : 0);
                            medsArr.put(med);
                        }
                        routineJson.put("meds", medsArr);
                    }

                    // vitals — array of {type}
                    java.util.List<?> vitalsList = (java.util.List<?>) doc.get("vitals");
                    if (vitalsList != null) {
                        JSONArray vitalsArr = new JSONArray();
                        for (Object o : vitalsList) {
                            @SuppressWarnings("unchecked")
                            java.util.Map<String, Object> v = (java.util.Map<String, Object>) o;
                            JSONObject vital = new JSONObject();
                            vital.put("type", v.get("type") != null ? v.get("type") : "other");
                            vitalsArr.put(vital);
                        }
                        routineJson.put("vitals", vitalsArr);
                    }

                    // customMeasurement — non-empty string
                    Object customMeasurement = doc.get("customMeasurement");
                    // Non-string or empty values are left out of the JSON entirely.
                    if (customMeasurement instanceof String && !((String) customMeasurement).isEmpty()) {
                        routineJson.put("customMeasurement", customMeasurement);
                    }

                    RoutineStore.saveRoutineJson(context, routineId, routineJson.toString());
                } catch (Exception e) {
                    PluginLogger.d(TAG, "Failed to save routineJson for " + routineId + ": " + e.getMessage());
                }

                // Schedule alarm — compute next trigger from the saved routine data
                RoutineStore.RoutineData fresh = RoutineStore.getRoutine(context, routineId);
                if (fresh != null) {
                    long nextMs = NextTimeComputer.computeNextTriggerMs(fresh);
                    // A result of zero or less means there is no upcoming trigger, so no alarm is
                    // set.
                    if (nextMs > 0) {
                        alarmHelper.scheduleAlarm(routineId, nextMs, fresh.title,
                            fresh.subtitle, RoutineStore.getSnoozeLabel(context), 0, fresh.muteAudio, "routine", "");
                    }
                }
                PluginLogger.d(TAG, (isNew ? "New" : "Updated") + " routine: "
                    + routineId + " time=" + time);
                anyChanged = true;
            }
        }

        if (!anyChanged) {
            PluginLogger.d(TAG, "No changes detected for this senior — routines in sync");
        }

        return fetchedIds;
    }

    /**
     * Remove locally stored routines that are NOT in the given set of fetched IDs.
     */
    private static void pruneStaleRoutines(Context context, Set<String> fetchedIds) {
        Alarm alarmHelper = new Alarm(context);
        java.util.List<RoutineStore.RoutineData> localRoutines = RoutineStore.getAllActiveRoutines(context);
        int pruned = 0;
        for (RoutineStore.RoutineData local : localRoutines) {
            // Every active local routine whose ID was not returned for any senior is removed and
            // its alarm cancelled.
            if (!fetchedIds.contains(local.id)) {
                RoutineStore.removeRoutine(context, local.id);
                alarmHelper.cancelAlarm(local.id);
                pruned++;
                PluginLogger.d(TAG, "Removed stale routine: " + local.id);
            }
        }
        if (pruned > 0) {
            PluginLogger.d(TAG, "Pruned " + pruned + " stale routine(s) after full reconciliation");
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Orphaned alert cleanup
    // ═══════════════════════════════════════════════════════════════

    /**
     * Cancel this device's ringing/waiting alerts whose schedule is missing
     * or already finished (executed, timeout, failed, cancelled).
     */
    private static void pruneOrphanedAlerts(Context context, Set<String> seniorProfileIds) {
        try {
            String deviceId = FirestoreWriter.getDeviceId(context);
            // Without a device ID there is nothing to match alerts against, so nothing is
            // cancelled.
            if (deviceId == null || deviceId.isEmpty()) return;

            FirebaseFirestore fs = FirebaseFirestore.getInstance();
            Alarm alarmHelper = new Alarm(context);

            for (String seniorId : seniorProfileIds) {
                fs.collection("alertScheduleDevices")
                    .whereEqualTo("seniorProfileId", seniorId)
                    .whereEqualTo("deviceId", deviceId)
                    .whereIn("status", Arrays.asList("ringing", "waiting"))
                    .get()
                    .addOnSuccessListener(ORPHAN_EXECUTOR, querySnapshot -> {
                        if (querySnapshot.isEmpty()) return;
                        int pruned = 0;
                        for (DocumentSnapshot alertDoc : querySnapshot.getDocuments()) {
                            String scheduleId = alertDoc.getString("scheduleId");
                            // Alerts without a schedule ID are skipped and left as they are.
                            if (scheduleId == null || scheduleId.isEmpty()) continue;
                            // Any error for one alert, including the 3-second wait running out, is
                            // ignored, and the loop moves on to the next alert.
                            try {
                                DocumentSnapshot scheduleDoc = Tasks.await(
                                    fs.collection("routineSchedules").document(scheduleId).get(),
                                    3, TimeUnit.SECONDS);
                                // A missing schedule document, or a schedule in the executed,
                                // timeout, failed or cancelled state, cancels the alert. Any other
                                // status keeps it.
                                if (scheduleDoc.exists()) {
                                    String status = scheduleDoc.getString("status");
                                    // Schedule still in progress — keep the alert
                                    if (!"executed".equals(status) && !"timeout".equals(status)
                                        && !"failed".equals(status) && !"cancelled".equals(status)) {
                                        continue;
                                    }
                                }
                                // Marks the Firestore alert record cancelled and also cancels the
                                // local alarm keyed by the alert's routine ID.
                                alertDoc.getReference().update("status", "cancelled");
                                String routineId = alertDoc.getString("routineId");
                                if (routineId != null) {
                                    alarmHelper.cancelAlarm(routineId);
                                }
                                pruned++;
                                PluginLogger.d(TAG, "Pruned orphaned alert: scheduleId=" + scheduleId);
                            } catch (Exception ignored) {}
                        }
                        if (pruned > 0) {
                            PluginLogger.d(TAG, "Pruned " + pruned + " orphaned alert(s) for senior " + seniorId);
                        }
                    })
                    .addOnFailureListener(e -> {
                        PluginLogger.w(TAG, "Failed to query orphaned alerts for senior " + seniorId + ": " + e.getMessage());
                    });
            }
        } catch (Exception e) {
            PluginLogger.w(TAG, "pruneOrphanedAlerts error: " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Senior profile ID persistence
    // ═══════════════════════════════════════════════════════════════

    /**
     * Store the primary senior profile ID so routines can be re-fetched
     * from Firestore without needing JS/WebView.
     *
     * If this is a new senior (not already in the set), adds it to the list too.
     */
    public static void setSeniorProfileId(Context context, String seniorProfileId) {
        if (seniorProfileId == null || seniorProfileId.isEmpty()) return;
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(KEY_SENIOR_PROFILE_ID, seniorProfileId);
        // Also add to multi-senior set (ensures primary is always included)
        Set<String> ids = getSeniorProfileIds(context);
        ids.add(seniorProfileId);
        editor.putString(KEY_SENIOR_PROFILE_IDS, joinIds(ids));
        // commit() writes synchronously, so a getSeniorProfileIds call right after this sees the
        // new ID.
        editor.commit();
    }

    /**
     * Get the primary senior profile ID (first linked senior).
     * Returns empty string if not set.
     */
    public static String getSeniorProfileId(Context context) {
        return getPrefs(context).getString(KEY_SENIOR_PROFILE_ID, "");
    }

    /** Raw persisted senior ID CSV. */
    public static String getSeniorProfileIdsRaw(Context context) {
        return getPrefs(context).getString(KEY_SENIOR_PROFILE_IDS, "");
    }

    /**
     * Get ALL linked senior profile IDs, including the primary one.
     * Returns an empty set if none set.
     */
    public static Set<String> getSeniorProfileIds(Context context) {
        String csv = getPrefs(context).getString(KEY_SENIOR_PROFILE_IDS, "");
        Set<String> ids = new HashSet<>();
        if (csv != null && !csv.isEmpty()) {
            // IDs are stored comma-joined, so an ID containing a comma would come back as two IDs.
            // Blank entries and surrounding spaces are dropped.
            for (String id : csv.split(",")) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) ids.add(trimmed);
            }
        }
        // Always include the primary senior ID if set
        String single = getPrefs(context).getString(KEY_SENIOR_PROFILE_ID, "");
        if (single != null && !single.isEmpty()) ids.add(single);
        return ids;
    }

    /**
     * Store the full set of linked senior IDs AND sync the primary key.
     */
    public static void setSeniorProfileIds(Context context, Set<String> ids) {
        // KEY_SENIOR_PROFILE_IDS holds the full set; KEY_SENIOR_PROFILE_ID gets one of them (or empty).
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(KEY_SENIOR_PROFILE_IDS, joinIds(ids));
        if (!ids.isEmpty()) {
            // The set's iteration order decides which ID becomes primary. For a HashSet, that
            // order is not the order of insertion.
            editor.putString(KEY_SENIOR_PROFILE_ID, ids.iterator().next());
        } else {
            editor.putString(KEY_SENIOR_PROFILE_ID, "");
        }
        editor.commit();
        PluginLogger.d(TAG, "Senior profile IDs persisted: " + ids);
    }

    /**
     * Recover senior profile IDs from the device document in Firestore
     * and trigger reconciliation once they are known.
     *
     * No-op if no device ID, on TV, or if offline.
     */
    public static void recoverSeniorIdsFromDevice(Context context, String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return;

        // TV devices: skip native Firestore SDK — webview handles recovery.
        boolean isTv = context
            .getSharedPreferences("galtatia_firestore_writer", Context.MODE_PRIVATE)
            .getBoolean("is_tv_device", false);
        if (isTv) {
            PluginLogger.d(TAG, "recoverSeniorIds: TV mode — skipping Firestore read (webview handles recovery)");
            return;
        }

        if (!isOnline(context)) {
            PluginLogger.d(TAG, "recoverSeniorIds: offline — skipping");
            return;
        }

        try {
            if (com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
                com.google.firebase.FirebaseApp.initializeApp(context);
            }

            com.google.firebase.firestore.FirebaseFirestore.getInstance()
                .collection("devices").document(deviceId)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) {
                        PluginLogger.w(TAG, "recoverSeniorIds: device doc not found for " + deviceId);
                        return;
                    }

                    java.util.List<?> linkedIds = (java.util.List<?>) doc.get("linkedSeniorProfileIds");
                    // A missing or empty list leaves the stored IDs as they were.
                    if (linkedIds != null && !linkedIds.isEmpty()) {
                        @SuppressWarnings("unchecked")
                        Set<String> ids = new HashSet<>((java.util.List<String>) linkedIds);
                        setSeniorProfileIds(context, ids);
                        PluginLogger.d(TAG, "recoverSeniorIds: recovered " + ids.size() + " senior(s) from device doc: " + ids);
                        // Trigger reconciliation now that senior IDs are available
                        reconcileIfStale(context);
                    } else {
                        PluginLogger.d(TAG, "recoverSeniorIds: no linked seniors in device doc");
                    }
                })
                .addOnFailureListener(e -> {
                    PluginLogger.w(TAG, "recoverSeniorIds: Firestore read failed: " + e.getMessage());
                });
        } catch (Exception e) {
            PluginLogger.e(TAG, "recoverSeniorIds: error", e);
        }
    }

    /** Join a Set of IDs into a comma-separated string. */
    private static String joinIds(Set<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Mark that we just synced data with Firestore.
     */
    public static void setLastSyncTime(Context context) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        getPrefs(context).edit()
            .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            .apply();
    }

    /**
     * Get the last sync timestamp.
     */
    public static long getLastSyncTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_SYNC, 0);
    }

    // ═══════════════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════════════

    private static boolean isOnline(Context context) {
        try {
            android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any error counts as offline.
            if (cm == null) return false;
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean safeEquals(String a, String b) {
        // Two nulls count as equal, so a field missing on both sides is not seen as a change.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
