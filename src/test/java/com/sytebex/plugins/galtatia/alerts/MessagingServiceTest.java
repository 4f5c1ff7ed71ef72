/*
 * Feeds the messaging service data messages built from key/value pairs, calling onMessageReceived
 * on a separate thread as FCM does, and checks what it leaves behind: preference entries, shadowed
 * alarms, notifications, started services, toasts, media players and broadcasts. The "type" field
 * picks the path (schedule-sync with a schedule, cancel, snooze or dismiss action, config-sync,
 * identify-device, note-outcome, note-simple), while messages with alertType "note" take the
 * caregiver note path. schedule() wraps the common schedule-sync message, seedSchedule() writes
 * the Firestore schedule status that decides whether an alarm is set, and players() must be called
 * before the code creates a media player. After each message the main looper is drained so posted
 * work has run before the asserts.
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

import androidx.core.app.NotificationCompat;

import com.galtatia.pill.reminder.routine.tracker.AndroidViewActivity;
import com.galtatia.pill.reminder.routine.tracker.TestHost;
import com.getcapacitor.JSObject;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** GaltatiaMessagingService: the push server's messages and tokens (jobs 31 to 38). */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * The same application the service writes through, so the preference helpers read the same
     * files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created once for each test, since JUnit makes a new instance of the class per test
     * method.
     */
    private final GaltatiaMessagingService service =
            Robolectric.buildService(GaltatiaMessagingService.class).create().get();

    /** Hands the service a data message as FCM does: on a worker thread, where a throw would end the app. */
    private void receive(String... keyValues) throws InterruptedException {
        // The message id is "m-" plus the first value, usually the type, so the config-sync
        // message gets id "m-config-sync"; at least two arguments are needed.
        RemoteMessage.Builder b = new RemoteMessage.Builder("x@fcm").setMessageId("m-" + keyValues[1]);
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        RemoteMessage message = b.build();
        // A throw on the worker thread is caught there and rethrown as an AssertionError after
        // join, so it fails the test instead of going unseen.
        Throwable[] thrown = new Throwable[1];
        Thread fcm = new Thread(() -> {
            try {
                service.onMessageReceived(message);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        fcm.start();
        fcm.join();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
        // Runs whatever the handler posted to the main looper before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences meta() {
        return app.getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
    }

    /**
     * Returns zero when no alarm time is stored for the routine, which the tests use to prove a
     * missing or removed alarm.
     */
    private long alarmTime(String routineId) {
        return app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).getLong(routineId, 0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> notifications() {
        return nm().getAllNotifications();
    }

    /** The media players the code starts, each with a second of sound. */
    private static List<ShadowMediaPlayer> players() {
        // The create listener captures the shadow of every player made afterwards; the media info
        // gives each source a 1000 ms duration and no preparation delay.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return players;
    }

    /**
     * Only the status is written, which is what decides whether a schedule-sync message gets an
     * alarm.
     */
    private static void seedSchedule(String scheduleId, String status) {
        FirebaseFirestore.getInstance().collection("routineSchedules").document(scheduleId)
                .set(Collections.singletonMap("status", status));
    }

    /**
     * Counts the alarm-triggered broadcasts the application has sent so far, which is how the note
     * tests see whether an alert went out.
     */
    private int alarmTriggeredBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED".equals(i.getAction())) n++;
        }
        return n;
    }

    /**
     * Always sends an every-day 08:00 routine with an explicit server alarm time, so the alarm
     * time is known exactly.
     */
    private void schedule(String routineId, String scheduleId, long at, String title) throws InterruptedException {
        receive("type", "schedule-sync", "action", "schedule", "routineId", routineId, "scheduleId", scheduleId,
                "time", "08:00", "frequencyType", "every-day", "title", title, "setSystemAlarmMs", String.valueOf(at));
    }

    // ── Job 31 ───────────────────────────────────────────────────────────

    @Test
    public void newTokenIsStoredAndTokenAndMessagesReachJsAsPushEvents() throws Exception {
        // The host activity must exist so the push-notification and alert bridges can take
        // listeners.
        AndroidViewActivity a = TestHost.startFromLauncher(null).get();
        List<JSObject> registrations = new ArrayList<>();
        List<JSObject> received = new ArrayList<>();
        a.getBridge().addListener("PushNotifications", "registration", registrations::add);
        a.getBridge().addListener("PushNotifications", "pushNotificationReceived", received::add);

        // The new token is stored and forwarded to JS; any data message is also forwarded as a
        // pushNotificationReceived event.
        service.onNewToken("token-31");
        receive("type", "config-sync", "audioDelay", "5s");

        assertEquals("token-31", meta().getString("global::fcm_token", null));
        assertEquals("token-31", registrations.get(0).getString("value"));
        assertEquals(1, received.size());
        assertEquals("m-config-sync", received.get(0).getString("id"));
        assertEquals("5s", received.get(0).getJSONObject("data").getString("audioDelay"));
    }

    // ── Job 32: schedule ─────────────────────────────────────────────────

    @Test
    public void scheduleStoresRoutineAndSetsAlarmWithMetadataPreferencesAndIdentity() throws Exception {
        // An "upcoming" status lets the alarm be set; compare the cancelled and missing schedules
        // below.
        seedSchedule("s32", "upcoming");
        long at = System.currentTimeMillis() + 3_600_000;
        receive("type", "schedule-sync", "action", "schedule", "routineId", "r32", "scheduleId", "s32",
                "time", "09:30", "frequencyType", "every-day", "title", "Heart pills", "subtitle", "2 tablets",
                "setSystemAlarmMs", String.valueOf(at), "deviceId", "dev-1", "seniorProfileId", "sen-1",
                "seniorName", "Rosa", "snoozeDuration", "15m", "maxAutoDisplays", "5",
                "autoRedisplayInterval", "2m", "routineTypeCode", "MED", "appointmentDoctor", "Dr. Lee");

        RoutineStore.RoutineData rd = RoutineStore.getRoutine(app, "r32");
        assertEquals("09:30", rd.time);
        assertEquals("Heart pills", rd.title);
        assertEquals(at, alarmTime("r32"));
        assertEquals(at, alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Heart pills", meta().getString("r32::title", null));
        // The label is not taken from this message's snoozeDuration, even though the duration
        // itself is stored.
        assertEquals("20 MIN", meta().getString("r32::snoozeLabel", null));
        assertEquals("s32", meta().getString("r32::scheduleId", null));
        assertEquals("dev-1", meta().getString("r32::deviceId", null));
        assertEquals("sen-1", meta().getString("r32::seniorProfileId", null));
        assertEquals(5, meta().getInt("r32::maxAutoDisplays", 0));
        // The "2m" interval is stored in milliseconds: 2 × 60,000 = 120,000.
        assertEquals(120_000L, meta().getLong("r32::autoRedisplayIntervalMs", 0));
        assertEquals("MED", meta().getString("r32::routineTypeCode", null));
        assertEquals("Dr. Lee", meta().getString("r32::appointmentDoctor", null));
        assertEquals("15m", RoutineStore.getSnoozeDuration(app));
        assertEquals("Rosa", RoutineStore.getSeniorName(app, "sen-1"));
        // The message's identity also sets the reconciler's senior id and opens the session.
        assertEquals("sen-1", RoutineReconciler.getSeniorProfileId(app));
        assertTrue(meta().getBoolean("global::hasActiveSession", false));
        assertTrue(RoutineReconciler.getLastSyncTime(app) > 0);
    }

    @Test
    public void scheduleWithoutServerTimeSetsAlarmAtNextComputedTime() throws Exception {
        // No setSystemAlarmMs is sent, so the time comes from the routine itself in UTC.
        receive("type", "schedule-sync", "action", "schedule", "routineId", "r32b",
                "time", "08:00", "frequencyType", "every-day", "timezone", "UTC");

        long at = alarmTime("r32b");
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + 86_400_000L);
        // The next 08:00 UTC lies within a day, and its epoch milliseconds modulo one day equal 8
        // × 3,600,000 = 28,800,000.
        assertEquals(8 * 3_600_000L, at % 86_400_000L);
        assertEquals(at, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void existingAlarmWithSameTimeIsKeptAndAnotherTimeReplacesIt() throws Exception {
        seedSchedule("s32c", "upcoming");
        seedSchedule("s32d", "active");
        long at = System.currentTimeMillis() + 7_200_000;
        // The second message has the same time but a new title and schedule id.
        schedule("r32c", "s32c", at, "Morning");
        schedule("r32c", "s32d", at, "Renamed");

        // Same time: the alarm and its title are kept, while the schedule id is updated.
        assertEquals(at, alarmTime("r32c"));
        assertEquals("Morning", meta().getString("r32c::title", null));
        assertEquals("s32d", meta().getString("r32c::scheduleId", null));

        // A different time replaces the alarm, leaving one scheduled alarm with the new time and
        // title.
        schedule("r32c", "s32d", at + 60_000, "Renamed");
        assertEquals(at + 60_000, alarmTime("r32c"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(at + 60_000, alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Renamed", meta().getString("r32c::title", null));
    }

    @Test
    public void scheduleWhoseScheduleIsMissingOrTerminalGetsNoAlarm() throws Exception {
        // A "cancelled" status and a document that does not exist both leave the routine without
        // an alarm.
        seedSchedule("s32e", "cancelled");
        long at = System.currentTimeMillis() + 3_600_000;
        schedule("r32e", "s32e", at, "Done already");
        schedule("r32f", "s32f-missing", at, "Gone");

        assertEquals(0, alarmTime("r32e"));
        assertEquals(0, alarmTime("r32f"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The routine is still stored and the sync time recorded; only the alarm is withheld.
        assertNotNull(RoutineStore.getRoutine(app, "r32e"));
        assertTrue(RoutineReconciler.getLastSyncTime(app) > 0);
    }

    @Test
    public void preferencesSyncOnlyStoresPreferences() throws Exception {
        // This special routineId carries preferences only; it is not stored as a routine and sets
        // no alarm.
        receive("type", "schedule-sync", "action", "schedule", "routineId", "__preferences_sync__",
                "snoozeDuration", "10m", "appNotificationEnabled", "false");

        assertEquals("10m", RoutineStore.getSnoozeDuration(app));
        assertEquals("20 MIN", RoutineStore.getSnoozeLabel(app));
        assertNull(RoutineStore.getRoutine(app, "__preferences_sync__"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // appNotificationEnabled in this message is not written, and the sync time stays at zero.
        assertFalse(meta().contains("global::appNotificationEnabled"));
        assertEquals(0, RoutineReconciler.getLastSyncTime(app));
    }

    // ── Jobs 33 to 35: cancel, snooze, dismiss ───────────────────────────

    @Test
    public void cancelRemovesRoutineAndAlarm() throws Exception {
        seedSchedule("s33", "upcoming");
        schedule("r33", "s33", System.currentTimeMillis() + 3_600_000, "Evening");
        // Cancel must remove both the stored routine and its alarm.
        receive("type", "schedule-sync", "action", "cancel", "routineId", "r33");

        assertNull(RoutineStore.getRoutine(app, "r33"));
        assertEquals(0, alarmTime("r33"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void snoozeMovesAlarmUnlessLaterOneIsSetAndTellsShowingOverlay() throws Exception {
        seedSchedule("s34", "upcoming");
        long later = System.currentTimeMillis() + 3_600_000;
        long snoozedUntil = System.currentTimeMillis() + 600_000;
        schedule("r34", "s34", later, "Lunch pills");

        // The snooze ends before the pending alarm, so the later alarm is kept.
        receive("type", "schedule-sync", "action", "snooze", "routineId", "r34", "snoozedUntilMs", String.valueOf(snoozedUntil));
        assertEquals(later, alarmTime("r34"));

        // The alarm has fired and its overlay shows.
        ShadowSettings.setCanDrawOverlays(true);
        // A past trigger time marks the alarm as fired, which lets the next snooze move it.
        app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).edit().putLong("r34", 1000).commit();
        Intent show = new Intent(app, AlertOverlayService.class).putExtra("alarmId", "r34").putExtra("title", "Lunch pills");
        AlertOverlayService overlay = Robolectric.buildService(AlertOverlayService.class, show).create().startCommand(0, 1).get();
        assertTrue(AlertOverlayService.isShowing());
        // Clears the record of the overlay start so the next started service is the one the snooze
        // sends.
        shadowOf(app).clearStartedServices();
        try {
            receive("type", "schedule-sync", "action", "snooze", "routineId", "r34", "scheduleId", "s34",
                    "snoozedUntilMs", String.valueOf(snoozedUntil));

            // The alarm moves to the snooze end and keeps its title and schedule id, and the
            // showing overlay is told through a cross-device snooze intent.
            assertEquals(snoozedUntil, alarmTime("r34"));
            assertEquals(snoozedUntil, alarms().getNextScheduledAlarm().getTriggerAtMs());
            assertEquals("Lunch pills", meta().getString("r34::title", null));
            assertEquals("s34", meta().getString("r34::scheduleId", null));
            Intent heard = shadowOf(app).getNextStartedService();
            assertEquals(AlertOverlayService.ACTION_CROSS_DEVICE_SNOOZE, heard.getAction());
            assertEquals("r34", heard.getStringExtra("alarmId"));
            assertEquals(snoozedUntil, heard.getLongExtra("snoozedUntilMs", 0));
        } finally {
            // Destroyed in finally so the static showing flag does not carry into other tests.
            overlay.onDestroy();
        }
    }

    @Test
    public void dismissRemovesAlarmTellsShowingOverlayAndTakesNotificationAway() throws Exception {
        seedSchedule("s35", "upcoming");
        schedule("r35", "s35", System.currentTimeMillis() + 3_600_000, "Walk");
        // The alarm fires with no overlay permission: the fallback notification shows.
        alarms().getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        int notificationId = meta().getInt("last_notification_id", 0);
        assertNotNull(nm().getNotification(notificationId));

        ShadowSettings.setCanDrawOverlays(true);
        Intent show = new Intent(app, AlertOverlayService.class).putExtra("alarmId", "r35").putExtra("title", "Walk");
        AlertOverlayService overlay = Robolectric.buildService(AlertOverlayService.class, show).create().startCommand(0, 1).get();
        shadowOf(app).clearStartedServices();
        try {
            // Dismiss removes the alarm, marks the routine resolved and tells the showing overlay
            // by schedule and alarm id.
            receive("type", "schedule-sync", "action", "dismiss", "routineId", "r35", "scheduleId", "s35");

            assertEquals(0, alarmTime("r35"));
            assertTrue(alarms().getScheduledAlarms().isEmpty());
            assertTrue(RoutineStore.getRoutine(app, "r35").lastResolvedAtMs > 0);
            Intent heard = shadowOf(app).getNextStartedService();
            assertEquals(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS, heard.getAction());
            assertEquals("s35", heard.getStringExtra("scheduleId"));
            assertEquals("r35", heard.getStringExtra("alarmId"));
            // The fallback notification shown earlier must be gone after the dismiss.
            assertNull(nm().getNotification(notificationId));
        } finally {
            overlay.onDestroy();
        }
    }

    @Test
    public void afterLogoutScheduleSyncDoesNothing() throws Exception {
        // With explicitLogout set, a phone ignores schedule-sync: no routine, no alarm, and the
        // session flag stays unset.
        meta().edit().putBoolean("global::explicitLogout", true).commit();
        schedule("r36", "", System.currentTimeMillis() + 3_600_000, "Ignored");

        assertNull(RoutineStore.getRoutine(app, "r36"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(meta().contains("global::hasActiveSession"));
    }

    @Test
    @Config(qualifiers = "television")
    public void onTvScheduleSyncIgnoresLogoutAndSimpleNoteIsToast() throws Exception {
        // On a television device the same logout flag does not block schedule-sync.
        TestHost.television();
        meta().edit().putBoolean("global::explicitLogout", true).commit();
        schedule("r36tv", "", System.currentTimeMillis() + 3_600_000, "TV pills");
        assertNotNull(RoutineStore.getRoutine(app, "r36tv"));
        assertTrue(alarmTime("r36tv") > 0);

        List<ShadowMediaPlayer> players = players();
        // A note outcome on TV shows a toast joining the caregiver name and body with ": ", posts
        // no notification, and plays a sound.
        receive("type", "note-outcome", "caregiverName", "Ann", "body", "Taken at noon");
        assertEquals("Ann: Taken at noon", ShadowToast.getTextOfLatestToast());
        assertTrue(notifications().isEmpty());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    // ── Job 36 ───────────────────────────────────────────────────────────

    @Test
    public void configSyncStoresTheSettingsPresent() throws Exception {
        // A setting absent from the message must keep its stored value.
        meta().edit().putBoolean("global::soundNotifications", true).commit();
        // The audio delay is stored as the raw string, even "-1", while the two flags are stored
        // as booleans.
        receive("type", "config-sync", "isSilentMonitor", "true", "appNotificationEnabled", "false", "audioDelay", "-1");

        assertTrue(meta().getBoolean("global::isSilentMonitor", false));
        assertFalse(meta().getBoolean("global::appNotificationEnabled", true));
        assertEquals("-1", meta().getString("global::audioDelay", null));
        assertTrue(meta().getBoolean("global::soundNotifications", false));
    }

    @Test
    public void identifyDeviceStartsTheIdentifyCard() throws Exception {
        // The identify card is expected through the overlay service, with the device name and
        // model as extras.
        receive("type", "identify-device", "deviceModel", "Pixel 8", "deviceName", "Kitchen", "devicePriority", "1");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlertOverlayService.ACTION_IDENTIFY, started.getAction());
        assertEquals("Kitchen", started.getStringExtra("deviceName"));
        assertEquals("Pixel 8", started.getStringExtra("deviceModel"));
    }

    // ── Job 37: a caregiver's note ───────────────────────────────────────

    @Test
    public void noteWithOverlayPermissionShowsOverlayAndSilentNotificationAndReachesJs() throws Exception {
        AndroidViewActivity a = TestHost.startFromLauncher(null).get();
        List<JSObject> triggers = new ArrayList<>();
        a.getBridge().addListener("GaltatiaAlerts", "appLaunchTrigger", triggers::add);
        ShadowSettings.setCanDrawOverlays(true);
        // Clears earlier service starts so the next one is the overlay the note starts.
        shadowOf(app).clearStartedServices();

        // A note needs no type field; alertType "note" selects the path, and the scheduleId
        // becomes the overlay's alarmId.
        receive("alertType", "note", "scheduleId", "n37", "caregiverName", "Ann", "noteText", "Drink water");

        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(AlertOverlayService.class.getName(), overlay.getComponent().getClassName());
        assertEquals("note", overlay.getStringExtra("alertType"));
        assertEquals("n37", overlay.getStringExtra("alarmId"));
        assertEquals("Drink water", overlay.getStringExtra("noteText"));
        // With an overlay showing, the notification is in the silent group yet still carries three
        // actions.
        Notification n = notifications().get(0);
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, n.actions.length);
        assertEquals("OK", n.actions[0].title.toString());
        assertEquals("Later", n.actions[1].title.toString());
        assertEquals("Decline", n.actions[2].title.toString());
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, n.getGroup());
        assertEquals(1, triggers.size());
        // JS receives the schedule id prefixed with "note-fcm::" as the alarm id.
        assertEquals("note-fcm::n37", triggers.get(0).getString("alarmId"));
    }

    @Test
    public void noteWithoutOverlayPermissionPostsFullNotification() throws Exception {
        // Without overlay permission no service starts; a full notification on the note channel
        // shows with no group.
        receive("alertType", "note", "scheduleId", "n37b", "title", "Appointment moved");

        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        Notification n = notifications().get(0);
        assertEquals("note_alert_channel_v8", n.getChannelId());
        // With no caregiver name the title falls back to "Caregiver", and the message title
        // becomes the body text.
        assertEquals("Caregiver", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Appointment moved", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.actions.length);
        assertNull(n.getGroup());
        assertEquals("n37b", meta().getString("n37b::scheduleId", null));
        assertEquals(1, alarmTriggeredBroadcasts());

        // Thirty seconds later the notification is expected to move into the silent group.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, notifications().get(0).getGroup());
    }

    @Test
    public void noteIsDeduplicatedWithinTwoSecondsPerSchedule() throws Exception {
        // A second note for the same schedule within the window is dropped, while a different
        // schedule still goes out.
        receive("alertType", "note", "scheduleId", "n37c", "noteText", "One");
        receive("alertType", "note", "scheduleId", "n37c", "noteText", "One again");
        assertEquals(1, alarmTriggeredBroadcasts());

        receive("alertType", "note", "scheduleId", "n37d", "noteText", "Another");
        assertEquals(2, alarmTriggeredBroadcasts());
    }

    @Test
    public void noteGatesStopIt() throws Exception {
        // Three gates tried in turn: explicit logout, appNotificationEnabled false in the message
        // itself, and silent monitor mode; the meta file is cleared between them.
        meta().edit().putBoolean("global::explicitLogout", true).commit();
        receive("alertType", "note", "scheduleId", "n37e", "noteText", "After logout");
        meta().edit().clear().commit();

        receive("alertType", "note", "scheduleId", "n37f", "noteText", "Off", "appNotificationEnabled", "false");
        // A false appNotificationEnabled in a note is stored as the app-wide setting before the
        // note is dropped.
        assertFalse(meta().getBoolean("global::appNotificationEnabled", true));
        meta().edit().clear().putBoolean("global::isSilentMonitor", true).commit();

        receive("alertType", "note", "scheduleId", "n37g", "noteText", "Silent");
        // No gated note may post a notification or send a broadcast.
        assertTrue(notifications().isEmpty());
        assertEquals(0, alarmTriggeredBroadcasts());
    }

    // ── Job 38 ───────────────────────────────────────────────────────────

    @Test
    public void simpleNoteOnPhoneNotifiesOnMessagesChannelWithOneShotSound() throws Exception {
        List<ShadowMediaPlayer> players = players();
        // On a phone a simple note posts on its own "Messages" channel with the caregiver title
        // and text, and plays its sound once through one player.
        receive("type", "note-simple", "caregiverTitle", "Nurse Ann", "noteText", "See you at 3");

        Notification n = notifications().get(0);
        assertEquals("note_simple_channel_v1", n.getChannelId());
        assertEquals("Messages", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("note_simple_channel_v1").getName().toString());
        assertEquals("Nurse Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
