/*
 * Keeps user responses that still have to reach Firestore as one JSON array, and offers ways to
 * add, list, count, remove and flush them. Each change reads the whole array, edits it and writes
 * the whole array back. enqueue, remove and both flush methods are synchronized on the class, so
 * their read-modify-write cycles do not interleave. flushWithWriter drains entries through
 * FirestoreWriter and skips those without a scheduleId. flushViaCf POSTs every entry to an HTTP
 * endpoint. In both, entries that did not go through are normally written back for a later flush.
 */
package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent offline queue for user-response writes destined for Firestore.
 *
 * Storage: SharedPreferences "galtatia_firestore_queue"
 *   Key "queue" → JSON array string of QueueEntry objects.
 *
 * Deduplication:
 *   routineId + userAction + alarmId identify an entry.
 *   Duplicate enqueue attempts are ignored.
 */
public class FirestoreQueue {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.FirestoreQueue";
    private static final String PREFS_NAME = "galtatia_firestore_queue";
    private static final String KEY_QUEUE  = "queue";

    // ─── Entry model ──────────────────────────────────────────────────────────

    public static class QueueEntry {
        public final String routineId;
        public final String scheduleId;
        public final String userAction;
        public final String deviceId;
        public final long   respondedAtMs;
        /**
         * Part of the deduplication key.
         */
        public final String alarmId;

        /**
         * Values are stored as given, nulls included; they become empty strings only after a round
         * trip through toJson and fromJson.
         */
        public QueueEntry(String routineId, String scheduleId, String userAction,
                          String deviceId, long respondedAtMs, String alarmId) {
            this.routineId      = routineId;
            this.scheduleId     = scheduleId;
            this.userAction     = userAction;
            this.deviceId       = deviceId;
            this.respondedAtMs  = respondedAtMs;
            this.alarmId        = alarmId;
        }

        public JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("routineId",      routineId);
                // Null scheduleId, deviceId and alarmId are written as empty strings, while
                // routineId and userAction are put as they are.
                obj.put("scheduleId",     scheduleId != null ? scheduleId : "");
                obj.put("userAction",     userAction);
                obj.put("deviceId",       deviceId != null ? deviceId : "");
                obj.put("respondedAtMs",  respondedAtMs);
                obj.put("alarmId",        alarmId != null ? alarmId : "");
                return obj;
            } catch (Exception e) {
                // If a put throws, an empty object comes back and enqueue stores it as is;
                // fromJson later reads it as routine "" with action "taken".
                return new JSONObject();
            }
        }

        /**
         * Missing keys get defaults: "" for the strings, "taken" for userAction and 0 for
         * respondedAtMs, so no field of a parsed entry is null.
         */
        public static QueueEntry fromJson(JSONObject obj) {
            return new QueueEntry(
                obj.optString("routineId", ""),
                obj.optString("scheduleId", ""),
                obj.optString("userAction", "taken"),
                obj.optString("deviceId", ""),
                obj.optLong("respondedAtMs", 0L),
                obj.optString("alarmId", "")
            );
        }
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Add a pending Firestore write to the queue, unless an entry with the same
     * routineId, userAction and alarmId is already queued.
     */
    public static synchronized void enqueue(Context context,
                                             String routineId,
                                             String scheduleId,
                                             String userAction,
                                             String deviceId,
                                             String alarmId) {
        try {
            // Example: with r1/taken/"" queued (its alarmId was null when enqueued), a call with
            // r1, taken and alarmId "" is rejected as a duplicate, but a call with alarmId null
            // never matches and is appended. If the queue is not empty, a null routineId or
            // userAction throws here, and the catch below only logs it.
            JSONArray queue = readQueue(context);

            // GUARD: Deduplication — same routine + action + alarmId already pending?
            for (int i = 0; i < queue.length(); i++) {
                JSONObject existing = queue.getJSONObject(i);
                if (routineId.equals(existing.optString("routineId"))
                        && userAction.equals(existing.optString("userAction"))
                        && alarmId != null && alarmId.equals(existing.optString("alarmId"))) {
                    PluginLogger.d(TAG, "Dedup: already queued routine=" + routineId
                            + " action=" + userAction);
                    return;
                }
            }

            // respondedAtMs is the time of enqueueing; callers cannot pass it in.
            QueueEntry entry = new QueueEntry(
                routineId, scheduleId, userAction, deviceId,
                System.currentTimeMillis(), alarmId
            );
            queue.put(entry.toJson());
            // writeQueue uses apply, so the in-memory preferences change at once and the disk
            // write follows in the background.
            writeQueue(context, queue);
            PluginLogger.d(TAG, "Enqueued: routine=" + routineId +
                " action=" + userAction + " (queue size: " + queue.length() + ")");
        } catch (Exception e) {
            PluginLogger.e(TAG, "Enqueue failed", e);
        }
    }

    /**
     * Return all pending entries without removing them.
     */
    public static List<QueueEntry> getAll(Context context) {
        // Not synchronized; if an element fails to parse, the entries read before it are still
        // returned, so the list is cut short rather than emptied.
        List<QueueEntry> entries = new ArrayList<>();
        try {
            JSONArray queue = readQueue(context);
            for (int i = 0; i < queue.length(); i++) {
                entries.add(QueueEntry.fromJson(queue.getJSONObject(i)));
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "Read queue failed", e);
        }
        return entries;
    }

    /**
     * Remove all entries.
     */
    public static void clear(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Removing the key is enough, because readQueue falls back to "[]" when the key is absent.
        prefs.edit().remove(KEY_QUEUE).apply();
        PluginLogger.d(TAG, "Queue cleared");
    }

    /**
     * Remove the entry with the same routineId, userAction and alarmId; the others stay.
     */
    public static synchronized void remove(Context context, QueueEntry entry) {
        // Entries from getAll have no null fields, so these equals calls cannot throw; a null
        // field in the argument simply matches nothing. Every entry that shares the key is
        // dropped, and the entries that stay are serialized again through toJson.
        JSONArray remaining = new JSONArray();
        for (QueueEntry e : getAll(context)) {
            if (!(e.routineId.equals(entry.routineId) && e.userAction.equals(entry.userAction)
                    && e.alarmId.equals(entry.alarmId))) {
                remaining.put(e.toJson());
            }
        }
        // An emptied queue is removed from preferences instead of being saved as an empty array.
        if (remaining.length() == 0) {
            clear(context);
        } else {
            writeQueue(context, remaining);
        }
    }

    /**
     * How many entries are currently queued?
     */
    public static int getCount(Context context) {
        try {
            return readQueue(context).length();
        } catch (Exception e) {
            // A read failure reports 0, which callers treat as nothing to flush.
            return 0;
        }
    }

    /**
     * Flush pending entries via FirestoreWriter. Entries without a scheduleId
     * are left in the queue. Synchronous.
     *
     * @param context Application context
     * @param writer  Initialized FirestoreWriter instance
     */
    public static synchronized void flushWithWriter(Context context, FirestoreWriter writer) {
        // Indices recorded below are positions in this list, which match positions in the stored
        // array because getAll parses it element by element.
        List<QueueEntry> entries = getAll(context);
        if (entries.isEmpty()) return;

        PluginLogger.d(TAG, "Flushing " + entries.size() + " queued item(s) via FirestoreWriter (auth ready)");

        List<Integer> flushed = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            QueueEntry entry = entries.get(i);
            if (entry.scheduleId == null || entry.scheduleId.isEmpty()) {
                continue;
            }
            boolean ok = writer.writeUserResponse(context, entry.scheduleId,
                    entry.routineId, entry.userAction, entry.alarmId);
            // Example: entries [A without scheduleId, B written, C failed] give flushed = [1], so
            // the rebuild keeps A and C.
            if (ok) flushed.add(i);
        }

        if (!flushed.isEmpty()) {
            // Remove successfully flushed entries (rebuild array without them)
            try {
                // Read again from preferences; the positions still line up because enqueue and
                // remove cannot run while this method holds the class lock.
                JSONArray queue = readQueue(context);
                JSONArray remaining = new JSONArray();
                for (int i = 0; i < queue.length(); i++) {
                    // The int is autoboxed, so contains compares it by value with the recorded
                    // indices.
                    if (!flushed.contains(i)) remaining.put(queue.getJSONObject(i));
                }
                if (remaining.length() == 0) {
                    clear(context);
                } else {
                    writeQueue(context, remaining);
                }
                PluginLogger.d(TAG, "Flushed " + flushed.size() + " item(s), " +
                        remaining.length() + " remaining");
            } catch (Exception e) {
                // On error: clear everything
                clear(context);
                PluginLogger.e(TAG, "Queue rebuild failed during flush — cleared", e);
            }
        }
    }

    /**
     * Flush pending entries to the Cloud Function HTTP endpoint.
     * Entries that are not acknowledged with HTTP 200 stay in the queue.
     *
     * @param context  Application context
     * @param cf_url   Cloud Function HTTP URL
     * @param deviceId Device document ID
     */
    public static synchronized void flushViaCf(Context context, String cf_url, String deviceId) {
        // With no URL nothing is sent and the queue is left as it is.
        if (cf_url == null || cf_url.isEmpty()) return;

        List<QueueEntry> entries = getAll(context);
        if (entries.isEmpty()) return;

        PluginLogger.d(TAG, "Flushing " + entries.size() + " queued item(s) via HTTP CF");

        // The raw array is kept so that failed entries can be copied back with their original
        // JSON, respondedAtMs included, which the request body does not carry; index i refers to
        // the same element here and in entries.
        JSONArray queue = readQueue(context);
        JSONArray remaining = new JSONArray();

        for (int i = 0; i < entries.size(); i++) {
            QueueEntry entry = entries.get(i);
            try {
                JSONObject body = new JSONObject();
                // deviceId comes from the argument, not from the deviceId stored in the entry.
                body.put("deviceId",   deviceId);
                body.put("scheduleId", entry.scheduleId != null ? entry.scheduleId : "");
                body.put("routineId",  entry.routineId  != null ? entry.routineId  : "");
                body.put("userAction", entry.userAction);
                body.put("alarmId",    entry.alarmId     != null ? entry.alarmId     : "");

                // A new connection is opened for each entry and disconnected after the status code
                // is read.
                HttpURLConnection conn = FirestoreWriter.openIPv4Connection(cf_url);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Each entry waits at most ten seconds to connect and ten seconds to read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                int code = conn.getResponseCode();
                conn.disconnect();

                // Only status 200 counts as sent; any other status, such as 201 or 500, keeps the
                // entry.
                if (code == 200) {
                    PluginLogger.d(TAG, "CF flush OK: schedule=" + entry.scheduleId +
                        " action=" + entry.userAction);
                } else {
                    remaining.put(queue.getJSONObject(i));
                }
            } catch (Exception e) {
                // If the copy-back itself throws, the entry is not kept in the rewritten queue.
                try { remaining.put(queue.getJSONObject(i)); } catch (Exception ignored) {}
                PluginLogger.w(TAG, "CF flush error for schedule=" + entry.scheduleId +
                    ": " + e.getMessage());
            }
        }

        if (remaining.length() == 0) {
            clear(context);
        } else {
            writeQueue(context, remaining);
        }
        // Example: 3 entries with one answered by a 500 log "2 sent, 1 remaining".
        PluginLogger.d(TAG, "CF flush complete: " +
            (entries.size() - remaining.length()) + " sent, " + remaining.length() + " remaining");
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    private static JSONArray readQueue(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A missing key yields "[]", and unparsable text also gives an empty array, so the next
        // write replaces it.
        String json = prefs.getString(KEY_QUEUE, "[]");
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void writeQueue(Context context, JSONArray queue) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(KEY_QUEUE, queue.toString()).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // The private preferences file that every method in this class reads and writes.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
