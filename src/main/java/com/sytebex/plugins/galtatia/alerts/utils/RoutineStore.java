package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local store of routines and senior settings, used to compute and label alarms offline.
 *
 * Storage: SharedPreferences "galtatia_routines" (its own file, because Alarm.cancelAllAlarms
 * wipes every non-global key of galtatia_alarms_meta).
 *   "<routineId>::routine"          → JSON record of RoutineData
 *   "<routineId>::routineJson"      → raw routine JSON (details, vitals, meds …)
 *   "<routineId>::seniorProfileId"  → senior the routine belongs to
 *   "<routineId>::lastResolvedAtMs" → when the routine was last resolved
 *   "global::snoozeDuration|snoozeLabel|autoRedisplayInterval|missedDoseNotifications|timeoutWindow"
 *   "<seniorProfileId>::seniorName|seniorPhotoUrl"
 */
public class RoutineStore {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.RoutineStore";
    private static final String PREFS_NAME = "galtatia_routines";
    private static final String PREFS_META_NAME = "galtatia_alarms_meta";
    private static final String KEY_ROUTINE = "::routine";

    // ─── Routine model ────────────────────────────────────────────────────────

    public static class RoutineData {
        public String   id;
        public String   time;
        public String   frequencyType;
        public String[] selectedDays;
        public long     specificDateMs;
        public String   timezone;
        public String   title;
        public String   subtitle;
        public boolean  isActive;
        public boolean  muteAudio;
        public long     updatedAt;
        // Read by NextTimeComputer. Only lastResolvedAtMs is filled (from setLastResolvedAtMs);
        // no caller supplies the other three, so they keep their defaults.
        public String   specificDatesMs;
        public long     lastResolvedAtMs;
        public long     endDateMs;
        public int      intervalValue;

        public RoutineData(String id, String time, String frequencyType, String[] selectedDays,
                           long specificDateMs, String timezone, String title, String subtitle,
                           boolean isActive, boolean muteAudio, long updatedAt) {
            this.id             = id;
            this.time           = time;
            this.frequencyType  = frequencyType;
            this.selectedDays   = selectedDays;
            this.specificDateMs = specificDateMs;
            this.timezone       = timezone;
            this.title          = title;
            this.subtitle       = subtitle;
            this.isActive       = isActive;
            this.muteAudio      = muteAudio;
            this.updatedAt      = updatedAt;
        }
    }

    // ─── Routines ─────────────────────────────────────────────────────────────

    /** The stored routine, or null when there is none. */
    public static RoutineData getRoutine(Context context, String routineId) {
        SharedPreferences prefs = getPrefs(context);
        RoutineData rd = fromJson(prefs.getString(routineId + KEY_ROUTINE, null));
        if (rd != null) rd.lastResolvedAtMs = prefs.getLong(routineId + "::lastResolvedAtMs", 0L);
        return rd;
    }

    public static List<RoutineData> getAllActiveRoutines(Context context) {
        List<RoutineData> routines = new ArrayList<>();
        for (String key : getPrefs(context).getAll().keySet()) {
            if (!key.endsWith(KEY_ROUTINE)) continue;
            RoutineData rd = getRoutine(context, key.substring(0, key.length() - KEY_ROUTINE.length()));
            if (rd != null && rd.isActive) routines.add(rd);
        }
        return routines;
    }

    /** Same as the 13-argument form, keeping the last-resolved time and the routine's senior. */
    public static void saveRoutine(Context context, String routineId, String time, String frequencyType,
                                   String[] selectedDays, long specificDateMs, String timezone,
                                   String title, String subtitle, boolean isActive, boolean muteAudio) {
        saveRoutine(context, routineId, time, frequencyType, selectedDays, specificDateMs, timezone,
            title, subtitle, isActive, muteAudio, true, null);
    }

    /**
     * Stores the routine, stamped with the current time. Without preserveLastExecuted the
     * last-resolved time is dropped; a null or empty seniorProfileId keeps the stored one.
     */
    public static synchronized void saveRoutine(Context context, String routineId, String time,
                                                String frequencyType, String[] selectedDays,
                                                long specificDateMs, String timezone, String title,
                                                String subtitle, boolean isActive, boolean muteAudio,
                                                boolean preserveLastExecuted, String seniorProfileId) {
        RoutineData rd = new RoutineData(routineId, time, frequencyType, selectedDays, specificDateMs,
            timezone, title, subtitle, isActive, muteAudio, System.currentTimeMillis());
        SharedPreferences.Editor editor = getPrefs(context).edit()
            .putString(routineId + KEY_ROUTINE, toJson(rd));
        if (!preserveLastExecuted) editor.remove(routineId + "::lastResolvedAtMs");
        if (seniorProfileId != null && !seniorProfileId.isEmpty()) {
            editor.putString(routineId + "::seniorProfileId", seniorProfileId);
        }
        editor.apply();
        PluginLogger.d(TAG, "Saved routine " + routineId + " time=" + time + " freq=" + frequencyType
            + " active=" + isActive);
    }

    public static synchronized void removeRoutine(Context context, String routineId) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        removeRoutineKeys(editor, routineId);
        editor.apply();
        PluginLogger.d(TAG, "Removed routine " + routineId);
    }

    /**
     * Replaces the stored set with the given routines. Routines not in the list are removed;
     * the others keep their JSON, senior and last-resolved time.
     */
    public static synchronized void syncAll(Context context, List<RoutineData> routines) {
        SharedPreferences prefs = getPrefs(context);
        Set<String> ids = new HashSet<>();
        for (RoutineData rd : routines) ids.add(rd.id);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!key.endsWith(KEY_ROUTINE)) continue;
            String id = key.substring(0, key.length() - KEY_ROUTINE.length());
            if (!ids.contains(id)) removeRoutineKeys(editor, id);
        }
        for (RoutineData rd : routines) editor.putString(rd.id + KEY_ROUTINE, toJson(rd));
        editor.apply();
        PluginLogger.d(TAG, "Synced " + routines.size() + " routine(s)");
    }

    /** Logout: drops routines, preferences and senior identities. */
    public static synchronized void clearAll(Context context) {
        getPrefs(context).edit().clear().apply();
        PluginLogger.d(TAG, "Cleared all routines");
    }

    public static String getRoutineJson(Context context, String routineId) {
        return getPrefs(context).getString(routineId + "::routineJson", null);
    }

    public static void saveRoutineJson(Context context, String routineId, String json) {
        getPrefs(context).edit().putString(routineId + "::routineJson", json).apply();
    }

    /** The senior of the routine an alarm belongs to; the alarm id may carry a prefix. */
    public static String getRoutineSeniorProfileId(Context context, String alarmId) {
        return getPrefs(context).getString(Alarm.routineIdFromAlarmId(alarmId) + "::seniorProfileId", "");
    }

    public static void setLastResolvedAtMs(Context context, String routineId, long epochMs) {
        getPrefs(context).edit().putLong(routineId + "::lastResolvedAtMs", epochMs).apply();
    }

    // ─── Senior preferences ───────────────────────────────────────────────────

    public static void saveSeniorPreferences(Context context, String snoozeDuration, String snoozeLabel,
                                             String autoRedisplayInterval, String missedDoseNotifications,
                                             String timeoutWindow) {
        getPrefs(context).edit()
            .putString("global::snoozeDuration", snoozeDuration)
            .putString("global::snoozeLabel", snoozeLabel)
            .putString("global::autoRedisplayInterval", autoRedisplayInterval)
            .putString("global::missedDoseNotifications", missedDoseNotifications)
            .putString("global::timeoutWindow", timeoutWindow)
            .apply();
        PluginLogger.d(TAG, "Saved senior preferences: snooze=" + snoozeDuration + "/" + snoozeLabel);
    }

    /** Snooze duration such as "20m"; "20m" when none is stored, as NextTimeComputer assumes. */
    public static String getSnoozeDuration(Context context) {
        return getPrefs(context).getString("global::snoozeDuration", "20m");
    }

    /** Snooze label such as "20 MIN"; null when none is stored, so callers use their own. */
    public static String getSnoozeLabel(Context context) {
        return getPrefs(context).getString("global::snoozeLabel", null);
    }

    // ─── Senior identity ──────────────────────────────────────────────────────

    /** Only non-empty values are written, so a missing name or photo keeps the stored one. */
    public static void saveSeniorIdentity(Context context, String seniorProfileId, String seniorName,
                                          String seniorPhotoUrl) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (seniorName != null && !seniorName.isEmpty()) {
            editor.putString(seniorProfileId + "::seniorName", seniorName);
        }
        if (seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            editor.putString(seniorProfileId + "::seniorPhotoUrl", seniorPhotoUrl);
        }
        editor.apply();
    }

    /** The senior's name, else the global one in galtatia_alarms_meta. */
    public static String getSeniorName(Context context, String seniorProfileId) {
        return getSeniorValue(context, seniorProfileId, "seniorName");
    }

    /** The senior's photo URL, else the global one in galtatia_alarms_meta. */
    public static String getSeniorPhotoUrl(Context context, String seniorProfileId) {
        return getSeniorValue(context, seniorProfileId, "seniorPhotoUrl");
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getSeniorValue(Context context, String seniorProfileId, String field) {
        String value = getPrefs(context).getString(seniorProfileId + "::" + field, "");
        if (!value.isEmpty()) return value;
        return context.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
            .getString("global::" + field, "");
    }

    private static void removeRoutineKeys(SharedPreferences.Editor editor, String routineId) {
        editor.remove(routineId + KEY_ROUTINE)
            .remove(routineId + "::routineJson")
            .remove(routineId + "::seniorProfileId")
            .remove(routineId + "::lastResolvedAtMs");
    }

    private static String toJson(RoutineData rd) {
        try {
            JSONObject obj = new JSONObject();
            // Null strings are left out and read back as null.
            obj.put("id", rd.id);
            obj.put("time", rd.time);
            obj.put("frequencyType", rd.frequencyType);
            if (rd.selectedDays != null) {
                JSONArray days = new JSONArray();
                for (String day : rd.selectedDays) days.put(day);
                obj.put("selectedDays", days);
            }
            obj.put("specificDateMs", rd.specificDateMs);
            obj.put("timezone", rd.timezone);
            obj.put("title", rd.title);
            obj.put("subtitle", rd.subtitle);
            obj.put("isActive", rd.isActive);
            obj.put("muteAudio", rd.muteAudio);
            obj.put("updatedAt", rd.updatedAt);
            return obj.toString();
        } catch (Exception e) {
            PluginLogger.e(TAG, "Failed to encode routine " + rd.id, e);
            return null;
        }
    }

    private static RoutineData fromJson(String json) {
        if (json == null) return null;
        try {
            JSONObject obj = new JSONObject(json);
            String[] days = null;
            JSONArray daysArr = obj.optJSONArray("selectedDays");
            if (daysArr != null) {
                days = new String[daysArr.length()];
                for (int i = 0; i < days.length; i++) days[i] = daysArr.getString(i);
            }
            return new RoutineData(
                obj.optString("id", null),
                obj.optString("time", null),
                obj.optString("frequencyType", null),
                days,
                obj.optLong("specificDateMs", 0L),
                obj.optString("timezone", null),
                obj.optString("title", null),
                obj.optString("subtitle", null),
                obj.optBoolean("isActive", false),
                obj.optBoolean("muteAudio", false),
                obj.optLong("updatedAt", 0L));
        } catch (Exception e) {
            PluginLogger.e(TAG, "Failed to read stored routine", e);
            return null;
        }
    }
}
