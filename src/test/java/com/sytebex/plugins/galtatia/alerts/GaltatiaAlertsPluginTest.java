/*
 * Drives the alerts plugin under Robolectric the way the web layer does: each test launches the
 * host activity, calls plugin methods through the Capacitor bridge by name, and then inspects
 * shadowed system services, Firestore documents and the plugin's SharedPreferences files. call()
 * turns key/value pairs built by json() into a JSObject and returns the PluginCall, whose result
 * or reject message the test reads. listen() collects bridge events into a live list, and
 * alarmsFor() filters the shadow alarm manager by the alarmId extra of each alarm's saved intent.
 * start() must run before call() or listen(), because both read the host field it sets. Many tests
 * advance the main looper so that posted or delayed plugin work runs before the asserts.
 */
package com.sytebex.plugins.galtatia.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.galtatia.pill.reminder.routine.tracker.AndroidViewActivity;
import com.galtatia.pill.reminder.routine.tracker.TestHost;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The GaltatiaAlerts plugin's jobs, called through the bridge host as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
public class GaltatiaAlertsPluginTest {

    /**
     * Shared by every helper for preference files and system services, so the asserts read the
     * same stores the plugin writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs, so call() and listen() throw a NullPointerException if a test uses
     * them first; each start() replaces it with the newly launched activity's controller.
     */
    private ActivityController<AndroidViewActivity> host;
    /**
     * Set only by showOverlay(), which is how tearDown finds a running overlay service to destroy.
     */
    private ServiceController<AlertOverlayService> overlay;

    @Before
    public void setUp() {
        // The shadow's exact-alarm flag is static and the permission test turns it off, so each
        // test resets it to allowed before any alarm is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** The overlay's showing flag is static: a service left running would hold it for later tests. */
    @After
    public void tearDown() {
        // Stays null in tests that never call showOverlay(), so nothing is destroyed for them.
        if (overlay != null) overlay.destroy();
    }

    private AndroidViewActivity start() throws InterruptedException {
        // A plain launcher start with no trigger extras.
        return start(null);
    }

    private AndroidViewActivity start(Intent extras) throws InterruptedException {
        // The extras become the launching intent, which is how the cold-start test hands over a
        // trigger reason, alarm id and audio delay.
        host = TestHost.startFromLauncher(extras);
        return host.get();
    }

    /**
     * Copies each top-level key of the JSON object into a JSObject and invokes the method
     * synchronously; a null data argument sends an empty object, as the no-argument calls below
     * rely on.
     */
    private PluginCall call(String method, JSONObject data) throws Exception {
        JSObject js = new JSObject();
        if (data != null) {
            for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String k = keys.next();
                js.put(k, data.get(k));
            }
        }
        // The plugin name string must match the name the plugin is registered under on the bridge,
        // or the call cannot reach it.
        return host.get().getBridge().callPluginMethod("GaltatiaAlerts", method, js);
    }

    /**
     * Reads the arguments as alternating key and value, so json("alarmId", "a", "triggerAtMs", 5L)
     * yields {"alarmId":"a","triggerAtMs":5}; an odd count throws at kv[i + 1], and a non-String
     * key throws a ClassCastException.
     */
    private static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * The list is filled as events arrive, so asserts made after the looper advances see later
     * events; events sent before the listener is added are not in it.
     */
    private List<JSObject> listen(String event) {
        List<JSObject> events = new ArrayList<>();
        host.get().getBridge().addListener("GaltatiaAlerts", event, events::add);
        return events;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Per-alarm keys take the form "alarmId::field" and app-wide keys the form "global::field",
     * both in this one file.
     */
    private SharedPreferences meta() {
        return prefs("galtatia_alarms_meta");
    }

    /**
     * Returns an empty list when no scheduled alarm carries the id, so tests use isEmpty() to
     * prove a cancel.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(String alarmId) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            // Calling equals on the wanted id means an alarm whose intent lacks the extra gives
            // null and simply does not match.
            if (alarmId.equals(fired.getStringExtra("alarmId"))) found.add(a);
        }
        return found;
    }

    // ── Job 5: start-up self-heal and identity watchdog ──

    @Test
    public void loadRestoresSessionRecoversSeniorsAndWatchdogCopiesDeviceId() throws Exception {
        // The device document and the stored device id are written before start(), so the start-up
        // self-heal can find the linked senior profile.
        Map<String, Object> device = new HashMap<>();
        device.put("linkedSeniorProfileIds", java.util.Arrays.asList("senior-load-1"));
        FirebaseFirestore.getInstance().collection("devices").document("dev-load-1").set(device);
        prefs("galtatia_firestore_writer").edit().putString("device_id", "dev-load-1").commit();

        start();
        // Runs the work start-up posts to the main looper, after which the session flag and the
        // recovered senior ids are expected.
        ShadowLooper.idleMainLooper();
        assertTrue(meta().getBoolean("global::hasActiveSession", false));
        assertTrue(prefs("galtatia_reconciler").getString("senior_profile_ids", "").contains("senior-load-1"));

        // The device id is not copied yet; only advancing the clock by ten seconds lets the
        // delayed watchdog write it into the meta file.
        assertEquals("", meta().getString("global::deviceId", ""));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("dev-load-1", meta().getString("global::deviceId", ""));
    }

    // ── Job 6: appLaunchTrigger and log events ──

    @Test
    public void coldStartTriggerReachesJsTwoSecondsAfterLoad() throws Exception {
        // Simulates a cold start from a notification tap; the delay is passed as a long so it
        // arrives as a long extra.
        start(new Intent().putExtra("galtatia_trigger_reason", "notification_tap")
                .putExtra("alarm_id", "rt-cold").putExtra("audio_delay_ms", 1500L));
        List<JSObject> events = listen("appLaunchTrigger");
        // The listener is added after start() and still receives the event, because delivery waits
        // about two seconds after load.
        assertTrue(events.isEmpty());
        // The test expects the trigger extra cleared from the activity's intent once it has been
        // read.
        assertNull(host.get().getIntent().getStringExtra("galtatia_trigger_reason"));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        assertEquals("notification_tap", events.get(0).getString("reason"));
        assertEquals("rt-cold", events.get(0).getString("alarmId"));
        assertEquals(1500L, events.get(0).getLong("audioDelayMs"));
        // overlayMode is expected as false when the launching intent does not carry it.
        assertFalse(events.get(0).getBoolean("overlayMode"));

        // A warm start through onNewIntent delivers at once: the count reaches two without
        // advancing the looper.
        host.newIntent(new Intent().putExtra("galtatia_trigger_reason", "alarm").putExtra("alarm_id", "rt-warm"));
        assertEquals(2, events.size());
        assertEquals("rt-warm", events.get(1).getString("alarmId"));
    }

    @Test
    public void alarmTriggeredBroadcastsMapToJsReasons() throws Exception {
        start();
        List<JSObject> events = listen("appLaunchTrigger");
        String action = "com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED";
        // setPackage makes each broadcast explicit to this app, so receivers registered by the
        // plugin get it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("alarmId", "a1").putExtra("alertAction", "taken").putExtra("overlayMode", true));
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("alarmId", "a2").putExtra("dismissed", true).putExtra("alertAction", "skipped"));
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("alarmId", "a3").putExtra("dismissed", true));
        // The fourth broadcast has no alarmId; the expected count of three shows it produces no
        // event.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("dismissed", true));
        ShadowLooper.idleMainLooper();

        // Mapping checked: no dismissed flag gives "alarm" with alertAction left out; dismissed
        // with an action gives "alarm_action"; dismissed without one gives "note_dismissed".
        assertEquals(3, events.size());
        assertEquals("alarm", events.get(0).getString("reason"));
        assertTrue(events.get(0).getBoolean("overlayMode"));
        assertFalse(events.get(0).has("alertAction"));
        assertEquals("alarm_action", events.get(1).getString("reason"));
        assertEquals("skipped", events.get(1).getString("alertAction"));
        assertEquals("note_dismissed", events.get(2).getString("reason"));
        assertEquals("a3", events.get(2).getString("alarmId"));
    }

    @Test
    public void pluginLogLinesReachJsAsLogEvents() throws Exception {
        start();
        List<JSObject> logs = listen("log");
        // Any call that logs would do; this one has no arguments and is expected to log a debug
        // line first.
        call("cancelAllAlarms", null);
        assertFalse(logs.isEmpty());
        assertEquals("debug", logs.get(0).getString("level"));
        assertEquals("CustomLog.GaltatiaAlertsPlugin", logs.get(0).getString("tag"));
        assertTrue(logs.get(0).getString("message").startsWith("cancelAllAlarms"));
    }

    // ── Job 7: getFcmToken ──

    @Test
    public void getFcmTokenReturnsStoredTokenOrNone() throws Exception {
        start();
        // With no stored token the result has no token key at all, rather than an empty or null
        // value.
        assertFalse(call("getFcmToken", null).getResult().has("token"));
        meta().edit().putString("global::fcm_token", "fcm-123").commit();
        assertEquals("fcm-123", call("getFcmToken", null).getResult().getString("token"));
    }

    // ── Job 8: scheduleAlarm, persistScheduleMetadata ──

    @Test
    public void scheduleAlarmSetsExactAlarmToReceiverAndStoresKeys() throws Exception {
        start();
        // One hour ahead, so the trigger time lies in the future.
        long at = System.currentTimeMillis() + 3_600_000L;
        // Each optional field is expected in the meta file under "rt-sched::" plus the field name;
        // audioDelayMs is sent as an int and read back as a long.
        PluginCall c = call("scheduleAlarm", json("alarmId", "rt-sched", "triggerAtMs", at, "title", "Pills",
                "subtitle", "2 tablets", "snoozeLabel", "10 MIN", "audioDelayMs", 3000, "alertType", "note",
                "caregiverName", "Ann"));
        assertNotNull(c.getResult());
        // Adds the schedule and device ids to the same alarm's keys after scheduling.
        call("persistScheduleMetadata", json("alarmId", "rt-sched", "scheduleId", "sch-1", "deviceId", "dev-1"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor("rt-sched");
        assertEquals(1, alarms.size());
        assertEquals(at, alarms.get(0).getTriggerAtMs());
        // The PendingIntent must target the alarm receiver class, which is what runs when the
        // alarm fires.
        assertEquals(GaltatiaAlarmReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // This file maps each alarm id to its trigger time in epoch milliseconds.
        assertEquals(at, prefs("galtatia_alarms").getLong("rt-sched", 0));
        assertEquals("Pills", meta().getString("rt-sched::title", null));
        assertEquals("10 MIN", meta().getString("rt-sched::snoozeLabel", null));
        assertEquals(3000L, meta().getLong("rt-sched::audioDelayMs", 0));
        assertEquals("note", meta().getString("rt-sched::alertType", null));
        assertEquals("Ann", meta().getString("rt-sched::caregiverName", null));
        assertEquals("sch-1", meta().getString("rt-sched::scheduleId", null));
        assertEquals("dev-1", meta().getString("rt-sched::deviceId", null));
    }

    @Test
    public void callsWithoutRequiredInputAreRejectedAndChangeNothing() throws Exception {
        start();
        // Rejected cases in order: no alarmId, a negative time, no time, cancel without an id, a
        // routine without routineId, remove without routineId, and an empty auth token.
        assertNotNull(call("scheduleAlarm", json("triggerAtMs", 5000L)).getRejectMessage());
        assertNotNull(call("scheduleAlarm", json("alarmId", "rt-neg", "triggerAtMs", -1L)).getRejectMessage());
        assertNotNull(call("scheduleAlarm", json("alarmId", "rt-neg")).getRejectMessage());
        assertNotNull(call("cancelAlarm", null).getRejectMessage());
        assertNotNull(call("syncRoutine", json("time", "08:00")).getRejectMessage());
        assertNotNull(call("removeRoutine", null).getRejectMessage());
        assertNotNull(call("setAuthToken", json("token", "")).getRejectMessage());
        // None of the rejected calls may leave data behind, in either the auth token or the
        // alarm-time file.
        assertNull(prefs("galtatia_firestore_writer").getString("auth_custom_token", null));
        assertTrue(prefs("galtatia_alarms").getAll().isEmpty());
        // A trigger time of zero is accepted, so the lower bound on triggerAtMs is zero inclusive.
        assertNotNull(call("scheduleAlarm", json("alarmId", "rt-zero", "triggerAtMs", 0L)).getResult());
    }

    // ── Job 9: cancelAlarm, cancelAlarmsByPrefix, cancelAllAlarms ──

    @Test
    public void cancelOneByPrefixAndAll() throws Exception {
        start();
        long at = System.currentTimeMillis() + 600_000L;
        // Two ids share the "snooze::" prefix and two do not, so the prefix cancel must return
        // exactly two.
        for (String id : new String[] {"snooze::r1", "snooze::r2", "r3", "r4"}) {
            call("scheduleAlarm", json("alarmId", id, "triggerAtMs", at, "title", "T " + id));
        }
        // An app-wide key is seeded to show that cancelling every alarm keeps global entries.
        meta().edit().putString("global::seniorName", "Rose").commit();

        // Besides the alarm itself, the prefix cancel is expected to remove each matching alarm's
        // meta keys.
        assertEquals(2, call("cancelAlarmsByPrefix", json("prefix", "snooze::")).getResult().getInt("cancelled"));
        assertTrue(alarmsFor("snooze::r1").isEmpty());
        assertFalse(meta().contains("snooze::r2::title"));
        assertEquals(1, alarmsFor("r3").size());

        call("cancelAlarm", json("alarmId", "r3"));
        assertTrue(alarmsFor("r3").isEmpty());
        assertFalse(prefs("galtatia_alarms").contains("r3"));

        // Clears the whole alarm-time file and each per-alarm meta key but must leave the global
        // seniorName in place.
        call("cancelAllAlarms", null);
        assertTrue(alarmsFor("r4").isEmpty());
        assertTrue(prefs("galtatia_alarms").getAll().isEmpty());
        assertFalse(meta().contains("r4::title"));
        assertEquals("Rose", meta().getString("global::seniorName", null));
    }

    // ── Job 10: permissions ──

    @Test
    public void permissionChecksAndSettingsScreens() throws Exception {
        AndroidViewActivity a = start();
        // Flips the static shadow flag after start so both answers come from the same running
        // plugin; setUp restores it for the next test.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(call("hasExactAlarmPermission", null).getResult().getBoolean("granted"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(call("hasExactAlarmPermission", null).getResult().getBoolean("granted"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Compared with the notification manager's own answer instead of a fixed value, so the
        // test holds whatever the shadow's default is.
        assertEquals(nm.canUseFullScreenIntent(),
                call("hasFullScreenIntentPermission", null).getResult().getBoolean("granted"));

        call("openExactAlarmSettings", null);
        // Settings screens are started from the host activity, and getNextStartedActivity returns
        // them in the order they were started.
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        // The data URI "package:" plus the package name points the settings screen at this app.
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        call("openFullScreenIntentSettings", null);
        opened = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
    }

    @Test
    public void notificationPermissionAliasIsCheckedAndRequestedThroughTheBridge() throws Exception {
        AndroidViewActivity a = start();
        String post = "android.permission.POST_NOTIFICATIONS";
        // Before any request the notification permission is reported under the alias
        // postNotifications as "prompt".
        assertEquals("prompt", call("checkPermissions", null).getResult().getString("postNotifications"));

        PluginCall request = call("requestPermissions", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(post, asked.requestedPermissions[0]);
        // The call stays pending, with no result, until the activity's permission callback
        // arrives.
        assertNull("waits for the answer", request.getResult());
        // The grant is set on the shadow application first, then the result is fed to the
        // activity, which routes it back to the pending call.
        shadowOf(app).grantPermissions(post);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", request.getResult().getString("postNotifications"));
        assertEquals("granted", call("checkPermissions", null).getResult().getString("postNotifications"));

        // Repeats the request with the permission denied, expecting "denied" to reach the call.
        shadowOf(app).denyPermissions(post);
        request = call("requestPermissions", null);
        asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", request.getResult().getString("postNotifications"));
    }

    // ── Jobs 11, 12: syncRoutine, removeRoutine, syncAllRoutines, syncSnoozeDuration ──

    @Test
    public void syncRoutineStoresAndRemoveRoutineDropsItWithItsAlarm() throws Exception {
        start();
        // Every field is stored in RoutineStore, including the raw routine JSON string.
        call("syncRoutine", json("routineId", "rt-one", "time", "09:15", "frequencyType", "select-days",
                "selectedDays", new JSONArray().put("monday"), "title", "Walk", "routineJson", "{\"title\":\"Walk\"}"));
        RoutineStore.RoutineData rd =
                RoutineStore.getRoutine(app, "rt-one");
        assertEquals("09:15", rd.time);
        assertEquals("select-days", rd.frequencyType);
        assertEquals("monday", rd.selectedDays[0]);
        assertEquals("Walk", rd.title);
        assertEquals("{\"title\":\"Walk\"}",
                RoutineStore.getRoutineJson(app, "rt-one"));
        // Storing a routine does not schedule an alarm by itself.
        assertTrue(alarmsFor("rt-one").isEmpty());

        // An alarm with the routine's id is set first, so removeRoutine must cancel it and drop
        // its stored time.
        call("scheduleAlarm", json("alarmId", "rt-one", "triggerAtMs", System.currentTimeMillis() + 60_000L));
        call("removeRoutine", json("routineId", "rt-one"));
        assertNull(RoutineStore.getRoutine(app, "rt-one"));
        assertTrue(alarmsFor("rt-one").isEmpty());
        assertFalse(prefs("galtatia_alarms").contains("rt-one"));
    }

    @Test
    public void syncAllRoutinesStoresAllAndSchedulesActiveOnesWithoutAlarm() throws Exception {
        start();
        // Two hours ahead; this alarm must survive the sync with its time unchanged.
        long kept = System.currentTimeMillis() + 7_200_000L;
        call("scheduleAlarm", json("alarmId", "rt-has", "triggerAtMs", kept, "title", "Has"));
        // Snooze settings are stored first, so alarms created by the sync copy the snooze label.
        call("syncSnoozeDuration", json("duration", "5m", "label", "5 MIN"));
        // Three cases: a new active routine, an inactive routine, and a routine whose alarm is
        // already set.
        JSONArray routines = new JSONArray()
                .put(json("routineId", "rt-new", "time", "08:30", "timezone", "UTC", "title", "Breakfast pills"))
                .put(json("routineId", "rt-off", "time", "08:30", "isActive", false))
                .put(json("routineId", "rt-has", "time", "10:00"));

        assertNotNull(call("syncAllRoutines", json("routines", routines)).getResult());

        // Expected time is the next 08:30 UTC; for example at 09:00 UTC today's 08:30 has passed,
        // so one day is added and the alarm is at tomorrow's 08:30.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime next = now.with(LocalTime.of(8, 30));
        if (!next.isAfter(now)) next = next.plusDays(1);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor("rt-new");
        assertEquals(1, alarms.size());
        assertEquals(next.toInstant().toEpochMilli(), alarms.get(0).getTriggerAtMs());
        assertEquals("Breakfast pills", meta().getString("rt-new::title", null));
        assertEquals("5 MIN", meta().getString("rt-new::snoozeLabel", null));
        assertEquals("5m", RoutineStore.getSnoozeDuration(app));
        // With no alertType in the routine, "routine" is expected as the stored type.
        assertEquals("routine", meta().getString("rt-new::alertType", null));
        assertTrue(alarmsFor("rt-off").isEmpty());
        // The existing alarm keeps its earlier time instead of being recomputed from "10:00".
        assertEquals(kept, prefs("galtatia_alarms").getLong("rt-has", 0));
        // An inactive routine is still stored, only without an alarm.
        assertNotNull(RoutineStore.getRoutine(app, "rt-off"));
        assertTrue(prefs("galtatia_reconciler").getLong("last_sync_ms", 0) > 0);
    }

    @Test
    public void syncAllRoutinesWithOneBadEntryRejectsAndStoresNothing() throws Exception {
        start();
        call("syncRoutine", json("routineId", "rt-old", "time", "07:00"));
        // The second entry lacks routineId, which must make the whole sync fail.
        JSONArray routines = new JSONArray()
                .put(json("routineId", "rt-good", "time", "08:30"))
                .put(json("time", "09:00"));

        // All or nothing: the earlier routine stays, the valid new one is not stored, no alarm is
        // set and no sync time is recorded.
        assertNotNull(call("syncAllRoutines", json("routines", routines)).getRejectMessage());
        assertNotNull(RoutineStore.getRoutine(app, "rt-old"));
        assertNull(RoutineStore.getRoutine(app, "rt-good"));
        assertTrue(alarmsFor("rt-good").isEmpty());
        assertFalse(prefs("galtatia_reconciler").contains("last_sync_ms"));
    }

    // ── Jobs 13, 14: login and logout ──

    @Test
    public void setNativeIdentityStoresIdentityAndOpensSession() throws Exception {
        start();
        // The logout flag is set first to prove that logging in clears it.
        meta().edit().putBoolean("global::explicitLogout", true).commit();
        call("setNativeIdentity", json("deviceId", "dev-id-1", "seniorProfileId", "sen-1", "seniorName", "Rose",
                "seniorPhotoUrl", "http://127.0.0.1/rose.png", "isCaregiverMode", true));

        // One login writes the device id, the senior profile and the display fields across the
        // writer, reconciler and meta files.
        assertEquals("dev-id-1", prefs("galtatia_firestore_writer").getString("device_id", null));
        assertEquals("dev-id-1", meta().getString("global::deviceId", null));
        assertEquals("sen-1", prefs("galtatia_reconciler").getString("senior_profile_id", null));
        assertEquals("Rose", meta().getString("global::seniorName", null));
        assertEquals("Rose", RoutineStore.getSeniorName(app, "sen-1"));
        assertEquals("http://127.0.0.1/rose.png", meta().getString("global::seniorPhotoUrl", null));
        assertTrue(meta().getBoolean("global::isCaregiverMode", false));
        assertTrue(meta().getBoolean("global::hasActiveSession", false));
        assertFalse(meta().getBoolean("global::explicitLogout", true));
    }

    @Test
    public void seniorSetAtLoginLetsAFiringAlarmRestoreALostSession() throws Exception {
        start();
        // Logs in with only a senior profile id, then removes the session flag to simulate a lost
        // session.
        call("setNativeIdentity", json("seniorProfileId", "sen-rx"));
        meta().edit().remove("global::hasActiveSession").commit();
        call("scheduleAlarm", json("alarmId", "rt-rx", "triggerAtMs", System.currentTimeMillis(), "title", "T"));

        // Fires the alarm's PendingIntent directly; the receiver is expected to reopen the session
        // because a senior profile is known.
        alarmsFor("rt-rx").get(0).operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(meta().getBoolean("global::hasActiveSession", false));
    }

    @Test
    public void clearNativeSessionCancelsAlarmsAndClearsSession() throws Exception {
        start();
        call("setNativeIdentity", json("deviceId", "dev-out-1", "seniorProfileId", "sen-out", "seniorName", "Rose",
                "isCaregiverMode", true));
        call("syncRoutine", json("routineId", "rt-out", "time", "08:00"));
        call("scheduleAlarm", json("alarmId", "rt-out", "triggerAtMs", System.currentTimeMillis() + 60_000L, "title", "T"));

        // Logout must cancel the alarms, empty the alarm-time file, set explicitLogout, reset the
        // caregiver flag, drop the senior name and delete stored routines.
        assertNotNull(call("clearNativeSession", null).getResult());
        assertTrue(alarmsFor("rt-out").isEmpty());
        assertTrue(prefs("galtatia_alarms").getAll().isEmpty());
        assertFalse(meta().getBoolean("global::hasActiveSession", true));
        assertTrue(meta().getBoolean("global::explicitLogout", false));
        assertFalse(meta().getBoolean("global::isCaregiverMode", true));
        assertFalse(meta().contains("global::seniorName"));
        assertNull(RoutineStore.getRoutine(app, "rt-out"));

        // After logout the senior id list holds only the new profile, with no trace of the
        // previous one.
        call("setNativeIdentity", json("seniorProfileId", "sen-new"));
        assertEquals("sen-new", prefs("galtatia_reconciler").getString("senior_profile_ids", null));
    }

    @Test
    public void afterLogoutANewStartNoLongerRestoresTheSession() throws Exception {
        start();
        call("setNativeIdentity", json("deviceId", "dev-heal-1", "seniorProfileId", "sen-heal"));
        call("clearNativeSession", null);
        // The first activity is fully destroyed before relaunching, so the next start runs the
        // start-up self-heal again.
        host.pause().stop().destroy();

        start();
        // Even after ten seconds of looper time, the explicitLogout flag keeps the self-heal from
        // restoring the session.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(meta().getBoolean("global::hasActiveSession", true));

        // With the flag removed, the next start restores the session without advancing the looper.
        meta().edit().remove("global::explicitLogout").commit();
        host.pause().stop().destroy();
        start();
        assertTrue(meta().getBoolean("global::hasActiveSession", false));
    }

    // ── Job 15: setAuthToken ──

    @Test
    public void setAuthTokenSignsInAndFlushesTheOfflineQueue() throws Exception {
        // The schedule document and a queued response are in place before start(), so the flush
        // after sign-in has something to write.
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("status", "active");
        FirebaseFirestore.getInstance().collection("routineSchedules").document("sch-auth-1").set(schedule);
        JSONArray queue = new JSONArray().put(json("routineId", "rt-auth", "scheduleId", "sch-auth-1",
                "userAction", "taken", "deviceId", "", "respondedAtMs", 1L, "alarmId", "rt-auth"));
        prefs("galtatia_firestore_queue").edit().putString("queue", queue.toString()).commit();
        start();

        assertNotNull(call("setAuthToken", json("token", "custom-token-auth-1")).getResult());
        // Lets the sign-in and the queue flush finish before asserting.
        ShadowLooper.idleMainLooper();

        assertEquals("custom-token-auth-1", prefs("galtatia_firestore_writer").getString("auth_custom_token", null));
        // The queued userAction is expected on the schedule document named by the queue entry's
        // scheduleId.
        assertEquals("taken", FirebaseFirestore.getInstance().collection("routineSchedules")
                .document("sch-auth-1").get().getResult().getString("userAction"));
        assertEquals(0, call("getFirestoreQueue", null).getResult().getJSONArray("queue").length());
    }

    // ── Job 16: setTvMode ──

    @Test
    public void setTvModeStoresFlagAndEndpoints() throws Exception {
        start();
        // Turns TV mode on with both endpoints, which land in the writer file under their own
        // keys.
        call("setTvMode", json("isTv", true, "respondUrl", "http://127.0.0.1:1/respond",
                "activateUrl", "http://127.0.0.1:1/activate"));
        SharedPreferences w = prefs("galtatia_firestore_writer");
        assertTrue(w.getBoolean("is_tv_device", false));
        assertEquals("http://127.0.0.1:1/respond", w.getString("tv_respond_endpoint", null));
        assertEquals("http://127.0.0.1:1/activate", w.getString("tv_activate_endpoint", null));
        // Turning TV mode off is expected to leave the endpoint key holding an empty string rather
        // than removing it.
        call("setTvMode", json("isTv", false));
        assertFalse(w.getBoolean("is_tv_device", true));
        assertEquals("", w.getString("tv_respond_endpoint", null));
    }

    // ── Job 17: getFirestoreQueue, clearFirestoreQueue ──

    @Test
    public void getAndClearFirestoreQueue() throws Exception {
        // One queued response with every field the queue reader returns.
        JSONArray queue = new JSONArray().put(json("routineId", "rt-q", "scheduleId", "sch-q",
                "userAction", "skipped", "deviceId", "dev-q", "respondedAtMs", 42L, "alarmId", "snooze::rt-q"));
        prefs("galtatia_firestore_queue").edit().putString("queue", queue.toString()).commit();
        start();

        JSONArray got = call("getFirestoreQueue", null).getResult().getJSONArray("queue");
        assertEquals(1, got.length());
        assertEquals("skipped", got.getJSONObject(0).getString("userAction"));
        assertEquals(42L, got.getJSONObject(0).getLong("respondedAtMs"));
        assertEquals("snooze::rt-q", got.getJSONObject(0).getString("alarmId"));

        call("clearFirestoreQueue", null);
        assertEquals(0, call("getFirestoreQueue", null).getResult().getJSONArray("queue").length());
    }

    // ── Job 18: dismissAlarmNotification, dismissNoteOverlay, dismissOverlayForSnooze ──

    @Test
    public void dismissAlarmNotificationCancelsTheLastAlertNotification() throws Exception {
        start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification and records its id where the plugin looks for the last alert
        // notification.
        nm.notify(4242, new Notification());
        meta().edit().putInt("last_notification_id", 4242).commit();

        // Expected to cancel the notification by that stored id and then remove the key.
        call("dismissAlarmNotification", null);
        assertNull(shadowOf(nm).getNotification(4242));
        assertFalse(meta().contains("last_notification_id"));
    }

    /**
     * Grants overlay permission on the shadow settings and starts the service with start id 1,
     * storing the controller so tearDown destroys it.
     */
    private ServiceController<AlertOverlayService> showOverlay(String alarmId) {
        ShadowSettings.setCanDrawOverlays(true);
        Intent show = new Intent(app, AlertOverlayService.class).putExtra("alarmId", alarmId)
                .putExtra("alertType", "routine").putExtra("title", "Pills").putExtra("notificationId", 7001);
        overlay = Robolectric.buildService(AlertOverlayService.class, show).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(AlertOverlayService.isShowing());
        return overlay;
    }

    /** Hands the service intent the plugin started to the running service. */
    private void deliverStartedService(ServiceController<AlertOverlayService> sc, String action) {
        // Skips started-service intents with other actions until the wanted one; the assert fails
        // if none was started.
        Intent sent = shadowOf(app).getNextStartedService();
        while (sent != null && !action.equals(sent.getAction())) sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        // Start id 2 follows the 1 used when the overlay was shown.
        sc.get().onStartCommand(sent, 0, 2);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dismissNoteOverlayClosesTheMatchingOverlay() throws Exception {
        start();
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("status", "active");
        FirebaseFirestore.getInstance().collection("routineSchedules").document("sch-dis").set(schedule);
        // Links the overlay's alarm to the schedule so a dismiss by scheduleId can match it.
        meta().edit().putString("rt-dis::scheduleId", "sch-dis").commit();
        ServiceController<AlertOverlayService> sc = showOverlay("rt-dis");
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Window count before the dismiss; closing the overlay must remove exactly one view.
        int windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size();

        // The alarmId sent differs from the showing one, so only the scheduleId can identify the
        // overlay to close.
        call("dismissNoteOverlay", json("scheduleId", "sch-dis", "alarmId", "other"));
        deliverStartedService(sc, "com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
        assertEquals(windows - 1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void dismissOverlayForSnoozeClosesOverlayAndMovesQueuedAlertPastSnooze() throws Exception {
        start();
        ServiceController<AlertOverlayService> sc = showOverlay("rt-snz");
        // A second alert arrives while the first shows, and the test expects it to wait in the
        // service's queue.
        sc.get().onStartCommand(new Intent(app, AlertOverlayService.class).putExtra("alarmId", "rt-queued")
                .putExtra("alertType", "routine").putExtra("title", "Next"), 0, 3);
        // Snooze ends twenty minutes ahead.
        long until = System.currentTimeMillis() + 1_200_000L;

        call("dismissOverlayForSnooze", json("alarmId", "rt-snz", "snoozedUntilMs", until));
        deliverStartedService(sc, "com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE");
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        // The queued alert is rescheduled five seconds past the snooze end: with the end at now +
        // 1,200,000 ms it is stored at now + 1,205,000 ms.
        assertEquals(until + 5000L, prefs("galtatia_alarms").getLong("rt-queued", 0));
    }
}
