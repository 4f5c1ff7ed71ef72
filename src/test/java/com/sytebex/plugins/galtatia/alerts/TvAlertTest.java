/*
 * Robolectric tests that drive AlertOverlayService on a television configuration, 960×540 dp at
 * xhdpi. Alarms scheduled through Alarm are sent from the shadow AlarmManager, and the
 * service-start intent that results is passed to one shared ServiceController. Windows are then
 * read from the shadow WindowManager and told apart by their gravity corner. Remote keys go to the
 * single window without FLAG_NOT_FOCUSABLE. Answers are checked on a local HttpServer whose
 * /respond handler queues each JSON body in posts, so respondAtLocalServer must run before the
 * alarm it checks is fired. tearDown clears the process-wide state that the tests change.
 */
package com.sytebex.plugins.galtatia.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galtatia.pill.reminder.routine.tracker.TestHost;
import com.getcapacitor.JSObject;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayLauncher;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** AlertOverlayService on a television: the four card slots, the remote's keys, answers, identify. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvAlertTest {
    /** Window gravity of slots 0 to 3: top-right, top-left, bottom-right, bottom-left. */
    private static final int[] CORNER = {Gravity.TOP | Gravity.END, Gravity.TOP | Gravity.START,
            Gravity.BOTTOM | Gravity.END, Gravity.BOTTOM | Gravity.START};
    /**
     * The Robolectric application, used as the context for prefs, system services, resources and
     * every helper call.
     */
    private Application app;
    /**
     * Null until start() first runs. start() builds the service from the first intent and feeds
     * every later intent to that same instance. tearDown destroys it.
     */
    private ServiceController<AlertOverlayService> service;
    /**
     * Set only by startServer, so it stays null in tests that never serve a photo or a respond
     * URL.
     */
    private HttpServer server;
    /** Bodies of the POSTs that reached the test's respond URL. */
    private final BlockingQueue<JSONObject> posts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.television();
        // Overlay permission lets the service add its card windows. The identify test turns it off
        // later to reach the toast path instead.
        ShadowSettings.setCanDrawOverlays(true);
        // Exact alarms are permitted so that scheduleAlarm leaves alarms in the shadow
        // AlarmManager for fire() to find and send.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A television has no touch screen, so its windows are not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void tearDown() {
        // Either field is null when the test never started a service or a server.
        if (service != null) service.destroy();
        if (server != null) server.stop(0);
        // The writer lives as long as the process; tests that run later expect it out of TV mode.
        FirestoreWriter.getInstance().setTvMode(app, false, "", "");
        // LauncherActivity turns night mode on for the whole process on a TV.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    public void twoSeniorsAlarmsFillTwoSlotsAndTheCardsShowRoutineNoteAndDevices() throws Exception {
        // The photo URL points at this test's server, which serves a 96×96 PNG. The card loads it
        // asynchronously, which is why the loop further down polls for it.
        RoutineStore.saveSeniorIdentity(app, "senA", "Ana", startServer() + "/photo.png");
        // The routine lists two vitals and one medicine. The assertions below expect exactly one
        // child in each of the card's vitals and meds containers.
        RoutineStore.saveRoutineJson(app, "tvsh1", "{\"details\":\"After breakfast\","
                + "\"vitals\":[{\"type\":\"weight\"},{\"type\":\"oxygen-saturation\"}],"
                + "\"meds\":[{\"name\":\"Aspirin\",\"dose\":\"100mg\",\"type\":\"tablet\",\"amount\":2}]}");
        // d1's system alarm was a minute ago and d2's is two minutes ahead. The card shows d1 as
        // the current device and d2 as the next one with a countdown.
        long now = System.currentTimeMillis();
        Map<String, Object> devices = new HashMap<>();
        devices.put("d1", device("Kitchen tablet", "primary", "tablet", now - 60_000));
        devices.put("d2", device("Living room TV", "backup", "tv", now + 120_000));
        Map<String, Object> doc = new HashMap<>();
        doc.put("deviceDetails", devices);
        // The document id matches the scheduleId of the first alarm below, so its card can read
        // these device details.
        FirebaseFirestore.getInstance().collection("routineSchedules").document("show-s1").set(doc);

        // tvsh1 and tvsh3 both belong to senA. tvsh3 therefore waits behind senA's shown card, and
        // only tvsh1 and tvsh2 get windows.
        fireAlarm("tvsh1", "Pills", "senA", "show-s1");
        fireAlarm("tvsh2", "Walk", "senB", "show-s2");
        fireAlarm("tvsh3", "Water", "senA", "show-s3");
        assertEquals("the second alarm of senA waits", 2, windows().size());

        // Slot 0 is the top-right window; the first alarm fired takes it.
        View a = slot(0);
        assertEquals("Pills", text(a, "tv_alarm_title"));
        assertEquals("Morning", text(a, "tv_alarm_subtitle"));
        assertEquals("Ana", text(a, "tv_alarm_senior_name"));
        assertEquals("A", text(a, "tv_alarm_senior_initial"));
        assertEquals("After breakfast", text(a, "tv_alarm_description"));
        assertEquals(View.VISIBLE, find(a, "tv_alarm_description").getVisibility());
        assertEquals(1, ((ViewGroup) find(a, "tv_alarm_vitals_container")).getChildCount());
        assertEquals(1, ((ViewGroup) find(a, "tv_alarm_meds_container")).getChildCount());
        assertEquals("I TOOK THEM", text(a, "tv_alarm_taken_label"));
        assertEquals("Walk", text(slot(1), "tv_alarm_title"));
        // No identity was saved for senB, so the card falls back to the name "Senior".
        assertEquals("Senior", text(slot(1), "tv_alarm_senior_name"));
        // Polls for up to 250 × 20 ms = 5 s of real time, idling the main looper each round so the
        // decoded photo can be posted to the view.
        for (int i = 0; i < 250 && find(a, "tv_alarm_senior_photo").getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("the photo replaces the initial", View.GONE, find(a, "tv_alarm_senior_initial").getVisibility());

        // Three seconds into a countdown that runs out near 180 s, as the timeout test shows. The
        // pattern accepts 176 or 177 so a tick boundary does not fail it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(text(a, "tv_alarm_countdown_text").matches("SKIPPED in 17[67] seconds"));
        assertTrue(((ProgressBar) find(a, "tv_alarm_progress")).getProgress() < 180);
        // Device rows are checked only after two more idled seconds, once the schedule document
        // written above has reached the card.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, find(a, "tv_alarm_device_current").getVisibility());
        assertEquals("Kitchen tablet", text(a, "tv_alarm_device_current_name"));
        assertEquals("(Primary)", text(a, "tv_alarm_device_current_priority"));
        assertEquals("Living room TV", text(a, "tv_alarm_device_next_name"));
        assertEquals("(Backup)", text(a, "tv_alarm_device_next_priority"));
        // Matches any whole number of seconds, because d2's alarm time was taken from the wall
        // clock before the test began idling.
        assertTrue(text(a, "tv_alarm_device_next_countdown").matches("rings in \\d+s"));

        // Slots 0 and 1 are taken, so the note card lands in slot 2 (bottom-right). Its start
        // intent is taken from the started-services queue like every other start.
        OverlayLauncher.showNoteOverlay(app, "note-fcm::n1", "Carol", "Call me back", 7, true,
                "Daughter", "Back at six", null, "senC");
        start(nextOverlayStart());
        View note = slot(2);
        assertEquals("Carol", text(note, "tv_note_caregiver_name"));
        assertEquals("Call me back", text(note, "tv_note_message"));
        assertEquals("Back at six", text(note, "tv_note_caregiver_notes"));
        // The note card's OK button holds the focus as soon as it is shown.
        assertEquals("OK", ((TextView) note.findFocus()).getText().toString());
    }

    @Test
    public void keysMoveFocusAndTheFocusedButtonAnswersAtTheRespondUrl() throws Exception {
        // The respond URL must be set before the alarms fire so that each answer is posted to this
        // test's server.
        respondAtLocalServer();
        // A 5-minute snooze preference; the snooze answered at the end is checked against it.
        RoutineStore.saveSeniorPreferences(app, "5m", "5 MIN", null, null, null);
        fireAlarm("tvk1", "Pills", "senA", "keys-s1");
        fireAlarm("tvk2", "Walk", "senB", "keys-s2");
        fireAlarm("tvk3", "Water", "senA", "keys-s3");
        OverlayLauncher.showNoteOverlay(app, "note-fcm::n1", "Carol", "Call me back", 7, true, null, null, null, "senC");
        start(nextOverlayStart());

        // The note was shown last, so it holds the focus.
        assertSame("the newest card holds the focus", slot(2), focused().getRootView());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // A note answers with its full id as scheduleId and the part after "::" as routineId.
        assertPost("taken", "note-fcm::n1", "n1");
        assertNull(slot(2));
        // Closing the focused card moves the focus to slot 0, which is still shown.
        assertSame("the focus goes to a card still shown", slot(0), focused().getRootView());
        // Left from the top-right card reaches the top-left one, slot 1.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(slot(1), focused().getRootView());
        // Two downs from the card's starting focus reach its skip button, which the centre key
        // then presses.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPost("skipped", "keys-s2", "tvk2");
        assertFalse("the answered alarm is resolved", alarms().contains("tvk2"));

        assertSame(slot(0), focused().getRootView());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPost("taken", "keys-s1", "tvk1");
        // After a second, tvsh3's counterpart here, senA's queued Water alarm, fills the slot that
        // senA's answered card freed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("senA's next alert takes the slot", "Water", text(slot(0), "tv_alarm_title"));
        // One down from the starting focus reaches the snooze button.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPost("snoozed", "keys-s3", "tvk3");
        // The snoozed alarm's new trigger time is stored under its id. Five minutes from now is
        // accepted within 30 s.
        long at = app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).getLong("tvk3", 0);
        assertEquals(System.currentTimeMillis() + 5 * 60_000L, at, 30_000);
        assertTrue(windows().isEmpty());
        assertFalse(AlertOverlayService.isShowing());
        // With every card answered, no windows remain and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noteAlarmCardRingsAfterItsAudioDelayAndOkResolvesIt() {
        List<MediaPlayer> players = new ArrayList<>();
        // Each media item reports a 600 s duration so the player is still playing when checked.
        // The create listener records every player the service builds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Alarm alarm = new Alarm(app);
        // A 5000 ms audio delay on a "note" alarm from Carol; no respond URL is set, so no POST is
        // checked here.
        alarm.scheduleAlarm("tvn1", System.currentTimeMillis() + 60_000, "Call me back", "", "", 5000L, false, "note", "Carol");
        alarm.persistScheduleMetadata("tvn1", "note-s1", "", "senA");
        fire("tvn1");
        assertEquals("Carol", text(slot(0), "tv_note_caregiver_name"));
        assertTrue("silent during the note's audio delay", players.isEmpty());
        // Once the 5 s delay has passed, the first player created is playing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(players.get(0).isPlaying());

        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The prefs are read only after a short idle, giving the answer's follow-up work time to
        // run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse("the answered note is resolved", alarms().contains("tvn1"));
    }

    @Test
    public void countdownRunsOutAndTheCardAnswersTimeout() throws Exception {
        respondAtLocalServer();
        fireAlarm("tvt1", "Pills", "senA", "timeout-s1");
        // After 179 of roughly 180 s, 0 or 1 second is left; two more seconds run the countdown
        // out and the card answers "timeout".
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        assertTrue(text(slot(0), "tv_alarm_countdown_text").matches("SKIPPED in [01] seconds"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertPost("timeout", "timeout-s1", "tvt1");
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void crossDeviceDismissClosesTheMatchingCardOrDropsTheQueuedAlert() throws Exception {
        respondAtLocalServer();
        // tvxd1 (senA) fills slot 0, tvxd2 waits behind it, tvxd3 (senB) fills slot 1 and tvxd4
        // (senC) fills slot 2.
        fireAlarm("tvxd1", "Pills", "senA", "xd-s1");
        fireAlarm("tvxd2", "Water", "senA", "xd-s2");
        fireAlarm("tvxd3", "Walk", "senB", "xd-s3");
        fireAlarm("tvxd4", "Tea", "senC", "xd-s4");

        // Matched by scheduleId xd-s4, this closes slot 2. The empty alarmId must not close any
        // other card.
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("scheduleId", "xd-s4")
                .putExtra("alarmId", ""));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull("an empty alarm id matches no other card", slot(2));
        // tvxd2 is only queued, so dismissing it removes it from senA's queue. After xd-s1 closes
        // slot 0, nothing is left to fill that slot.
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("alarmId", "tvxd2"));
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("scheduleId", "xd-s1"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull("no queued alert takes the slot", slot(0));
        assertEquals("Walk", text(slot(1), "tv_alarm_title"));
        assertFalse(alarms().contains("tvxd1"));
        // A dismiss that came from another device posts nothing, so no body arrives within 300 ms.
        assertNull("another device answered: nothing is posted", posts.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void crossDeviceSnoozeClosesTheMatchingCardAsSnoozed() throws Exception {
        respondAtLocalServer();
        fireAlarm("tvxs1", "Pills", "senA", "xs-s1");
        // The intent asks for ten minutes. The stored time checked below is twenty minutes out, so
        // this device's own snooze length decides the stored time.
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_SNOOZE).putExtra("alarmId", "tvxs1")
                .putExtra("snoozedUntilMs", System.currentTimeMillis() + 600_000));
        assertPost("snoozed", "xs-s1", "tvxs1");
        assertTrue(windows().isEmpty());
        long at = app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).getLong("tvxs1", 0);
        assertEquals("local snooze duration", System.currentTimeMillis() + 20 * 60_000L, at, 30_000);
    }

    @Test
    public void identifyDeviceShowsAFocusableCardThatOkCloses() {
        start(identify());
        View card = windows().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) card.getLayoutParams();
        // The identify card's window takes keys, so the remote's OK can reach it.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertEquals("Pixel 7", text(card, "identify_device_model"));
        assertEquals("Hall TV", text(card, "identify_device_name"));
        assertEquals("Backup", text(card, "identify_device_priority"));
        // 450 dp at xhdpi density 2.0 gives a 900 px wide card.
        assertEquals((int) (450 * app.getResources().getDisplayMetrics().density),
                ((ViewGroup) card).getChildAt(0).getLayoutParams().width);
        ShadowLooper.idleMainLooper();
        assertSame(find(card, "identify_btn_ok"), card.findFocus());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ── Rules the jobs rest on ────────────────────────────────────────────────

    @Test
    public void identifyClosesAfter30sAndWithoutOverlayPermissionToastsAndStopsAfter5s() {
        start(identify());
        // Still shown at 29 s; the one further second closes it at 30 s.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(1, windows().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        ShadowSettings.setCanDrawOverlays(false);
        // Cleared so that start() builds a fresh service after the destroyed one.
        service = null;
        start(identify());
        ShadowLooper.idleMainLooper();
        assertEquals("\uD83D\uDCF1 This is Pixel 7\nHall TV (Backup)", ShadowToast.getTextOfLatestToast());
        assertTrue(windows().isEmpty());
        // Without the overlay permission, only a toast is shown; the service is still running at 4
        // s and has stopped itself by 5 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void slotsFillInOrderThenAlertsWaitAndTheNextWaitingSeniorTakesTheFreedSlot() {
        // Five different seniors, so nothing queues per senior: four fill slots 0 to 3 in order
        // and the fifth waits for a free slot.
        for (int i = 0; i < 5; i++) showRoutine("f" + i, "sen" + i);
        assertEquals(4, windows().size());
        for (int i = 0; i < 4; i++) assertEquals("T-f" + i, text(slot(i), "tv_alarm_title"));
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("alarmId", "f2"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Dismissing f2 frees slot 2, and the waiting f4 takes it.
        assertEquals("T-f4", text(slot(2), "tv_alarm_title"));
    }

    @Test
    public void aSeniorsQueueIsSortedByAlarmIdAndDropsItsLowestBeyond15() {
        showRoutine("q00", "senA");
        // q16 down to q02 fill senA's queue with 15 entries. When q01 arrives, q02 is left out, so
        // the card shows q00, q01 and then q03.
        for (int i = 16; i >= 1; i--) showRoutine(String.format("q%02d", i), "senA");
        assertEquals(1, windows().size());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String title = text(slot(0), "tv_alarm_title");
            shown.add(title);
            // Dropping the "T-" prefix from the title gives back the alarm id.
            start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("alarmId", title.substring(2)));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(List.of("T-q00", "T-q01", "T-q03"), shown);
    }

    @Test
    public void dpadMovesWithinARowAndBetweenRowsWithFallbacks() {
        // By gravity, slots 1 and 0 form the top row from left to right, and slots 3 and 2 the
        // bottom row. The newest card, slot 3, gets the focus.
        for (int i = 0; i < 4; i++) showRoutine("m" + i, "sen" + i);
        assertSame(slot(3), focused().getRootView());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFocus(2, "tv_alarm_btn_taken");
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertFocus(0, "tv_alarm_btn_skip");
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFocus(1, "tv_alarm_btn_skip");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertFocus(3, "tv_alarm_btn_taken");
        for (int i = 0; i < 4; i++) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) slot(i).getLayoutParams();
            assertEquals("only the focused slot's window takes keys", i != 3,
                    (lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        }

        // With slots 1 and 2 gone, the focus sits on slot 0. Left from 0 falls back to 3, and
        // right from 3 falls back to 0, since the same row is empty.
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("alarmId", "m1"));
        start(new Intent(AlertOverlayService.ACTION_CROSS_DEVICE_DISMISS).putExtra("alarmId", "m2"));
        assertFocus(0, "tv_alarm_btn_skip");
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFocus(3, "tv_alarm_btn_skip");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFocus(0, "tv_alarm_btn_skip");
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Schedules an alarm with its schedule and senior, fires it, and starts the service as the receiver asks. */
    private void fireAlarm(String alarmId, String title, String senior, String scheduleId) {
        // The routine alarm is set one minute ahead with subtitle "Morning" and a zero audio
        // delay. Its device id is "dev-" followed by the alarm id.
        Alarm alarm = new Alarm(app);
        alarm.scheduleAlarm(alarmId, System.currentTimeMillis() + 60_000, title, "Morning", "", 0L, true, "routine", "");
        alarm.persistScheduleMetadata(alarmId, scheduleId, "dev-" + alarmId, senior);
        fire(alarmId);
    }

    /** AlarmManager sends the alarm set for alarmId; the service starts as the receiver asks. */
    private void fire(String alarmId) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every scheduled PendingIntent whose saved intent carries this alarmId is sent. A
        // cancelled one fails the test.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            PendingIntent pi = a.operation;
            if (pi != null && alarmId.equals(shadowOf(pi).getSavedIntent().getStringExtra("alarmId"))) {
                try {
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Idling lets the receiver run and ask for the overlay service; that start request is then
        // delivered to the controller.
        ShadowLooper.idleMainLooper();
        start(nextOverlayStart());
    }

    /** The next start of the overlay service that a sender asked for. */
    private Intent nextOverlayStart() {
        Intent started;
        // Each call takes entries off the queue of started services, skipping starts of other
        // services, so a start cannot be delivered twice. It fails when no overlay start is
        // queued.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AlertOverlayService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        throw new AssertionError("the overlay service was not started");
    }

    /** A routine alert as OverlayLauncher sends it, titled "T-" + its alarm id. */
    private void showRoutine(String alarmId, String senior) {
        OverlayLauncher.showRoutineOverlay(app, alarmId, "T-" + alarmId, "", "", 1, true, null, null, senior);
        start(nextOverlayStart());
    }

    /**
     * Priority "backup" is shown on the card as "Backup".
     */
    private Intent identify() {
        return new Intent(AlertOverlayService.ACTION_IDENTIFY).putExtra("deviceModel", "Pixel 7")
                .putExtra("deviceName", "Hall TV").putExtra("devicePriority", "backup");
    }

    private void start(Intent intent) {
        if (service == null) {
            // Both branches pass flags 0 and startId 1. The trailing idle runs the work the
            // command posted to the main looper.
            service = Robolectric.buildService(AlertOverlayService.class, intent).create().startCommand(0, 1);
        } else {
            service.withIntent(intent).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A server of this test on 127.0.0.1: a senior photo and the respond endpoint. Returns its base URL. */
    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port; the returned URL uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A fresh TYPE_INT_RGB image is all black. The length sent is the exact PNG size.
            ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB), "png", png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.createContext("/respond", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                // A body that does not parse as JSON is rethrown as an IOException, so the
                // exchange fails and nothing is queued.
                posts.add(new JSONObject(out.toString("UTF-8")));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The respond URL points at the test's server, set through the plugin as the web app does. */
    private void respondAtLocalServer() throws Exception {
        // Goes through the plugin bridge of a launcher activity, as the web app does. A null
        // reject message means setTvMode resolved.
        JSObject args = new JSObject().put("isTv", true).put("respondUrl", startServer() + "/respond");
        assertNull(TestHost.startFromLauncher(null).get().getBridge()
                .callPluginMethod("GaltatiaAlerts", "setTvMode", args).getRejectMessage());
    }

    private void assertPost(String action, String scheduleId, String routineId) throws Exception {
        // Idling runs the answer's posted work. The poll then waits up to 5 s of real time,
        // because the server handles requests on its own thread.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        JSONObject body = posts.poll(5, TimeUnit.SECONDS);
        assertNotNull("POST to the respond URL", body);
        assertEquals(action, body.getString("userAction"));
        assertEquals(scheduleId, body.getString("scheduleId"));
        assertEquals(routineId, body.getString("routineId"));
    }

    private static Map<String, Object> device(String name, String priority, String type, long alarmAt) {
        Map<String, Object> d = new HashMap<>();
        d.put("deviceName", name);
        d.put("devicePriority", priority);
        d.put("deviceType", type);
        // Firestore stores the system alarm time as a Timestamp built from epoch milliseconds.
        d.put("setSystemAlarm", new Timestamp(new Date(alarmAt)));
        return d;
    }

    private java.util.Set<String> alarms() {
        // The alarm ids still stored; a resolved alarm's key is gone from this set.
        return app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).getAll().keySet();
    }

    /** The overlay windows on screen. */
    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // Only TYPE_APPLICATION_OVERLAY windows count, so windows of other types, such as the
        // launcher activity started by respondAtLocalServer, are left out.
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) w.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(w);
        }
        return overlays;
    }

    private View slot(int index) {
        for (View w : windows()) {
            // A slot is known only by its window's gravity; the method returns null while no
            // window sits in that corner.
            if (((WindowManager.LayoutParams) w.getLayoutParams()).gravity == CORNER[index]) return w;
        }
        return null;
    }

    /** The focused view of the window that takes the remote's keys. */
    private View focused() {
        for (View w : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            // The first window without FLAG_NOT_FOCUSABLE is the one that takes keys; its focused
            // view is returned.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return w.findFocus();
        }
        return null;
    }

    private void assertFocus(int slotIndex, String layoutId) {
        View f = focused();
        assertSame(slot(slotIndex), f.getRootView());
        ViewGroup row = (ViewGroup) f.getParent();
        // The arrow view shares its row with the button. For example, tv_alarm_btn_skip becomes
        // tv_alarm_arrow_skip, whose parent must be the focused view's parent.
        View inLayout = find(slot(slotIndex), layoutId.replace("btn", "arrow"));
        assertSame(layoutId, row, inLayout.getParent());
    }

    /**
     * A key of the remote reaches the focused window's views; an arrow that no view handles moves
     * the focus inside that window, as the window's view root does on a device.
     */
    private void press(int keyCode) {
        View f = focused();
        View root = f.getRootView();
        if (!root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
            // Any key code other than down, up or left is treated as FOCUS_RIGHT.
            int dir = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View next = f.focusSearch(dir);
            if (next != null) next.requestFocus(dir);
        }
        // The key-up is sent whether or not the key-down was handled, so views that act on release
        // still see it.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    private int id(String name) {
        // Resolves the id by name at run time; getIdentifier returns 0 for a name with no id.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View find(View root, String name) {
        return root.findViewById(id(name));
    }

    private String text(View root, String name) {
        return ((TextView) find(root, name)).getText().toString();
    }
}
