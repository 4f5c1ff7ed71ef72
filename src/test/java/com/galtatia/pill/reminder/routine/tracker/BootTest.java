/*
 * Simulates a reboot end to end. The test seeds SharedPreferences with a future and a past alarm,
 * stores a routine without an alarm, sets a device id and writes backend documents. It then sends
 * BOOT_COMPLETED and polls until a service start is recorded. After that it checks the scheduled
 * alarms, the reconciled senior ids, the routine fetched only from the backend, the single network
 * callback, and BootLaunchService's foreground notification and self-stop. A random suffix keeps
 * these keys and document ids apart from data left by other tests.
 */
package com.galtatia.pill.reminder.routine.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.sytebex.plugins.galtatia.alerts.utils.ConnectivityWatcher;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineReconciler;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** BOOT_COMPLETED: alarms re-armed, routines given alarms, backend data fetched, keep-alive service. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Builds a backend routine document that is active, not deleted, daily and in UTC, tied to one
     * senior.
     */
    private static Map<String, Object> routine(String senior, String time) {
        Map<String, Object> m = new HashMap<>();
        m.put("seniorProfileId", senior);
        m.put("isActive", true);
        m.put("isDeleted", false);
        m.put("time", time);
        m.put("frequencyType", "every-day");
        m.put("timezone", "UTC");
        m.put("title", "Pills " + time);
        return m;
    }

    @Test
    public void bootRearmsAlarmsFetchesLinkedSeniorsAndStartsTheKeepAliveService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Allows exact alarms, so the re-armed alarms appear in the shadow's scheduled list.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String u = UUID.randomUUID().toString().substring(0, 8);
        String dev = "dev-" + u, a = "senA-" + u, b = "senB-" + u;
        // Taken before the broadcast, so the pending alarm must come back at exactly now + HOUR,
        // and the missed one must land after now.
        long now = System.currentTimeMillis();
        // Left from before the reboot: a pending and a missed alarm, a routine without alarm, the device.
        app.getSharedPreferences("galtatia_alarms", Context.MODE_PRIVATE).edit()
                .putLong("pending-" + u, now + HOUR).putLong("missed-" + u, now - HOUR).commit();
        // A routine stored locally with no alarm; boot should give it one.
        RoutineStore.saveRoutine(app, "ra-" + u, "08:00", "every-day", null, 0, "UTC", "Pills", "", true, false);
        // The device id lets the boot path find devices/dev and its linked seniors.
        FirestoreWriter.getInstance().setDeviceId(app, dev);
        // The backend: the device linked to two seniors, one routine each.
        FirebaseFirestore fs = FirebaseFirestore.getInstance();
        Map<String, Object> device = new HashMap<>();
        device.put("linkedSeniorProfileIds", Arrays.asList(a, b));
        fs.collection("devices").document(dev).set(device);
        fs.collection("routines").document("ra-" + u).set(routine(a, "08:00"));
        fs.collection("routines").document("rb-" + u).set(routine(b, "20:00"));
        // Also ensures the later check for exactly one network callback counts only the
        // registration made on boot.
        ConnectivityWatcher.getInstance().unregister(app); // a new process has none registered

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        // Boot work includes an asynchronous backend fetch, so this polls up to 500 times, with a
        // 10 ms sleep each, until a service start is recorded; started stays null if none ever
        // appears.
        for (int i = 0; i < 500 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getNextStartedService();
            if (started == null) Thread.sleep(10);
        }
        // One more idle runs anything posted after the service start.
        ShadowLooper.idleMainLooper();

        // Maps each scheduled alarm's alarmId extra to its trigger time; if two alarms share an
        // id, the later one wins.
        Map<String, Long> armed = new HashMap<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            armed.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarmId"), alarm.triggerAtTime);
        }
        assertEquals(Long.valueOf(now + HOUR), armed.get("pending-" + u));
        long missed = armed.get("missed-" + u);
        // A missed alarm is re-armed about a second out: with now = 10,000 it must fall between
        // 11,000 and the time of this check plus 1,000.
        assertTrue(missed >= now + 1000 && missed <= System.currentTimeMillis() + 1000);
        // The expected trigger is recomputed from the stored routine with the same
        // NextTimeComputer, so the test does not depend on the time of day.
        assertEquals(Long.valueOf(NextTimeComputer.computeNextTriggerMs(RoutineStore.getRoutine(app, "ra-" + u))),
                armed.get("ra-" + u));
        assertEquals(new HashSet<>(Arrays.asList(a, b)), RoutineReconciler.getSeniorProfileIds(app));
        // rb existed only in the backend, so its presence locally shows that it was fetched and
        // saved.
        assertNotNull(RoutineStore.getRoutine(app, "rb-" + u));
        assertEquals(Long.valueOf(NextTimeComputer.computeNextTriggerMs(RoutineStore.getRoutine(app, "rb-" + u))),
                armed.get("rb-" + u));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        assertEquals(BootLaunchService.class.getName(), started.getComponent().getClassName());
        ServiceController<BootLaunchService> service =
                Robolectric.buildService(BootLaunchService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("boot_launch_channel", n.getChannelId());
        assertEquals("Galtatia", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Advances three seconds of looper time, within which the service stops itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
