/*
 * Robolectric tests drive the alert plugin from alarm firing to answer: each test seeds the
 * metadata preferences and a Firestore schedule document, calls plugin methods through the
 * Capacitor bridge, fires the alarm through the shadowed AlarmManager, then runs the overlay
 * service and the lock-screen activity by hand. The tests check started intents, shown views,
 * posted notifications, stored trigger times, document fields and the events the bridge passes to
 * JS. The helpers share the application, the launched host, the captured events, the created media
 * players and the cleanup list. Order matters: setUp must run first, schedule before fire, and
 * fire before startOverlay, because startOverlay consumes the next started service intent.
 */
package com.sytebex.plugins.galtatia.alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtatia.pill.reminder.routine.tracker.AndroidViewActivity;
import com.galtatia.pill.reminder.routine.tracker.TestHost;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An alarm fires on a phone: the receiver's gates, the overlay or the fallback notification, the
 * lock-screen alert, their answers, the queue, cross-device closes, sound and speech.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlertTest {

    /**
     * Prefix for the service's action strings; crossDevice appends the action name, so
     * "CROSS_DEVICE_DISMISS" becomes PKG + "CROSS_DEVICE_DISMISS".
     */
    private static final String PKG = "com.sytebex.plugins.galtatia.alerts.";

    private Application app;
    private AndroidViewActivity host;
    /**
     * Every appLaunchTrigger payload the launched host's bridge emits, in arrival order; lastEvent
     * reads the tail, and tests compare sizes to show that no event was sent.
     */
    private final List<JSObject> events = new ArrayList<>();
    /**
     * Filled by the MediaPlayer create listener, so index 0 is the first player created in the
     * current test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Destroy callbacks registered by startOverlay and lockScreen, run in tearDown.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes canScheduleExactAlarms report true for the whole test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every media source reports a 600 000 ms duration with no preparation delay, so a looping
        // alarm sound can be seen as playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Records each player as it is created, including players created inside the service.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Marks the default locale available so that speech can be checked in the read-aloud test.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // A null intent starts the host as a plain launcher start; the notification test starts a
        // second host with a tapped action intent.
        host = TestHost.startFromLauncher(null).get();
        host.getBridge().addListener("GaltatiaAlerts", "appLaunchTrigger", events::add);
        // The receiver gates test shows that a false session flag stops the alarm, so every test
        // starts with the session on.
        meta().edit().putBoolean("global::hasActiveSession", true).commit();
        // Drains the activities started during launch, so nextActivity later sees only activities
        // the alarm started.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() {
        // Services and activities keep static state (isShowing, the queue) until destroyed.
        for (Runnable r : cleanup) {
            // The loop keeps going when a cleanup fails, so the other controllers still get
            // destroyed.
            try {
                // Destroying twice can throw when a test already destroyed its own controller, as
                // the unanswered and muted tests do, so the exception is swallowed.
                r.run();
            } catch (RuntimeException alreadyDestroyed) {
            }
        }
    }

    // ── Input, as the web app, AlarmManager and the other devices give it ──

    private SharedPreferences meta() {
        // Holds the global flags under "global::" keys and per-alarm state under "<alarmId>::"
        // keys, such as "::triggered" and "::scheduleId".
        return app.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
    }

    /**
     * Calls a plugin method by name on the host's bridge and hands back the call.
     */
    private PluginCall call(String method, JSObject data) {
        PluginCall c = host.getBridge().callPluginMethod("GaltatiaAlerts", method, data);
        // A reject fails the test here, at the call site, instead of later in an unrelated assert.
        assertNull(c.getRejectMessage());
        return c;
    }

    /** A routine synced through the plugin, daily at 08:00 UTC. */
    private void routine(String id, String json) {
        // routineJson travels as a string; the tests put keys such as isReadRemindersAloud,
        // details, routineTypeCode, vitals and meds in it.
        call("syncRoutine", new JSObject().put("routineId", id).put("time", "08:00")
                .put("title", "Heart pills").put("routineJson", json));
    }

    /**
     * Writes a status of "upcoming", so later asserts can see it change to active, snoozed or
     * timeout; set() replaces any earlier document with the same id.
     */
    private void scheduleDoc(String scheduleId) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("status", "upcoming");
        FirebaseFirestore.getInstance().collection("routineSchedules").document(scheduleId).set(doc);
    }

    /** Schedules alarmId through the plugin a minute ahead, tied to backend schedule "ph-<id>". */
    private void schedule(String alarmId, JSObject extra) {
        // The document is written first, so the status updates made when the alarm shows find it.
        scheduleDoc("ph-" + alarmId);
        // The extra object passed in is changed in place by the puts below.
        JSObject data = extra != null ? extra : new JSObject();
        // The trigger time is a minute ahead, so the alarm is set in the future; fire() then sends
        // it at once anyway.
        call("scheduleAlarm", data.put("alarmId", alarmId).put("triggerAtMs", System.currentTimeMillis() + 60_000));
        // Ties the alarm to schedule "ph-<alarmId>"; tests later read this back as
        // "<alarmId>::scheduleId" to see whether it was kept or cleared.
        call("persistScheduleMetadata", new JSObject().put("alarmId", alarmId).put("scheduleId", "ph-" + alarmId)
                .put("deviceId", "dev-1"));
    }

    /** The clock reaches the alarm set for alarmId: AlarmManager sends its PendingIntent. */
    private void fire(String alarmId) {
        // The shadow lists every alarm set through the app's AlarmManager.
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            // An alarm is matched by the alarmId extra on its saved PendingIntent intent, and only
            // the first match is fired.
            if (alarmId.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("alarmId"))) {
                am.fireAlarm(a);
                // Runs the work the receiver posted to the main looper, so started services,
                // activities and events are visible when fire returns.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing alarm fails loudly instead of letting later asserts fail in a confusing way.
        throw new AssertionError("no alarm set for " + alarmId);
    }

    private long alarmAt(String alarmId) {
        // Reads the trigger time in ms stored for the alarm id; -1 means no time is stored, which
        // the note test uses to show the alarm was resolved.
        return app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).getLong(alarmId, -1);
    }

    private String docField(String scheduleId, String field) throws Exception {
        // Reads the document through the Task's getResult() with no wait, so the write is expected
        // to have completed by then.
        return FirebaseFirestore.getInstance().collection("routineSchedules").document(scheduleId)
                .get().getResult().getString(field);
    }

    private void unlock() {
        // Tests that call this expect the banner to be visible and no lock-screen alert to show
        // over it.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
    }

    private Intent nextService() {
        // Pops the oldest started service intent; each call consumes one, so the calls must match
        // the order of the starts.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        return i;
    }

    private Intent nextActivity(Class<?> cls) {
        // Pops started activities until one targets cls and discards the others on the way;
        // returning null lets tests assert that no such activity started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Runs the overlay service with the intent the app last started it with. */
    private ServiceController<AlertOverlayService> startOverlay() {
        // Starts the service with the last fired alarm's intent using start id 1; deliver uses
        // start id 2 for every later intent.
        ServiceController<AlertOverlayService> c =
                Robolectric.buildService(AlertOverlayService.class, nextService()).create().startCommand(0, 1);
        // The service's static state must be cleared after each test, so its destroy is registered
        // for tearDown.
        cleanup.add(c::destroy);
        // Runs the posts from onStartCommand, such as adding the banner window, before the caller
        // looks at views.
        ShadowLooper.idleMainLooper();
        return c;
    }

    private ActivityController<NoteAlarmActivity> lockScreen(Intent intent) {
        // setup() takes the activity to resumed and visible, so its views can be read at once.
        ActivityController<NoteAlarmActivity> a = Robolectric.buildActivity(NoteAlarmActivity.class, intent).setup();
        cleanup.add(a::destroy);
        return a;
    }

    private void deliver(ServiceController<AlertOverlayService> c, Intent intent) {
        // Replaces the service's intent and calls onStartCommand again, the path taken by queued
        // alarms, answers and cross-device messages.
        c.withIntent(intent).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
    }

    private Intent crossDevice(String action, String scheduleId, String alarmId) {
        // Either scheduleId or alarmId may be null; the cross-device tests match alerts by one key
        // or the other.
        return new Intent(app, AlertOverlayService.class).setAction(PKG + action)
                .putExtra("scheduleId", scheduleId).putExtra("alarmId", alarmId);
    }

    // ── What the user sees ──

    /** The banner window the service added (the one holding the answer buttons). */
    private View banner(AlertOverlayService s) {
        // The service's own WindowManager is used, since its shadow records the views the service
        // added.
        WindowManager wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Walks from the last added view backwards, so the newest window holding a snooze button
        // is returned; null means the banner was removed.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).findViewById(id("overlay_btn_snooze")) != null) return views.get(i);
        }
        return null;
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, and the lookups in text and click then fail
        // with an exception.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private String text(View root, String idName) {
        return ((TextView) root.findViewById(id(idName))).getText().toString();
    }

    private void click(View root, String idName) {
        root.findViewById(id(idName)).performClick();
        // Advances the clock by 300 ms so the handlers posted after the click, such as the answer
        // and the window removal, run before the asserts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private JSObject lastEvent() {
        // Throws when no event has arrived yet.
        return events.get(events.size() - 1);
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ── Job 19/20: an alarm fires ──

    @Test
    public void firedAlarmStartsOverlayAndLockScreenAlertAndTellsJs() throws Exception {
        // With overlay permission the alarm goes to the overlay service; the notification tests
        // leave it out and get the fallback notification.
        ShadowSettings.setCanDrawOverlays(true);
        // The routine's JSON must reach the service intent unchanged, as the routineJson assert
        // below checks.
        routine("r-fire", "{\"isReadRemindersAloud\":true,\"details\":\"Two tablets\"}");
        schedule("r-fire", new JSObject().put("title", "Heart pills").put("snoozeLabel", "5 MIN"));
        fire("r-fire");

        Intent svc = nextService();
        assertEquals(AlertOverlayService.class.getName(), svc.getComponent().getClassName());
        assertEquals("r-fire", svc.getStringExtra("alarmId"));
        assertEquals("routine", svc.getStringExtra("alertType"));
        assertEquals("Heart pills", svc.getStringExtra("title"));
        assertEquals("5 MIN", svc.getStringExtra("snoozeLabel"));
        // The schedule id comes from the metadata persisted by schedule(), not from the
        // scheduleAlarm call.
        assertEquals("ph-r-fire", svc.getStringExtra("scheduleId"));
        assertTrue(svc.getStringExtra("routineJson").contains("isReadRemindersAloud"));
        // The keyguard is not changed here, and the test still expects the lock-screen alert next
        // to the overlay.
        Intent lock = nextActivity(NoteAlarmActivity.class);
        assertEquals("r-fire", lock.getStringExtra("alarmId"));
        assertTrue(meta().getBoolean("r-fire::triggered", false));
        // Firing emits an "alarm" event that also reports that the native overlay was shown.
        assertEquals("alarm", lastEvent().getString("reason"));
        assertTrue(lastEvent().getBoolean("nativeOverlayShown"));
    }

    @Test
    public void receiverGatesStopTheAlarmWhereTheirSettingSays() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // A leading "-" marks a gate that blocks when its flag is false; the other gates block
        // when their flag is true.
        String[] gates = {"global::explicitLogout", "global::isCaregiverMode", "global::isSilentMonitor",
                "-global::appNotificationEnabled", "-global::hasActiveSession"};
        for (int i = 0; i < gates.length; i++) {
            boolean on = !gates[i].startsWith("-");
            // The session is set to true before each gate's key, so for
            // "-global::hasActiveSession" the later put of false on the same key wins.
            meta().edit().putBoolean("global::hasActiveSession", true).putBoolean(gates[i].replace("-", ""), on).commit();
            // A trigger time of 1 ms is long past, yet the alarm is still set and fire() sends it.
            call("scheduleAlarm", new JSObject().put("alarmId", "r-gate" + i).put("triggerAtMs", 1L));
            fire("r-gate" + i);
            assertNull(gates[i], shadowOf(app).getNextStartedService());
            // A gated alarm is still marked triggered, though no service starts.
            assertTrue(meta().getBoolean("r-gate" + i + "::triggered", false));
            // Clearing removes the session flag too, so each loop pass sets it again and the block
            // after the loop starts with no session.
            meta().edit().clear().commit();
        }
        // Gated alarms send no event to JS.
        assertTrue(events.isEmpty());

        // No session, but the alarm belongs to a schedule: the session is restored and it fires.
        schedule("r-heal", null);
        fire("r-heal");
        assertEquals("r-heal", nextService().getStringExtra("alarmId"));
        assertTrue(meta().getBoolean("global::hasActiveSession", false));

        // Caregiver mode lets a caregiver note through; the same alarm again within 2 s is dropped.
        meta().edit().putBoolean("global::isCaregiverMode", true).commit();
        schedule("n-gate", new JSObject().put("alertType", "note"));
        fire("n-gate");
        // A note alarm reaches the service with its id prefixed "note-alarm::".
        assertEquals("note-alarm::n-gate", nextService().getStringExtra("alarmId"));
        // Schedules again so there is an alarm for the second fire() to send.
        schedule("n-gate", new JSObject().put("alertType", "note"));
        fire("n-gate");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lockScreenAlertOnlyWhenLockedOrScreenOffAndAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        String[] cases = {"locked", "unlocked", "screenOff", "notAllowed"};
        // The expected values line up with cases by index: only a locked keyguard or a screen that
        // is off, with the setting on, starts the lock-screen alert.
        boolean[] expected = {true, false, true, false};
        for (int i = 0; i < cases.length; i++) {
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                    .setKeyguardLocked(cases[i].equals("locked") || cases[i].equals("notAllowed"));
            shadowOf(pm).setIsInteractive(!cases[i].equals("screenOff"));
            meta().edit().putBoolean("global::showOnLockScreen", !cases[i].equals("notAllowed")).commit();
            schedule("r-lock" + i, null);
            fire("r-lock" + i);
            // The overlay service starts in every case; only the lock-screen activity depends on
            // the case.
            assertNotNull(cases[i], nextService());
            assertEquals(cases[i], expected[i], nextActivity(NoteAlarmActivity.class) != null);
        }
    }

    // ── Job 21: the fallback notification and its buttons ──

    @Test
    public void withoutOverlayPermissionTheNotificationButtonsOpenTheAppWithTheAnswer() throws Exception {
        schedule("r-ntf", new JSObject().put("title", "Heart pills"));
        fire("r-ntf");
        // Overlay permission is not granted in this test, so no service starts and the
        // notification is posted.
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("Heart pills", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for your scheduled medication", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A full-screen intent is set, so the alert can open over the lock screen.
        assertNotNull(n.fullScreenIntent);
        assertEquals("I Took Them", n.actions[0].title.toString());
        assertEquals("Remind Me", n.actions[1].title.toString());
        assertEquals("Skip", n.actions[2].title.toString());
        assertFalse(lastEvent().getBoolean("nativeOverlayShown"));

        // Index 1 is the snooze action; its saved intent is what the system would deliver on a
        // tap.
        Intent tapped = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        // A second host is launched with the tapped intent, as the system would open the app.
        AndroidViewActivity opened = TestHost.startFromLauncher(tapped).get();
        List<JSObject> got = new ArrayList<>();
        opened.getBridge().addListener("GaltatiaAlerts", "appLaunchTrigger", got::add);
        // The listener is added after launch; the event is expected within the 2100 ms the clock
        // is advanced.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals("alarm_action", got.get(0).getString("reason"));
        assertEquals("snoozed", got.get(0).getString("alertAction"));
        assertEquals("r-ntf", got.get(0).getString("alarmId"));
        // Handling the tap removes the alarm notification.
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }

    @Test
    public void fallbackNotificationStaysSilentUntilTheAudioDelayAndNotesGetTheNoteButtons() {
        schedule("r-dly", new JSObject().put("title", "Heart pills").put("audioDelayMs", 5000));
        fire("r-dly");
        // With GROUP_ALERT_SUMMARY a non-summary notification is posted without sound, so the
        // alert starts silent during the 5000 ms audio delay.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, shadowOf(nm()).getAllNotifications().get(0).getGroupAlertBehavior());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After the 5 s delay the notification is posted again with GROUP_ALERT_ALL so that it
        // alerts.
        assertEquals(Notification.GROUP_ALERT_ALL, shadowOf(nm()).getAllNotifications().get(0).getGroupAlertBehavior());
        assertNotNull("the re-post rings", nm().getNotificationChannel(
                shadowOf(nm()).getAllNotifications().get(0).getChannelId()).getSound());

        // Clears the routine notification, so index 0 below is the note's.
        nm().cancelAll();
        // A plain scheduleAlarm with no schedule document; the note still gets its own channel,
        // title from caregiverName and note button labels.
        call("scheduleAlarm", new JSObject().put("alarmId", "n-ntf").put("triggerAtMs", 1L)
                .put("alertType", "note").put("caregiverName", "Dana").put("title", "Call me back"));
        fire("n-ntf");
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("note_alert_channel_v8", n.getChannelId());
        assertEquals("Dana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call me back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Taken", n.actions[0].title.toString());
        assertEquals("Remind Later", n.actions[1].title.toString());
        assertEquals("Skip", n.actions[2].title.toString());
    }

    // ── Job 22: the phone overlay and its answers ──

    @Test
    public void routineBannerShowsTheScheduleAndSnoozeAnswersAndReschedules() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        // A "10m" snooze is 600 000 ms, the offset checked after the snooze click; its label is
        // used in the button text.
        call("syncSnoozeDuration", new JSObject().put("duration", "10m").put("label", "10 MIN"));
        routine("r-ban", "{\"routineTypeCode\":\"medication\"}");
        schedule("r-ban", null);
        fire("r-ban");
        ServiceController<AlertOverlayService> c = startOverlay();
        View v = banner(c.get());
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals("Heart pills", text(v, "overlay_note_title"));
        // The subtitle joins the daily recurrence, the synced 08:00 time and the capitalised
        // routine type code.
        assertEquals("Daily - 08:00 - Medication", text(v, "overlay_note_subtitle"));
        assertTrue(text(v, "overlay_note_time").matches("\\d\\d:\\d\\d"));
        assertEquals("I TOOK THEM", text(v, "overlay_banner_taken_label"));
        assertEquals("REMIND ME IN 10 MIN", text(v, "overlay_banner_snooze_label"));
        assertEquals("SKIP", text(v, "overlay_banner_skip_label"));
        // Showing the banner sets the schedule document's status to active.
        assertEquals("active", docField("ph-r-ban", "status"));
        // The id of the foreground notification lets the test check that the answer removes it.
        int notificationId = shadowOf(c.get()).getLastForegroundNotificationId();
        assertNotNull(shadowOf(nm()).getNotification(notificationId));

        long before = System.currentTimeMillis();
        click(v, "overlay_btn_snooze");
        assertEquals("snoozed", docField("ph-r-ban", "status"));
        long at = alarmAt("r-ban");
        // The new trigger time must lie between the click's start plus 600 000 ms and now plus 600
        // 000 ms, since the snooze is counted from the moment of the click.
        assertTrue(at >= before + 600_000 && at <= System.currentTimeMillis() + 600_000);
        // The snoozed alarm keeps its schedule link, unlike the taken alarm below, whose link is
        // cleared.
        assertEquals("ph-r-ban", meta().getString("r-ban::scheduleId", ""));
        assertNull(shadowOf(nm()).getNotification(notificationId));
        assertEquals("alarm_action", lastEvent().getString("reason"));
        assertEquals("snoozed", lastEvent().getString("alertAction"));
        assertNull(banner(c.get()));
        // With nothing left in the queue, the service stops itself after the answer.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void takenAnswerOnAnAppointmentWritesItAndChainsTheNextOccurrence() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        routine("r-take", "{\"routineTypeCode\":\"doctor-appointment\"}");
        schedule("r-take", null);
        fire("r-take");
        View v = banner(startOverlay().get());
        // An appointment type changes the button labels from the medication wording.
        assertEquals("GOT IT", text(v, "overlay_banner_taken_label"));
        assertEquals("REMIND ME", text(v, "overlay_banner_snooze_label"));

        click(v, "overlay_btn_acknowledge");
        assertEquals("taken", docField("ph-r-take", "userAction"));
        long next = alarmAt("r-take");
        // A remainder of 28 800 000 against 86 400 000 ms per day means exactly 08:00 UTC on some
        // later day, the routine's next occurrence.
        assertTrue(next > System.currentTimeMillis() && next % 86_400_000L == 8 * 3_600_000L);
        // Answering "taken" clears the link to the answered schedule.
        assertEquals("", meta().getString("r-take::scheduleId", ""));
        assertEquals("taken", lastEvent().getString("alertAction"));
    }

    @Test
    public void noteBannerShowsTheNoteAndLaterIsQueuedForTheBackend() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        // A note with a 5000 ms audio delay and no schedule document.
        call("scheduleAlarm", new JSObject().put("alarmId", "n-ban").put("triggerAtMs", 1L).put("audioDelayMs", 5000)
                .put("alertType", "note").put("caregiverName", "dana").put("title", "Call me back"));
        fire("n-ban");
        ServiceController<AlertOverlayService> c = startOverlay();
        // No player is created until the delay ends.
        assertTrue("silent during the note's audio delay", players.isEmpty());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(players.get(0).isPlaying());
        View v = banner(c.get());
        // The avatar shows the uppercased first letter of caregiverName: "dana" gives "D".
        assertEquals("D", text(v, "overlay_note_avatar_initial"));
        assertEquals("dana", text(v, "overlay_note_title"));
        assertEquals("Call me back", text(v, "overlay_note_message"));
        int before = events.size();

        click(v, "overlay_btn_snooze");
        // A note answer goes into the local Firestore queue with the prefixed alarm id; index 0 is
        // the only entry.
        FirestoreQueue.QueueEntry q = FirestoreQueue.getAll(app).get(0);
        assertEquals("later", q.userAction);
        assertEquals("note-alarm::n-ban", q.alarmId);
        assertEquals("the answered note is resolved", -1, alarmAt("n-ban"));
        // A note answer sends no event to JS.
        assertEquals(before, events.size());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    // ── Job 23: nobody answers ──

    @Test
    public void unansweredAlertRedisplaysAtTheIntervalThenTimesOut() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        routine("r-auto", "{}");
        schedule("r-auto", null);
        // Allows one redisplay, 120 000 ms after an unanswered display.
        meta().edit().putInt("r-auto::maxAutoDisplays", 1).putLong("r-auto::autoRedisplayIntervalMs", 120_000).commit();
        fire("r-auto");
        ServiceController<AlertOverlayService> c = startOverlay();

        long before = System.currentTimeMillis();
        // 180 s with no answer is long enough for the display to time out and for the retry path
        // to run.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        SharedPreferences retry = app.getSharedPreferences("galtatia_retry_state", Context.MODE_PRIVATE);
        // The retry count is keyed by schedule id: one redisplay used.
        assertEquals(1, retry.getInt("ph-r-auto", 0));
        long at = alarmAt("r-auto");
        // The alarm is set again about 120 000 ms ahead, counted from when the display timed out.
        assertTrue(at >= before + 120_000 && at <= System.currentTimeMillis() + 120_000);
        assertEquals("auto-retry", lastEvent().getString("alertAction"));
        assertNull(banner(c.get()));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // A retry writes no user answer.
        assertNull(docField("ph-r-auto", "userAction"));

        // Destroying resets the service's static state before the alarm fires again.
        c.destroy();
        Thread.sleep(2100); // the receiver drops a repeat of the same alarm within 2 s (wall clock)
        fire("r-auto");
        startOverlay();
        // A second unanswered display exceeds maxAutoDisplays, so the document is set to timeout
        // and the retry count is removed.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
        assertEquals("timeout", docField("ph-r-auto", "status"));
        assertFalse(retry.contains("ph-r-auto"));
        assertEquals("timeout", lastEvent().getString("alertAction"));
    }

    // ── Job 24: the queue ──

    @Test
    public void alertsArrivingWhileOneShowsWaitAndFollowInOrder() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        // The alarms are scheduled and fired in the order q1, q3, q2, yet the test expects q2 to
        // be shown before q3.
        for (String r : new String[] {"r-q1", "r-q3", "r-q2"}) {
            call("syncRoutine", new JSObject().put("routineId", r).put("time", "08:00").put("title", "Title " + r));
            schedule(r, null);
        }
        fire("r-q1");
        ServiceController<AlertOverlayService> c = startOverlay();
        fire("r-q3");
        // Hands the service the intent the second alarm started, so that alarm joins the queue
        // behind the one showing.
        deliver(c, nextService());
        fire("r-q2");
        deliver(c, nextService());
        assertEquals("Title r-q1", text(banner(c.get()), "overlay_note_title"));

        click(banner(c.get()), "overlay_btn_dismiss");
        // The banner is removed at once, and the next one appears only after a one-second gap.
        assertNull(banner(c.get()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Title r-q2", text(banner(c.get()), "overlay_note_title"));
        click(banner(c.get()), "overlay_btn_dismiss");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Title r-q3", text(banner(c.get()), "overlay_note_title"));
        // The service keeps running while an alert is still shown.
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void snoozeMovesQueuedAlertsAndOverlappingAlarmsBehindTheSnoozeTime() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        schedule("r-s1", null);
        schedule("r-s2", null);
        fire("r-s1");
        ServiceController<AlertOverlayService> c = startOverlay();
        fire("r-s2");
        deliver(c, nextService());
        // An unrelated alarm 300 000 ms ahead, inside the snooze window.
        call("scheduleAlarm", new JSObject().put("alarmId", "r-other")
                .put("triggerAtMs", System.currentTimeMillis() + 300_000));

        click(banner(c.get()), "overlay_btn_snooze");
        long t = alarmAt("r-s1");
        // The default snooze ends more than 1 000 000 ms ahead.
        assertTrue(t > System.currentTimeMillis() + 1_000_000);
        // Alerts moved behind a snooze are spaced 5 000 ms apart: the queued r-s2 at t + 5 000 and
        // the overlapping r-other at t + 10 000.
        assertEquals(t + 5_000, alarmAt("r-s2"));
        // The queued alert keeps its schedule link when it is moved.
        assertEquals("ph-r-s2", meta().getString("r-s2::scheduleId", ""));
        assertEquals(t + 10_000, alarmAt("r-other"));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    // ── Jobs 26, 27: another device answered ──

    @Test
    public void crossDeviceDismissClosesTheMatchingAlertOrDropsItFromTheQueue() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        for (String r : new String[] {"r-x1", "r-x2", "r-x3"}) {
            routine(r, "{}");
            schedule(r, new JSObject().put("title", "Title " + r));
        }
        fire("r-x1");
        ServiceController<AlertOverlayService> c = startOverlay();
        fire("r-x2");
        deliver(c, nextService());
        fire("r-x3");
        deliver(c, nextService());

        // Matched by alarm id, the queued r-x2 is dropped while r-x1 stays shown.
        deliver(c, crossDevice("CROSS_DEVICE_DISMISS", null, "r-x2"));
        // Matched by schedule id, the shown r-x1 is closed.
        deliver(c, crossDevice("CROSS_DEVICE_DISMISS", "ph-r-x1", null));
        assertNull(banner(c.get()));
        // A close from another device writes no answer on this phone and leaves the alarm set.
        assertNull(docField("ph-r-x1", "userAction"));
        assertTrue(alarmAt("r-x1") > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Title r-x3", text(banner(c.get()), "overlay_note_title"));
        // Closing the last alert empties the queue, so the service stops itself.
        deliver(c, crossDevice("CROSS_DEVICE_DISMISS", "ph-r-x3", null));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void crossDeviceSnoozeClosesTheAlertAndMovesTheQueueAfterTheSnooze() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        for (String r : new String[] {"r-y1", "r-y2", "r-y0"}) schedule(r, null);
        fire("r-y1");
        ServiceController<AlertOverlayService> c = startOverlay();
        fire("r-y2");
        deliver(c, nextService());
        fire("r-y0");
        deliver(c, nextService());

        // Removes the queued r-y0 only.
        deliver(c, crossDevice("CROSS_DEVICE_SNOOZE", "ph-r-y0", null));
        // Snoozed fifteen minutes ahead.
        long until = System.currentTimeMillis() + 900_000;
        deliver(c, crossDevice("CROSS_DEVICE_SNOOZE", null, "r-y1").putExtra("snoozedUntilMs", until));
        assertNull(banner(c.get()));
        // The remaining queued alert goes 5 000 ms after the snooze end.
        assertEquals(until + 5_000, alarmAt("r-y2"));
        // r-y0 left the queue, so r-y2 comes first; r-y0's own alarm is moved behind as overlapping.
        assertEquals(until + 10_000, alarmAt("r-y0"));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // The service also broadcasts the finish action to close any lock-screen alert.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NoteAlarmActivity.ACTION_FINISH.equals(i.getAction())));
    }

    @Test
    public void crossDeviceSnoozeWithoutATimeAheadShowsTheQueuedAlertNext() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        for (String r : new String[] {"r-z1", "r-z2"}) {
            routine(r, "{}");
            schedule(r, new JSObject().put("title", "Title " + r));
        }
        fire("r-z1");
        ServiceController<AlertOverlayService> c = startOverlay();
        fire("r-z2");
        deliver(c, nextService());

        // Without snoozedUntilMs the queue is not moved, so the queued alert shows after the
        // one-second gap.
        deliver(c, crossDevice("CROSS_DEVICE_SNOOZE", null, "r-z1"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Title r-z2", text(banner(c.get()), "overlay_note_title"));
    }

    @Test
    public void screenOffMovesTheAlertToTheLockScreenAndUnlockOrNotificationTapBringsItBack() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        schedule("r-off", new JSObject().put("title", "Heart pills"));
        fire("r-off");
        ServiceController<AlertOverlayService> c = startOverlay();
        View v = banner(c.get());
        // Turning the screen off hides the banner and starts the lock-screen alert with the same
        // title.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, v.getVisibility());
        assertEquals("Heart pills", nextActivity(NoteAlarmActivity.class).getStringExtra("title"));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // After unlock the banner is shown again within 600 ms.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, v.getVisibility());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Notification ongoing = shadowOf(c.get()).getLastForegroundNotification();
        // Delivering the ongoing notification's content intent, as a tap would, brings the hidden
        // banner back.
        deliver(c, shadowOf(ongoing.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    // ── Job 29: the lock-screen alert ──

    @Test
    public void lockScreenAlertShowsTheRoutineAndAnswersThroughTheService() throws Exception {
        // The keyguard is left as is, and the test expects the banner hidden while the lock-screen
        // alert shows.
        ShadowSettings.setCanDrawOverlays(true);
        call("syncSnoozeDuration", new JSObject().put("duration", "10m").put("label", "10 MIN"));
        routine("r-lk", "{\"details\":\"Take with water\",\"vitals\":[{\"type\":\"weight\"}],"
                + "\"meds\":[{\"name\":\"Aspirin\",\"dose\":\"80 mg\",\"type\":\"tablet\",\"amount\":2}]}");
        schedule("r-lk", new JSObject().put("title", "Heart pills").put("subtitle", "After breakfast"));
        fire("r-lk");
        ServiceController<AlertOverlayService> c = startOverlay();
        assertEquals(View.GONE, banner(c.get()).getVisibility());
        ActivityController<NoteAlarmActivity> a =
                lockScreen(nextActivity(NoteAlarmActivity.class));
        View root = a.get().getWindow().getDecorView();
        assertEquals("Heart pills", text(root, "overlay_alarm_title"));
        assertEquals("After breakfast", text(root, "overlay_alarm_subtitle"));
        assertEquals("Take with water", text(root, "overlay_alarm_details"));
        assertEquals(View.VISIBLE, root.findViewById(id("overlay_alarm_details")).getVisibility());
        // One vital and one med in the routine JSON give one row in each container.
        assertEquals(1, ((ViewGroup) root.findViewById(id("overlay_alarm_vitals_container"))).getChildCount());
        assertEquals(1, ((ViewGroup) root.findViewById(id("overlay_alarm_meds_container"))).getChildCount());
        assertEquals("I TOOK THEM", text(root, "overlay_btn_taken_text"));
        assertEquals("REMIND ME IN 10 MIN", text(root, "overlay_btn_snoozed_text"));
        assertEquals("SKIP", text(root, "overlay_btn_skipped_text"));

        click(root, "overlay_btn_skipped");
        // The skip answer is sent to the service as a start intent, and the activity finishes
        // itself.
        Intent answer = nextService();
        assertEquals(NoteAlarmActivity.ACTION_DISMISS, answer.getAction());
        assertTrue(a.get().isFinishing());
        // The answer is written only when the service handles the intent.
        deliver(c, answer);
        assertEquals("skipped", docField("ph-r-lk", "userAction"));
        assertEquals("skipped", lastEvent().getString("alertAction"));
    }

    @Test
    public void unlockingHandsTheNoteBackToTheOverlayAndFinishBroadcastClosesTheLockScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        call("scheduleAlarm", new JSObject().put("alarmId", "n-lk").put("triggerAtMs", 1L)
                .put("alertType", "note").put("caregiverName", "Dana").put("title", "Call me back"));
        fire("n-lk");
        Intent lockIntent = nextActivity(NoteAlarmActivity.class);
        // The lock-screen activity is created before the overlay service starts.
        ActivityController<NoteAlarmActivity> a = lockScreen(lockIntent);
        ServiceController<AlertOverlayService> c = startOverlay();
        View root = a.get().getWindow().getDecorView();
        assertEquals("Dana", text(root, "note_lock_title"));
        assertEquals("Call me back", text(root, "note_lock_message"));
        assertEquals(View.GONE, banner(c.get()).getVisibility());

        unlock();
        // Going to the background after unlock makes the activity ask the service to show the
        // banner and then finish.
        a.pause().stop();
        Intent show = nextService();
        assertEquals(NoteAlarmActivity.ACTION_SHOW_OVERLAY, show.getAction());
        assertTrue(a.get().isFinishing());
        a.destroy();
        deliver(c, show);
        assertEquals(View.VISIBLE, banner(c.get()).getVisibility());

        ActivityController<NoteAlarmActivity> b = lockScreen(lockIntent);
        // The broadcast is limited to the app's package; it closes a lock-screen alert still open.
        app.sendBroadcast(new Intent(NoteAlarmActivity.ACTION_FINISH).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(b.get().isFinishing());
    }

    // ── Job 30: a caregiver-note notification's buttons ──

    @Test
    public void noteNotificationButtonCancelsItWritesTheAnswerStopsTheOverlayAndTellsJs() throws Exception {
        scheduleDoc("ph-note30");
        // Posts a notification with the id the receiver is told to cancel.
        nm().notify(4242, new Notification.Builder(app, "note_simple_channel_v1")
                .setSmallIcon(android.R.drawable.ic_popup_reminder).build());

        // An explicit broadcast to the receiver, with the notification id, the schedule and the
        // answer.
        app.sendBroadcast(new Intent(app, GaltatiaNoteDismissReceiver.class).putExtra("notification_id", 4242)
                .putExtra("scheduleId", "ph-note30").putExtra("alertAction", "later"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm()).getNotification(4242));
        assertEquals("later", docField("ph-note30", "userAction"));
        // The receiver stops the overlay service, which is recorded as a stop of that service.
        assertEquals(AlertOverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("note_dismissed", lastEvent().getString("reason"));
    }

    // ── Job 44: sound, vibration, speech ──

    @Test
    public void overlayRingsVibratesAndReadsTheRoutineAloudUntilAnswered() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        routine("r-aud", "{\"isReadRemindersAloud\":true,\"title\":\"Heart pills\",\"details\":\"Two tablets\"}");
        schedule("r-aud", null);
        fire("r-aud");
        ServiceController<AlertOverlayService> c = startOverlay();
        // The latest player is the alarm sound the service created.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Vibrator patterns begin with a delay and then alternate on and off: no delay, three 500
        // ms buzzes with 200 ms gaps between them, then 1000 ms off.
        assertArrayEquals(new long[] {0, 500, 200, 500, 200, 500, 1000}, shadowOf(vibrator).getPattern());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not call the init listener itself, so the test calls it; speech begins
        // only after a successful init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The routine's title and details are joined with ". ".
        assertEquals("Heart pills. Two tablets", shadowOf(tts).getLastSpokenText());
        call("scheduleAlarm", new JSObject().put("alarmId", "n-aud").put("triggerAtMs", 1L)
                .put("alertType", "note").put("caregiverName", "dana").put("title", "Call me back"));
        fire("n-aud");
        // The note arrives while the routine shows, so it is queued.
        deliver(c, nextService());

        click(banner(c.get()), "overlay_btn_acknowledge");
        // Answering stops the sound and cancels the vibration before the queued note is shown.
        assertFalse(shadowOf(player).isReallyPlaying());
        assertTrue(shadowOf(vibrator).isCancelled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Call me back", text(banner(c.get()), "overlay_note_message"));
        // Still one utterance: only the routine was read aloud.
        assertEquals("the queued note is not read aloud", 1, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void mutedAlertsStaySilentAndVibrationFollowsItsSetting() throws Exception {
        unlock();
        ShadowSettings.setCanDrawOverlays(true);
        // With sound off, neither a player nor vibration starts, though vibration was not turned
        // off.
        meta().edit().putBoolean("global::soundNotifications", false).commit();
        schedule("r-mute", null);
        fire("r-mute");
        ServiceController<AlertOverlayService> c = startOverlay();
        assertTrue(players.isEmpty());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Destroyed first, so the second alert starts a new service.
        c.destroy();

        meta().edit().putBoolean("global::soundNotifications", true).putBoolean("global::vibrationEnabled", false).commit();
        schedule("r-novib", null);
        fire("r-novib");
        startOverlay();
        // The muted run created no player, so index 0 is the second alert's sound.
        assertTrue(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
