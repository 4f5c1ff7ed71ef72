package com.sytebex.plugins.galtatia.alerts.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Computes the next UTC trigger timestamp for alarm types.
 *
 * Time-of-day values in RoutineStore ("HH:MM") are interpreted as LOCAL TIME
 * in the routine's timezone (IANA ID like "Asia/Kolkata"), falling back to UTC.
 *
 * Snooze durations are strings of the form "<number><unit>":
 *   "5s"  = 5 seconds
 *   "2m"  = 2 minutes
 *   "20m" = 20 minutes (default fallback)
 *   "1h"  = 1 hour
 */
public class NextTimeComputer {

    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.NextTimeComputer";

    /**
     * Keys are Calendar.DAY_OF_WEEK constants. Names are lowercase and must match selectedDays
     * entries exactly, since arrayContains uses case-sensitive equals.
     */
    private static final Map<Integer, String> DAY_NAMES = new HashMap<>();
    static {
        DAY_NAMES.put(Calendar.SUNDAY,    "sunday");
        DAY_NAMES.put(Calendar.MONDAY,    "monday");
        DAY_NAMES.put(Calendar.TUESDAY,   "tuesday");
        DAY_NAMES.put(Calendar.WEDNESDAY, "wednesday");
        DAY_NAMES.put(Calendar.THURSDAY,  "thursday");
        DAY_NAMES.put(Calendar.FRIDAY,    "friday");
        DAY_NAMES.put(Calendar.SATURDAY,  "saturday");
    }

    /**
     * Computes the next trigger timestamp in UTC milliseconds.
     * Returns -1 if there is no upcoming trigger.
     *
     * @param data The parsed routine data with timezone + frequency info
     * @return UTC epoch millis for next trigger, or -1 if none
     */
    public static long computeNextTriggerMs(RoutineStore.RoutineData data) {
        // A missing routine or time means no trigger. -1 is the single "nothing scheduled" value
        // that every branch returns.
        if (data == null || data.time == null) return -1;

        long nowMs = System.currentTimeMillis();
        int[] hm = parseTime(data.time);
        if (hm == null) return -1;

        int hour = hm[0];
        int minute = hm[1];
        // An unrecognised timezone ID is not rejected. TimeZone.getTimeZone returns GMT for it, so
        // such a routine fires on UTC times.
        TimeZone alarmTz = TimeZone.getTimeZone(
            data.timezone != null ? data.timezone : "UTC"
        );

        switch (data.frequencyType) {

            // ── SPECIFIC-DATES ────────────────────────────────────────────────
            case "specific-dates": {
                if (data.specificDatesMs == null || data.specificDatesMs.isEmpty()) return -1;
                // The list holds comma-separated epoch millis. Each value is read in UTC only to
                // take its calendar date, and HH:MM is then applied on that date in alarmTz. E.g.
                // a date stored as 00:00 UTC with "08:30" in Asia/Kolkata fires at 03:00 UTC that
                // day.
                String[] msListStr = data.specificDatesMs.split(",");
                long earliest = -1;
                for (String s : msListStr) {
                    try {
                        // An entry that is not a number is skipped and does not stop the loop.
                        long dateMs = Long.parseLong(s.trim());
                        Calendar dateUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        dateUtc.setTimeInMillis(dateMs);
                        Calendar alarmCal = Calendar.getInstance(alarmTz);
                        alarmCal.set(Calendar.YEAR,  dateUtc.get(Calendar.YEAR));
                        alarmCal.set(Calendar.MONTH, dateUtc.get(Calendar.MONTH));
                        alarmCal.set(Calendar.DAY_OF_MONTH, dateUtc.get(Calendar.DAY_OF_MONTH));
                        alarmCal.set(Calendar.HOUR_OF_DAY, hour);
                        alarmCal.set(Calendar.MINUTE, minute);
                        // The calendar starts at the current instant, so seconds and millis must
                        // be cleared or they leak into the result.
                        alarmCal.set(Calendar.SECOND, 0);
                        alarmCal.set(Calendar.MILLISECOND, 0);
                        long computed = alarmCal.getTimeInMillis();
                        // Keeps the earliest future date. Past dates are ignored, so the result is
                        // -1 when every date has passed or no entry parses.
                        if (computed > nowMs && (earliest == -1 || computed < earliest)) {
                            earliest = computed;
                        }
                    } catch (NumberFormatException ignored) {}
                }
                return earliest;
            }

            // ── SELECT-DAYS ───────────────────────────────────────────────────
            case "select-days": {
                if (data.selectedDays == null || data.selectedDays.length == 0) return -1;
                // Offsets 0..7 cover today plus a full week. Today's weekday is reached again next
                // week when today's slot has passed or was already resolved.
                for (int dayOffset = 0; dayOffset < 8; dayOffset++) {
                    long candidate = dateInTimezone(nowMs, hour, minute, alarmTz, dayOffset);
                    // The day name is taken in alarmTz, so it matches the local date of the
                    // candidate rather than the device date.
                    String dayName = getDayNameInTimezone(nowMs, alarmTz, dayOffset);
                    if (arrayContains(data.selectedDays, dayName) && candidate > nowMs
                            && !isSameLocalDay(candidate, data.lastResolvedAtMs, alarmTz)) {
                        // Later offsets only give later candidates, so passing endDate ends the
                        // search.
                        if (data.endDateMs > 0 && candidate > data.endDateMs) return -1;
                        return candidate;
                    }
                }
                return -1;
            }

            // ── EVERY-DAY ─────────────────────────────────────────────────────
            case "every-day": {
                long candidate = dateInTimezone(nowMs, hour, minute, alarmTz, 0);
                // Moves to tomorrow when today's time has passed or a trigger already resolved on
                // today's local date, so one local day never fires twice.
                if (candidate <= nowMs || isSameLocalDay(candidate, data.lastResolvedAtMs, alarmTz)) {
                    candidate = dateInTimezone(nowMs, hour, minute, alarmTz, 1);
                }
                if (data.endDateMs > 0 && candidate > data.endDateMs) return -1;
                return candidate;
            }

            // ── SPECIFIC-DATE / ONE-TIME-ONLY ────────────────────────────────
            case "specific-date":
            case "one-time-only": {
                if (data.specificDateMs <= 0) return -1;
                Calendar dateUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                dateUtc.setTimeInMillis(data.specificDateMs);
                int dateYear  = dateUtc.get(Calendar.YEAR);
                int dateMonth = dateUtc.get(Calendar.MONTH);
                int dateDay   = dateUtc.get(Calendar.DAY_OF_MONTH);
                Calendar alarmCal = Calendar.getInstance(alarmTz);
                alarmCal.set(Calendar.YEAR,  dateYear);
                alarmCal.set(Calendar.MONTH, dateMonth);
                alarmCal.set(Calendar.DAY_OF_MONTH, dateDay);
                alarmCal.set(Calendar.HOUR_OF_DAY, hour);
                alarmCal.set(Calendar.MINUTE, minute);
                alarmCal.set(Calendar.SECOND, 0);
                alarmCal.set(Calendar.MILLISECOND, 0);
                long computed = alarmCal.getTimeInMillis();
                return computed > nowMs ? computed : -1;
            }

            // ── EVERY-X-DAYS ─────────────────────────────────────────────────
            case "every-x-days": {
                // The interval is clamped to 1..365 days, so zero or negative values act as 1.
                int xDays = Math.min(Math.max(data.intervalValue, 1), 365);
                Calendar alarmCal = Calendar.getInstance(alarmTz);
                // A resolved routine counts the interval from the day it was last resolved. E.g.
                // every 3 days, resolved Monday, evaluated Tuesday at 07:00, gives Thursday.
                if (data.lastResolvedAtMs > 0) {
                    alarmCal.setTimeInMillis(data.lastResolvedAtMs);
                    alarmCal.add(Calendar.DAY_OF_YEAR, xDays);
                }
                alarmCal.set(Calendar.HOUR_OF_DAY, hour);
                alarmCal.set(Calendar.MINUTE, minute);
                alarmCal.set(Calendar.SECOND, 0);
                alarmCal.set(Calendar.MILLISECOND, 0);
                // A passed slot moves on by whole intervals. E.g. "08:00" every 3 days, never
                // resolved, evaluated at 09:00 Monday, gives 08:00 Thursday.
                while (alarmCal.getTimeInMillis() <= nowMs) alarmCal.add(Calendar.DAY_OF_YEAR, xDays);
                long nextMs = alarmCal.getTimeInMillis();
                if (data.endDateMs > 0 && nextMs > data.endDateMs) return -1;
                return nextMs;
            }

            // ── EVERY-X-HOURS ────────────────────────────────────────────────
            case "every-x-hours": {
                // The interval is clamped to 1..24 hours.
                int xHours = Math.min(Math.max(data.intervalValue, 1), 24);
                long intervalMs = xHours * 3_600_000L;
                // HH:MM is the first slot of today's series.
                long dayStartEpoch = dateInTimezone(nowMs, hour, minute, alarmTz, 0);
                if (dayStartEpoch > nowMs) {
                    if (data.endDateMs > 0 && dayStartEpoch > data.endDateMs) return -1;
                    return dayStartEpoch;
                } else {
                    long elapsed    = nowMs - dayStartEpoch;
                    // Ceiling division rounds up to the next slot boundary. E.g. start 08:00, 3
                    // hours, now 09:30: 90 minutes elapsed gives 1 interval, so 11:00. Slots may
                    // run past midnight.
                    long intervalsN = (elapsed + intervalMs - 1) / intervalMs;
                    long nextMs     = dayStartEpoch + intervalsN * intervalMs;
                    if (data.endDateMs > 0 && nextMs > data.endDateMs) return -1;
                    return nextMs;
                }
            }

            default:
                return -1;
        }
    }

    /**
     * Computes the snooze trigger timestamp.
     *
     * The duration string format is: "<number><unit>" where unit is:
     *   "s" = seconds, "m" = minutes, "h" = hours
     *
     * Examples:
     *   "5s"  → 5 seconds
     *   "2m"  → 2 minutes
     *   "5m"  → 5 minutes
     *   "20m" → 20 minutes (default)
     *   "1h"  → 1 hour
     *
     * @param durationString  The snooze duration string (e.g. "5m", "20m")
     * @return UTC epoch millis for the snooze trigger time
     */
    public static long computeSnoozeTriggerMs(String durationString) {
        // The snooze is relative to the current wall clock, not to the original trigger time.
        long durationMs = parseDurationMs(durationString);
        return System.currentTimeMillis() + durationMs;
    }

    /**
     * Parses a duration string into milliseconds.
     * Supports lowercase s (seconds), m (minutes), h (hours) suffixes.
     * Falls back to 20 minutes on a missing, unknown or unparsable value.
     *
     * @param durationString e.g. "5s", "2m", "5m", "20m", "1h"
     * @return milliseconds duration
     */
    public static long parseDurationMs(String durationString) {
        if (durationString == null || durationString.isEmpty()) {
            // Default: 20 minutes
            return 20 * 60_000L;
        }
        try {
            // The last character is the unit and the rest is the number, so "20m" gives 20 ×
            // 60,000 = 1,200,000 ms. An upper-case unit, a bare unit like "m", or a non-integer
            // number all fall back to 20 minutes.
            char unit = durationString.charAt(durationString.length() - 1);
            String numStr = durationString.substring(0, durationString.length() - 1);
            long value = Integer.parseInt(numStr);
            switch (unit) {
                case 's': return value * 1000L;
                case 'm': return value * 60_000L;
                case 'h': return value * 3_600_000L;
                default:  return 20 * 60_000L; // unknown unit → fallback
            }
        } catch (Exception e) {
            return 20 * 60_000L; // parse error → fallback
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Returns the UTC epoch millis for HH:MM on (baseMs + dayOffset days)
     * IN the specified timezone.
     */
    private static long dateInTimezone(long baseMs, int hour, int minute,
            TimeZone tz, int dayOffset) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(baseMs);
        // Adding to DAY_OF_YEAR rolls into the next year, so offsets near 31 December stay valid.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the UTC epoch millis for HH:MM on the given base epoch timestamp
     * (not offset by days), in the specified timezone.
     */
    private static long dateInTimezoneFromEpoch(long epochMs, int hour, int minute, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(epochMs);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static String getDayNameInTimezone(long baseMs, TimeZone tz, int dayOffset) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(baseMs);
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        int calDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String name = DAY_NAMES.get(calDayOfWeek);
        return name != null ? name : "unknown";
    }

    private static int[] parseTime(String time) {
        // Only the first two colon-separated parts are read. "12:" fails on indexing and yields
        // null like any other bad value.
        if (time == null || !time.contains(":")) return null;
        try {
            String[] parts = time.split(":");
            return new int[]{ Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
        } catch (Exception e) { return null; }
    }

    private static boolean isSameLocalDay(long candidateMs, long lastMs, TimeZone tz) {
        // A non-positive lastMs means the routine was never resolved, so no day is excluded.
        if (candidateMs <= 0 || lastMs <= 0) return false;
        Calendar c1 = Calendar.getInstance(tz);
        c1.setTimeInMillis(candidateMs);
        Calendar c2 = Calendar.getInstance(tz);
        c2.setTimeInMillis(lastMs);
        // Both year and day of year must match. Day of year alone would equate the same date in
        // different years.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean arrayContains(String[] arr, String target) {
        if (arr == null || target == null) return false;
        for (String s : arr) { if (target.equals(s)) return true; }
        return false;
    }
}
