/*
 * Exercises how answers to alarms reach the backend, using Robolectric and the shared store in
 * memory: direct writes to schedule documents, posting to HTTP endpoints in TV mode, the offline
 * queue that holds answers the store cannot take yet, and recovery once sign-in or the network
 * returns. It also checks reconciling, which pulls linked seniors' routines into the local store,
 * arms their alarms, prunes routines, alarms and alert records the backend no longer backs, and is
 * throttled and skipped on a TV. Every test drives the singleton writer configured in setUp and
 * reads results back from the same store and the shared preferences the production classes use.
 */
package com.sytebex.plugins.galtatia.alerts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Answers written to the backend, the offline queue, network-back recovery and reconciling. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * One hour in milliseconds, used to place test alarms an hour ahead and to age the last sync
     * time to 5 or 7 hours.
     */
    private static final long HOUR = 3_600_000L;

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The writer is a process-wide singleton, so any mode a test switches on stays set for later
     * tests unless reset.
     */
    private final FirestoreWriter writer = FirestoreWriter.getInstance();
    /** The store and the writer live as long as the test JVM: ids are unique per test. */
    private final String u = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Device id the writer stamps into deviceDetails and alert ids, unique per test so documents
     * written by earlier tests never match.
     */
    private final String dev = "dev-" + u;
    /**
     * Only the TV test starts a server; tearDown stops it when set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Each test starts as a phone (TV mode off, empty endpoints) with this test's device id,
        // whatever the previous test left behind.
        writer.init(ctx);
        writer.setTvMode(ctx, false, "", "");
        writer.setDeviceId(ctx, dev);
        // Lets the alarm code schedule exact alarms, which armedAlarms then reads back from the
        // shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        // Undoes any TV mode so the shared writer does not post to a stopped server in the next
        // test.
        writer.setTvMode(ctx, false, "", "");
        // A delay of 0 stops the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /**
     * Builds an ordered map from alternating key and value arguments, e.g. map("status", "active",
     * "snoozeCount", 2) gives {status=active, snoozeCount=2}; a repeated key keeps its last value
     * and an odd count of arguments throws.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static DocumentReference doc(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id);
    }

    private static DocumentSnapshot read(String collection, String id) {
        // Reads the result straight off the returned task without waiting on it.
        return doc(collection, id).get().getResult();
    }

    /** A routine of the senior as the backend holds it. */
    private static void backendRoutine(String id, String senior, String time) {
        // Writes an active, undeleted, every-day routine in UTC with title "Walk <id>", the shape
        // the reconciler picks up for the given senior.
        doc("routines", id).set(map("seniorProfileId", senior, "isActive", true, "isDeleted", false,
                "time", time, "frequencyType", "every-day", "timezone", "UTC", "title", "Walk " + id));
    }

    /** Idles the main looper (where the store's listeners run) until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, so about five seconds or
        // more, before the final check fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Maps each scheduled alarm's "alarmId" extra to its trigger time; two alarms with the same id
     * keep the one listed last.
     */
    private Map<String, Long> armedAlarms() {
        Map<String, Long> armed = new LinkedHashMap<>();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            armed.put(shadowOf(a.operation).getSavedIntent().getStringExtra("alarmId"), a.triggerAtTime);
        }
        return armed;
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    public void answerIsWrittenToItsSchedule() {
        // A live, unanswered schedule, so the answer must be accepted.
        doc("routineSchedules", "s-" + u).set(map("status", "active", "userAction", "none"));

        // A true return means the store took the answer directly.
        assertTrue(writer.writeUserResponse(ctx, "s-" + u, "r-" + u, "skipped", "r-" + u));
        ShadowLooper.idleMainLooper();

        DocumentSnapshot s = read("routineSchedules", "s-" + u);
        assertEquals("skipped", s.getString("userAction"));
        assertNotNull(s.get("userLastActionAt"));
        assertEquals("active", s.getString("status"));
        // The per-device response for "skipped" is recorded as "declined", while the schedule
        // status stays "active".
        assertEquals("declined", s.getString("deviceDetails." + dev + ".response"));
        assertNotNull(s.get("deviceDetails." + dev + ".respondedAt"));
        // Nothing is queued when the store write goes through.
        assertEquals(0, FirestoreQueue.getCount(ctx));
    }

    @Test
    public void markScheduleActiveRingsThisDevice() {
        doc("routineSchedules", "s-" + u).set(map("status", "upcoming"));
        // The alert document id is the schedule id and device id joined by an underscore.
        doc("alertScheduleDevices", "s-" + u + "_" + dev).set(map("status", "waiting"));

        // One call moves the schedule from "upcoming" to "active" and this device's alert from
        // "waiting" to "ringing", stamping alertedAt on both.
        writer.markScheduleActive(ctx, "s-" + u, dev);

        DocumentSnapshot s = read("routineSchedules", "s-" + u);
        assertEquals("active", s.getString("status"));
        assertNotNull(s.get("deviceDetails." + dev + ".alertedAt"));
        DocumentSnapshot alert = read("alertScheduleDevices", "s-" + u + "_" + dev);
        assertEquals("ringing", alert.getString("status"));
        assertNotNull(alert.get("alertedAt"));
    }

    @Test
    public void tvPostsToItsEndpointsAndQueuesFailedAnswers() throws Exception {
        // Each request is recorded as "METHOD path content-type body" so one string can be checked
        // by prefix and its JSON parsed from the first brace.
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // The response code the server sends; switched to 500 later to make a post fail.
        AtomicInteger status = new AtomicInteger(200);
        // Port 0 asks the system for a free port, read back below to build the endpoint URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            int code = status.get();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // In TV mode activations and answers go to these two endpoints as JSON posts.
        writer.setTvMode(ctx, true, base + "/respond", base + "/activate");

        writer.markScheduleActive(ctx, "s-" + u, dev);
        // Waits up to ten seconds; a null result would fail the test at the startsWith call.
        String activate = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(activate, activate.startsWith("POST /activate application/json "));
        JSONObject body = new JSONObject(activate.substring(activate.indexOf('{')));
        assertEquals(dev, body.getString("deviceId"));
        assertEquals("s-" + u, body.getString("scheduleId"));

        // Still returns true on a successful post, with routine, action and alarm id carried in
        // the body.
        assertTrue(writer.writeUserResponse(ctx, "s-" + u, "r-" + u, "taken", "a-" + u));
        String respond = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(respond, respond.startsWith("POST /respond application/json "));
        body = new JSONObject(respond.substring(respond.indexOf('{')));
        assertEquals(dev, body.getString("deviceId"));
        assertEquals("s-" + u, body.getString("scheduleId"));
        assertEquals("r-" + u, body.getString("routineId"));
        assertEquals("taken", body.getString("userAction"));
        assertEquals("a-" + u, body.getString("alarmId"));

        status.set(500);
        // Unknown schedule plus a 500 reply: the post is still made, then the answer is queued for
        // later.
        writer.writeUserResponse(ctx, "s2-" + u, "r-" + u, "skipped", "a-" + u);
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        waitFor(() -> FirestoreQueue.getCount(ctx) > 0);
        // Gives any further enqueue time to land so the count of exactly one below means no
        // duplicate was queued.
        Thread.sleep(100);
        List<FirestoreQueue.QueueEntry> queue = FirestoreQueue.getAll(ctx);
        assertEquals(1, queue.size());
        assertEquals("s2-" + u, queue.get(0).scheduleId);
        assertEquals("skipped", queue.get(0).userAction);
        // TV mode never wrote the schedule document, so it does not exist in the store.
        assertFalse(read("routineSchedules", "s-" + u).exists());
    }

    @Test
    public void queuedAnswersReachTheStoreOnceSignedIn() throws Exception {
        // A new process, whose writer is not set up and signed in yet.
        Field instance = FirestoreWriter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a fresh writer, as a new
        // process would, with no init or token; the local variable below hides the field.
        instance.set(null, null);
        FirestoreWriter writer = FirestoreWriter.getInstance();
        doc("routineSchedules", "s-" + u).set(map("status", "active", "userAction", "none"));
        // Without sign-in the write is refused (false) and the answer queued, and the schedule
        // stays unchanged.
        assertFalse(writer.writeUserResponse(ctx, "s-" + u, "r-" + u, "taken", "r-" + u));
        // An empty schedule id with a note alarm id is also queued, giving two entries.
        assertFalse(writer.writeUserResponse(ctx, "", "n-" + u, "taken", "note-alarm::n-" + u));
        assertEquals(2, FirestoreQueue.getCount(ctx));
        assertEquals("none", read("routineSchedules", "s-" + u).getString("userAction"));

        // Storing a token signs the writer in and flushes the queue; idling lets the store's
        // callbacks run.
        writer.setAuthToken(ctx, "token-" + u);
        ShadowLooper.idleMainLooper();

        assertTrue(writer.isAuthenticated());
        assertEquals("taken", read("routineSchedules", "s-" + u).getString("userAction"));
        // An answer without a schedule has nowhere to go and stays.
        List<FirestoreQueue.QueueEntry> queue = FirestoreQueue.getAll(ctx);
        assertEquals(1, queue.size());
        assertEquals("n-" + u, queue.get(0).routineId);
    }

    @Test
    public void aNewProcessSignsInWithTheStoredTokenEvenWhenTheStoreWasOpenedFirst() throws Exception {
        // Stores the token before the singleton is discarded, so only the persisted copy can sign
        // the new instance in.
        writer.setAuthToken(ctx, "token-" + u);
        Field instance = FirestoreWriter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        // Opening the store before init must not stop init from signing in with the stored token.
        FirestoreWriter.getFirestore(ctx);
        FirestoreWriter.getInstance().init(ctx);
        ShadowLooper.idleMainLooper();

        assertTrue(FirestoreWriter.getInstance().isAuthenticated());
    }

    @Test
    public void networkBackRecoversSeniorsReconcilesAndFlushesAtMostEveryFiveMinutes() throws Exception {
        // Signed in first so the flush triggered by the network can write.
        writer.setAuthToken(ctx, "token-" + u);
        ShadowLooper.idleMainLooper();
        doc("devices", dev).set(map("linkedSeniorProfileIds", Arrays.asList("sen-" + u)));
        backendRoutine("r-" + u, "sen-" + u, "08:00");
        doc("routineSchedules", "s-" + u).set(map("status", "active"));
        // One answer with a schedule, which can be flushed, and one without, which cannot.
        FirestoreQueue.enqueue(ctx, "r-" + u, "s-" + u, "taken", dev, "r-" + u);
        FirestoreQueue.enqueue(ctx, "n-" + u, "", "taken", dev, "note-alarm::n-" + u);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityWatcher watcher = ConnectivityWatcher.getInstance();
        watcher.unregister(ctx); // registered once per process: register on this test's services
        watcher.register(ctx);
        // The network callback the watcher registered, invoked directly below to simulate the
        // network coming back.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        callback.onAvailable(null);

        // Done when the queue has shrunk from two to one and the backend routine is in the local
        // store, i.e. flush and reconcile both ran.
        waitFor(() -> FirestoreQueue.getCount(ctx) == 1 && RoutineStore.getRoutine(ctx, "r-" + u) != null);
        assertEquals("an answer without a schedule stays queued", "n-" + u, FirestoreQueue.getAll(ctx).get(0).routineId);
        // The senior set was recovered from this device's linkedSeniorProfileIds.
        assertEquals(new HashSet<>(Arrays.asList("sen-" + u)), RoutineReconciler.getSeniorProfileIds(ctx));
        assertEquals("taken", read("routineSchedules", "s-" + u).getString("userAction"));

        // A network that comes back within five minutes starts nothing.
        FirestoreQueue.enqueue(ctx, "r-" + u, "s-" + u, "later", dev, "r-" + u);
        callback.onAvailable(null);
        // Gives any background work time to start before the count is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Both the leftover and the new answer remain, showing the second call within five minutes
        // flushed nothing.
        assertEquals(2, FirestoreQueue.getCount(ctx));
    }

    @Test
    public void linkedSeniorsRoutinesAndPreferencesAreFetchedWithAlarms() throws Exception {
        // Two linked seniors: A has a full medication routine and preferences, B has one live
        // routine and one deleted one.
        String a = "senA-" + u, b = "senB-" + u;
        doc("devices", dev).set(map("linkedSeniorProfileIds", Arrays.asList(a, b)));
        doc("routines", "ra-" + u).set(map("seniorProfileId", a, "isActive", true, "isDeleted", false,
                "time", "08:00", "frequencyType", "every-day", "timezone", "Asia/Kolkata",
                "title", "Pills", "details", "After breakfast", "routineTypeCode", "medication",
                "meds", Arrays.asList(map("name", "Aspirin", "dose", "100mg", "amount", 2)),
                "vitals", Arrays.asList(map("type", "blood-pressure"))));
        doc("routines", "rb-" + u).set(map("seniorProfileId", b, "isActive", true, "isDeleted", false,
                "time", "20:00", "frequencyType", "every-day"));
        doc("routines", "rc-" + u).set(map("seniorProfileId", b, "isActive", true, "isDeleted", true,
                "time", "09:00", "frequencyType", "every-day"));
        doc("profiles", a).set(map("reminderPreferences", map("generalSettings",
                map("snoozeDuration", "2h", "autoRedisplayInterval", "60s", "timeoutWindow", "30m"))));

        // Recovers the seniors from the device document and fetches their routines; a nonzero last
        // sync time marks the fetch as finished.
        RoutineReconciler.recoverSeniorIdsFromDevice(ctx, dev);
        waitFor(() -> RoutineReconciler.getLastSyncTime(ctx) > 0);

        assertEquals(new HashSet<>(Arrays.asList(a, b)), RoutineReconciler.getSeniorProfileIds(ctx));
        RoutineStore.RoutineData ra = RoutineStore.getRoutine(ctx, "ra-" + u);
        assertEquals("08:00", ra.time);
        assertEquals("Asia/Kolkata", ra.timezone);
        assertEquals("Pills", ra.title);
        // The backend "details" field is stored as the routine's subtitle.
        assertEquals("After breakfast", ra.subtitle);
        // Extra fields such as meds and vitals survive only in the stored JSON, not in
        // RoutineData.
        JSONObject json = new JSONObject(RoutineStore.getRoutineJson(ctx, "ra-" + u));
        assertEquals("medication", json.getString("routineTypeCode"));
        assertEquals("Aspirin", json.getJSONArray("meds").getJSONObject(0).getString("name"));
        assertEquals(2, json.getJSONArray("meds").getJSONObject(0).getInt("amount"));
        assertEquals("blood-pressure", json.getJSONArray("vitals").getJSONObject(0).getString("type"));
        // A routine with no timezone is stored as UTC.
        assertEquals("UTC", RoutineStore.getRoutine(ctx, "rb-" + u).timezone);
        // The routine marked isDeleted is not stored at all.
        assertNull(RoutineStore.getRoutine(ctx, "rc-" + u));

        Map<String, Long> armed = armedAlarms();
        // Each fetched routine is armed at exactly the time NextTimeComputer gives for its stored
        // data.
        assertEquals(Long.valueOf(NextTimeComputer.computeNextTriggerMs(ra)), armed.get("ra-" + u));
        assertEquals(Long.valueOf(NextTimeComputer.computeNextTriggerMs(
                RoutineStore.getRoutine(ctx, "rb-" + u))), armed.get("rb-" + u));
        // Senior A's snoozeDuration "2h" is kept as is and shown as the label "2 HOURS".
        assertEquals("2h", RoutineStore.getSnoozeDuration(ctx));
        assertEquals("2 HOURS", RoutineStore.getSnoozeLabel(ctx));
    }

    // ── Rules ─────────────────────────────────────────────────────────────────

    @Test
    public void snoozePassesAnAnsweredScheduleAndTimeoutResolvesIt() {
        // s1 is already answered "taken" and has counters to check; s2 is plain active.
        doc("routineSchedules", "s1-" + u).set(map("status", "active", "userAction", "taken",
                "snoozeCount", 2, "autoDisplayCount", 3));
        doc("routineSchedules", "s2-" + u).set(map("status", "active"));
        RoutineStore.saveRoutine(ctx, "r-" + u, "08:00", "every-day", null, 0, "UTC", "Pills", "", true, false);

        // Snoozing an answered schedule still goes through and does not count as resolving the
        // routine, so lastResolvedAtMs stays 0.
        writer.writeUserResponse(ctx, "s1-" + u, "r-" + u, "snoozed", "snooze::r-" + u);
        assertEquals(0, RoutineStore.getRoutine(ctx, "r-" + u).lastResolvedAtMs);
        // A timeout resolves the routine, setting lastResolvedAtMs.
        writer.writeUserResponse(ctx, "s2-" + u, "r-" + u, "timeout", "r-" + u);
        assertTrue(RoutineStore.getRoutine(ctx, "r-" + u).lastResolvedAtMs > 0);

        DocumentSnapshot s1 = read("routineSchedules", "s1-" + u);
        assertEquals("snoozed", s1.getString("status"));
        // snoozeCount goes from 2 to 3 and autoDisplayCount resets from 3 to 0, while the earlier
        // "taken" answer is kept.
        assertEquals(3L, s1.get("snoozeCount"));
        assertEquals(0L, s1.get("autoDisplayCount"));
        assertEquals("taken", s1.getString("userAction"));
        assertEquals("dismissed", s1.getString("deviceDetails." + dev + ".response"));
        DocumentSnapshot s2 = read("routineSchedules", "s2-" + u);
        assertEquals("timeout", s2.getString("status"));
        assertNotNull(s2.get("resolvedAt"));
        // A timeout sets status and resolvedAt but writes no userAction; the device response is
        // "acknowledged".
        assertNull(s2.get("userAction"));
        assertEquals("acknowledged", s2.getString("deviceDetails." + dev + ".response"));
    }

    @Test
    public void terminalMissingAndAnsweredSchedulesTakeNoAnswerAndNothingIsQueued() {
        doc("routineSchedules", "done-" + u).set(map("status", "executed"));
        doc("routineSchedules", "ans-" + u).set(map("status", "active", "userAction", "taken"));

        // A terminal schedule, an answered one and a missing one each get the same "skipped"
        // answer.
        for (String id : new String[] {"done-" + u, "ans-" + u, "gone-" + u}) {
            writer.writeUserResponse(ctx, id, "r-" + u, "skipped", "r-" + u);
        }
        ShadowLooper.idleMainLooper();

        // Only the fields dataOf reads are compared, so any added userAction, deviceDetails or
        // updatedAt would fail the check.
        assertEquals(map("status", "executed"), dataOf("done-" + u));
        assertEquals(map("status", "active", "userAction", "taken"), dataOf("ans-" + u));
        assertFalse(read("routineSchedules", "gone-" + u).exists());
        // Rejected answers are dropped, not queued.
        assertEquals(0, FirestoreQueue.getCount(ctx));
    }

    /**
     * Copies just status, userAction, deviceDetails and updatedAt, leaving out fields the snapshot
     * lacks, so untouched documents compare equal to what was written.
     */
    private static Map<String, Object> dataOf(String scheduleId) {
        DocumentSnapshot s = read("routineSchedules", scheduleId);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String f : new String[] {"status", "userAction", "deviceDetails", "updatedAt"}) {
            if (s.get(f) != null) m.put(f, s.get(f));
        }
        return m;
    }

    @Test
    public void answersWithoutScheduleAreQueuedOncePerRoutineActionAndAlarm() {
        // With no schedule the answer cannot be written and the call returns false after queueing.
        assertFalse(writer.writeUserResponse(ctx, "", "r-" + u, "taken", "note-alarm::r-" + u));
        // A null schedule id is treated like an empty one, and this repeat of the same routine,
        // action and alarm is not queued again.
        assertFalse(writer.writeUserResponse(ctx, null, "r-" + u, "taken", "note-alarm::r-" + u));
        writer.writeUserResponse(ctx, "", "r-" + u, "later", "note-alarm::r-" + u);
        writer.writeUserResponse(ctx, "", "r-" + u, "taken", "fallback::r-" + u);

        List<FirestoreQueue.QueueEntry> queue = FirestoreQueue.getAll(ctx);
        List<String> keys = new ArrayList<>();
        for (FirestoreQueue.QueueEntry e : queue) keys.add(e.userAction + " " + e.alarmId);
        // Changing either the action or the alarm id makes a new entry; entries stay in the order
        // queued.
        assertEquals(Arrays.asList("taken note-alarm::r-" + u, "later note-alarm::r-" + u,
                "taken fallback::r-" + u), keys);
        assertEquals(dev, queue.get(0).deviceId);
        assertEquals("r-" + u, queue.get(0).routineId);
    }

    @Test
    public void reconcileUpdatesChangedRoutinesAndPrunesWhatTheBackendNoLongerHas() throws Exception {
        String sen = "sen-" + u;
        long now = System.currentTimeMillis();
        RoutineReconciler.setSeniorProfileId(ctx, sen);
        backendRoutine("changed-" + u, sen, "08:00");
        backendRoutine("touched-" + u, sen, "08:00");
        doc("routines", "days-" + u).set(map("seniorProfileId", sen, "isActive", true, "isDeleted", false,
                "time", "07:00", "frequencyType", "every-day", "timezone", "UTC", "selectedDays", Arrays.asList("monday")));
        // Local copies all at 07:00: "changed", "gone" and "days" updated a minute ago, "touched"
        // updated just now; "gone" has no backend routine.
        RoutineStore.syncAll(ctx, Arrays.asList(
                localRoutine("changed-" + u, now - 60_000), localRoutine("touched-" + u, now),
                localRoutine("gone-" + u, now - 60_000), localRoutine("days-" + u, now - 60_000)));
        Alarm alarm = new Alarm(ctx);
        // An armed alarm for a routine the backend no longer has.
        alarm.scheduleAlarm("gone-" + u, now + HOUR, "Old", "", null, 0, false, "routine", "");
        // An armed alarm with no local routine at all.
        alarm.scheduleAlarm("orphan-r-" + u, now + HOUR, "Old", "", null, 0, false, "routine", "");
        // This device's alerts: schedule finished, schedule deleted, schedule live, other device.
        doc("routineSchedules", "done-" + u).set(map("status", "executed"));
        doc("routineSchedules", "live-" + u).set(map("status", "active"));
        alert("done-" + u, dev, "ringing", "orphan-r-" + u);
        alert("deleted-" + u, dev, "waiting", "x-" + u);
        alert("live-" + u, dev, "ringing", "y-" + u);
        alert("done-" + u, "other-" + u, "ringing", "z-" + u);

        // The alarm code keeps entries here keyed by alarm id; pruning must remove them too.
        SharedPreferences alarms = ctx.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE);

        RoutineReconciler.reconcileIfStale(ctx);
        // Waits for the sync time and for the orphan alarm's entry to be removed, both done by the
        // reconcile.
        waitFor(() -> RoutineReconciler.getLastSyncTime(ctx) > 0 && !alarms.contains("orphan-r-" + u));

        // The copy updated a minute ago takes the backend's 08:00; the copy updated just now keeps
        // its 07:00 and is not re-armed.
        assertEquals("08:00", RoutineStore.getRoutine(ctx, "changed-" + u).time);
        assertEquals("07:00", RoutineStore.getRoutine(ctx, "touched-" + u).time);
        // selectedDays from the backend are stored as given.
        assertEquals(Arrays.asList("monday"), Arrays.asList(RoutineStore.getRoutine(ctx, "days-" + u).selectedDays));
        assertNull(RoutineStore.getRoutine(ctx, "gone-" + u));
        // This device's alert on an executed schedule, and below one on a schedule with no
        // document, are cancelled; the live one and the other device's alert stay ringing.
        assertEquals("cancelled", alertStatus("done-" + u, dev));
        assertEquals("ringing", alertStatus("live-" + u, dev));
        assertEquals("ringing", alertStatus("done-" + u, "other-" + u));
        Map<String, Long> armed = armedAlarms();
        assertTrue(armed.containsKey("changed-" + u));
        assertFalse(armed.containsKey("touched-" + u));
        assertFalse(armed.containsKey("gone-" + u));
        assertFalse(armed.containsKey("orphan-r-" + u));
        assertFalse(alarms.contains("gone-" + u));
        assertEquals("cancelled", alertStatus("deleted-" + u, dev));
    }

    /**
     * A local routine at 07:00, every-day in UTC, titled "Walk", with the given updatedAt.
     */
    private static RoutineStore.RoutineData localRoutine(String id, long updatedAt) {
        return new RoutineStore.RoutineData(id, "07:00", "every-day", null, 0, "UTC", "Walk", "",
                true, false, updatedAt);
    }

    private void alert(String scheduleId, String deviceId, String status, String routineId) {
        // Alert documents carry the senior, device, status, schedule and routine, under the id
        // scheduleId_deviceId.
        doc("alertScheduleDevices", scheduleId + "_" + deviceId).set(map("seniorProfileId", "sen-" + u,
                "deviceId", deviceId, "status", status, "scheduleId", scheduleId, "routineId", routineId));
    }

    private static String alertStatus(String scheduleId, String deviceId) {
        return read("alertScheduleDevices", scheduleId + "_" + deviceId).getString("status");
    }

    @Test
    public void reconcileWaitsSixHoursBetweenSyncsAndNeverRunsOnATv() throws Exception {
        String sen = "sen-" + u;
        long now = System.currentTimeMillis();
        RoutineReconciler.setSeniorProfileId(ctx, sen);
        backendRoutine("r-" + u, sen, "08:00");
        // The device links a different senior, so a recovery that ran would change the senior set
        // checked below.
        doc("devices", dev).set(map("linkedSeniorProfileIds", Arrays.asList("other-" + u)));
        SharedPreferences reconciler = ctx.getSharedPreferences("galtatia_reconciler", Context.MODE_PRIVATE);
        SharedPreferences writerPrefs = ctx.getSharedPreferences("galtatia_firestore_writer", Context.MODE_PRIVATE);

        // A sync five hours ago is recent enough that reconcileIfStale does nothing.
        reconciler.edit().putLong("last_sync_ms", now - 5 * HOUR).commit();
        RoutineReconciler.reconcileIfStale(ctx);
        ShadowLooper.idleMainLooper();
        assertNull(RoutineStore.getRoutine(ctx, "r-" + u));

        reconciler.edit().putLong("last_sync_ms", now - 7 * HOUR).commit();
        // Setting the flag straight in the writer's preferences makes the device a TV, on which
        // both reconcile and recovery do nothing even with a seven-hour-old sync.
        writerPrefs.edit().putBoolean("is_tv_device", true).commit();
        RoutineReconciler.reconcileIfStale(ctx);
        RoutineReconciler.recoverSeniorIdsFromDevice(ctx, dev);
        ShadowLooper.idleMainLooper();
        assertNull(RoutineStore.getRoutine(ctx, "r-" + u));
        // The senior set is still the one set above, not the device's linked senior.
        assertEquals(new HashSet<>(Arrays.asList(sen)), RoutineReconciler.getSeniorProfileIds(ctx));

        writerPrefs.edit().putBoolean("is_tv_device", false).commit();
        // Back on a phone with the seven-hour-old sync, the reconcile runs and fetches the
        // routine.
        RoutineReconciler.reconcileIfStale(ctx);
        waitFor(() -> RoutineStore.getRoutine(ctx, "r-" + u) != null);
    }
}
