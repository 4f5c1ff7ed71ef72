/*
 * Checks two lookups that fall back through entries in the "galtatia_alarms_meta" preferences and
 * the routine store: a routine's type code and a senior's name. Each test stores one more value at
 * a time and asserts which value the lookup then returns.
 */
package com.sytebex.plugins.galtatia.alerts.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the plugin's helpers that no job test reaches. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void routineTypeCodeFallsBackFromMetadataToRoutineJsonToScheduledRoutine() {
        // Nothing is stored for tc-1 yet, so the default code answers.
        assertEquals("scheduled-routine", TvCardBuilder.getRoutineTypeCode(ctx, "tc-1"));
        RoutineStore.saveRoutineJson(ctx, "tc-1", "{\"routineTypeCode\":\"daily-habit\"}");
        assertEquals("daily-habit", TvCardBuilder.getRoutineTypeCode(ctx, "tc-1"));
        // A metadata entry keyed "<id>::routineTypeCode" outranks the code held in the saved
        // routine JSON.
        ctx.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit()
                .putString("tc-1::routineTypeCode", "medication").commit();
        assertEquals("medication", TvCardBuilder.getRoutineTypeCode(ctx, "tc-1"));
        // An alarm id with a prefix reads its routine's code.
        assertEquals("medication", TvCardBuilder.getRoutineTypeCode(ctx, "snooze::tc-1"));
    }

    @Test
    public void seniorIdentityFallsBackToTheGlobalOneAndIsClearedAtLogout() {
        ctx.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE).edit()
                .putString("global::seniorName", "Rose").commit();
        // With no identity saved for sen-x, the "global::seniorName" entry answers.
        assertEquals("Rose", RoutineStore.getSeniorName(ctx, "sen-x"));
        RoutineStore.saveSeniorIdentity(ctx, "sen-x", "Ana", "https://127.0.0.1/a.png");
        assertEquals("Ana", RoutineStore.getSeniorName(ctx, "sen-x"));
        // clearAll drops the saved identity but leaves the global name in place, so the lookup
        // falls back to it again.
        RoutineStore.clearAll(ctx);
        assertEquals("Rose", RoutineStore.getSeniorName(ctx, "sen-x"));
    }
}
