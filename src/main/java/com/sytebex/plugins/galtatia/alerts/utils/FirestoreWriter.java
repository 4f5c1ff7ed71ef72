package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes user responses to Firestore routineSchedules.
 *
 * In tablet mode: writes to Firestore after Firebase Auth.
 * In TV mode: posts to Cloud Functions HTTP endpoints instead.
 *
 * Network failures automatically enqueue the response for retry.
 */
public class FirestoreWriter {

    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.FirestoreWriter";
    private static final String PREFS_NAME = "galtatia_firestore_writer";
    private static final String KEY_TOKEN = "auth_custom_token";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_IS_TV = "is_tv_device";
    private static final String KEY_ENDPOINT_RESPOND = "tv_respond_endpoint";
    private static final String KEY_ENDPOINT_ACTIVATE = "tv_activate_endpoint";
    private static final String KEY_INITIALIZED = "initialized";

    private static FirestoreWriter instance;
    private FirebaseFirestore db;
    /**
     * Volatile because Firebase callbacks write it and other threads read it.
     */
    private volatile boolean authenticated = false;
    private boolean authListenerRegistered = false;
    // Set once init() has restored the stored token and TV settings; getFirestore() alone does not.
    private boolean initialized = false;
    private FirebaseAuth.AuthStateListener authListener;

    // Fixed pool of 3 threads for HTTP calls.
    private static final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newFixedThreadPool(3);

    // TV mode: HTTP endpoint URLs
    private boolean isTvMode = false;
    private String tvRespondUrl = "";
    private String tvActivateUrl = "";

    // Terminal schedule statuses — once reached, no further writes.
    private static final java.util.Set<String> TERMINAL_STATUSES =
            new java.util.HashSet<>(java.util.Arrays.asList("executed", "timeout", "failed", "cancelled"));

    private FirestoreWriter() {
        // db initialized lazily in getFirestore() or init()
    }

    public static synchronized FirestoreWriter getInstance() {
        if (instance == null) {
            instance = new FirestoreWriter();
        }
        return instance;
    }

    /**
     * Get or lazily initialize Firestore instance.
     * Works independently of init() — creates the instance on first call.
     */
    public static synchronized FirebaseFirestore getFirestore(Context context) {
        FirestoreWriter writer = getInstance();
        if (writer.db != null) return writer.db;

        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
        writer.db = FirebaseFirestore.getInstance();
        // Disable persistence
        try {
            // Settings can only be applied before the instance is first used. After that
            // setFirestoreSettings throws IllegalStateException and the existing settings stay in
            // place.
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
            writer.db.setFirestoreSettings(settings);
        } catch (IllegalStateException e) {
            // Already started
        }
        return writer.db;
    }

    /**
     * Initialize Firestore and auth.
     * Safe to call multiple times — skips if already initialized.
     */
    public void init(Context context) {
        // Also runs when getFirestore() created db first, so the stored token and the TV settings
        // are restored all the same.
        if (initialized) return;

        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }
            db = FirebaseFirestore.getInstance();
            // Disable persistence
            try {
                FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(false)
                    .build();
                db.setFirestoreSettings(settings);
            } catch (IllegalStateException e) {
                // Already started
            }

            // Restore and use auth token from previous session.
            String token = getStoredToken(context);
            if (token != null && !token.isEmpty()) {
                signIn(context, token);
            }

            // Restore TV mode settings
            SharedPreferences prefs = getPrefs(context);
            isTvMode = prefs.getBoolean(KEY_IS_TV, false);
            tvRespondUrl = prefs.getString(KEY_ENDPOINT_RESPOND, "");
            tvActivateUrl = prefs.getString(KEY_ENDPOINT_ACTIVATE, "");

            // Force IPv4 in TV mode
            if (isTvMode) {
                // Sets the property for the whole process. openIPv4Connection restores the
                // previous value afterwards, which stays "true" once this has run.
                System.setProperty("java.net.preferIPv4Stack", "true");
                PluginLogger.d(TAG, "TV mode restored — using HTTP endpoints, skipping Firebase Auth");
            }
            initialized = true;

            PluginLogger.d(TAG, "Firestore writer initialized (auth=" + authenticated + ")");
        } catch (Exception e) {
            PluginLogger.e(TAG, "Init failed", e);
        }
    }

    /**
     * Set or update the auth token. Triggers sign-in.
     *
     * Only early-exits when token is identical to the stored one AND already authenticated.
     */
    public void setAuthToken(Context context, String token) {
        if (token == null || token.isEmpty()) return;

        // Only skip if the exact same token is already active and authenticated
        String current = getStoredToken(context);
        // A different token, or a lost session with the same token, always triggers a new sign-in.
        if (authenticated && token.equals(current)) {
            return;
        }

        // Persist and sign in with the incoming token
        SharedPreferences prefs = getPrefs(context);
        // commit() writes synchronously, so the token is already stored if
        // retryAuthFromStoredToken runs right after.
        prefs.edit().putString(KEY_TOKEN, token).commit();
        // Without Firestore the flush after sign-in could only re-queue. init() signs in with the
        // token just stored.
        if (db == null) init(context); else signIn(context, token);
    }

    /**
     * Retry sign-in using the token already stored in SharedPreferences.
     * No-op if no token has been stored yet.
     */
    public void retryAuthFromStoredToken(Context context) {
        String stored = getStoredToken(context);
        if (stored == null || stored.isEmpty()) return;
        PluginLogger.d(TAG, "Retrying auth from stored token");
        // The application context is passed because the success callback holds onto the context
        // until the asynchronous sign-in finishes.
        signIn(context.getApplicationContext(), stored);
    }

    /**
     * Sign in to Firebase Auth with the given token.
     */
    private void signIn(Context context, String token) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }

            FirebaseAuth auth = FirebaseAuth.getInstance();

            // Register auth state listener once to detect token expiry / sign-out
            if (!authListenerRegistered) {
                if (authListener != null) {
                    auth.removeAuthStateListener(authListener);
                }
                // Firebase calls this listener once when it is registered and again on every
                // sign-in or sign-out. It only ever clears the flag; only a successful signIn sets
                // it.
                authListener = firebaseAuth -> {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user == null) {
                        authenticated = false;
                        PluginLogger.d(TAG, "Auth state: signed out (token expired or explicit sign-out)");
                    }
                };
                auth.addAuthStateListener(authListener);
                authListenerRegistered = true;
            }

            auth.signInWithCustomToken(token)
                    .addOnSuccessListener(result -> {
                        // The flag is set before the queue flush starts.
                        authenticated = true;
                        PluginLogger.d(TAG, "Auth success: uid=" +
                                (result.getUser() != null ? result.getUser().getUid() : "null"));
                        // Flush any queued responses now that we're authenticated
                        FirestoreQueue.flushWithWriter(context, this);
                    })
                    .addOnFailureListener(e -> {
                        authenticated = false;
                        PluginLogger.w(TAG, "Auth failed (token may be expired): " + e.getMessage());
                    });
        } catch (Exception e) {
            PluginLogger.e(TAG, "Sign in error", e);
            authenticated = false;
        }
    }

    /**
     * Set the device ID and persist it.
     */
    public void setDeviceId(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        getPrefs(context).edit().putString(KEY_DEVICE_ID, id).commit();
    }

    /**
     * Get the persisted device ID.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "" when unset. writeUserResponse then skips the per-device fields.
        return prefs.getString(KEY_DEVICE_ID, "");
    }

    /**
     * Set TV mode and HTTP endpoint URLs. Persists so it survives restarts.
     */
    public void setTvMode(Context context, boolean isTV, String respondUrl, String activateUrl) {
        // Force IPv4 for HTTP calls in TV mode
        if (isTV) {
            System.setProperty("java.net.preferIPv4Stack", "true");
        }
        this.isTvMode = isTV;
        this.tvRespondUrl = respondUrl != null ? respondUrl : "";
        this.tvActivateUrl = activateUrl != null ? activateUrl : "";
        // The fields are updated in memory first, so this process uses the new mode immediately.
        // apply() persists asynchronously for later restarts.
        getPrefs(context).edit()
                .putBoolean(KEY_IS_TV, isTV)
                .putString(KEY_ENDPOINT_RESPOND, this.tvRespondUrl)
                .putString(KEY_ENDPOINT_ACTIVATE, this.tvActivateUrl)
                .apply();
        PluginLogger.d(TAG, "TV mode set: " + isTV + " respond=" + this.tvRespondUrl);
    }

    /**
     * Write user response to Firestore routineSchedules.
     *
     * On TV: posts to Cloud Functions HTTP endpoint.
     * On tablet: writes to Firestore directly (or queues if not initialized).
     */
    public boolean writeUserResponse(Context context, String scheduleId,
                                     String routineId, String userAction,
                                     String alarmId) {
        // TV mode: post to the HTTP endpoint
        if (isTvMode) {
            postToCloudFunction(context, tvRespondUrl, scheduleId, routineId, userAction, alarmId);
            // Returns true right away because the POST runs asynchronously. An HTTP failure queues
            // the response from the background thread.
            return true;
        }

        // Tablet mode: write directly to Firestore
        String deviceId = getDeviceId(context);

        // Queue if no schedule ID or Firestore not initialized
        if (scheduleId == null || scheduleId.isEmpty() || db == null) {
            PluginLogger.d(TAG, "Queueing response (scheduleId=" + scheduleId
                    + " db=" + (db != null) + ")");
            FirestoreQueue.enqueue(context, routineId, scheduleId,
                    userAction, deviceId, alarmId);
            // False tells the caller the response was queued instead of written.
            return false;
        }

        // Record local resolve timestamp
        if (!"snoozed".equals(userAction) && routineId != null && !routineId.isEmpty()) {
            // Snoozes do not count as resolving. The timestamp is recorded when the user acts,
            // before the transaction result is known, so it is set even if the write is later
            // rejected or queued.
            RoutineStore.setLastResolvedAtMs(context, routineId, System.currentTimeMillis());
        }

        DocumentReference scheduleRef = db.collection("routineSchedules").document(scheduleId);

        // Transaction: pre-check status + userAction before writing.
        // Atomic so concurrent responses can't both pass the userAction check.
        db.runTransaction(transaction -> {
            DocumentSnapshot snap = transaction.get(scheduleRef);

            // Schedule doesn't exist — skip without queueing
            if (!snap.exists()) {
                PluginLogger.w(TAG, "Transaction: schedule " + scheduleId + " not found — skipping");
                // Returning null ends the transaction with no write. The success listener then
                // runs and nothing is queued, so a missing, terminal or already-answered schedule
                // is dropped quietly.
                return null;
            }

            String currentStatus = snap.getString("status");
            String currentUserAction = snap.getString("userAction");

            // Already terminal
            if (currentStatus != null && TERMINAL_STATUSES.contains(currentStatus)) {
                PluginLogger.d(TAG, "Transaction rejected — status already terminal ("
                        + currentStatus + ") schedule=" + scheduleId);
                return null; // no queue, no retry
            }

            // Response already recorded (non-snooze, userAction already set).
            // Snoozed responses skip this check.
            if (!"snoozed".equals(userAction)) {
                // A stored "none" counts the same as a missing field, so a schedule seeded with
                // "none" still takes its first response. Any other value blocks later non-snooze
                // responses, while snoozes still write.
                if (currentUserAction != null && !"none".equals(currentUserAction)) {
                    PluginLogger.d(TAG, "Transaction rejected — another device already responded ("
                            + "userAction=" + currentUserAction + ") schedule=" + scheduleId);
                    return null; // no queue, no retry
                }
            }

            // --- Write ---
            Map<String, Object> updates = new HashMap<>();
            updates.put("updatedAt", FieldValue.serverTimestamp());

            // The increment is applied on the server, so snoozes from two devices both count. A
            // missing snoozeCount starts from 0. Resetting autoDisplayCount gives the snoozed
            // alert a fresh display budget.
            if ("snoozed".equals(userAction)) {
                updates.put("status", "snoozed");
                updates.put("snoozeCount", FieldValue.increment(1));
                updates.put("autoDisplayCount", 0);
            } else if ("timeout".equals(userAction)) {
                updates.put("status", "timeout");
                updates.put("resolvedAt", FieldValue.serverTimestamp());
            } else {
                // Only the action is recorded here and the status stays as it was. The next
                // non-snooze response from any device is then rejected by the userAction check.
                updates.put("userAction", userAction);
                updates.put("userLastActionAt", FieldValue.serverTimestamp());
            }

            // Update per-device response
            if (!deviceId.isEmpty()) {
                // Response mapping, for example: "snoozed" → "dismissed", "skipped" → "declined",
                // "later" → "postponed". Every other action, "timeout" included, becomes
                // "acknowledged".
                String response = "snoozed".equals(userAction) ? "dismissed"
                        : "skipped".equals(userAction) ? "declined"
                        : "later".equals(userAction) ? "postponed" : "acknowledged";
                // A dotted field path updates only this device's entry inside deviceDetails and
                // leaves other devices' entries untouched. A dot inside deviceId would add another
                // nesting level.
                updates.put("deviceDetails." + deviceId + ".response", response);
                updates.put("deviceDetails." + deviceId + ".respondedAt",
                        FieldValue.serverTimestamp());
            }

            transaction.update(scheduleRef, updates);
            return null;
        })
        .addOnSuccessListener(result -> {
            PluginLogger.d(TAG, "Firestore transaction success: schedule=" + scheduleId
                    + " action=" + userAction);
        })
        .addOnFailureListener(e -> {
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // The failure is classified by its message text. Every other failure, including
            // offline or contention errors, is queued for a later retry.
            if (msg.contains("NOT_FOUND")) {
                // Missing schedule — don't queue, don't retry
                PluginLogger.w(TAG, "Firestore transaction failed — DROPPING (NOT_FOUND): " + msg);
            } else {
                PluginLogger.w(TAG, "Firestore transaction failed — queueing: " + msg);
                FirestoreQueue.enqueue(context, routineId, scheduleId,
                        userAction, deviceId, alarmId);
            }
        });

        // True means the transaction was started, not that it committed. A later failure queues
        // the response from the failure listener.
        return true;
    }

    /**
     * Mark a schedule as actively being displayed by a device.
     * Sets status to "active" on the schedule.
     */
    public void markScheduleActive(Context context, String scheduleId, String deviceId) {
        if (isTvMode) {
            postMarkActiveToCloudFunction(scheduleId, deviceId);
            return;
        }

        if (scheduleId == null || scheduleId.isEmpty() || db == null) return;

        // Update schedule status (best-effort) and the device's alertedAt.
        Map<String, Object> updates = new HashMap<>();
        // update() fails if the document does not exist. The failure is only logged and the alert
        // continues.
        updates.put("status", "active");
        updates.put("updatedAt", FieldValue.serverTimestamp());
        if (deviceId != null && !deviceId.isEmpty()) {
            updates.put("deviceDetails." + deviceId + ".alertedAt",
                    FieldValue.serverTimestamp());
        }

        db.collection("routineSchedules").document(scheduleId).update(updates)
            .addOnSuccessListener(v ->
            PluginLogger.d(TAG, "Schedule marked active: " + scheduleId))
            .addOnFailureListener(e ->
                PluginLogger.d(TAG, "markScheduleActive failed (non-blocking): " + e.getMessage()));

        // Also set the alertScheduleDevices status to ringing.
        if (deviceId != null && !deviceId.isEmpty()) {
            // For example, scheduleId "s1" and deviceId "d7" give the document id "s1_d7".
            String alertDocId = scheduleId + "_" + deviceId;
            Map<String, Object> alertUpdates = new HashMap<>();
            alertUpdates.put("status", "ringing");
            alertUpdates.put("alertedAt", FieldValue.serverTimestamp());
            alertUpdates.put("updatedAt", FieldValue.serverTimestamp());

            db.collection("alertScheduleDevices").document(alertDocId).update(alertUpdates)
                .addOnSuccessListener(v ->
                    PluginLogger.d(TAG, "Device alert marked ringing: " + alertDocId))
                .addOnFailureListener(e ->
                    PluginLogger.d(TAG, "Device alert ringing update failed (non-blocking): " + e.getMessage()));
        }
    }

    /**
     * Set the autoDisplayCount on a schedule.
     */
    public void updateAutoDisplayCount(Context context, String scheduleId, int newCount) {
        if (isTvMode) return; // Auto-display only in tablet mode
        if (scheduleId == null || scheduleId.isEmpty() || db == null) return;

        Map<String, Object> updates = new HashMap<>();
        // Writes an absolute value, not an increment, so when two writers race the last write
        // wins.
        updates.put("autoDisplayCount", newCount);
        updates.put("updatedAt", FieldValue.serverTimestamp());

        db.collection("routineSchedules").document(scheduleId).update(updates)
                .addOnSuccessListener(v ->
                    PluginLogger.d(TAG, "AutoDisplayCount updated: schedule=" + scheduleId
                        + " count=" + newCount))
                .addOnFailureListener(e ->
                    PluginLogger.d(TAG, "AutoDisplayCount update failed (non-blocking): " + e.getMessage()));
    }

    /**
     * Post response to a Cloud Function HTTP endpoint (TV mode).
     * Runs on background thread and checks the response code.
     * Failed responses are queued to FirestoreQueue for retry.
     */
    private void postToCloudFunction(Context context, String endpointUrl,
                                      String scheduleId, String routineId,
                                      String userAction, String alarmId) {
        // Without a URL the response is queued rather than lost. The activate call, by contrast,
        // is skipped.
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PluginLogger.w(TAG, "TV respond URL not set — queueing");
            FirestoreQueue.enqueue(context, routineId, scheduleId,
                    userAction, getDeviceId(context), alarmId);
            return;
        }

        // The device id is read on the calling thread before the task is submitted. It is "" if
        // none has been stored.
        final String deviceId = getDeviceId(context);
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("deviceId", deviceId);
                // Null ids are sent as "". A null userAction removes the key, because
                // JSONObject.put with a null value drops the mapping.
                body.put("scheduleId", scheduleId != null ? scheduleId : "");
                body.put("routineId", routineId != null ? routineId : "");
                body.put("userAction", userAction);
                body.put("alarmId", alarmId != null ? alarmId : "");

                PluginLogger.d(TAG, "TV respond POST: url=" + endpointUrl + " body=" + body.toString());

                HttpURLConnection conn = openIPv4Connection(endpointUrl);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // The connect timeout and the read timeout are 10 s each, so a stalled call holds
                // a pool thread for at most about 20 s.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = conn.getResponseCode();
                // Only exactly 200 counts as success. Any other code, including other 2xx codes,
                // queues the response for retry.
                if (responseCode == 200) {
                    PluginLogger.d(TAG, "TV response sent: " + userAction + " for "
                            + (scheduleId != null && !scheduleId.isEmpty() ? scheduleId : routineId));
                } else {
                    // Log the error response body for debugging
                    String errorBody = "";
                    try {
                        // getErrorStream() can return null when there is no error body. Read
                        // errors are ignored so that queueing still happens.
                        java.io.InputStream es = conn.getErrorStream();
                        if (es != null) {
                            java.io.BufferedReader br = new java.io.BufferedReader(
                                    new java.io.InputStreamReader(es));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) sb.append(line);
                            errorBody = sb.toString();
                            br.close();
                        }
                    } catch (Exception ignored) {}
                    PluginLogger.w(TAG, "TV response failed: HTTP " + responseCode
                            + " body=" + errorBody
                            + " (device=" + deviceId + " schedule=" + scheduleId
                            + " routine=" + routineId + " action=" + userAction + ") — queueing");
                    FirestoreQueue.enqueue(context, routineId, scheduleId, userAction,
                            deviceId, alarmId);
                }
                conn.disconnect();
            } catch (Exception e) {
                PluginLogger.e(TAG, "TV response error — queueing", e);
                FirestoreQueue.enqueue(context, routineId, scheduleId, userAction,
                        deviceId, alarmId);
            }
        });
    }

    /**
     * Open an HTTP connection with IPv4 preferred, then restore the previous
     * value of the system property.
     */
    static HttpURLConnection openIPv4Connection(String urlString) throws Exception {
        // Save current value
        String prev = System.getProperty("java.net.preferIPv4Stack");
        // The property is process-wide, so other threads see "true" while the connection is
        // opened. The finally block restores the prior value, or clears it if there was none.
        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            java.net.URL url = new java.net.URL(urlString);
            return (HttpURLConnection) url.openConnection();
        } finally {
            // Restore previous value
            if (prev != null) {
                System.setProperty("java.net.preferIPv4Stack", prev);
            } else {
                System.clearProperty("java.net.preferIPv4Stack");
            }
        }
    }

    /**
     * Mark schedule as active via Cloud Function HTTP (TV mode).
     * Best-effort — failures are logged but not queued for retry.
     */
    private void postMarkActiveToCloudFunction(String scheduleId, String deviceId) {
        if (tvActivateUrl == null || tvActivateUrl.isEmpty()) {
            PluginLogger.w(TAG, "TV activate URL not set — skipping");
            return;
        }

        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("deviceId", deviceId);
                body.put("scheduleId", scheduleId);

                PluginLogger.d(TAG, "TV activate POST: url=" + tvActivateUrl + " body=" + body.toString());

                HttpURLConnection conn = openIPv4Connection(tvActivateUrl);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    PluginLogger.d(TAG, "TV schedule activated: " + scheduleId);
                } else {
                    String errorBody = "";
                    try {
                        java.io.InputStream es = conn.getErrorStream();
                        if (es != null) {
                            java.io.BufferedReader br = new java.io.BufferedReader(
                                    new java.io.InputStreamReader(es));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) sb.append(line);
                            errorBody = sb.toString();
                            br.close();
                        }
                    } catch (Exception ignored) {}
                    PluginLogger.w(TAG, "TV activate failed: HTTP " + responseCode
                            + " body=" + errorBody
                            + " (device=" + deviceId + " schedule=" + scheduleId + ")");
                }
                conn.disconnect();
            } catch (Exception e) {
                PluginLogger.e(TAG, "TV activate error", e);
            }
        });
    }

    private String getStoredToken(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Returns null if no token was ever stored. Callers check for both null and empty.
        return prefs.getString(KEY_TOKEN, null);
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Check if Firebase Auth has succeeded.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

}
