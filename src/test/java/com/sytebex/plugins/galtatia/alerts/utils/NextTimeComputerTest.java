/*
 * Pins down when NextTimeComputer fires next for each frequency type, and how it reads snooze
 * durations. setUp picks a whole-hour GMT zone where it is about noon now. The helpers hm, at and
 * dayName turn offsets from now into the "HH:mm" times, minute instants and weekday names that
 * routines use in that zone. Each test changes one routine field at a time and checks the instant,
 * or -1, that computeNextTriggerMs returns.
 */
package com.sytebex.plugins.galtatia.alerts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Next trigger times of each frequency type, and snooze times. */
@RunWith(RobolectricTestRunner.class)
public class NextTimeComputerTest {
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    private long now;
    /** A zone without DST in which it is about noon now, so "now ± 2 h" stays on today. */
    private TimeZone tz;

    @Before
    public void setUp() {
        now = System.currentTimeMillis();
        // With the UTC hour at 15, the offset is 12 - 15 = -3 and %+03d yields "GMT-03:00"; UTC
        // hours 0 to 23 give offsets from +12 down to -11.
        tz = TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - (int) (now / HOUR % 24)));
    }

    /** "HH:mm" in tz at now + offset. */
    private String hm(long offset) {
        return format("HH:mm", now + offset);
    }

    /** The instant of that minute. */
    private long at(long offset) {
        long t = now + offset;
        // Cut to the start of the minute, as an "HH:mm" time carries no seconds; whole-hour
        // offsets keep UTC and local minutes aligned.
        return t - t % MIN;
    }

    private String dayName(int days) {
        return format("EEEE", now + days * DAY).toLowerCase(Locale.US);
    }

    private String format(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(ms));
    }

    private RoutineStore.RoutineData routine(String frequencyType, String time) {
        return new RoutineStore.RoutineData("r", time, frequencyType, null, 0, tz.getID(),
                "Pills", "", true, false, 0);
    }

    private static long next(RoutineStore.RoutineData r) {
        return NextTimeComputer.computeNextTriggerMs(r);
    }

    @Test
    public void everyDayTakesTodayUnlessPassedOrResolvedAndStopsAtTheEndDate() {
        RoutineStore.RoutineData r = routine("every-day", hm(2 * HOUR));
        assertEquals(at(2 * HOUR), next(r));
        // Resolved now, today's slot counts as done and the series moves on to tomorrow.
        r.lastResolvedAtMs = now;
        assertEquals(at(2 * HOUR) + DAY, next(r));
        // Tomorrow's slot lies about 26 hours ahead, past an end date 24 hours ahead, so there is
        // none.
        r.endDateMs = now + DAY;
        assertEquals(-1, next(r));

        r = routine("every-day", hm(-2 * HOUR));
        assertEquals(at(-2 * HOUR) + DAY, next(r));
    }

    @Test
    public void selectDaysTakesTheFirstListedDayAhead() {
        RoutineStore.RoutineData r = routine("select-days", hm(-2 * HOUR));
        r.selectedDays = new String[] {dayName(0)};
        // Only today is listed and its time has passed, so the same weekday a week on.
        assertEquals(at(-2 * HOUR) + 7 * DAY, next(r));
        r.selectedDays = new String[] {dayName(3), dayName(0)};
        // The nearest listed day ahead wins, here three days on rather than seven.
        assertEquals(at(-2 * HOUR) + 3 * DAY, next(r));

        r.time = hm(2 * HOUR);
        assertEquals(at(2 * HOUR), next(r));
        r.lastResolvedAtMs = now;
        assertEquals(at(2 * HOUR) + 3 * DAY, next(r));
        r.endDateMs = now + DAY;
        assertEquals(-1, next(r));
        // An empty day list gives no next time.
        r.selectedDays = new String[0];
        assertEquals(-1, next(r));
    }

    @Test
    public void specificDateTakesTheUtcDateAtTheLocalTime() {
        long day = now - now % DAY + 3 * DAY; // 00:00 UTC, three days ahead
        for (String type : new String[] {"specific-date", "one-time-only"}) {
            RoutineStore.RoutineData r = routine(type, "08:30");
            r.timezone = "Asia/Kolkata"; // UTC+5:30
            // 23:00 UTC is 04:30 the next day in Kolkata, yet the result is 08:30 Kolkata (03:00
            // UTC) on the UTC date.
            r.specificDateMs = day + 23 * HOUR; // already the next day in Kolkata
            assertEquals(day + 3 * HOUR, next(r));
            r.specificDateMs = day - 6 * DAY;
            assertEquals(-1, next(r));
            r.specificDateMs = 0;
            assertEquals(-1, next(r));
        }
    }

    @Test
    public void specificDatesTakeTheEarliestDateAhead() {
        long day = now - now % DAY + 3 * DAY;
        RoutineStore.RoutineData r = routine("specific-dates", "08:30");
        r.timezone = "Asia/Kolkata";
        // A past date, a later date, a non-number and the target: the bad entry is skipped and the
        // earliest date ahead wins.
        r.specificDatesMs = (day - 6 * DAY) + "," + (day + 2 * DAY) + ", soon ," + day;
        assertEquals(day + 3 * HOUR, next(r));
        r.specificDatesMs = String.valueOf(day - 6 * DAY);
        assertEquals(-1, next(r));
        r.specificDatesMs = null;
        assertEquals(-1, next(r));
    }

    @Test
    public void everyXDaysAddsTheClampedIntervalOnceTodayHasPassed() {
        RoutineStore.RoutineData r = routine("every-x-days", hm(-2 * HOUR));
        r.intervalValue = 3;
        assertEquals(at(-2 * HOUR) + 3 * DAY, next(r));
        // Per these assertions an interval of 0 counts as 1 day and 1000 as 365; the end date ten
        // days ahead then rules out the 365-day slot.
        r.intervalValue = 0;
        assertEquals(at(-2 * HOUR) + DAY, next(r));
        r.intervalValue = 1000;
        assertEquals(at(-2 * HOUR) + 365 * DAY, next(r));
        r.endDateMs = now + 10 * DAY;
        assertEquals(-1, next(r));

        r = routine("every-x-days", hm(2 * HOUR));
        r.intervalValue = 3;
        assertEquals(at(2 * HOUR), next(r));
        r.lastResolvedAtMs = now - DAY;
        assertEquals("three days after yesterday", at(2 * HOUR) + 2 * DAY, next(r));
        // On a three-day series from ten days ago (-10, -7, -4, -1), the next day is again two
        // days ahead.
        r.lastResolvedAtMs = now - 10 * DAY;
        assertEquals(at(2 * HOUR) + 2 * DAY, next(r));
    }

    @Test
    public void everyXHoursTakesTheNextSlotOfTodaysSeries() {
        RoutineStore.RoutineData r = routine("every-x-hours", hm(-150 * MIN));
        long start = at(-150 * MIN);
        r.intervalValue = 2;
        // Slots run 2.5 h ago, 0.5 h ago, then 1.5 h ahead, so start + 4 h.
        assertEquals(start + 4 * HOUR, next(r));
        // 0 counts as 1 hour, giving the slot 30 minutes ahead; 48 counts as 24, the same time
        // tomorrow.
        r.intervalValue = 0;
        assertEquals(start + 3 * HOUR, next(r));
        r.intervalValue = 48;
        assertEquals(start + 24 * HOUR, next(r));
        r.endDateMs = now + HOUR;
        assertEquals(-1, next(r));

        r = routine("every-x-hours", hm(2 * HOUR));
        r.intervalValue = 3;
        assertEquals(at(2 * HOUR), next(r));
    }

    @Test
    public void unknownTypesAndBadTimesHaveNoNextTime() {
        // An unknown type, a time not in "HH:mm", a null time or a null routine all give -1.
        assertEquals(-1, next(routine("monthly", "08:00")));
        assertEquals(-1, next(routine("every-day", "8am")));
        assertEquals(-1, next(routine("every-day", null)));
        assertEquals(-1, next(null));
    }

    @Test
    public void snoozeTimesParseSecondsMinutesHoursElseTwentyMinutes() {
        assertEquals(5_000L, NextTimeComputer.parseDurationMs("5s"));
        assertEquals(2 * MIN, NextTimeComputer.parseDurationMs("2m"));
        assertEquals(HOUR, NextTimeComputer.parseDurationMs("1h"));
        // Null, empty, a missing number, an unknown or uppercase unit and a decimal all fall back
        // to 20 minutes.
        for (String bad : new String[] {null, "", "m", "5x", "1.5h", "20M"}) {
            assertEquals(bad, 20 * MIN, NextTimeComputer.parseDurationMs(bad));
        }
        // The snooze instant must lie two minutes after some clock reading taken during the call.
        long before = System.currentTimeMillis();
        long t = NextTimeComputer.computeSnoozeTriggerMs("2m");
        assertTrue(t >= before + 2 * MIN && t <= System.currentTimeMillis() + 2 * MIN);
    }
}
