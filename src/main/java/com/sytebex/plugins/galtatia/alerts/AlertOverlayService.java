package com.sytebex.plugins.galtatia.alerts;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayLauncher;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.ScheduleChecker;
import com.sytebex.plugins.galtatia.alerts.utils.TtsSpeaker;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that shows alert overlays. A phone shows one overlay at a time, with a shared
 * pending queue. A TV uses up to four card slots and keeps a queue per senior profile.
 *
 * Displays a fullscreen overlay on top of any foreground app
 * when an alarm fires. Handles full lifecycle:
 *
 *   Show → Play audio → Wait for action → Dismiss → Remove view
 *
 * Alerts arriving while one is visible are queued and shown one after another;
 * the service stops itself once the queue is empty.
 *
 * Intent extras read when showing an alert:
 *   - "alarmId" (String): The alarm ID
 *   - "alertType" (String): e.g. "routine" (default) or "note"
 *   - "notificationId" (int): Foreground notification ID
 *   - "caregiverName" (String): Name of caregiver (for notes)
 *   - "noteText" (String): Note message text
 *   - "muteAudio" (boolean): If true, skip audio playback
 *   - "routineJson" (String): Routine settings, title and details to read aloud
 */
public class AlertOverlayService extends Service {
    /**
     * LOG_TAG holds the same text as TAG and both are used for log output; many calls below repeat
     * the literal string instead, so changing one of them leaves the others as they are.
     */
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.AlertOverlayService";
    private static final String LOG_TAG = "CustomLog.GaltatiaAlertsPlugin.AlertOverlayService";
    /**
     * Id of the low-importance channel that buildSilentNotification creates on first use in each
     * service instance; every foreground and alert notification posted by this service is built on
     * it.
     */
    private static final String FOREGROUND_CHANNEL_ID = "alert_overlay_channel_v1";
    /**
     * Timeout for an unanswered alert. On a phone it starts handleAutoRetryOrTimeout, which may
     * schedule a redisplay instead of ending the alert; on a TV, tvScheduleSlotAutoDismiss uses it
     * to end the slot with "timeout".
     */
    private static final long AUTO_DISMISS_MS = 180_000; // 3 minutes
    /**
     * Gap between showing a button as pressed in dismissWithDelay and running dismiss(), so the
     * press is visible before the overlay animates out.
     */
    private static final long DISMISS_DELAY_MS = 200;
    /**
     * Pause after an exit animation before the next queued alert is shown, used by every phone
     * queue path and by tvHandlePostDismiss; two back-to-back alerts are 1 000 ms apart on screen.
     */
    private static final long QUEUE_GAP_MS = 1_000;
    /**
     * SharedPreferences file holding one redisplay counter per scheduleId, or per alarmId when no
     * scheduleId is stored. handleAutoRetryOrTimeout increments it; a user action in dismiss() and
     * a terminal timeout both remove the key.
     */
    private static final String RETRY_PREFS_NAME = "galtatia_retry_state";
    /**
     * Entrance duration shared by animateIn and the TV slot pop-in; exits use the shorter
     * ANIM_OUT_MS so a dismissed card clears quickly.
     */
    private static final long ANIM_IN_MS = 350;
    private static final long ANIM_OUT_MS = 250;

    /**
     * onStartCommand and buildSilentNotification compare against and build with the literal action
     * strings rather than these constants, so a change here has to be made at those places too.
     */
    public static final String ACTION_RESHOW = "com.sytebex.plugins.galtatia.alerts.RESHOW_OVERLAY";
    public static final String ACTION_IDENTIFY = "com.sytebex.plugins.galtatia.alerts.IDENTIFY_DEVICE";

    /** Intent actions for cross-device dismiss/snooze. */
    public static final String ACTION_CROSS_DEVICE_DISMISS = "com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS";
    /**
     * The snapshot listener in startScheduleListener and the schedule pre-check in showAlert send
     * the dismiss action back to this same service as a literal, which reuses the cross-device
     * teardown path for their own dismisses.
     */
    public static final String ACTION_CROSS_DEVICE_SNOOZE = "com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE";

    /**
     * Statuses for which an alert may be shown.
     * A schedule in any other non-null status dismisses the visible alert in the snapshot
     * listener.
     */
    private static final Set<String> ALERTABLE_STATUSES =
    new HashSet<>(Arrays.asList("upcoming", "active", "snoozed"));

    // ── Alert queue — pending repeated alarms when overlay is busy ───────
    /**
     * Static, so the queue belongs to the process rather than to one service instance. dismiss()
     * drains it: on snooze every entry is rescheduled, otherwise the next entry is shown.
     * onDestroy clears the queue.
     */
    private static final LinkedList<Intent> pendingAlerts = new LinkedList<>();
    // Upper bound on queued alerts; the oldest are dropped beyond it.
    private static final int MAX_QUEUE_SIZE = 30;

    /**
     * Set once in onCreate. Phone overlays, the fullscreen TV overlays, the identify card and all
     * four TV slot windows are added, updated and removed through it.
     */
    private WindowManager windowManager;
    /**
     * The single window view used by phone alerts, the fullscreen TV overlays and the identify
     * card. removeOverlayView detaches it and sets it to null, and showing any of these replaces
     * whatever view was held here.
     */
    private View overlayView;
    /**
     * Alarm of the alert that is showing, or "unknown" when its intent had no id. dismiss(), the
     * retry logic and cross-device matching derive the schedule id, routine id and device id from
     * it through Alarm.
     */
    private String currentAlarmId;
    /**
     * Kind of the current alert; "note" selects the note layouts, skips rescheduling in dismiss()
     * and turns the auto-dismiss into a terminal timeout instead of a retry.
     */
    private String currentAlertType;
    /**
     * Title, subtitle and snooze label of the current alert, copied from the intent in showAlert.
     * They go to the lock screen activity on screen-off, and the snooze label wins over the stored
     * one on the phone banner.
     */
    private String currentTitle;
    private String currentSubtitle;
    private String currentSnoozeLabel;
    /**
     * Firestore listener on the current phone alert's schedule document. startScheduleListener
     * stops the previous one first, so at most one is registered per service instance.
     */
    private ListenerRegistration scheduleSnapshotListener;
    /**
     * Drives the "rings in" countdown of the fullscreen TV routine overlay's device footer;
     * applyAlarmDeviceFooter cancels the old timer before starting a new one, and onDestroy
     * cancels it.
     */
    private CountDownTimer alarmDeviceCountdown;

    /** Alert fields forwarded to the lock screen activity on screen-off. */
    private String currentCaregiverName;
    /**
     * showAlert sets all of these; the TV slot path sets only currentCaregiverName among them, for
     * its first alert.
     */
    private String currentNoteText;
    private String currentCaregiverTitle;
    private String currentCaregiverNotes;
    private String currentCaregiverPhotoUrl;

    // ── Auto-dismiss ─────────────────────────────────────────────────────────
    private Handler autoDismissHandler;
    /**
     * Pending phone auto-dismiss task, or null. cancelAutoDismiss removes exactly this runnable
     * from the handler, so the field has to point at the runnable that was actually posted.
     */
    private Runnable autoDismissRunnable;
    /**
     * Default notification id until an alert sets its own.
     * One id is shared by the foreground notification and the alert notification that is cancelled
     * on dismiss or snooze.
     * The same id is cancelled in the dismiss() exit callback, so it must match the id the alert
     * notification was posted under.
     * Same default as the notificationId extra read in tvShowAlertInSlot.
     */
    private int currentNotificationId = 9001;
    /**
     * Listens for screen-off and user-present while an alert is showing; created and registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver screenStateReceiver;
    /**
     * Set once registration has happened, so onDestroy unregisters only a receiver this instance
     * registered.
     */
    private boolean screenReceiverRegistered = false;

    // Snooze target, consumed in the animateOutAndRemove callback of dismiss().
    private long snoozeTargetMs = 0;

    // ── TV Android: multi-slot layout ────
    private static final int TV_SLOT_COUNT = 4;

    /**
     * Per-slot state for the TV split-screen overlay.
     *
     * Per-slot data. Holds the Firestore snapshot listener, countdown timers,
     * and auto-dismiss runnable for the alert currently rendered in that slot.
     * Allows up to four alerts to coexist on TV.
     *
     * Per-card state for one slot of the overlay. The routine card reads the metadata, snooze
     * label, header and senior profile from here.
     */
    static class SlotData {
        /**
         * Inflated card of the slot. tvDismissSlot sets it to null before the exit fade, and
         * delayed work such as the footer fetch, countdown ticks and later dismiss calls checks
         * it, so a null cardView marks a slot that is being released.
         */
        View cardView;
        /**
         * Index into both tvSlots and tvSlotOverlays; tvRouteDpad reads it to decide which
         * neighbouring slot a dpad key moves to, and the delayed dismiss looks the slot up by it.
         */
        int slotIndex;
        /**
         * Notification id from the alert intent, defaulting to 9001; only a slot shown while no
         * other card is live passes it to startForeground.
         */
        int notificationId;
        /**
         * Full alarm id from the intent. Routine, schedule and device ids are derived from it, and
         * tvMatchesSlot compares it both exactly and by prefix.
         */
        String alarmId;
        /**
         * Three-minute SKIPPED countdown; its onFinish calls tvDismissSlotWithDelay with "timeout"
         * unless the slot is already dismissing.
         */
        CountDownTimer countdownTimer;
        CountDownTimer deviceCountdown; // Device footer countdown timer
        /**
         * Posted on autoDismissHandler AUTO_DISMISS_MS after the slot appears;
         * tvCleanupSlotResources removes it, so a slot that was already dismissed is not dismissed
         * again later.
         */
        Runnable autoDismissRunnable;
        boolean isDismissing;   // Guard against double-dismiss (e.g., Skip tap + auto-timeout race)
        ListenerRegistration scheduleListener;  // Firestore snapshot listener, removed on cleanup
        // Alert metadata
        String alertType;
        /**
         * Schedule id stored for the alarm, or the alarm id itself when none is stored, so
         * matching and Firestore writes have a key whenever alarmId is set.
         */
        String scheduleId;
        /**
         * Note fields copied from the intent for the note card; routine cards don't read them.
         */
        String caregiverNotes;
        String caregiverTitle;
        String caregiverName;
        String caregiverPhotoUrl;
        String noteText;
        // Per-slot snooze state
        long snoozeTargetMs;
        // Per-slot user-configured snooze label
        String snoozeLabel;
        // Card header
        String title;
        String subtitle;
        // Senior profile of this slot
        String seniorProfileId;
        /** Dynamically generated IDs for dpad routing on this slot's card. */
        int btnTakenId;
        /**
         * Filled by tvAssignUniqueButtonIds and left at 0 when the card has no such button;
         * tvAttachDpadRouter and tvRouteDpad look the buttons up by these values.
         */
        int btnSnoozeId;
        int btnSkipId;
    }

    /**
     * 4 independent slot refs — one per slot index.
     * Fixed at four slots. tvCleanupAll also loops over exactly four.
     */
    private SlotData[] tvSlots = new SlotData[TV_SLOT_COUNT];
    /**
     * Root container window of each slot, aligned by index with tvSlots. tvRemoveSlotOverlay
     * clears both entries together.
     */
    private android.view.View[] tvSlotOverlays = new android.view.View[TV_SLOT_COUNT];
    /**
     * Built once at the end of cacheResourceIds. Its alarm scale is one shared setting, so each
     * card sets it before building rows, and later builder calls keep the last value set by any
     * card.
     */
    private TvCardBuilder tvCardBuilder;
    /**
     * Countdown of the fullscreen TV routine overlay built by showRoutineTvOverlay; the per-slot
     * cards keep their own timers in SlotData.
     */
    private CountDownTimer tvAlarmCountdown;
    /**
     * Countdown of the fullscreen TV note overlay; dismiss() cancels it, and showNoteTvOverlay
     * cancels an old one before starting its replacement.
     */
    private CountDownTimer tvNoteCountdown;

    // TV slot positions: 0→top-right, 1→top-left, 2→bottom-right, 3→bottom-left
    // Fill order: which slot gets a new senior first.
    private static final int[] TV_SLOT_FILL_ORDER = {0, 1, 2, 3};

    private static final int[] TV_SLOT_PHYSICAL_ORDER = {1, 0, 3, 2};

    // ── Routine read aloud config ─────────────────────────────────────────────
    private boolean isReadRemindersAloud = false;
    /**
     * Title and details from the alert's routineJson, reset by readRoutineJson for every alert.
     * showAlert speaks them, while the TV slot path speaks the intent's title and subtitle
     * instead.
     */
    private String routineTitle = "";
    private String routineDetails = "";

    // ── Check-in escalation tracking ─────────────────────────────────────────
    // Retry ordinal parsed from the checkInRetryCount extra.
    private int checkInRetryCount = 0;

    // ── Off-screen deadline (appointment + medication) ───────────────────────
    private String appointmentReminderLabel = null;

    // ── Routine type code (from intent extra, for missed structured events) ──
    private String currentRoutineTypeCode = null;

    /**
     * Whether this instance already created the channel, so repeated buildSilentNotification calls
     * skip the channel setup.
     */
    private boolean notificationChannelCreated = false;
    /**
     * Press-feedback delay for TV slot buttons before tvDismissSlot runs.
     */
    private static final long TV_DISMISS_DELAY_MS = 200;

    // ── TV alarm countdown (seconds) — auto-skip after this duration ──
    private static final int TV_ALARM_COUNTDOWN_SECS = 180;

    /**
     * Computes WindowManager.LayoutParams for a TV split-screen slot.
     * Each of the 4 corners gets 25% width × 50% height.
     */
    private WindowManager.LayoutParams tvSlotLayoutParams(int slotIndex) {
        // Reads the whole display from the system Resources rather than this service's, so the
        // slot sizes follow the physical screen.
        int screenW = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenH = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
        // Each slot is a quarter of the width and half the height, with a side offset of 4 % of
        // the width. On a 1920 × 1080 screen the windows are 480 × 540 px, offset 76 px from their
        // side edge.
        int slotW = (int)(screenW * 0.25);
        int slotH = screenH / 2;
        int margin = (int)(screenW * 0.04);

        // FLAG_NOT_TOUCH_MODAL lets touches outside the slot reach the windows behind it. No
        // FLAG_NOT_FOCUSABLE is set here; tvTransferWindowFocus adds it to every slot window
        // except the focused one.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
            slotW, slotH,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);

        // With END gravity x counts from the right edge and with START from the left, so every
        // slot sits the same margin in from its own side. An index outside 0 to 3 keeps the
        // default gravity and an x of 0.
        switch (slotIndex) {
            case 0: // top-right
                p.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
                p.x = margin; break;
            case 1: // top-left
                p.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
                p.x = margin; break;
            case 2: // bottom-right
                p.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
                p.x = margin; break;
            case 3: // bottom-left
                p.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.START;
                p.x = margin; break;
        }
        return p;
    }

    /** Returns the first empty slot index, or -1 if all slots are occupied. */
    private int tvFindFirstEmptySlot() {
        // Walks the fill order; with 0, 1, 2, 3 the lowest free index wins. A slot still in its
        // exit fade stays non-null in tvSlots until tvRemoveSlotOverlay runs, so it does not count
        // as empty yet.
        for (int idx : TV_SLOT_FILL_ORDER) {
            if (tvSlots[idx] == null) return idx;
        }
        return -1;
    }

    /**
     * Returns the slot index for a given seniorProfileId, or -1 if not found.
     */
    private int tvFindSlotIndexBySenior(String seniorProfileId) {
        // Alerts without a known senior carry UNKNOWN_SENIOR, which is compared like any other id,
        // so all such alerts share one slot and one queue.
        if (seniorProfileId == null) return -1;
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            // Checks the SlotData only, not its cardView, so a slot in its exit fade still claims
            // its senior and a new alert for that senior is queued rather than given a second
            // slot.
            if (tvSlots[i] != null && seniorProfileId.equals(tvSlots[i].seniorProfileId)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns how many TV slots currently hold a card. */
    private int tvGetActiveSlotCount() {
        // Counts slots whose cardView is set; a slot being dismissed already has a null cardView
        // and is not counted.
        int count = 0;
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (tvSlots[i] != null && tvSlots[i].cardView != null) count++;
        }
        return count;
    }

    /** Returns true if any TV slot is currently active. Used to gate isShowing static flag. */
    private boolean tvIsAnySlotActive() {
        // Same test as tvGetActiveSlotCount, stopping at the first live card.
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (tvSlots[i] != null && tvSlots[i].cardView != null) return true;
        }
        return false;
    }

    /**
     * Removes a TV slot's overlay view from the window and frees the slot for reuse.
     */
    private void tvRemoveSlotOverlay(int slotIndex) {
        android.view.View ov = tvSlotOverlays[slotIndex];
        if (ov != null) {
            try {
                // Cancelling a running fade also keeps its end action from running, as
                // ViewPropertyAnimator does on cancel.
                ov.animate().cancel();
                // A container whose addView failed, or that was removed already, is not attached,
                // so removeView is skipped for it.
                if (ov.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeView(ov);
                }
            } catch (Exception e) { /* ignore */ }
            tvSlotOverlays[slotIndex] = null;
        }
        // The slot is freed even when no window existed, which lets tvShowAlertInSlot call this
        // first to clear anything left over.
        tvSlots[slotIndex] = null;
    }

    /** Returns whether the alert overlay is currently displayed. */
    public static boolean isShowing() {
        // Static, so other components can ask without a service reference. On a TV it stays true
        // while any slot shows and through the queue gap in tvHandlePostDismiss.
        return isShowing;
    }

    /**
     * Static, so it is shared by every instance. Volatile, so callbacks on other threads read the
     * latest value.
     * Volatile because it is read from the static accessor, the broadcast receiver and the photo
     * loader callback.
     */
    private static volatile boolean isShowing = false;

    /**
     * Read in the layout callback of animateIn: once an exit has started, a pending entrance does
     * nothing instead of restoring scale and alpha.
     */
    private boolean animatingOut = false; // prevents animateIn from overriding animateOutAndRemove

    /**
     * Reset at the top of dismiss(), so the next alert shown by this instance accepts presses
     * again.
     */
    private boolean isDismissing = false; // blocks duplicate presses during the 200ms press delay

    // ── TV multi-device alert queue ──
    // Alerts are queued per senior; each senior queue is kept sorted by alarmId.
    private static final int MAX_PENDING_ALERTS = 30;
    /**
     * Cap on each senior's queue. Entries are dropped from the head, which after the sorted
     * inserts is the entry with the lowest alarmId rather than the earliest arrival.
     */
    private static final int MAX_PER_SENIOR_QUEUE = 15;
    /**
     * The queues are static and shared by every instance of the service. Every access goes through
     * this lock.
     * Static like the queues it guards, so all instances lock on the same object. The
     * LinkedHashMap keeps seniors in key insertion order.
     */
    private static final Object tvQueueLock = new Object();

    /**
     * Per-senior alert queues. Key = seniorProfileId or UNKNOWN_SENIOR.
     * Guarded by tvQueueLock. Arrival order keeps the senior ids in the order their first alert
     * came in.
     */
    private static final java.util.Map<String, java.util.LinkedList<Intent>> seniorQueues =
        new java.util.LinkedHashMap<>();
    /** Order seniors first had a queued alert — determines fill priority. */
    private static final java.util.LinkedList<String> seniorArrivalOrder = new java.util.LinkedList<>();
    /**
     * Queue key and slot senior for alerts whose senior can't be resolved; tvFindSlotIndexBySenior
     * treats it like any other id.
     */
    private static final String UNKNOWN_SENIOR = "__unknown__";

    /**
     * Extracts the seniorProfileId from an intent, or returns UNKNOWN_SENIOR
     * if not available. Used as the per-senior queue key.
     */
    private String extractSeniorProfileId(Intent intent) {
        // Lookup order is the intent extra, then the alarm's stored template metadata, then the
        // stored routine. An empty string at any step falls through to the next one.
        String sp = intent.getStringExtra("seniorProfileId");
        if (sp != null && !sp.isEmpty()) return sp;
        // The stored lookups need the alarm id; without one the alert goes straight to
        // UNKNOWN_SENIOR.
        String aid = intent.getStringExtra("alarmId");
        if (aid != null) {
            String fromTemplate = Alarm.getAlarmSeniorProfileId(this, aid);
            if (fromTemplate != null && !fromTemplate.isEmpty()) return fromTemplate;
            String fromRoutine = RoutineStore.getRoutineSeniorProfileId(this, aid);
            if (fromRoutine != null && !fromRoutine.isEmpty()) return fromRoutine;
        }
        return UNKNOWN_SENIOR;
    }

    /**
     * Inserts an alert intent into the per-senior queue, keeping it sorted by alarmId.
     */
    private void tvEnqueueAlert(Intent intent) {
        // The senior lookup runs inside the lock, so the store reads happen while it is held.
        synchronized (tvQueueLock) {
            String sid = extractSeniorProfileId(intent);
            java.util.LinkedList<Intent> queue = seniorQueues.get(sid);
            if (queue == null) {
                queue = new java.util.LinkedList<>();
                seniorQueues.put(sid, queue);
            }

            // Per-senior capacity guard
            while (queue.size() >= MAX_PER_SENIOR_QUEUE) {
                // Loops until there is room for one more, so a queue holding 15 drops one entry
                // and holds 14 before the insert.
                Intent dropped = queue.pollFirst();
                PluginLogger.w(TAG, "TV: Per-senior queue at capacity (" + sid + ") — dropped oldest: "
                    + (dropped != null ? dropped.getStringExtra("alarmId") : "null"));
            }

            // Sorted insert by alarmId
            String newAlarmId = intent.getStringExtra("alarmId");
            // insertAt ends one past the last entry whose alarmId sorts below the new one; equal
            // or null ids don't move it. Queue [a1, a3] with new a2: a2 > a1 sets 1, a2 < a3
            // leaves it, giving [a1, a2, a3].
            int insertAt = 0;
            for (int i = 0; i < queue.size(); i++) {
                String existing = queue.get(i).getStringExtra("alarmId");
                if (existing != null && newAlarmId != null && newAlarmId.compareTo(existing) > 0) {
                    insertAt = i + 1;
                }
            }
            // Queues a copy made by the Intent copy constructor, not the caller's own instance.
            queue.add(insertAt, new Intent(intent));

            // Track order of first arrival
            if (!seniorArrivalOrder.contains(sid)) {
                // A senior keeps its place in the arrival order while its queue is non-empty;
                // tvPollNextAlert and tvRemoveFromQueues drop it once the queue empties, so a
                // later alert puts that senior at the back.
                seniorArrivalOrder.add(sid);
            }
        }
    }

    /**
     * Finds the next senior (by arrival order) who has queued alerts and is
     * not among the given senior IDs.
     * Returns the seniorProfileId, or null if no queued alerts qualify.
     */
    private String tvFindNextQueuedSenior(String... occupiedSids) {
        synchronized (tvQueueLock) {
            java.util.Set<String> occupied = new java.util.HashSet<>();
            // Null ids are left out, so slots with no senior exclude nobody.
            for (String osid : occupiedSids) {
                if (osid != null) occupied.add(osid);
            }
            // Seniors are tried in order of first arrival; the first one not excluded whose queue
            // holds an entry wins.
            for (String sid : seniorArrivalOrder) {
                if (occupied.contains(sid)) continue;
                java.util.LinkedList<Intent> q = seniorQueues.get(sid);
                if (q != null && !q.isEmpty()) return sid;
            }
            return null;
        }
    }

    /**
     * Polls the next alert for a specific senior from their per-senior queue.
     * Removes the queue entry if empty.
     */
    private Intent tvPollNextAlert(String seniorProfileId) {
        synchronized (tvQueueLock) {
            java.util.LinkedList<Intent> q = seniorQueues.get(seniorProfileId);
            if (q == null || q.isEmpty()) return null;
            // Takes the head, the entry with the lowest alarmId.
            Intent next = q.poll();
            // An emptied queue is removed from both the map and the arrival list, keeping the two
            // structures in step.
            if (q.isEmpty()) {
                seniorQueues.remove(seniorProfileId);
                seniorArrivalOrder.remove(seniorProfileId);
            }
            return next;
        }
    }

    /**
     * Removes the first queued alert matching the scheduleId or alarmId from the
     * per-senior queues. Returns true if one was removed.
     */
    private boolean tvRemoveFromQueues(String scheduleId, String alarmId) {
        synchronized (tvQueueLock) {
            java.util.Iterator<java.util.Map.Entry<String, java.util.LinkedList<Intent>>> outerIt =
                seniorQueues.entrySet().iterator();
            while (outerIt.hasNext()) {
                java.util.Map.Entry<String, java.util.LinkedList<Intent>> entry = outerIt.next();
                java.util.LinkedList<Intent> queue = entry.getValue();
                java.util.Iterator<Intent> innerIt = queue.iterator();
                while (innerIt.hasNext()) {
                    Intent qi = innerIt.next();
                    String qa = qi.getStringExtra("alarmId");
                    // Stored schedule id of the queued alarm; a queued intent without alarmId is
                    // looked up with an empty string.
                    String qAlarmScheduleId = Alarm.getAlarmScheduleId(this, qa != null ? qa : "");
                    // A queued alert matches when the given scheduleId equals its stored schedule
                    // id or its alarm id, when the given alarmId equals its alarm id, or when its
                    // alarm id begins with the given alarmId. Empty inputs take no part in
                    // matching.
                    boolean matches =
                    (scheduleId != null && !scheduleId.isEmpty() && (scheduleId.equals(qAlarmScheduleId) || scheduleId.equals(qa)))
                    || (alarmId != null && !alarmId.isEmpty() && alarmId.equals(qa))
                    || (qa != null && alarmId != null && !alarmId.isEmpty() && qa.startsWith(alarmId));
                    if (matches) {
                        innerIt.remove();
                        if (queue.isEmpty()) {
                            outerIt.remove();
                            seniorArrivalOrder.remove(entry.getKey());
                        }
                        // Returns after the first match, so one call removes at most one queued
                        // alert.
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Polls the next queued alert regardless of senior.
     */
    private Intent tvPollNextAlertAny() {
        synchronized (tvQueueLock) {
            // Same arrival-order walk as tvFindNextQueuedSenior but without exclusions; the
            // iterator drops an emptied senior from the arrival list while the map entry is
            // removed by key.
            java.util.Iterator<String> it = seniorArrivalOrder.iterator();
            while (it.hasNext()) {
                String sid = it.next();
                java.util.LinkedList<Intent> q = seniorQueues.get(sid);
                if (q != null && !q.isEmpty()) {
                    Intent next = q.poll();
                    if (q.isEmpty()) {
                        seniorQueues.remove(sid);
                        it.remove();
                    }
                    return next;
                }
            }
            return null;
        }
    }

    /**
     * Checks if there are any queued alerts across all seniors.
     */
    private boolean tvHasAnyQueuedAlerts() {
        synchronized (tvQueueLock) {
            // True as soon as any senior's queue holds an entry.
            for (java.util.LinkedList<Intent> q : seniorQueues.values()) {
                if (!q.isEmpty()) return true;
            }
            return false;
        }
    }

    /**
     * Updates the static isShowing flag to reflect whether any TV slot is active.
     */
    private void tvUpdateIsShowing() {
        // Recomputed from the slots alone; tvHandlePostDismiss calls it only when no queued alert
        // is about to refill the freed slot.
        isShowing = tvIsAnySlotActive();
    }

    /**
     * Finds the slot index matching a given scheduleId or alarmId.
     */
    private int tvFindSlotIndexByScheduleOrAlarm(String scheduleId, String alarmId) {
        // Returns the first matching slot in index order. A slot in its exit fade can still match;
        // tvDismissSlot then returns early because its cardView is already null.
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            SlotData sd = tvSlots[i];
            if (sd == null) continue;
            if (tvMatchesSlot(sd, scheduleId, alarmId)) return i;
        }
        return -1;
    }

    /**
     * Returns true if the given scheduleId/alarmId matches a specific SlotData.
     */
    private boolean tvMatchesSlot(SlotData sd, String scheduleId, String alarmId) {
        // Empty scheduleId or alarmId values never match.
        if (scheduleId != null && !scheduleId.isEmpty() && scheduleId.equals(sd.scheduleId)) return true;
        if (alarmId != null && !alarmId.isEmpty() && alarmId.equals(sd.alarmId)) return true;
        // Prefix match on the slot's alarmId
        if (alarmId != null && !alarmId.isEmpty() && sd.alarmId != null && sd.alarmId.startsWith(alarmId)) return true;
        // Cross-match: scheduleId may carry the full alarmId
        if (scheduleId != null && !scheduleId.isEmpty() && scheduleId.equals(sd.alarmId)) return true;
        return false;
    }

    /**
     * Cached application package name.
     * Package searched by every lookup in cacheResourceIds. It must name the package that owns the
     * overlay resources before that method runs, otherwise the lookups find nothing and every
     * field is left at 0.
     */
    private String cachedPkg;
    /**
     * Cached display density.
     * Passed by value to TvCardBuilder when it is constructed, so it has to hold the display
     * density before cacheResourceIds runs. Changing it later does not reach the existing builder.
     */
    private float cachedDensity;
    /** Cached SharedPreferences for alarm meta lookups */
    private SharedPreferences cachedMetaPrefs;
    /** Whether this device runs in television UI mode (mode type 4) */
    private boolean cachedIsTv;

    /**
     * Reports to the photo loader whether an overlay is showing.
     * Reads the static isShowing on every call, so the loader sees the overlay's state when it
     * asks, not a value captured when the load started.
     */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> isShowing;

    /*
     * Holds the layout, view and drawable IDs for the note, alarm and identify overlays as plain int
     * fields. They are filled by name in cacheResourceIds rather than taken from generated constants,
     * so each one is 0 until that method has run.
     */
    // Resource IDs cached by cacheResourceIds().

    // TV overlay layout resources
    private int resOverlayAlarmTv, resOverlayNoteTv;
    // TV alarm elements
    private int resTvAlarmArrowSkip, resTvAlarmAppLogo, resTvAlarmArrowTaken, resTvAlarmArrowSnooze;
    /**
     * Each id below is filled once by name in cacheResourceIds. The view lookups that use them are
     * followed by null checks, so a layout without a given view leaves that part of the card
     * unset.
     */
    private int resTvAlarmCountdownText, resTvAlarmProgress, resTvAlarmBtnSkip, resTvAlarmBtnSnooze, resTvAlarmBtnTaken;
    private int resTvAlarmSeniorPhoto, resTvAlarmSeniorInitial, resTvAlarmSeniorName, resTvAlarmTitle;
    private int resTvAlarmSubtitle, resTvAlarmDescription;
    private int resTvAlarmVitalsContainer, resTvAlarmMedsContainer;
    private int resTvAlarmDeviceCurrent, resTvAlarmDeviceNext, resTvAlarmDeviceProgress;
    private int resTvAlarmDeviceCurrentIcon, resTvAlarmDeviceCurrentName, resTvAlarmDeviceCurrentPriority;
    private int resTvAlarmDeviceNextIcon, resTvAlarmDeviceNextName, resTvAlarmDeviceNextCountdown, resTvAlarmDeviceNextPriority;
    private int resTvAlarmDeviceFooter, resTvAlarmSnoozeLabel, resTvAlarmSkipLabel, resTvAlarmTakenLabel;
    /**
     * Backgrounds handed to TvCardBuilder for vital and medication cards.
     */
    private int resTvAlarmVitalBg, resTvAlarmMedBg, resTvAlarmMedBadgeBg;
    // TV note elements
    private int resTvNoteAppLogo, resTvNoteCountdownText, resTvNoteProgress, resTvNoteProgressDrawable;
    private int resTvNoteBtnOk, resTvNoteBtnDecline, resTvNoteBtnLater;
    private int resTvNoteArrowOk, resTvNoteArrowDecline, resTvNoteArrowLater;
    private int resTvNoteSeniorPhoto, resTvNoteSeniorInitial, resTvNoteSeniorName;
    private int resTvNoteCaregiverPhoto, resTvNoteCaregiverInitial, resTvNoteCaregiverName;
    private int resTvNoteCaregiverNotes, resTvNoteMessage;
    // Shared overlay elements
    private int resOverlayAlarmBanner, resOverlayNoteBanner;
    private int resOverlayBannerTakenLabel, resOverlayBannerSkipLabel, resOverlayBannerSnoozeLabel;
    private int resOverlayBtnDismiss, resOverlayBtnSnooze, resOverlayBtnAcknowledge;
    private int resOverlayNoteAvatarPhoto, resOverlayNoteAvatarInitial;
    private int resOverlayNoteTitle, resOverlayNoteSubtitle, resOverlayNoteMessage, resOverlayNoteTime;
    private int resOverlayIdentify;
    // Identify overlay and icon resources
    private int resIdentifyBtnOk, resIdentifyBtnOkBgTv, resIdentifyDevicePriority, resIdentifyDeviceName, resIdentifyDeviceModel, resIdentifyIcon;
    /**
     * resIcLauncher is the logo fallback of the fullscreen TV overlays when resAppIconLight is 0;
     * the slot cards use resAppIconLight alone.
     */
    private int resAppIconLight, resIcIdentifyDevice, resIcLauncher;

    /**
     * Caches system services, display density, TV mode and resource ids, then registers the screen
     * receiver that hands phone alerts to the lock screen activity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Main-thread handler shared by auto-dismiss timers, queue gaps, delayed footer fetches
        // and photo loader callbacks, so their work runs on the UI thread; onDestroy clears all of
        // its pending tasks at once.
        autoDismissHandler = new Handler(Looper.getMainLooper());
        // These two must be set before cacheResourceIds, which looks names up in cachedPkg and
        // hands cachedDensity to TvCardBuilder.
        cachedPkg = getPackageName();
        cachedDensity = getResources().getDisplayMetrics().density;
        // Shared alarm metadata store: the fullscreen TV overlays read the global senior name and
        // photo URL from it, and the snooze and retry paths write per-routine display limits into
        // it.
        cachedMetaPrefs = getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
        // TV mode is decided once per service instance; every phone-or-TV branch below reads
        // cachedIsTv instead of asking again.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        cachedIsTv = uiModeManager != null
            && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        cacheResourceIds();

        // Screen off: hand the alert to the lock screen activity (phones only).
        // User present: show the overlay again if it is still hidden.
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receivedIntent) {
                // Screen events are ignored unless an alert is showing.
                if (!isShowing) return;
                String action = receivedIntent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // On a TV the overlay stays as it is; the lock screen activity is used on
                    // phones only.
                    if (cachedIsTv) {
                        PluginLogger.d(TAG, "Screen off on TV — keeping overlay visible (no lock screen activity on TV)");
                        return;
                    }
                    PluginLogger.d(TAG, "Screen off — hiding overlay, launching lock screen activity");
                    // The overlay is hidden rather than removed, so it can come back unchanged
                    // when the user returns.
                    if (overlayView != null) {
                        overlayView.setVisibility(View.GONE);
                    }
                    // Passes the phone alert fields that showAlert set; the activity presents the
                    // alert while the device is locked.
                    OverlayLauncher.launchLockScreenActivity(context, currentAlarmId, currentAlertType,
                        currentCaregiverName, currentNoteText, currentTitle, currentSubtitle,
                        currentSnoozeLabel, currentNotificationId, currentCaregiverTitle,
                        currentCaregiverNotes, currentCaregiverPhotoUrl);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Waits 600 ms and checks again, so an alert dismissed from the lock screen
                    // meanwhile is not brought back and a view that is already visible is left
                    // alone.
                    autoDismissHandler.postDelayed(() -> {
                        if (isShowing && overlayView != null && overlayView.getVisibility() != View.VISIBLE) {
                            PluginLogger.d(TAG, "User present fallback — showing overlay");
                            overlayView.setVisibility(View.VISIBLE);
                            animateIn(overlayView);
                        }
                    }, 600);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered for the life of the service, not per alert; the isShowing check at the top
        // keeps it idle between alerts.
        registerReceiver(screenStateReceiver, filter);
        screenReceiverRegistered = true;
    }

    // ── Resource ID caching ─────────────────────────────────────

    /**
     * Looks up the resource IDs for the overlay layouts, ids and drawables by name,
     * then creates the TV card builder.
     */
    private void cacheResourceIds() {
        // Every getIdentifier call returns 0 when the name is not found in cachedPkg, and that 0
        // is stored in the field.
        Resources res = getResources();

        // Note
        resOverlayNoteBanner = res.getIdentifier("overlay_note_banner", "layout", cachedPkg);
        resOverlayNoteTv = res.getIdentifier("overlay_note_tv", "layout", cachedPkg);
        // Alarm
        resOverlayAlarmBanner = res.getIdentifier("overlay_alarm_banner", "layout", cachedPkg);
        resOverlayAlarmTv = res.getIdentifier("overlay_alarm_tv", "layout", cachedPkg);
        // Identify
        resOverlayIdentify = res.getIdentifier("overlay_identify_device", "layout", cachedPkg);

        // Banner view IDs
        resOverlayNoteAvatarInitial = res.getIdentifier("overlay_note_avatar_initial", "id", cachedPkg);
        resOverlayNoteAvatarPhoto = res.getIdentifier("overlay_note_avatar_photo", "id", cachedPkg);
        resOverlayNoteTitle = res.getIdentifier("overlay_note_title", "id", cachedPkg);
        resOverlayNoteSubtitle = res.getIdentifier("overlay_note_subtitle", "id", cachedPkg);
        resOverlayNoteMessage = res.getIdentifier("overlay_note_message", "id", cachedPkg);
        resOverlayBtnSnooze = res.getIdentifier("overlay_btn_snooze", "id", cachedPkg);
        resOverlayBtnDismiss = res.getIdentifier("overlay_btn_dismiss", "id", cachedPkg);
        resOverlayBtnAcknowledge = res.getIdentifier("overlay_btn_acknowledge", "id", cachedPkg);
        resOverlayNoteTime = res.getIdentifier("overlay_note_time", "id", cachedPkg);

        // TV view IDs — note
        resTvNoteSeniorName = res.getIdentifier("tv_note_senior_name", "id", cachedPkg);
        resTvNoteSeniorInitial = res.getIdentifier("tv_note_senior_initial", "id", cachedPkg);
        resTvNoteSeniorPhoto = res.getIdentifier("tv_note_senior_photo", "id", cachedPkg);
        resTvNoteAppLogo = res.getIdentifier("tv_note_app_logo", "id", cachedPkg);
        resTvNoteCaregiverInitial = res.getIdentifier("tv_note_caregiver_initial", "id", cachedPkg);
        resTvNoteCaregiverPhoto = res.getIdentifier("tv_note_caregiver_photo", "id", cachedPkg);
        resTvNoteCaregiverName = res.getIdentifier("tv_note_caregiver_name", "id", cachedPkg);
        resTvNoteCaregiverNotes = res.getIdentifier("tv_note_caregiver_notes", "id", cachedPkg);
        resTvNoteMessage = res.getIdentifier("tv_note_message", "id", cachedPkg);
        resTvNoteBtnOk = res.getIdentifier("tv_note_btn_ok", "id", cachedPkg);
        resTvNoteBtnLater = res.getIdentifier("tv_note_btn_later", "id", cachedPkg);
        resTvNoteBtnDecline = res.getIdentifier("tv_note_btn_decline", "id", cachedPkg);
        resTvNoteArrowOk = res.getIdentifier("tv_note_arrow_ok", "id", cachedPkg);
        resTvNoteArrowLater = res.getIdentifier("tv_note_arrow_later", "id", cachedPkg);
        resTvNoteArrowDecline = res.getIdentifier("tv_note_arrow_decline", "id", cachedPkg);
        resTvNoteCountdownText = res.getIdentifier("tv_note_countdown_text", "id", cachedPkg);
        resTvNoteProgress = res.getIdentifier("tv_note_progress", "id", cachedPkg);

        // TV view IDs — alarm
        resTvAlarmSeniorName = res.getIdentifier("tv_alarm_senior_name", "id", cachedPkg);
        resTvAlarmSeniorInitial = res.getIdentifier("tv_alarm_senior_initial", "id", cachedPkg);
        resTvAlarmSeniorPhoto = res.getIdentifier("tv_alarm_senior_photo", "id", cachedPkg);
        resTvAlarmAppLogo = res.getIdentifier("tv_alarm_app_logo", "id", cachedPkg);
        resTvAlarmTitle = res.getIdentifier("tv_alarm_title", "id", cachedPkg);
        resTvAlarmSubtitle = res.getIdentifier("tv_alarm_subtitle", "id", cachedPkg);
        resTvAlarmDescription = res.getIdentifier("tv_alarm_description", "id", cachedPkg);
        resTvAlarmVitalsContainer = res.getIdentifier("tv_alarm_vitals_container", "id", cachedPkg);
        resTvAlarmMedsContainer = res.getIdentifier("tv_alarm_meds_container", "id", cachedPkg);
        resTvAlarmSnoozeLabel = res.getIdentifier("tv_alarm_snooze_label", "id", cachedPkg);
        resTvAlarmBtnTaken = res.getIdentifier("tv_alarm_btn_taken", "id", cachedPkg);
        resTvAlarmBtnSnooze = res.getIdentifier("tv_alarm_btn_snooze", "id", cachedPkg);
        resTvAlarmBtnSkip = res.getIdentifier("tv_alarm_btn_skip", "id", cachedPkg);
        resTvAlarmArrowTaken = res.getIdentifier("tv_alarm_arrow_taken", "id", cachedPkg);
        resTvAlarmArrowSnooze = res.getIdentifier("tv_alarm_arrow_snooze", "id", cachedPkg);
        resTvAlarmArrowSkip = res.getIdentifier("tv_alarm_arrow_skip", "id", cachedPkg);
        resTvAlarmTakenLabel = res.getIdentifier("tv_alarm_taken_label", "id", cachedPkg);
        resTvAlarmSkipLabel = res.getIdentifier("tv_alarm_skip_label", "id", cachedPkg);
        resOverlayBannerTakenLabel = res.getIdentifier("overlay_banner_taken_label", "id", cachedPkg);
        resOverlayBannerSnoozeLabel = res.getIdentifier("overlay_banner_snooze_label", "id", cachedPkg);
        resOverlayBannerSkipLabel = res.getIdentifier("overlay_banner_skip_label", "id", cachedPkg);
        resTvAlarmCountdownText = res.getIdentifier("tv_alarm_countdown_text", "id", cachedPkg);
        resTvAlarmProgress = res.getIdentifier("tv_alarm_progress", "id", cachedPkg);

        // Device footer
        resTvAlarmDeviceFooter = res.getIdentifier("tv_alarm_device_footer", "id", cachedPkg);
        resTvAlarmDeviceCurrent = res.getIdentifier("tv_alarm_device_current", "id", cachedPkg);
        resTvAlarmDeviceCurrentIcon = res.getIdentifier("tv_alarm_device_current_icon", "id", cachedPkg);
        resTvAlarmDeviceCurrentName = res.getIdentifier("tv_alarm_device_current_name", "id", cachedPkg);
        resTvAlarmDeviceCurrentPriority = res.getIdentifier("tv_alarm_device_current_priority", "id", cachedPkg);
        resTvAlarmDeviceNext = res.getIdentifier("tv_alarm_device_next", "id", cachedPkg);
        resTvAlarmDeviceNextIcon = res.getIdentifier("tv_alarm_device_next_icon", "id", cachedPkg);
        resTvAlarmDeviceNextName = res.getIdentifier("tv_alarm_device_next_name", "id", cachedPkg);
        resTvAlarmDeviceNextPriority = res.getIdentifier("tv_alarm_device_next_priority", "id", cachedPkg);
        resTvAlarmDeviceNextCountdown = res.getIdentifier("tv_alarm_device_next_countdown", "id", cachedPkg);
        resTvAlarmDeviceProgress = res.getIdentifier("tv_alarm_device_progress", "id", cachedPkg);

        // Identify
        resIdentifyIcon = res.getIdentifier("identify_icon", "id", cachedPkg);
        resIdentifyDeviceModel = res.getIdentifier("identify_device_model", "id", cachedPkg);
        resIdentifyDeviceName = res.getIdentifier("identify_device_name", "id", cachedPkg);
        resIdentifyDevicePriority = res.getIdentifier("identify_device_priority", "id", cachedPkg);
        resIdentifyBtnOk = res.getIdentifier("identify_btn_ok", "id", cachedPkg);
        resIdentifyBtnOkBgTv = res.getIdentifier("identify_btn_ok_bg_tv", "drawable", cachedPkg);

        // Logo resources
        resAppIconLight = res.getIdentifier("app_icon_light", "drawable", cachedPkg);
        resIcLauncher = res.getIdentifier("ic_launcher", "mipmap", cachedPkg);

        // Drawables
        resTvAlarmVitalBg = res.getIdentifier("tv_alarm_vital_bg", "drawable", cachedPkg);
        resTvAlarmMedBg = res.getIdentifier("tv_alarm_med_bg", "drawable", cachedPkg);
        resTvAlarmMedBadgeBg = res.getIdentifier("tv_alarm_med_badge_bg", "drawable", cachedPkg);
        resTvNoteProgressDrawable = res.getIdentifier("tv_note_progress_drawable", "drawable", cachedPkg);
        resIcIdentifyDevice = res.getIdentifier("ic_identify_device", "drawable", cachedPkg);

        // Create TvCardBuilder with cached resource IDs
        tvCardBuilder = new TvCardBuilder(this, cachedPkg, cachedDensity,
                resTvAlarmVitalBg, resTvAlarmMedBg, resTvAlarmMedBadgeBg);
    }

    /**
     * Enters the foreground at once, then handles one intent: a recognised action returns from its
     * own branch, and anything else is a new alert that is shown, put in a TV slot, or queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // FOREGROUND service — startForeground() is called at the TOP, before any
        // early returns, with a silent notification.
        startForeground(currentNotificationId, buildSilentNotification("Galtatia Alert", "routine"));

        // A null intent carries nothing to show; the service has already entered the foreground
        // above and then stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Each recognised action below returns from its own branch; only an intent with none of
        // them reaches the new-alert code.
        String action = intent.getAction();

        // Handle dismiss action from lock screen buttons
        if ("com.sytebex.plugins.galtatia.alerts.DISMISS_FROM_LOCK".equals(action)) {
            // A lock screen dismiss without an alertAction extra counts as "taken".
            String dismissAction = intent.getStringExtra("alertAction");
            if (dismissAction == null) dismissAction = "taken";

            PluginLogger.d(LOG_TAG, "Dismiss from lock screen: action=" + dismissAction);
            // Runs the phone dismiss path for the current alert, with the same Firestore write,
            // rescheduling and queue handling as a button press.
            dismiss(dismissAction);
            return START_NOT_STICKY;
        }

        // Notification tapped — re-show the overlay view if it was hidden
        if ("com.sytebex.plugins.galtatia.alerts.RESHOW_OVERLAY".equals(action)) {
            // Acts only when an alert is still showing and its view is hidden, as after screen-off
            // or while locked.
            PluginLogger.d(LOG_TAG, "Notification tapped — re-showing overlay");
            if (overlayView != null && isShowing && overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.VISIBLE);
                animateIn(overlayView);
            }
            return START_NOT_STICKY;
        }

        // Cross-device dismiss — another device handled this alert.
        // Stop audio and overlay immediately (current or queued).
        if ("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS".equals(action)) {

            // TV alerts live in slots and per-senior queues, so the phone matching below doesn't
            // apply there.
            if (cachedIsTv) {
                // TV: find matching slot and dismiss it
                String dismissScheduleId = intent.getStringExtra("scheduleId");
                String dismissAlarmId    = intent.getStringExtra("alarmId");
                PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss check — dismissScheduleId=" + dismissScheduleId + " dismissAlarmId=" + dismissAlarmId + " activeSlots=" + tvGetActiveSlotCount());
                // A live slot is tried first, then the queues, so a dismiss for a queued alert
                // takes it out before it is ever shown.
                int matchSlot = tvFindSlotIndexByScheduleOrAlarm(dismissScheduleId, dismissAlarmId);
                if (matchSlot >= 0) {
                    // The "cross-device" action makes tvDismissSlot skip its own Firestore write;
                    // the stored alarm is still resolved and the queue still advances.
                    tvDismissSlot(matchSlot, "cross-device");
                } else if (tvRemoveFromQueues(dismissScheduleId, dismissAlarmId)) {
                    PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss — removed queued alert: scheduleId=" + dismissScheduleId);
                } else if (isShowing && !tvIsAnySlotActive()) {
                    // No slot is active although isShowing is still set — clean up.
                    PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss — no active slots but isShowing=true, cleaning up");
                    // Audio is stopped and the flag cleared before stopSelf, so the next alert
                    // starts as a first alert again.
                    AudioSpooler.getInstance().stop();
                    isShowing = false;
                    stopSelf();
                } else {
                    PluginLogger.d(LOG_TAG, "TV: Cross-device dismiss — no match, ignoring (already resolved)");
                }
                return START_NOT_STICKY;
            }

            String dismissScheduleId = intent.getStringExtra("scheduleId");
            String dismissAlarmId    = intent.getStringExtra("alarmId");

            // Schedule and routine ids of the current alert, derived through Alarm; null when no
            // alert id is set.
            String currentScheduleId = currentAlarmId != null
                ? Alarm.getAlarmScheduleId(this, currentAlarmId) : null;
            String currentRoutineId = currentAlarmId != null
                ? Alarm.routineIdFromAlarmId(currentAlarmId) : null;
            // Either id is enough. The alarmId extra is compared with the routine id derived from
            // the current alarm, not with the full current alarm id.
            boolean matchesCurrent = (dismissScheduleId != null && dismissScheduleId.equals(currentScheduleId))
                || (dismissAlarmId != null && dismissAlarmId.equals(currentRoutineId));

            if (matchesCurrent) {
                // This path writes no response and leaves stored alarms as they are; it only tears
                // the overlay down and moves the queue on.
                PluginLogger.d(LOG_TAG, "Cross-device dismiss — matches current alert (queue: " + pendingAlerts.size() + ")");

                // Stop CommandSchedules listener
                stopScheduleListener();

                // Cancel auto-dismiss timer
                cancelAutoDismiss();

                // Stop audio
                AudioSpooler.getInstance().stop();

                // Finish NoteAlarmActivity if showing
                Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
                // setPackage keeps the broadcast inside this app; the lock screen activity
                // finishes if it is up.
                finishIntent.setPackage(cachedPkg);
                sendBroadcast(finishIntent);

                // Animate out overlay
                animateOutAndRemove(() -> {
                    // Cancels the notification posted under the current id once the exit animation
                    // has finished.
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(currentNotificationId);

                    // isShowing is not cleared on this path, so an alert that arrives during the 1
                    // 000 ms gap is queued behind the one polled here; showAlert sets the flag
                    // again for the next alert.
                    if (!pendingAlerts.isEmpty()) {
                        Intent nextAlert = pendingAlerts.poll();
                        int remaining = pendingAlerts.size();
                        PluginLogger.d(LOG_TAG, "Showing next queued alert after cross-device dismiss in 1000ms (remaining: " + remaining + ")");
                        autoDismissHandler.postDelayed(() -> showAlert(nextAlert), QUEUE_GAP_MS);
                    } else {
                        // With nothing queued the service ends; onDestroy clears the flag and the
                        // rest of the state.
                        stopSelf();
                    }
                });
                return START_NOT_STICKY;
            }

            // Check queued alerts
            Iterator<Intent> iter = pendingAlerts.iterator();
            // Alerts still waiting are checked next; the first one with the same schedule id or
            // routine id is dropped.
            while (iter.hasNext()) {
                Intent pending = iter.next();
                String alarmId = pending.getStringExtra("alarmId");
                // A queued intent without an alarm id can't be matched and is passed over.
                if (alarmId == null) continue;
                // Metadata from SP (may be null)
                String qScheduleId = Alarm.getAlarmScheduleId(this, alarmId);
                String qRoutineId = Alarm.routineIdFromAlarmId(alarmId);
                if ((dismissScheduleId != null && dismissScheduleId.equals(qScheduleId)) ||
                    (dismissAlarmId != null && dismissAlarmId.equals(qRoutineId))) {
                    iter.remove();
                    PluginLogger.d(LOG_TAG, "Cross-device dismiss — removed queued alert: alarmId=" + alarmId + " (remaining: " + pendingAlerts.size() + ")");
                    // One queued entry at most is removed per broadcast.
                    return START_NOT_STICKY;
                }
            }
            // No match — alert was already handled locally (ignore)
            PluginLogger.d(LOG_TAG, "Cross-device dismiss — no match for scheduleId=" + dismissScheduleId + " alarmId=" + dismissAlarmId + " in current or queue — ignoring (already resolved)");
            return START_NOT_STICKY;
        }

        // Cross-device snooze sync — checks scheduleId first, alarmId fallback.
        if ("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE".equals(action)) {

            // On TV a cross-device snooze closes the matching slot with "snoozed". Unlike the
            // dismiss action, tvDismissSlot then also writes the response and schedules a local
            // snooze alarm for routine slots. Queued alerts are not searched.
            if (cachedIsTv) {
                // TV: find matching slot and dismiss it
                String snoozeScheduleId = intent.getStringExtra("scheduleId");
                String snoozeAlarmId    = intent.getStringExtra("alarmId");
                int matchSlot = tvFindSlotIndexByScheduleOrAlarm(snoozeScheduleId, snoozeAlarmId);
                if (matchSlot >= 0) {
                    tvDismissSlot(matchSlot, "snoozed");
                }
                return START_NOT_STICKY;
            }

            // A missing extra gives 0, which is never in the future. The queued alerts are then
            // shown in turn and no overlapping alarms are shifted.
            long snoozedUntilMs  = intent.getLongExtra("snoozedUntilMs", 0);
            // scheduleId is checked against the current alert first and alarmId, against its
            // routine id, second.
            String snoozeScheduleId = intent.getStringExtra("scheduleId");
            String snoozeAlarmId    = intent.getStringExtra("alarmId");

            // Check if this matches the currently showing alert
            String currentScheduleId = currentAlarmId != null
                ? Alarm.getAlarmScheduleId(this, currentAlarmId) : null;
            String currentRoutineId = currentAlarmId != null
                ? Alarm.routineIdFromAlarmId(currentAlarmId) : null;
            boolean matchesCurrent = (snoozeScheduleId != null && snoozeScheduleId.equals(currentScheduleId))
                || (snoozeAlarmId != null && snoozeAlarmId.equals(currentRoutineId));

            // On a match the whole phone queue is moved behind the snooze end in the callback
            // below.
            if (matchesCurrent) {
                // Current alert is being snoozed: stop everything, reschedule queue.
                PluginLogger.d(LOG_TAG, "Cross-device snooze — matches current alert, rescheduling "
                    + pendingAlerts.size() + " queued alert(s) to after " + snoozedUntilMs);

                // Listener, timer and audio stop first, so nothing re-triggers the alert while it
                // animates out.
                stopScheduleListener();
                cancelAutoDismiss();
                AudioSpooler.getInstance().stop();

                Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
                finishIntent.setPackage(cachedPkg);
                sendBroadcast(finishIntent);

                // Cleared before the exit animation, unlike the dismiss path above, so an alert
                // arriving during the animation goes to showAlert instead of the queue.
                isShowing = false;
                animateOutAndRemove(() -> {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(currentNotificationId);

                    // Counts the 5-second steps used so far; it starts at 1 and is passed on to
                    // shiftOverlappingAlarms below.
                    int queuedCount;
                    // Queued alerts are rescheduled only while the snooze end is still in the
                    // future.
                    if (!pendingAlerts.isEmpty() && snoozedUntilMs > System.currentTimeMillis()) {
                        Alarm alarmManager = new Alarm(this);
                        long scheduleTime = snoozedUntilMs;
                        // Starting at 1 puts the first queued alert 5 s after the snooze end. With
                        // snooze end T and three queued alerts they go to T+5 s, T+10 s and T+15
                        // s, and queuedCount ends at 4.
                        queuedCount = 1;
                        while (!pendingAlerts.isEmpty()) {
                            Intent queued = pendingAlerts.poll();
                            String qAlarmId = queued.getStringExtra("alarmId");
                            // An entry without an alarm id is dropped without using up a step.
                            if (qAlarmId == null) continue;
                            long alarmTime = scheduleTime + (queuedCount * 5000L);
                            // Read routine metadata from RoutineStore
                            String qRoutineId = Alarm.routineIdFromAlarmId(qAlarmId);
                            RoutineStore.RoutineData qRoutine = RoutineStore.getRoutine(this, qRoutineId);
                            String qTitle = qRoutine != null ? qRoutine.title : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, qRoutineId));
                            String qSubtitle = qRoutine != null ? qRoutine.subtitle : "";
                            boolean qMuteAudio = qRoutine != null && qRoutine.muteAudio;
                            alarmManager.scheduleAlarm(qRoutineId, alarmTime, qTitle, qSubtitle, RoutineStore.getSnoozeLabel(this), 0L, qMuteAudio, "routine", "");
                            // The schedule and device links are stored again under the routine id
                            // for the rescheduled alarm.
                            String qParentId = Alarm.getAlarmScheduleId(this, qAlarmId);
                            String qDeviceId = Alarm.getAlarmDeviceId(this, qAlarmId);
                            if (qParentId != null && !qParentId.isEmpty()) {
                                alarmManager.persistScheduleMetadata(qRoutineId, qParentId, qDeviceId);
                            }
                            PluginLogger.d(LOG_TAG, "Cross-device snooze shift: " + qAlarmId
                                + " → " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                                    .format(new java.util.Date(alarmTime)));
                            queuedCount++;
                        }
                    } else if (!pendingAlerts.isEmpty()) {
                        // snoozedUntilMs is not in the future: the queued alerts are shown in
                        // turn, as after a cross-device dismiss.
                        Intent nextAlert = pendingAlerts.poll();
                        // Shows the next queued alert after the usual gap and returns, which skips
                        // the overlap shift and stopSelf below.
                        autoDismissHandler.postDelayed(() -> showAlert(nextAlert), QUEUE_GAP_MS);
                        return;
                    } else {
                        // Reached when the queue is empty.
                        pendingAlerts.clear();
                        // No queued alerts: the shift below starts counting at 1.
                        queuedCount = 1;
                    }
                    // Shift overlapping scheduled alarms past the snooze time
                    if (snoozedUntilMs > System.currentTimeMillis()) {
                        // Scheduled alarms inside the snooze window are shifted, with the snoozed
                        // routine and the count of used steps passed along.
                        Alarm alarmManager = new Alarm(this);
                        String shiftRoutineId = currentAlarmId != null
                            ? Alarm.routineIdFromAlarmId(currentAlarmId) : "";
                        int shifted = alarmManager.shiftOverlappingAlarms(shiftRoutineId, System.currentTimeMillis(), snoozedUntilMs, queuedCount);
                        if (shifted > 0) PluginLogger.d(LOG_TAG, "Cross-device snooze shift (AlarmManager): " + shifted + " alarm(s) shifted");
                    }
                    // Stops even after rescheduling; the queued alerts now exist as new alarms at
                    // their new times.
                    stopSelf();
                });
                return START_NOT_STICKY;
            }

            // Check if this matches a queued alert
            Iterator<Intent> iter = pendingAlerts.iterator();
            // No current match: the first queued alert with the same schedule or routine id is
            // removed and the rest stay queued.
            while (iter.hasNext()) {
                Intent pending = iter.next();
                String alarmId = pending.getStringExtra("alarmId");
                if (alarmId == null) continue;
                // Metadata from SP (may be null)
                String qScheduleId = Alarm.getAlarmScheduleId(this, alarmId);
                String qRoutineId = Alarm.routineIdFromAlarmId(alarmId);
                if ((snoozeScheduleId != null && snoozeScheduleId.equals(qScheduleId)) ||
                    (snoozeAlarmId != null && snoozeAlarmId.equals(qRoutineId))) {
                    iter.remove();
                    PluginLogger.d(LOG_TAG, "Cross-device snooze — removed queued alert: alarmId=" + alarmId + " (remaining: " + pendingAlerts.size() + ")");
                    return START_NOT_STICKY;
                }
            }
            PluginLogger.d(LOG_TAG, "Cross-device snooze — no match for scheduleId=" + snoozeScheduleId + " alarmId=" + snoozeAlarmId + " in current or queue — ignoring");
            return START_NOT_STICKY;
        }

        // Activity finished without action — re-show the overlay
        if ("com.sytebex.plugins.galtatia.alerts.SHOW_OVERLAY".equals(action)) {
            // Unlike the RESHOW action this runs even when the view is already visible, which
            // replays the entrance animation.
            PluginLogger.d(LOG_TAG, "Activity finished — showing overlay");
            if (overlayView != null && isShowing) {
                overlayView.setVisibility(View.VISIBLE);
                animateIn(overlayView);
            }
            return START_NOT_STICKY;
        }

        // Identify device overlay
        if ("com.sytebex.plugins.galtatia.alerts.IDENTIFY_DEVICE".equals(action)) {
            // The identify card shares overlayView with alerts, so showing it removes any alert
            // view that is up.
            PluginLogger.d(LOG_TAG, "Identify device overlay requested");
            showIdentifyOverlay(intent);
            return START_NOT_STICKY;
        }

        // Read all fields from intent extras.
        String alarmId   = intent.getStringExtra("alarmId");

        // Parse checkInRetryCount — 0 = first alert.
        try {
            // checkInRetryCount arrives as a string extra; an absent, empty or non-numeric value
            // leaves the count from an earlier alert in place.
            String retryStr = intent.getStringExtra("checkInRetryCount");
            if (retryStr != null && !retryStr.isEmpty()) {
                checkInRetryCount = Integer.parseInt(retryStr);
            }
        } catch (Exception e) {
            // Ignore parse errors — keep current value
        }

        // Off-screen deadline (appointment + medication)
        appointmentReminderLabel = intent.getStringExtra("appointmentReminderLabel");

        // Parse routineTypeCode for missed structured events
        currentRoutineTypeCode = intent.getStringExtra("routineTypeCode");

        // Every alert path below needs an alarm id, for matching, Firestore writes and
        // rescheduling.
        if (alarmId == null || alarmId.isEmpty()) {
            PluginLogger.e(LOG_TAG, "onStartCommand: missing alarmId — cannot show alert, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        // TV: multi-slot routing
        if (cachedIsTv && isShowing && alarmId != null) {
            // With something on screen the alert's senior decides where it goes: into that
            // senior's queue when one of their alerts is up, into a free slot otherwise, or into
            // the queue when all four slots are taken.
            String seniorProfileId = extractSeniorProfileId(intent);
            int matchedSlot = tvFindSlotIndexBySenior(seniorProfileId);
            if (matchedSlot >= 0) {
                // Same senior is already active — queue the alert.
                tvEnqueueAlert(intent);
                PluginLogger.d(LOG_TAG, "TV: Alert queued for senior " + seniorProfileId + " (already in slot " + matchedSlot + ")");
                return START_NOT_STICKY;
            }
            // Free slots are taken in fill order, lowest index first.
            int emptySlot = tvFindFirstEmptySlot();
            if (emptySlot >= 0) {
                PluginLogger.d(LOG_TAG, "TV: New senior alert — showing in slot " + emptySlot + ": " + seniorProfileId);
                tvShowAlertInSlot(intent, emptySlot);
                return START_NOT_STICKY;
            }
            tvEnqueueAlert(intent);
            PluginLogger.d(LOG_TAG, "TV: All slots full — alert queued for senior " + seniorProfileId);
            return START_NOT_STICKY;
        }

        // Single-alert queue path for phones
        if (!cachedIsTv && isShowing && alarmId != null) {
            // Cap queue size by dropping the oldest alerts
            Intent queueCopy = new Intent(intent);
            // Drops from the head until there is room; after the sorted inserts the head is the
            // lowest alarmId, not necessarily the oldest arrival.
            while (pendingAlerts.size() >= MAX_QUEUE_SIZE) {
                Intent dropped = pendingAlerts.pollFirst();
                PluginLogger.w(LOG_TAG, "Queue at capacity — dropped oldest: " + (dropped != null ? dropped.getStringExtra("alarmId") : "null"));
            }
            // Insert in sorted order (ascending alarmId)
            int insertAt = 0;
            // Same sorted insert as tvEnqueueAlert: the new alert lands after every entry with a
            // smaller alarmId. Queue [b, d] with new c gives [b, c, d]; a null id in the queue
            // never moves the insert point.
            for (int i = 0; i < pendingAlerts.size(); i++) {
                String existingId = pendingAlerts.get(i).getStringExtra("alarmId");
                if (existingId != null && alarmId.compareTo(existingId) > 0) {
                    insertAt = i + 1;
                }
            }
            // The queue holds a copy, so later changes to the start intent don't reach the queued
            // entry.
            pendingAlerts.add(insertAt, queueCopy);
            PluginLogger.d(LOG_TAG, "Alert queued (overlay busy): " + alarmId + " at position " + insertAt + " (queue size: " + pendingAlerts.size() + ")");
            return START_NOT_STICKY;
        }

        // Show alert immediately (TV: in slot 0)
        if (cachedIsTv) {
            // With nothing showing, a TV alert goes to slot 0; tvShowAlertInSlot clears any
            // leftover window there first.
            tvShowAlertInSlot(intent, 0);
        } else {
            showAlert(intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Reads isReadRemindersAloud, title and details of the alert about to show from its own
     * routineJson extra. Without one, or when it doesn't parse, the alert is not read aloud.
     */
    private void readRoutineJson(Intent intent) {
        // Resetting first keeps one alert's read-aloud setting or text from carrying over to the
        // next alert.
        isReadRemindersAloud = false;
        routineTitle = "";
        routineDetails = "";
        try {
            String jsonStr = intent.getStringExtra("routineJson");
            if (jsonStr != null) {
                JSONObject json = new JSONObject(jsonStr);
                // Missing keys fall back to false and empty strings.
                isReadRemindersAloud = json.optBoolean("isReadRemindersAloud", false);
                routineTitle = json.optString("title", "");
                routineDetails = json.optString("details", "");
            }
        } catch (Exception e) {
            // Ignore parse errors — use defaults
        }
    }

    /**
     * Shows an alert card in the given TV slot: builds the card, adds its window,
     * starts timers and audio, and moves focus to the card's primary button.
     */
    private void tvShowAlertInSlot(Intent intent, int slotIndex) {
        // Updates the service-wide read-aloud setting for this alert; the speech text below comes
        // from the slot's own title and subtitle.
        readRoutineJson(intent);
        SlotData data = new SlotData();
        data.slotIndex = slotIndex;
        data.alarmId = intent.getStringExtra("alarmId");
        data.alertType = intent.getStringExtra("alertType");
        // A missing alertType makes the card a routine card.
        if (data.alertType == null) {
            data.alertType = "routine";
        }
        // The slot's senior decides where later alerts for the same person go.
        data.seniorProfileId = extractSeniorProfileId(intent);
        // Defaults to 9001, the same default as showAlert and the field's initial value.
        data.notificationId = intent.getIntExtra("notificationId", 9001);
        data.caregiverName = intent.getStringExtra("caregiverName");
        data.noteText = intent.getStringExtra("noteText");
        data.title = intent.getStringExtra("title");
        data.subtitle = intent.getStringExtra("subtitle");
        data.snoozeLabel = intent.getStringExtra("snoozeLabel");
        data.caregiverTitle = intent.getStringExtra("caregiverTitle");
        data.caregiverNotes = intent.getStringExtra("caregiverNotes");
        data.caregiverPhotoUrl = intent.getStringExtra("caregiverPhotoUrl");
        // Looked up with an empty string when the intent has no alarm id; falls back to the alarm
        // id itself so the slot can still be matched and written.
        data.scheduleId = Alarm.getAlarmScheduleId(this, data.alarmId != null ? data.alarmId : "");
        if ((data.scheduleId == null || data.scheduleId.isEmpty()) && data.alarmId != null) {
            data.scheduleId = data.alarmId;
        }
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "TV: Showing alert in slot " + slotIndex + ": alarmId=" + data.alarmId + " senior="
                        + data.seniorProfileId + " type=" + data.alertType);
        // Removes any window still in this slot and frees it before the new data is stored.
        tvRemoveSlotOverlay(slotIndex);
        tvSlots[slotIndex] = data;
        // The new slot's cardView is still null here, so tvIsAnySlotActive sees only other slots:
        // the alert counts as first when no other card is live or nothing is flagged as showing.
        boolean isFirstAlert = !(tvIsAnySlotActive() && isShowing);
        if (isFirstAlert) {
            // Only a first alert updates the service-wide current fields and the foreground
            // notification; later slots leave them pointing at the first.
            currentAlarmId = data.alarmId != null ? data.alarmId : "unknown";
            currentAlertType = data.alertType;
            currentNotificationId = data.notificationId;
            currentTitle = data.title;
            currentCaregiverName = data.caregiverName;
            String notificationTitle;
            if ("note".equals(data.alertType)) {
                notificationTitle = data.caregiverName != null && !data.caregiverName.isEmpty()
                        ? data.caregiverName : "Caregiver";
            } else {
                String routineId = data.alarmId != null ? Alarm.routineIdFromAlarmId(data.alarmId) : "";
                notificationTitle = data.title != null && !data.title.isEmpty() ? data.title
                        : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
            }
            // Replaces the generic foreground notification from onStartCommand with one titled for
            // this alert.
            startForeground(data.notificationId, buildSilentNotification(notificationTitle, data.alertType));
        }

        // The card sits in its own FrameLayout so it can be aligned inside the slot window;
        // clipping is off so the card may draw past the container's bounds.
        FrameLayout container = new FrameLayout(this);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The card is inflated and filled before its window exists; the populate methods rely on
        // view lookups only.
        if ("note".equals(data.alertType)) {
            data.cardView = inflater.inflate(resOverlayNoteTv, container, false);
            tvPopulateNoteCard(data, false);
        } else {
            data.cardView = inflater.inflate(resOverlayAlarmTv, container, false);
            tvPopulateRoutineCard(data, intent, false);
        }
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Slots 0 and 1 sit at the bottom of their window, slots 2 and 3 at the top
        boolean alignBottom = slotIndex == 0 || slotIndex == 1;
        // Slots 0 and 1 are the top windows and 2 and 3 the bottom ones, so every card is pushed
        // toward the middle of the screen.
        cardParams.gravity = alignBottom ? Gravity.BOTTOM : Gravity.TOP;
        // Gap of 1 % of the screen height between the card and that edge: 10 px on a 1080 px tall
        // screen.
        int edgeMargin = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.01);
        if (alignBottom) {
            cardParams.bottomMargin = edgeMargin;
        } else {
            cardParams.topMargin = edgeMargin;
        }
        data.cardView.setLayoutParams(cardParams);
        data.cardView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(data.cardView);
        tvSlotOverlays[slotIndex] = container;
        try {
            // Readies the Firestore writer before the active-schedule write below and the later
            // response write use it.
            FirestoreWriter.getInstance().init(this);
        } catch (Exception ignored) {
            // Best effort; Firestore writes below handle their own failures
        }
        // Both timers start before the window is added; the countdown ends the slot with "timeout"
        // after 180 s and the auto-dismiss runnable does so after AUTO_DISMISS_MS.
        tvScheduleSlotAutoDismiss(data);
        tvStartSlotCountdown(data);
        WindowManager.LayoutParams windowParams = tvSlotLayoutParams(slotIndex);
        try {
            windowManager.addView(container, windowParams);
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "TV: Failed to add slot " + slotIndex + " to WindowManager", e);
            // On failure both array entries are cleared so the slot is free again, and isShowing
            // keeps its earlier value.
            tvSlots[slotIndex] = null;
            tvSlotOverlays[slotIndex] = null;
            return;
        }
        // Set only once the window is in place.
        isShowing = true;
        // Starts transparent at 85 % size and grows to full size over ANIM_IN_MS.
        container.setAlpha(0.0F);
        container.setScaleX(0.85F);
        container.setScaleY(0.85F);
        container.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setDuration(ANIM_IN_MS)
                .setInterpolator(new DecelerateInterpolator(2.0F)).start();

        // Sound starts for a first alert, or for a later one when nothing is playing, unless the
        // intent asks for mute.
        if ((isFirstAlert || !AudioSpooler.getInstance().isPlaying()) && !intent.getBooleanExtra("muteAudio", false)) {
            // Only a first alert honours the stored audio delay; later slots play at once. Note
            // alarms keep their delay under the routine id.
            long audioDelayMs = isFirstAlert
                    ? Alarm.getAlarmAudioDelay(this, "note".equals(data.alertType)
                            ? Alarm.routineIdFromAlarmId(data.alarmId) : data.alarmId != null ? data.alarmId : "")
                    : 0L;
            // Playback is tied to the static isShowing flag through the supplier.
            AudioSpooler.getInstance().play(this, data.alertType, audioDelayMs, true, () -> isShowing);
            // Speech uses the slot's title and subtitle joined by buildSpeechText, in the default
            // locale.
            if (isReadRemindersAloud) {
                String speechText = buildSpeechText(data.title, data.subtitle);
                TtsSpeaker.getInstance().speak(this, speechText, resolveLocale(null),
                        () -> PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                                "TTS unavailable \u2014 alarm sound already playing as fallback"));
            }
        }

        // Marks the schedule active for this device in Firestore; a failure is logged and the
        // alert still shows.
        String alarmDeviceId = Alarm.getAlarmDeviceId(this, data.alarmId != null ? data.alarmId : "");
        if (data.scheduleId != null && !data.scheduleId.isEmpty()) {
            try {
                FirestoreWriter.getInstance().markScheduleActive(this, data.scheduleId, alarmDeviceId);
            } catch (Exception e) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "markScheduleActive failed (non-blocking): " + e.getMessage());
            }
        }

        // Order matters: buttons get unique ids first, the routers then find them by those ids,
        // the new slot's window becomes the focusable one, and only then is focus requested.
        tvAssignUniqueButtonIds(data);
        tvCrossLinkDpadFocus();
        tvTransferWindowFocus(slotIndex);
        View primaryButton = data.cardView.findViewById(
                "note".equals(data.alertType) ? resTvNoteBtnOk : resTvAlarmBtnTaken);
        if (primaryButton != null) {
            primaryButton.requestFocus();
        }
    }

    /**
     * Gives the slot card's three buttons unique view IDs so dpad routing
     * can tell the buttons of different slots apart.
     */
    private void tvAssignUniqueButtonIds(SlotData data) {
        if (data == null || data.cardView == null) return;
        // Note cards map OK, Later and Decline onto the taken, snooze and skip roles.
        boolean isNote = "note".equals(data.alertType);
        View takenButton = data.cardView.findViewById(isNote ? resTvNoteBtnOk : resTvAlarmBtnTaken);
        View snoozeButton = data.cardView.findViewById(isNote ? resTvNoteBtnLater : resTvAlarmBtnSnooze);
        View skipButton = data.cardView.findViewById(isNote ? resTvNoteBtnDecline : resTvAlarmBtnSkip);
        // Every card is inflated from the same layout, so the buttons of different slots share
        // resource ids; generated ids keep each slot's buttons distinct for tvRouteDpad.
        if (takenButton != null) {
            data.btnTakenId = View.generateViewId();
            takenButton.setId(data.btnTakenId);
        }
        if (snoozeButton != null) {
            data.btnSnoozeId = View.generateViewId();
            snoozeButton.setId(data.btnSnoozeId);
        }
        if (skipButton != null) {
            data.btnSkipId = View.generateViewId();
            skipButton.setId(data.btnSkipId);
        }
    }

    /**
     * Attaches key routers to the buttons of every live slot after each show or dismiss;
     * setOnKeyListener replaces an earlier router on the same button.
     */
    private void tvCrossLinkDpadFocus() {
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            SlotData data = tvSlots[i];
            if (data != null && data.cardView != null) {
                tvAttachDpadRouter(tvSlots[i]);
            }
        }
    }

    /**
     * Each listener captures its slot's data and its button's role; tvRouteDpad works out the
     * target when the key arrives, from the tvSlots of that moment.
     */
    private void tvAttachDpadRouter(SlotData data) {
        View takenButton = data.cardView.findViewById(data.btnTakenId);
        View snoozeButton = data.cardView.findViewById(data.btnSnoozeId);
        View skipButton = data.cardView.findViewById(data.btnSkipId);
        if (takenButton != null) {
            takenButton.setOnKeyListener((view, keyCode, event) -> tvRouteDpad(data, "taken", keyCode, event));
        }
        if (snoozeButton != null) {
            snoozeButton.setOnKeyListener((view, keyCode, event) -> tvRouteDpad(data, "snooze", keyCode, event));
        }
        if (skipButton != null) {
            skipButton.setOnKeyListener((view, keyCode, event) -> tvRouteDpad(data, "skip", keyCode, event));
        }
    }

    /** Makes only the given slot's window focusable; all other slot windows lose focusability. */
    private void tvTransferWindowFocus(int focusedSlot) {
        // Only one slot window is focusable at a time, so dpad keys reach that slot's card.
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (tvSlots[i] != null && tvSlotOverlays[i] != null) {
                // Params are rebuilt from tvSlotLayoutParams, so each update also resets the
                // window's size and corner position.
                WindowManager.LayoutParams params = tvSlotLayoutParams(i);
                if (i != focusedSlot) {
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                try {
                    // A window removed in the meantime makes updateViewLayout throw, which is
                    // ignored.
                    windowManager.updateViewLayout(tvSlotOverlays[i], params);
                } catch (Exception ignored) {
                    // Window may already be gone
                }
            }
        }
    }

    /**
     * Moves dpad focus from a button of one slot to the matching button of a
     * neighbouring slot. Returns true if the key event was consumed.
     */
    private boolean tvRouteDpad(SlotData data, String button, int keyCode, KeyEvent event) {
        // Only key-down moves focus; key-up and other actions go to the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        SlotData target = null;
        // Slots: 0 top-right, 1 top-left, 2 bottom-right, 3 bottom-left. LEFT from the right
        // column goes to the left slot of the same row, or to the other row's left slot when that
        // one is empty; from slot 0 with slot 1 empty and slot 3 filled, focus goes to slot 3.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (data.slotIndex == 0) {
                target = tvSlots[1] != null ? tvSlots[1] : tvSlots[3];
            }
            if (data.slotIndex == 2) {
                target = tvSlots[3] != null ? tvSlots[3] : tvSlots[1];
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // RIGHT mirrors LEFT: from the left column to the right slot of the same row, else to
            // the other row's right slot.
            if (data.slotIndex == 1) {
                target = tvSlots[0] != null ? tvSlots[0] : tvSlots[2];
            }
            if (data.slotIndex == 3) {
                target = tvSlots[2] != null ? tvSlots[2] : tvSlots[0];
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && "taken".equals(button)) {
            // UP leaves a bottom-row card only from its taken button and lands on the skip button
            // of the card above, or of the other top slot when that one is empty.
            if (data.slotIndex == 2) {
                target = tvSlots[0] != null ? tvSlots[0] : tvSlots[1];
            }
            if (data.slotIndex == 3) {
                target = tvSlots[1] != null ? tvSlots[1] : tvSlots[0];
            }
            // The role is switched even when no target was found; it then has no effect because
            // target stays null.
            button = "skip";
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && "skip".equals(button)) {
            // DOWN leaves a top-row card only from its skip button and lands on the taken button
            // of the card below, or of the other bottom slot.
            if (data.slotIndex == 0) {
                target = tvSlots[2] != null ? tvSlots[2] : tvSlots[3];
            }
            if (data.slotIndex == 1) {
                target = tvSlots[3] != null ? tvSlots[3] : tvSlots[2];
            }
            button = "taken";
        }
        // A target is used only when its card is live; the chosen role picks the matching
        // generated id.
        if (target != null && target.cardView != null) {
            int targetId;
            switch (button) {
                case "snooze":
                    targetId = target.btnSnoozeId;
                    break;
                case "skip":
                    targetId = target.btnSkipId;
                    break;
                case "taken":
                    targetId = target.btnTakenId;
                    break;
                default:
                    targetId = -1;
                    break;
            }
            // The target's window is made focusable before the button asks for focus, so the
            // following keys reach that card.
            if (targetId != -1) {
                View targetView = target.cardView.findViewById(targetId);
                if (targetView != null) {
                    tvTransferWindowFocus(target.slotIndex);
                    targetView.requestFocus();
                    return true;
                }
            }
        }
        // Unhandled keys return false, so the platform's own focus search handles them inside the
        // card.
        return false;
    }

    /** Fills a caregiver note card with senior, caregiver and message data and wires its buttons. */
    private void tvPopulateNoteCard(SlotData data, boolean isRefresh) {
        if (data == null || data.cardView == null) return;
        View cardView = data.cardView;
        // Senior name and photo come from the stored profile of the slot's senior, unlike the
        // fullscreen note, which reads the global values.
        String seniorName = RoutineStore.getSeniorName(this, data.seniorProfileId);
        String seniorPhotoUrl = RoutineStore.getSeniorPhotoUrl(this, data.seniorProfileId);

        TextView seniorNameView = cardView.findViewById(resTvNoteSeniorName);
        if (seniorNameView != null) {
            // Falls back to "Senior" when no name is stored; the initial is then left unset.
            seniorNameView.setText(seniorName != null && !seniorName.isEmpty() ? seniorName : "Senior");
        }
        TextView seniorInitialView = cardView.findViewById(resTvNoteSeniorInitial);
        if (seniorInitialView != null && seniorName != null && !seniorName.isEmpty()) {
            // The initial is the first character as stored, not upper-cased.
            seniorInitialView.setText(String.valueOf(seniorName.charAt(0)));
        }
        ImageView seniorPhotoView = cardView.findViewById(resTvNoteSeniorPhoto);
        if (seniorPhotoView != null && seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            // 56 dp rounded to pixels: at density 2.0, 56 × 2 + 0.5 = 112.5 gives 112 px and a
            // corner radius of about 40 px.
            int sizePx = (int) (cachedDensity * 56.0F + 0.5F);
            float radius = sizePx * 0.36F;
            // Only the top-left corner is rounded
            OverlayPhotoLoader.loadDownsampledPhotoRounded(seniorPhotoUrl, sizePx, seniorPhotoView, seniorInitialView,
                    new float[]{radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}, autoDismissHandler, isShowingCheck);
        }

        ImageView appLogoView = cardView.findViewById(resTvNoteAppLogo);
        // The logo is set only when the light app icon exists; otherwise the layout's own image
        // stays.
        if (appLogoView != null && resAppIconLight != 0) {
            appLogoView.setImageResource(resAppIconLight);
        }

        TextView caregiverNameView = cardView.findViewById(resTvNoteCaregiverName);
        if (caregiverNameView != null) {
            // The slot card shows the caregiver's name; the caregiverTitle stored in the slot
            // isn't used here.
            caregiverNameView.setText(data.caregiverName != null && !data.caregiverName.isEmpty()
                    ? data.caregiverName : "Caregiver");
        }
        ImageView caregiverPhotoView = cardView.findViewById(resTvNoteCaregiverPhoto);
        TextView caregiverInitialView = cardView.findViewById(resTvNoteCaregiverInitial);
        // The initial view is handed to the loader with the photo view; this method doesn't set
        // the caregiver initial text itself.
        if (caregiverPhotoView != null && data.caregiverPhotoUrl != null && !data.caregiverPhotoUrl.isEmpty()) {
            OverlayPhotoLoader.loadCircularPhoto(data.caregiverPhotoUrl, caregiverPhotoView, caregiverInitialView,
                    autoDismissHandler, isShowingCheck);
        }
        TextView caregiverNotesView = cardView.findViewById(resTvNoteCaregiverNotes);
        // Caregiver notes appear only when present; otherwise the view keeps its layout
        // visibility.
        if (caregiverNotesView != null && data.caregiverNotes != null && !data.caregiverNotes.isEmpty()) {
            caregiverNotesView.setText(data.caregiverNotes);
            caregiverNotesView.setVisibility(View.VISIBLE);
        }

        TextView messageView = cardView.findViewById(resTvNoteMessage);
        if (messageView != null) {
            // A missing note text leaves the message empty.
            messageView.setText(data.noteText != null ? data.noteText : "");
        }

        View okButton = cardView.findViewById(resTvNoteBtnOk);
        View laterButton = cardView.findViewById(resTvNoteBtnLater);
        View declineButton = cardView.findViewById(resTvNoteBtnDecline);
        if (okButton != null) {
            // Later maps to "snoozed" here, while the phone and fullscreen note overlays send
            // "later"; for notes tvDismissSlot doesn't reschedule in either case.
            okButton.setOnClickListener(view -> tvDismissSlotWithDelay(data, view, "taken"));
        }
        if (laterButton != null) {
            laterButton.setOnClickListener(view -> tvDismissSlotWithDelay(data, view, "snoozed"));
        }
        if (declineButton != null) {
            declineButton.setOnClickListener(view -> tvDismissSlotWithDelay(data, view, "skipped"));
        }
        // Each button gets its own arrow, animated only while the button holds focus in a focused
        // window.
        tvSetupFocusArrows(cardView, resTvNoteBtnOk, resTvNoteArrowOk);
        tvSetupFocusArrows(cardView, resTvNoteBtnLater, resTvNoteArrowLater);
        tvSetupFocusArrows(cardView, resTvNoteBtnDecline, resTvNoteArrowDecline);
    }

    /**
     * Fills a TV routine slot card: senior, logo, title and subtitle, routine-specific content
     * from the stored routine JSON, type-aware button labels, button actions and the device
     * footer. With isDuplicate true the content scale is cut to 85 %.
     */
    private void tvPopulateRoutineCard(SlotData slot, Intent intent, boolean isDuplicate) {
        if (slot == null || slot.cardView == null) return;
        View card = slot.cardView;

        // ── Senior section ──
        String seniorName = RoutineStore.getSeniorName(this, slot.seniorProfileId);
        String seniorPhotoUrl = RoutineStore.getSeniorPhotoUrl(this, slot.seniorProfileId);
        TextView tvSeniorName = card.findViewById(resTvAlarmSeniorName);
        if (tvSeniorName != null) {
            tvSeniorName.setText(seniorName != null && !seniorName.isEmpty() ? seniorName : "Senior");
        }
        TextView tvSeniorInitial = card.findViewById(resTvAlarmSeniorInitial);
        if (tvSeniorInitial != null && seniorName != null && !seniorName.isEmpty()) {
            tvSeniorInitial.setText(String.valueOf(seniorName.charAt(0)));
        }
        ImageView ivSeniorPhoto = card.findViewById(resTvAlarmSeniorPhoto);
        if (ivSeniorPhoto != null && seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            // Same 56 dp photo as the note card, with only the top-left corner rounded.
            int photoSizePx = (int) (56 * cachedDensity + 0.5f);
            float cornerRadius = photoSizePx * 0.36f;
            float[] radii = {cornerRadius, cornerRadius, 0, 0, 0, 0, 0, 0};
            OverlayPhotoLoader.loadDownsampledPhotoRounded(
                    seniorPhotoUrl, photoSizePx, ivSeniorPhoto, tvSeniorInitial, radii,
                    autoDismissHandler, isShowingCheck);
        }

        // ── App logo ──
        ImageView ivAppLogo = card.findViewById(resTvAlarmAppLogo);

        if (ivAppLogo != null && resAppIconLight != 0) {
            ivAppLogo.setImageResource(resAppIconLight);
        }

        // ── Routine info — stored routine data fills in a missing title ──
        String routineId = slot.alarmId != null ? Alarm.routineIdFromAlarmId(slot.alarmId) : "";
        // The intent's title and subtitle win; the stored routine fills them in only when the
        // title is missing.
        String title = slot.title;
        String subtitle = slot.subtitle;

        if ((title == null || title.isEmpty()) && !routineId.isEmpty()) {
            RoutineStore.RoutineData routineData = RoutineStore.getRoutine(this, routineId);
            if (routineData != null) {
                title = routineData.title;
                // The subtitle becomes frequency label · time · type label, with the type part
                // dropped when empty. The type label comes from the slot's alert type here, not
                // from the routine type code.
                String freqDisplay = TvCardBuilder.getFrequencyLabel(routineData.frequencyType);
                String typeDisplay = TvCardBuilder.getTypeLabel(slot.alertType);
                subtitle = freqDisplay + " \u00B7 " + routineData.time
                        + (typeDisplay.isEmpty() ? "" : " \u00B7 " + typeDisplay);
            }
        }
        // Still no title: a fallback title from the routine type code.
        if (title == null || title.isEmpty()) {
            String rType = TvCardBuilder.getRoutineTypeCode(this, routineId);
            title = TvCardBuilder.getFallbackTitle(rType);
        }

        TextView tvTitle = card.findViewById(resTvAlarmTitle);
        TextView tvSubtitle = card.findViewById(resTvAlarmSubtitle);
        if (tvTitle != null) tvTitle.setText(title);
        // An empty subtitle leaves the layout's text in place.
        if (tvSubtitle != null && subtitle != null && !subtitle.isEmpty()) tvSubtitle.setText(subtitle);

        // ── Details line ──
        TextView tvDescription = card.findViewById(resTvAlarmDescription);

        // ── Routine-specific content (vitals, meds, description) ──
        LinearLayout vitalsContainer = card.findViewById(resTvAlarmVitalsContainer);
        LinearLayout medsContainer = card.findViewById(resTvAlarmMedsContainer);
        // Starting type code from the stored routine; replaced below by the routineTypeCode in the
        // JSON when it parses, and then used for the button labels.
        String routineType = TvCardBuilder.getRoutineTypeCode(this, routineId);
        String routineJson = RoutineStore.getRoutineJson(this, routineId);

        // Without stored JSON the card keeps its inflated content and text sizes, and the builder
        // keeps whatever scale it last had.
        boolean skipContentPopulation = (routineJson == null || routineJson.isEmpty());
        if (!skipContentPopulation) {
            try {
                org.json.JSONObject rj = new org.json.JSONObject(routineJson);
                // Details
                String details = rj.optString("details", "");
                // Details show only when present.
                if (!details.isEmpty() && tvDescription != null) {
                    tvDescription.setText(details);
                    tvDescription.setVisibility(View.VISIBLE);
                }

                // Vitals and meds arrays may be missing; each missing one counts as zero entries.
                org.json.JSONArray vitals = rj.optJSONArray("vitals");
                org.json.JSONArray meds = rj.optJSONArray("meds");
                int vitalsCount = vitals != null ? vitals.length() : 0;
                int medsCount = meds != null ? meds.length() : 0;

                // Vitals and meds always count at least one line each
                int contentLines = 0;
                // Rows the content will take: vitals count as one row up to three, else half
                // rounded up, so 5 vitals give 3.
                contentLines += vitalsCount <= 3 ? 1 : (vitalsCount + 1) / 2;
                // Meds: up to 3 in one row, 4 to 6 in two, more as one row of three plus one row
                // per further three; 10 meds give 1 + ceil(7 / 3) = 4.
                int medRows = medsCount <= 3 ? 1 : (medsCount <= 6 ? 2 : 1 + (int) Math.ceil((medsCount - 3) / 3.0));
                contentLines += medRows;
                if (!details.isEmpty()) contentLines += 1;

                // Full size up to 4 rows, else 4 / rows but not below 0.75. Example: 6 vitals (3)
                // + 8 meds (3) + details (1) = 7 rows, 4 / 7 ≈ 0.57, raised to 0.75.
                float baseScale = contentLines <= 4 ? 1.0f : Math.max(0.75f, 4.0f / contentLines);
                float finalScale = baseScale * (isDuplicate ? 0.85f : 1.0f); // slightly smaller for duplicates
                // Set before any card is built below, since the builder applies it to whatever it
                // creates from now on.
                tvCardBuilder.setAlarmScale(finalScale);
                // Base sizes of 26, 13 and 18 sp are scaled together; at 0.75 the title becomes
                // 19.5 sp.
                if (tvTitle != null) tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * finalScale);
                if (tvSubtitle != null) tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * finalScale);
                if (tvDescription != null) tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * finalScale);

                // Vitals — grouped card when 4+ vitals
                if (vitals != null && vitalsCount > 0 && vitalsContainer != null) {
                    // One vital inline, two or three side by side in one row, four or more as one
                    // grouped card.
                    vitalsContainer.setVisibility(View.VISIBLE);
                    if (vitalsCount == 1) {
                        // A vital without a type is built as "other".
                        String vt = vitals.getJSONObject(0).optString("type", "other");
                        vitalsContainer.addView(tvCardBuilder.createVitalInline(vt));
                    } else if (vitalsCount <= 3) {
                        LinearLayout row = tvCardBuilder.createAlarmHorizontalRow(0);
                        for (int v = 0; v < vitalsCount; v++) {
                            String vt = vitals.getJSONObject(v).optString("type", "other");
                            row.addView(tvCardBuilder.createVitalCard(vt));
                        }
                        vitalsContainer.addView(row);
                    } else {
                        vitalsContainer.addView(tvCardBuilder.createVitalsGroupedCard(vitals));
                    }
                }

                // Custom measurement
                String customMeas = rj.optString("customMeasurement", "");
                // A custom measurement goes into the vitals area after any vitals and makes the
                // area visible on its own.
                if (!customMeas.isEmpty() && vitalsContainer != null) {
                    vitalsContainer.setVisibility(View.VISIBLE);
                    vitalsContainer.addView(tvCardBuilder.createCustomMeasurementInline(customMeas));
                }

                // Meds — split into rows when 4+ meds
                if (meds != null && medsCount > 0 && medsContainer != null) {
                    // Same layout rules as the fullscreen TV overlay: one inline, up to three in a
                    // row, four to six in two rows with the first three on top, more as a row of
                    // three plus a grouped row.
                    medsContainer.setVisibility(View.VISIBLE);
                    if (medsCount == 1) {
                        org.json.JSONObject m0 = meds.getJSONObject(0);
                        // Missing name and dose become empty, the type "other" and the amount 0.
                        medsContainer.addView(tvCardBuilder.createMedInline(
                            m0.optString("name",""), m0.optString("dose",""),
                            m0.optString("type","other"), m0.optInt("amount",0)));
                    } else if (medsCount <= 3) {
                        LinearLayout row = tvCardBuilder.createAlarmHorizontalRow(0);
                        for (int m = 0; m < medsCount; m++) {
                            org.json.JSONObject mi = meds.getJSONObject(m);
                            row.addView(tvCardBuilder.createMedCard(
                                mi.optString("name",""), mi.optString("dose",""),
                                mi.optString("type","other"), mi.optInt("amount",0)));
                        }
                        medsContainer.addView(row);
                    } else if (medsCount <= 6) {
                        // 2 rows: 3 first, then the rest
                        int rowMargin = tvCardBuilder.scaledDp(8);
                        // The first row is built with the 8 dp scaled margin argument and the
                        // second with 0.
                        LinearLayout row1 = tvCardBuilder.createAlarmHorizontalRow(rowMargin);
                        for (int m = 0; m < 3; m++) {
                            org.json.JSONObject mi = meds.getJSONObject(m);
                            row1.addView(tvCardBuilder.createMedCard(
                                mi.optString("name",""), mi.optString("dose",""),
                                mi.optString("type","other"), mi.optInt("amount",0)));
                        }
                        medsContainer.addView(row1);
                        LinearLayout row2 = tvCardBuilder.createAlarmHorizontalRow(0);
                        for (int m = 3; m < medsCount; m++) {
                            org.json.JSONObject mi = meds.getJSONObject(m);
                            row2.addView(tvCardBuilder.createMedCard(
                                mi.optString("name",""), mi.optString("dose",""),
                                mi.optString("type","other"), mi.optInt("amount",0)));
                        }
                        medsContainer.addView(row2);
                    } else {
                        // First row of 3, the rest in a grouped row
                        int rowMargin = tvCardBuilder.scaledDp(8);
                        LinearLayout row1 = tvCardBuilder.createAlarmHorizontalRow(rowMargin);
                        for (int m = 0; m < 3; m++) {
                            org.json.JSONObject mi = meds.getJSONObject(m);
                            row1.addView(tvCardBuilder.createMedCard(
                                mi.optString("name",""), mi.optString("dose",""),
                                mi.optString("type","other"), mi.optInt("amount",0)));
                        }
                        medsContainer.addView(row1);
                        // The grouped row gets the whole array together with 3, the number of meds
                        // already shown in the row above.
                        medsContainer.addView(tvCardBuilder.createMedsGroupedRow(meds, 3));
                    }
                }

                // Daily Habit emoji
                String routineTypeCode = rj.optString("routineTypeCode", "scheduled-routine");
                // The JSON's own type code, defaulting to "scheduled-routine", now decides the
                // extras below and the button labels after the try.
                routineType = routineTypeCode;
                if ("daily-habit".equals(routineTypeCode)) {
                    String habitCat = rj.optString("habitCategory", "");
                    // The emoji goes in front of the subtitle already set above; an unknown
                    // category gives none.
                    String emoji = getHabitEmoji(habitCat);
                    if (!emoji.isEmpty() && tvSubtitle != null) {
                        tvSubtitle.setText(emoji + " " + tvSubtitle.getText());
                    }
                }

                // Safety Check-In — show window context and retry info
                if ("safety-check-in".equals(routineTypeCode)) {
                    // Puts the window emoji and label in front of the subtitle as emoji, label, a
                    // dash, then the earlier subtitle. An unknown window gives an empty emoji and
                    // leaves the subtitle unchanged.
                    String scWindow = rj.optString("checkInWindow", "morning");
                    String scEmoji = getCheckInWindowEmoji(scWindow);
                    String scLabel = getCheckInWindowLabel(scWindow);
                    if (!scEmoji.isEmpty() && tvSubtitle != null) {
                        tvSubtitle.setText(scEmoji + " " + scLabel + " - " + tvSubtitle.getText());
                    }

                    // Show retry attempt number
                    if (checkInRetryCount > 0) {
                        // Attempt numbers start at 1, so the service-wide retry count of 2 is
                        // attempt 3; the maximum defaults to 5.
                        int maxRetries = rj.optInt("checkInMaxRetries", 5);
                        int currentAttempt = checkInRetryCount + 1;
                        if (tvSubtitle != null) {
                            tvSubtitle.setText(tvSubtitle.getText() + " \u00B7 Attempt " + currentAttempt + " of " + maxRetries);
                        }

                        // Escalating message
                        String detailsText = rj.optString("details", "");
                        if (!detailsText.isEmpty() && tvDescription != null) {
                            String escalated;
                            // With 5 attempts: attempt 5 or later gets the last-check text,
                            // attempts 3 and 4 (ceil(5 / 2) = 3) the not-heard-from text, attempt
                            // 2 the plain details.
                            if (currentAttempt >= maxRetries) {
                                escalated = "Last check \u2014 " + detailsText;
                            } else if (currentAttempt >= Math.ceil(maxRetries / 2.0)) {
                                escalated = "We haven't heard from you. " + detailsText;
                            } else {
                                escalated = detailsText;
                            }
                            tvDescription.setText(escalated);
                            tvDescription.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Doctor Appointment — show appointment-specific info
                if ("doctor-appointment".equals(routineTypeCode)) {
                    // A label containing "Morning of" or "hr" counts as the day of the
                    // appointment; the label is the service-wide value parsed from the latest
                    // new-alert intent.
                    boolean isMorningOf = appointmentReminderLabel != null &&
                        (appointmentReminderLabel.contains("Morning of") || appointmentReminderLabel.contains("hr"));

                    // Title: show doctor name on morning-of, generic otherwise
                    if (tvTitle != null) {
                        // On the day the title becomes the doctor's name when one is stored; on
                        // other reminders with a label it becomes a generic reminder title; with
                        // no label the earlier title stays.
                        if (isMorningOf) {
                            String apptDoctor = rj.optString("appointmentDoctor", "");
                            if (!apptDoctor.isEmpty()) {
                                tvTitle.setText("\ud83d\udcc5 " + apptDoctor);
                            }
                        } else if (appointmentReminderLabel != null) {
                            tvTitle.setText("\ud83d\udcc5 Doctor Appointment Reminder");
                        }
                    }

                    // Subtitle: "Today at" on morning-of, reminder label otherwise
                    if (tvSubtitle != null) {
                        // On the day: "Today at <time>", or "Today" without a time, plus the
                        // location when stored; otherwise the reminder label itself.
                        if (isMorningOf) {
                            String time = rj.optString("appointmentTime", "");
                            String location = rj.optString("appointmentLocation", "");
                            String subtitle1 = time.isEmpty() ? "Today" : "Today at " + time;
                            if (!location.isEmpty()) subtitle1 += " \u00B7 " + location;
                            tvSubtitle.setText(subtitle1);
                        } else {
                            if (appointmentReminderLabel != null) {
                                tvSubtitle.setText(appointmentReminderLabel);
                            }
                        }
                    }

                    // Build appointment detail description
                    StringBuilder apptDesc = new StringBuilder();
                    // Description lines: doctor with specialty, date with time, location. A stored
                    // text of "null" counts as absent for specialty, time, location and notes.
                    String apptDoctor = rj.optString("appointmentDoctor", "");
                    String apptSpecialty = rj.optString("appointmentSpecialty", "");
                    String apptDate = rj.optString("appointmentDate", "");
                    String apptTime = rj.optString("appointmentTime", "");
                    String apptLocation = rj.optString("appointmentLocation", "");

                    if (!apptDoctor.isEmpty()) {
                        apptDesc.append("\ud83e\ude7a ").append(apptDoctor);
                        if (!apptSpecialty.isEmpty() && !"null".equals(apptSpecialty)) {
                            apptDesc.append(" (").append(apptSpecialty).append(")");
                        }
                        apptDesc.append("\n");
                    }
                    if (!apptDate.isEmpty()) {
                        apptDesc.append("\ud83d\udcc5 ").append(apptDate);
                        if (!apptTime.isEmpty() && !"null".equals(apptTime))
                            apptDesc.append(" at ").append(apptTime);
                        apptDesc.append("\n");
                    }
                    if (!apptLocation.isEmpty() && !"null".equals(apptLocation)) {
                        apptDesc.append("\ud83d\udccd ").append(apptLocation);
                        apptDesc.append("\n");
                    }

                    // Pre-appointment reminders
                    boolean isOneDay = appointmentReminderLabel != null && appointmentReminderLabel.contains("1 day");
                    boolean isTwoDays = appointmentReminderLabel != null && appointmentReminderLabel.contains("2 days");

                    // Preparation lines depend on how far ahead the reminder is: transport for 1
                    // day, 2 days or the day itself; fasting and test results for 1 day or the day
                    // itself.
                    if (rj.optBoolean("appointmentNeedsTransport", false) && (isOneDay || isTwoDays || isMorningOf)) {
                        apptDesc.append("\ud83d\ude97 Arrange transportation\n");
                    }
                    if (rj.optBoolean("appointmentFastingRequired", false) && (isOneDay || isMorningOf)) {
                        apptDesc.append("\ud83c\udf7d\ufe0f No eating or drinking before appointment\n");
                    }
                    if (rj.optBoolean("appointmentBringTestResults", false) && (isOneDay || isMorningOf)) {
                        apptDesc.append("\ud83d\udccb Bring your test results\n");
                    }

                    // Appointment notes (morning-of only)
                    String apptNotes = rj.optString("appointmentNotes", "");
                    // Free-text notes are added after a blank line, on the day only.
                    if (!apptNotes.isEmpty() && !"null".equals(apptNotes) && isMorningOf) {
                        apptDesc.append("\n").append(apptNotes);
                    }

                    if (apptDesc.length() > 0 && tvDescription != null) {
                        // trim drops the final newline left by the last line appended.
                        tvDescription.setText(apptDesc.toString().trim());
                        tvDescription.setVisibility(View.VISIBLE);
                    }
                }

                // Medication — show times per day
                if ("medication".equals(routineTypeCode)) {
                    // A count above 1 adds a line such as "× 3 per day" under whatever the
                    // description already holds.
                    int timesPerDay = rj.optInt("timesPerDay", 1);
                    if (timesPerDay > 1 && tvDescription != null) {
                        String existing = tvDescription.getText().toString();
                        String timesLine = "\u00D7 " + timesPerDay + " per day";
                        tvDescription.setText(existing.isEmpty() ? timesLine : existing + "\n" + timesLine);
                        tvDescription.setVisibility(View.VISIBLE);
                    }
                }

                // Health Measurement — show threshold values
                if ("health-measurement".equals(routineTypeCode)) {
                    // Threshold lines appear only when alerts are enabled. Both bounds give a safe
                    // range, one bound an alert-below or alert-above line; with low 70 and high
                    // 130 for blood sugar the line reads "Safe range: 70–130 mg/dL".
                    boolean thresholdEnabled = rj.optBoolean("alertThresholdEnabled", false);
                    if (thresholdEnabled) {
                        String mType = rj.optString("measurementType", "");
                        String unit = getThresholdUnit(mType);
                        String thresholdLine = "";
                        // NaN marks a bound that is missing or not numeric.
                        double low = rj.optDouble("alertThresholdLow", Double.NaN);
                        double high = rj.optDouble("alertThresholdHigh", Double.NaN);
                        if (!Double.isNaN(low) && !Double.isNaN(high)) {
                            thresholdLine = "Safe range: " + formatThresholdValue(low) + "\u2013" + formatThresholdValue(high) + " " + unit;
                        } else if (!Double.isNaN(low)) {
                            thresholdLine = "Alert below " + formatThresholdValue(low) + " " + unit;
                        } else if (!Double.isNaN(high)) {
                            thresholdLine = "Alert above " + formatThresholdValue(high) + " " + unit;
                        }
                        if (!thresholdLine.isEmpty() && tvDescription != null) {
                            String existing = tvDescription.getText().toString();
                            String line = "\uD83D\uDEA8 " + thresholdLine;
                            tvDescription.setText(existing.isEmpty() ? line : existing + "\n" + line);
                            tvDescription.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } catch (Exception e) {
                // Ignore parse errors
            }
        }

        // The slot's own snooze label wins; the stored label is the fallback.
        String snoozeLabel = slot.snoozeLabel;
        if (snoozeLabel == null || snoozeLabel.isEmpty()) {
            snoozeLabel = RoutineStore.getSnoozeLabel(this);
        }
        // Labels follow the JSON's type code when it parsed, else the stored type code from above.
        String[] typeLabels = getTypeAwareLabels(routineType, snoozeLabel);
        TextView tvTakenLabel = card.findViewById(resTvAlarmTakenLabel);
        TextView tvSnoozeLabel = card.findViewById(resTvAlarmSnoozeLabel);
        TextView tvSkipLabel = card.findViewById(resTvAlarmSkipLabel);
        if (tvTakenLabel != null) tvTakenLabel.setText(typeLabels[0]);
        if (tvSnoozeLabel != null) tvSnoozeLabel.setText(typeLabels[1]);
        if (tvSkipLabel != null) tvSkipLabel.setText(typeLabels[2]);

        View btnTaken = card.findViewById(resTvAlarmBtnTaken);
        View btnSnooze = card.findViewById(resTvAlarmBtnSnooze);
        View btnSkip = card.findViewById(resTvAlarmBtnSkip);
        // Each button ends the slot through the delayed path, which ignores repeated presses.
        if (btnTaken != null) btnTaken.setOnClickListener(v -> tvDismissSlotWithDelay(slot, v, "taken"));
        if (btnSnooze != null) btnSnooze.setOnClickListener(v -> tvDismissSlotWithDelay(slot, v, "snoozed"));
        if (btnSkip != null) btnSkip.setOnClickListener(v -> tvDismissSlotWithDelay(slot, v, "skipped"));

        // Directional focus arrows
        tvSetupFocusArrows(card, resTvAlarmBtnTaken, resTvAlarmArrowTaken);
        tvSetupFocusArrows(card, resTvAlarmBtnSnooze, resTvAlarmArrowSnooze);
        tvSetupFocusArrows(card, resTvAlarmBtnSkip, resTvAlarmArrowSkip);

        // Device footer for this slot
        tvPopulateSlotDeviceFooter(slot, routineId);
    }

    /** Populate the device priority footer on a slot's card.
     *  The schedule is read from the slot's own scheduleId. */
    private void tvPopulateSlotDeviceFooter(SlotData slot, String routineId) {
        if (slot == null || slot.cardView == null) return;
        String scheduleId = slot.scheduleId;
        // The footer reads the slot's schedule document; a slot without a schedule id gets no
        // footer.
        if (scheduleId == null || scheduleId.isEmpty()) return;
        // Delay footer content population
        autoDismissHandler.postDelayed(() -> {
            // Runs 3 s after the card is filled and gives up when the slot has been dismissed
            // since.
            if (slot.cardView == null || slot.isDismissing) return;
            try {
                com.google.firebase.firestore.FirebaseFirestore firestore =
                        com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getFirestore(this);
                // A single read of the schedule document, not a listener.
                firestore.collection("routineSchedules").document(scheduleId)
                    .get()
                    .addOnSuccessListener(scheduleDoc -> {
                        // The document may arrive after the slot closed; a null cardView ends the
                        // callback.
                        if (scheduleDoc == null || !scheduleDoc.exists() || slot.cardView == null) return;
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> deviceDetails = (Map<String, Object>) scheduleDoc.get("deviceDetails");
                            if (deviceDetails == null || deviceDetails.isEmpty()) return;
                            // Now is taken when the document arrives, so devices are split into
                            // past and future at that moment.
                            long nowMs = System.currentTimeMillis();
                            List<long[]> deviceTimes = new java.util.ArrayList<>();
                            List<String[]> deviceInfo = new java.util.ArrayList<>();
                            for (Map.Entry<String, Object> entry : deviceDetails.entrySet()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> dev = (Map<String, Object>) entry.getValue();
                                // Missing fields default to "Device", "Primary" and "web".
                                String devName = dev.get("deviceName") != null ? dev.get("deviceName").toString() : "Device";
                                String devPriority = dev.get("devicePriority") != null ? dev.get("devicePriority").toString() : "Primary";
                                String devType = dev.get("deviceType") != null ? dev.get("deviceType").toString() : "web";
                                long alarmTimeMs = 0;
                                // setSystemAlarm may be a Timestamp or a map with "_seconds";
                                // either becomes epoch milliseconds, anything else stays 0.
                                Object alarmObj = dev.get("setSystemAlarm");
                                if (alarmObj instanceof com.google.firebase.Timestamp) {
                                    alarmTimeMs = ((com.google.firebase.Timestamp) alarmObj).toDate().getTime();
                                } else if (alarmObj instanceof Map) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> m = (Map<String, Object>) alarmObj;
                                    long seconds = m.get("_seconds") != null ? ((Number) m.get("_seconds")).longValue() : 0;
                                    alarmTimeMs = seconds * 1000L;
                                }
                                // Devices without a positive alarm time are left out of the
                                // footer.
                                if (alarmTimeMs > 0) {
                                    deviceTimes.add(new long[]{alarmTimeMs});
                                    deviceInfo.add(new String[]{devName, devPriority, devType});
                                }
                            }
                            // Sort by time
                            Integer[] indices = new Integer[deviceTimes.size()];
                            // Sorts positions rather than the lists, so times and device info stay
                            // paired through the shared index.
                            for (int i = 0; i < indices.length; i++) indices[i] = i;
                            java.util.Arrays.sort(indices, (a, b) ->
                                    Long.compare(deviceTimes.get(a)[0], deviceTimes.get(b)[0]));
                            // Pick the current (latest past) and next (first future) device
                            String curName = null, curPriority = null, curType = null;
                            long nextTime = Long.MAX_VALUE;
                            String nextName = null, nextPriority = null, nextType = null;
                            // Walking in time order, each past device overwrites the current one,
                            // so the latest past device ends up current, and the first future
                            // device becomes next. A at now−60 s, B at now−10 s, C at now+30 s and
                            // D at now+90 s give current B and next C.
                            for (int i = 0; i < indices.length; i++) {
                                long[] time = deviceTimes.get(indices[i]);
                                String[] info = deviceInfo.get(indices[i]);
                                if (time[0] <= nowMs) {
                                    curName = info[0]; curPriority = info[1]; curType = info[2];
                                } else if (nextName == null) {
                                    nextName = info[0]; nextPriority = info[1]; nextType = info[2];
                                    nextTime = time[0];
                                }
                            }
                            // When every device is still in the future, the earliest is shown as
                            // current; it can then also be the next device.
                            if (curName == null && deviceTimes.size() > 0) {
                                String[] firstInfo = deviceInfo.get(indices[0]);
                                curName = firstInfo[0]; curPriority = firstInfo[1]; curType = firstInfo[2];
                            }
                            // Capture final variables for lambda
                            final String fCurName = curName, fCurPriority = curPriority, fCurType = curType;
                            final String fNextName = nextName, fNextPriority = nextPriority, fNextType = nextType;
                            final long fNextTime = nextTime;
                            // Update TV card views on main thread
                            autoDismissHandler.post(() -> {
                                // Checked again on the main thread, since the slot can close
                                // between the read and this post.
                                if (slot.cardView == null) return;
                                View card = slot.cardView;
                                if (fCurName != null) {
                                    LinearLayout row = card.findViewById(resTvAlarmDeviceCurrent);
                                    ImageView icon = card.findViewById(resTvAlarmDeviceCurrentIcon);
                                    TextView nameText = card.findViewById(resTvAlarmDeviceCurrentName);
                                    TextView priText = card.findViewById(resTvAlarmDeviceCurrentPriority);
                                    if (row != null) row.setVisibility(View.VISIBLE);
                                    if (icon != null) icon.setImageResource(tvCardBuilder.getDeviceTypeIconRes(fCurType));
                                    if (nameText != null) nameText.setText(fCurName);
                                    if (priText != null && fCurPriority != null && !fCurPriority.isEmpty()) {
                                        // Capitalises the first letter: "secondary" becomes
                                        // "(Secondary)".
                                        priText.setText("(" + fCurPriority.substring(0,1).toUpperCase() + fCurPriority.substring(1) + ")");
                                    }
                                }
                                // Long.MAX_VALUE is the no-next-device marker set above.
                                if (fNextName != null && fNextTime < Long.MAX_VALUE) {
                                    LinearLayout row = card.findViewById(resTvAlarmDeviceNext);
                                    ImageView icon = card.findViewById(resTvAlarmDeviceNextIcon);
                                    TextView nameText = card.findViewById(resTvAlarmDeviceNextName);
                                    TextView priText = card.findViewById(resTvAlarmDeviceNextPriority);
                                    TextView countdown = card.findViewById(resTvAlarmDeviceNextCountdown);
                                    ProgressBar thinProgress = card.findViewById(resTvAlarmDeviceProgress);
                                    if (row != null) row.setVisibility(View.VISIBLE);
                                    if (icon != null) icon.setImageResource(tvCardBuilder.getDeviceTypeIconRes(fNextType));
                                    if (nameText != null) nameText.setText(fNextName);
                                    if (priText != null && fNextPriority != null && !fNextPriority.isEmpty()) {
                                        priText.setText("(" + fNextPriority.substring(0,1).toUpperCase() + fNextPriority.substring(1) + ")");
                                    }
                                    // Live countdown for next device
                                    long remaining = fNextTime - System.currentTimeMillis();
                                    // The countdown and bar start only when the next device is
                                    // still ahead; the bar's maximum is the remaining whole
                                    // seconds, e.g. 30 for 30 500 ms.
                                    if (remaining > 0 && countdown != null) {
                                        if (thinProgress != null) {
                                            thinProgress.setVisibility(View.VISIBLE);
                                            int totalSec = (int) (remaining / 1000);
                                            thinProgress.setMax(totalSec);
                                            thinProgress.setProgress(totalSec);
                                        }
                                        // An earlier footer timer of this slot is cancelled before
                                        // the new one replaces it.
                                        if (slot.deviceCountdown != null) {
                                            slot.deviceCountdown.cancel();
                                        }
                                        // Ticks once a second and stops itself once the slot's
                                        // card is gone.
                                        slot.deviceCountdown = new android.os.CountDownTimer(remaining, 1000) {
                                            @Override public void onTick(long tickMs) {
                                                if (slot.cardView == null) { cancel(); return; }
                                                int tickSec = (int) (tickMs / 1000);
                                                countdown.setText("rings in " + tickSec + "s");
                                                if (thinProgress != null) thinProgress.setProgress(tickSec);
                                            }
                                            @Override public void onFinish() {
                                                if (slot.cardView == null) return;
                                                countdown.setText("ringing now");
                                                if (thinProgress != null) thinProgress.setProgress(0);
                                            }
                                        };
                                        slot.deviceCountdown.start();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                                    "TV: Device footer parse error: " + e.getMessage());
                        }
                    });
            } catch (Exception e) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "TV: Device footer fetch error: " + e.getMessage());
            }
        }, 3000);
    }

    /**
     * Set up focus arrow ImageView animation for a button on a TV card.
     */
    private void tvSetupFocusArrows(View card, int buttonId, int arrowId) {
        if (card == null) return;
        View btn = card.findViewById(buttonId);
        ImageView arrow = card.findViewById(arrowId);
        // Cards lacking either view get no arrow.
        if (btn == null || arrow == null) return;

        // Both view focus and window focus changes update the arrow, because tvTransferWindowFocus
        // can take focus from a whole slot window while the button stays focused inside it.
        btn.setOnFocusChangeListener((focusedView, hasFocus) ->
            updateArrowVisibility(btn, arrow));
        btn.getViewTreeObserver().addOnWindowFocusChangeListener(hasWindowFocus ->
            updateArrowVisibility(btn, arrow));
    }

    /** Show and animate the arrow while its button holds focus; hide and reset it otherwise. */
    private void updateArrowVisibility(View btn, ImageView arrow) {
        // A detached arrow is left alone, which also ends the animation chain below.
        if (!arrow.isAttachedToWindow() || btn == null) return;
        // The arrow shows only while the button is focused and its window has focus.
        if (btn.isFocused() && btn.hasWindowFocus()) {
            arrow.setVisibility(View.VISIBLE);
            // Starts a loop between 0 and −8 px, 800 ms per leg.
            arrow.animate()
                .translationX(-8f)
                .setDuration(800)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Each step moves the arrow to the other end and re-arms itself through
                        // withEndAction(this); it stops only once the arrow is hidden or detached.
                        if (arrow.isAttachedToWindow() && arrow.getVisibility() == View.VISIBLE) {
                            arrow.animate()
                                .translationX(arrow.getTranslationX() < 0f ? 0f : -8f)
                                .setDuration(800)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .withEndAction(this)
                                .start();
                        }
                    }
                })
                .start();
        } else {
            // Cancelling stops the chain, and the reset puts the arrow back at rest.
            arrow.animate().cancel();
            arrow.setVisibility(View.INVISIBLE);
            arrow.setTranslationX(0f);
        }
    }

    /** Schedule auto-dismiss after 3 minutes for a slot. */
    private void tvScheduleSlotAutoDismiss(SlotData slot) {
        // Calls tvDismissSlot directly, without the isDismissing guard; a slot that was already
        // dismissed has a null cardView, so the second call returns early.
        slot.autoDismissRunnable = () -> {
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "TV: Auto-dismiss for slot alarmId=" + slot.alarmId);
            tvDismissSlot(slot.slotIndex, "timeout");
        };
        autoDismissHandler.postDelayed(slot.autoDismissRunnable, AUTO_DISMISS_MS); // 3 minutes
    }

    /** Start the 3-minute SKIPPED countdown on a slot.
     *  Ticks the countdown text and progress bar, auto-calls tvDismissSlotWithDelay when finished. */
    private void tvStartSlotCountdown(SlotData slot) {
        if (slot == null || slot.cardView == null) return;

        // Select IDs based on alert type (alarm vs note have different layouts)
        boolean isNote = "note".equals(slot.alertType);
        // Note and alarm cards keep the countdown views under different ids.
        int cdTextId = isNote ? resTvNoteCountdownText : resTvAlarmCountdownText;
        int progId = isNote ? resTvNoteProgress : resTvAlarmProgress;

        TextView countdownText = slot.cardView.findViewById(cdTextId);
        ProgressBar progress = slot.cardView.findViewById(progId);
        // The bar counts whole seconds, from 180 down.
        if (progress != null) {
            progress.setMax(TV_ALARM_COUNTDOWN_SECS);
            progress.setProgress(TV_ALARM_COUNTDOWN_SECS);
        }

        // 180 000 ms with one tick per second; each tick shows the whole seconds left on the text
        // and the bar.
        slot.countdownTimer = new CountDownTimer(1000L * TV_ALARM_COUNTDOWN_SECS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                // Update countdown text — same format for both alarm and note
                if (countdownText != null) {
                    countdownText.setText("SKIPPED in " + seconds + " seconds");
                }
                // Sync progress bar with remaining seconds
                if (progress != null) {
                    progress.setProgress(seconds);
                }
            }

            @Override
            public void onFinish() {
                // Auto-call dismiss when countdown reaches zero
                if (!slot.isDismissing) {
                    // The finish goes through the delayed path, so the slot is marked dismissing
                    // and ends with "timeout".
                    tvDismissSlotWithDelay(slot, null, "timeout");
                }
            }
        }.start();
    }

    /** Delay-enabled dismiss for 3-minute timeout and Skip button.
     *  Sets slot.isDismissing, shows pressed state, then calls tvDismissSlot after 200ms. */
    private void tvDismissSlotWithDelay(SlotData slot, View pressedView, String action) {
        // The first call per slot wins; later presses or a countdown finish are ignored.
        if (slot == null || slot.isDismissing) return;
        slot.isDismissing = true;
        if (pressedView != null) {
            // pressedView is null when the countdown finishes.
            pressedView.setPressed(true);
        }
        // The slot index is read when the delay ends, and tvDismissSlot finds the slot by that
        // index.
        autoDismissHandler.postDelayed(() ->
            tvDismissSlot(slot.slotIndex, action), TV_DISMISS_DELAY_MS);
    }

    /** Cleanup all timer/listener resources attached to a slot. */
    private void tvCleanupSlotResources(SlotData slot) {
        if (slot == null) return;
        // Each resource is released and its field set to null, so calling this twice does nothing
        // more.
        if (slot.scheduleListener != null) {
            try { slot.scheduleListener.remove(); } catch (Exception ignored) {}
            slot.scheduleListener = null;
        }
        if (slot.autoDismissRunnable != null) {
            autoDismissHandler.removeCallbacks(slot.autoDismissRunnable);
            slot.autoDismissRunnable = null;
        }
        if (slot.countdownTimer != null) {
            slot.countdownTimer.cancel();
            slot.countdownTimer = null;
        }
        if (slot.deviceCountdown != null) {
            slot.deviceCountdown.cancel();
            slot.deviceCountdown = null;
        }
    }

    /** Dismiss a single slot: write Firestore, reschedule or resolve the alarm, remove overlay, then post-dismiss handling. */
    private void tvDismissSlot(int slotIndex, String action) {
        SlotData slot = tvSlots[slotIndex];
        // A null cardView means the slot is already being dismissed, which turns repeated calls
        // from timers and buttons into no-ops.
        if (slot == null || slot.cardView == null) return;

        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "TV: Dismiss slot " + slotIndex + ": alarmId=" + slot.alarmId + " action=" + action
                + " activeSlots=" + tvGetActiveSlotCount());

        // 1. Clean up resources
        tvCleanupSlotResources(slot);

        // 2. Best-effort Firestore write (non-blocking)
        if (slot.alarmId != null && !"cross-device".equals(action)) {
            // The response goes out for every action except "cross-device"; the slot's schedule id
            // is preferred, with the stored one as fallback.
            String routineId = Alarm.routineIdFromAlarmId(slot.alarmId);
            String scheduleIdForWrite = slot.scheduleId;
            if (scheduleIdForWrite == null || scheduleIdForWrite.isEmpty()) {
                scheduleIdForWrite = Alarm.getAlarmScheduleId(this, slot.alarmId);
            }
            try {
                com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getInstance()
                        .writeUserResponse(this, scheduleIdForWrite, routineId, action, slot.alarmId);
            } catch (Exception e) {
                PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "TV: Firestore write failed (non-blocking)", e);
            }
        }

        // 3. Self-chain for next snooze, or resolve the alarm
        if (slot.alarmId != null && !"note".equals(slot.alertType)) {
            try {
                // Routine slots either get a snooze alarm or have their resolved alarm removed;
                // notes take the branch below.
                Alarm alarm = new Alarm(this);
                if ("snoozed".equals(action)) {
                    // The snooze ends at now plus the stored snooze duration as parsed by
                    // NextTimeComputer.
                    String snoozeDurationStr = RoutineStore.getSnoozeDuration(this);
                    long snoozeDurationMs = NextTimeComputer.parseDurationMs(snoozeDurationStr);
                    long nextAlarmTime = System.currentTimeMillis() + snoozeDurationMs;
                    String routineId = Alarm.routineIdFromAlarmId(slot.alarmId);
                    RoutineStore.RoutineData routine = RoutineStore.getRoutine(this, routineId);
                    String title = routine != null ? routine.title
                            : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
                    String subtitle = routine != null ? routine.subtitle : "";
                    String snoozeLabel = RoutineStore.getSnoozeLabel(this);
                    boolean muteAudio = routine != null && routine.muteAudio;
                    // Scheduled under the routine id with stored title, subtitle and mute, or a
                    // fallback title.
                    alarm.scheduleAlarm(routineId, nextAlarmTime, title, subtitle,
                            snoozeLabel, 0L, muteAudio, "routine", "");
                    String scheduleId = slot.scheduleId != null ? slot.scheduleId
                            : Alarm.getAlarmScheduleId(this, slot.alarmId);
                    String deviceId = Alarm.getAlarmDeviceId(this, slot.alarmId);
                    if (scheduleId != null && !scheduleId.isEmpty()) {
                        // On TV the schedule link is stored together with the slot's senior, a
                        // fourth argument the phone paths don't pass.
                        alarm.persistScheduleMetadata(routineId, scheduleId, deviceId, slot.seniorProfileId);
                    }
                } else {
                    // Any other action, "timeout" and "cross-device" included, removes the
                    // resolved alarm entry.
                    alarm.removeResolvedAlarm(slot.alarmId);
                }
            } catch (Exception e) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "TV: Self-chain failed: " + e.getMessage());
            }
        } else if (slot.alarmId != null) {
            try {
                // Notes are never rescheduled, only removed, and failures here are ignored. A
                // note alarm is stored under its id without the "note-alarm::" prefix.
                new Alarm(this).removeResolvedAlarm(Alarm.routineIdFromAlarmId(slot.alarmId));
            } catch (Exception ignored) {}
        }

        // 4. Check senior-aware queue (same-senior first, cross-senior fallback)
        String seniorForDismiss = slot.seniorProfileId;
        // Read before the slot is released, while the senior's queue state is still as it was.
        boolean hadSameSeniorMore = tvHasQueuedAlertsForSenior(seniorForDismiss);

        // 5. Find next queued senior, excluding seniors shown in other slots and this one
        java.util.List<String> excludes = new java.util.ArrayList<>();
        // Seniors in other live slots are excluded, and so is this slot's senior, who is handled
        // first in tvHandlePostDismiss.
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (i != slotIndex && tvSlots[i] != null && tvSlots[i].cardView != null)
                excludes.add(tvSlots[i].seniorProfileId);
        }
        excludes.add(seniorForDismiss);
        // The next senior is chosen now but polled only after the exit fade.
        String nextSenior = tvFindNextQueuedSenior(excludes.toArray(new String[0]));

        // 6. Null out this slot
        slot.cardView = null;  // Release reference immediately

        // 7. Capture and dismiss overlay with fade+scale-down animation
        View slotOverlay = tvSlotOverlays[slotIndex];
        // Fades and shrinks the window over ANIM_OUT_MS, then frees the slot and picks what comes
        // next; a detached window skips the fade.
        if (slotOverlay != null && slotOverlay.isAttachedToWindow()) {
            slotOverlay.animate()
                .alpha(0f)
                .scaleX(0.85f)
                .scaleY(0.85f)
                .setDuration(ANIM_OUT_MS)
                .setInterpolator(new android.view.animation.AccelerateInterpolator(2.0f))
                .withEndAction(() -> {
                    tvRemoveSlotOverlay(slotIndex);
                    tvHandlePostDismiss(slotIndex, seniorForDismiss, hadSameSeniorMore, nextSenior);
                })
                .start();
        } else {
            tvRemoveSlotOverlay(slotIndex);
            tvHandlePostDismiss(slotIndex, seniorForDismiss, hadSameSeniorMore, nextSenior);
        }
    }

    /** Check if a senior has queued alerts (for dismiss logic). */
    private boolean tvHasQueuedAlertsForSenior(String seniorId) {
        synchronized (tvQueueLock) {
            LinkedList<Intent> queue = seniorQueues.get(seniorId);
            return queue != null && !queue.isEmpty();
        }
    }

    /** Post-dismiss cleanup: transfer focus, auto-open next slot with 1000ms delay, stop service. */
    private void tvHandlePostDismiss(int slotIndex, String seniorForDismiss,
                                     boolean hadSameSeniorMore, String nextSenior) {
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "TV: PostDismiss \u2014 slot=" + slotIndex
                + " senior=" + seniorForDismiss
                + " sameSeniorMore=" + hadSameSeniorMore
                + " nextSenior=" + nextSenior
                + " activeSlots=" + tvGetActiveSlotCount());

        // Priority 1: same-senior more alerts — auto-open with 1000ms delay
        if (hadSameSeniorMore) {
            // The same senior's next alert is polled now and shown in the freed slot after
            // QUEUE_GAP_MS; if another alert took the slot meanwhile, it goes back into the queue.
            Intent next = tvPollNextAlert(seniorForDismiss);
            if (next != null) {
                autoDismissHandler.postDelayed(() -> {
                    if (tvSlots[slotIndex] == null) {
                        tvShowAlertInSlot(next, slotIndex); // reuse same slot
                    } else {
                        tvEnqueueAlert(next);
                    }
                }, QUEUE_GAP_MS); // 1000ms pause before the next alert
                // Returns before tvUpdateIsShowing, so isShowing stays set through the gap and a
                // new arrival during it goes through the TV routing in onStartCommand rather than
                // straight to slot 0.
                tvCrossLinkDpadFocus();
                return;
            }
        }

        // Priority 2: cross-senior next — auto-open with 1000ms delay
        if (nextSenior != null) {
            // Next, another senior's alert fills the slot, chosen in arrival order from seniors
            // not on screen.
            Intent next = tvPollNextAlert(nextSenior);
            if (next != null) {
                autoDismissHandler.postDelayed(() -> {
                    if (tvSlots[slotIndex] == null) {
                        tvShowAlertInSlot(next, slotIndex); // reuse same slot
                    } else {
                        tvEnqueueAlert(next);
                    }
                }, QUEUE_GAP_MS);
                tvCrossLinkDpadFocus();
                return;
            }
        }

        // No more alerts — cross-link focus and transfer to another slot or stop service
        tvCrossLinkDpadFocus();
        // No refill is coming, so the flag now follows the live slots.
        tvUpdateIsShowing();

        if (isShowing) {
            // Other slots still active — transfer focus to first found
            for (int i = 0; i < TV_SLOT_COUNT; i++) {
                // Focus goes to the first remaining slot in index order, and its primary button is
                // asked for focus when nothing in the card holds it.
                if (tvSlots[i] != null && tvSlotOverlays[i] != null) {
                    tvTransferWindowFocus(i);
                    if (tvSlots[i].cardView.findFocus() == null) {
                        boolean isNote = "note".equals(tvSlots[i].alertType);
                        int fallbackId = isNote ? resTvNoteBtnOk : resTvAlarmBtnTaken;
                        View fallback = tvSlots[i].cardView.findViewById(fallbackId);
                        if (fallback != null) {
                            fallback.requestFocus();
                        }
                    }
                    return;
                }
            }
        } else {
            // No active slots, no queued alerts — stop service
            AudioSpooler.getInstance().stop();
            // Nothing showing and nothing polled: audio stops and the service ends, and onDestroy
            // clears both kinds of queue.
            stopSelf();
        }
    }

    /**
     * Shows one alert through overlayView: copies the intent into the current fields, swaps the
     * foreground notification, builds the overlay (showNoteOverlay and showRoutineOverlay pick the
     * TV layout when cachedIsTv is set), marks the schedule active, starts a background
     * alertability check, audio and the auto-dismiss timer.
     */
    private void showAlert(Intent intent) {
        // Reread per alert, so queued alerts use their own read-aloud settings.
        readRoutineJson(intent);
        String alarmId = intent.getStringExtra("alarmId");
        String alertType = intent.getStringExtra("alertType");
        int notificationId = intent.getIntExtra("notificationId", 9001);
        // All current fields are replaced together, so the later steps and the screen-off handoff
        // describe this alert.
        this.currentNotificationId = notificationId;
        this.currentAlarmId = alarmId != null ? alarmId : "unknown";
        this.currentAlertType = alertType != null ? alertType : "routine";
        this.currentCaregiverName = intent.getStringExtra("caregiverName");
        this.currentNoteText = intent.getStringExtra("noteText");
        this.currentTitle = intent.getStringExtra("title");
        this.currentSubtitle = intent.getStringExtra("subtitle");
        this.currentSnoozeLabel = intent.getStringExtra("snoozeLabel");
        this.currentCaregiverTitle = intent.getStringExtra("caregiverTitle");
        this.currentCaregiverNotes = intent.getStringExtra("caregiverNotes");
        this.currentCaregiverPhotoUrl = intent.getStringExtra("caregiverPhotoUrl");

        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Alert overlay showing: alarmId=" + this.currentAlarmId
            + " type=" + this.currentAlertType + " notificationId=" + notificationId
            + " (queued: " + pendingAlerts.size() + ")");

        // Any earlier overlay view is detached first and its running animation cancelled.
        removeOverlayView();

        AudioSpooler.getInstance().stop();
        // Stops sound from an earlier alert and cancels a delayed start pending in the alarm
        // receiver before this alert's own playback begins.
        GaltatiaAlarmReceiver.cancelPendingAudioDelay();

        // Notification title: caregiver name for notes, else the alert title or a fallback from
        // the routine type.
        String notifTitle;
        if ("note".equals(this.currentAlertType)) {
            notifTitle = (this.currentCaregiverName != null && !this.currentCaregiverName.isEmpty())
                ? this.currentCaregiverName : "Caregiver";
        } else {
            String notifRoutineId = this.currentAlarmId != null ? Alarm.routineIdFromAlarmId(this.currentAlarmId) : "";
            notifTitle = (this.currentTitle != null && !this.currentTitle.isEmpty())
                ? this.currentTitle : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, notifRoutineId));
        }
        Notification notification = buildSilentNotification(notifTitle, this.currentAlertType);
        // Posting under the alert's id lets the dismiss paths cancel it by currentNotificationId.
        startForeground(notificationId, notification);

        if ("note".equals(this.currentAlertType)) {
            showNoteOverlay(intent);
        } else {
            showRoutineOverlay(intent);
        }

        // Set after the view is added; animateIn's layout callback runs later on the main thread
        // and sees it set.
        isShowing = true;

        String aId = alarmId != null ? alarmId : "";
        String scheduleId = Alarm.getAlarmScheduleId(this, aId);
        String deviceId = Alarm.getAlarmDeviceId(this, aId);
        // Firestore bookkeeping is skipped when the alarm has no stored schedule.
        if (scheduleId != null && !scheduleId.isEmpty()) {
            try {
                FirestoreWriter writer = FirestoreWriter.getInstance();
                writer.init(this);
                writer.markScheduleActive(this, scheduleId, deviceId);
            } catch (Exception e) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "markScheduleActive failed (non-blocking): " + e.getMessage());
            }
        }

        String scheduleIdForChecker = Alarm.getAlarmScheduleId(this, aId);
        if (scheduleIdForChecker != null && !scheduleIdForChecker.isEmpty()) {
            // The alertability check runs off the main thread; when the schedule is no longer
            // alertable, a cross-device dismiss intent is sent to this service from the main
            // thread, so the usual teardown path runs.
            new Thread(() -> {
                boolean alertable = ScheduleChecker.isScheduleAlertable(
                    AlertOverlayService.this, scheduleIdForChecker);
                if (!alertable && isShowing) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Async pre-check: schedule not alertable — dismissing: " + scheduleIdForChecker);
                    autoDismissHandler.post(() -> {
                        // Checked again on the main thread, since the alert may have been
                        // dismissed while the check ran.
                        if (isShowing) {
                            Intent dismissIntent = new Intent(AlertOverlayService.this, AlertOverlayService.class);
                            dismissIntent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
                            dismissIntent.putExtra("scheduleId", scheduleIdForChecker);
                            dismissIntent.putExtra("alarmId", alarmId);
                            startService(dismissIntent);
                        }
                    });
                }
            }).start();
        }

        boolean isMuted = intent.getBooleanExtra("muteAudio", false);
        if (!isMuted) {
            // Note alarms keep their audio delay under the routine id, routine alarms under the
            // full alarm id.
            long audioDelayMs = Alarm.getAlarmAudioDelay(this,
                    "note".equals(currentAlertType) ? Alarm.routineIdFromAlarmId(aId) : aId);
            AudioSpooler.getInstance().play(this, this.currentAlertType, audioDelayMs, true, () -> isShowing);

            if (isReadRemindersAloud) {
                // Speaks the routine JSON's title and details, not the intent's title.
                String ttsText = buildSpeechText(routineTitle, routineDetails);
                TtsSpeaker.getInstance().speak(this, ttsText, resolveLocale(null),
                    () -> PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "TTS unavailable — alarm sound already playing as fallback"));
            }
        } else {
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Audio muted (soundNotifications disabled for this device)");
        }

        // Starts the timer that leads to handleAutoRetryOrTimeout when the user doesn't respond.
        scheduleAutoDismiss();
    }

    /**
     * Watches the current phone alert's schedule document and ends the alert when another device
     * or the backend resolves it.
     */
    private void startScheduleListener(String scheduleId) {
        // Replaces any earlier listener; an empty id leaves none registered.
        stopScheduleListener();
        if (scheduleId == null || scheduleId.isEmpty()) return;

        try {
            scheduleSnapshotListener = FirestoreWriter.getFirestore(this).collection("routineSchedules")
                .document(scheduleId)
                .addSnapshotListener((snapshot, error) -> {
                    // Listener errors are logged and leave the alert showing.
                    if (error != null) {
                        PluginLogger.w("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener error: " + error.getMessage());
                        return;
                    }
                    if (snapshot == null || !snapshot.exists()) return;
                    String status = snapshot.getString("status");
                    String userAction = snapshot.getString("userAction");
                    // A status outside upcoming, active and snoozed, or a userAction other than
                    // "none", means the schedule was handled; a null status or action counts as
                    // unchanged.
                    boolean statusChanged = status != null && !ALERTABLE_STATUSES.contains(status);
                    boolean actionTaken = userAction != null && !"none".equals(userAction);
                    if (statusChanged || actionTaken) {
                        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener: auto-dismiss — status=" + status + " userAction=" + userAction);
                        // Stopped before the dismiss is posted, so later snapshots don't send it
                        // again.
                        stopScheduleListener();
                        autoDismissHandler.post(() -> {
                            // Reuses the cross-device dismiss action; currentAlarmId is read when
                            // the post runs.
                            Intent dismissIntent = new Intent(AlertOverlayService.this, AlertOverlayService.class);
                            dismissIntent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
                            dismissIntent.putExtra("scheduleId", scheduleId);
                            dismissIntent.putExtra("alarmId", currentAlarmId);
                            startService(dismissIntent);
                        });
                    }
                });
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener started: " + scheduleId);
        } catch (Exception e) {
            PluginLogger.w("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to start schedule listener: " + e.getMessage());
        }
    }

    /**
     * Removes the phone schedule listener, if any; safe to call when none is registered.
     */
    private void stopScheduleListener() {
        if (scheduleSnapshotListener != null) {
            scheduleSnapshotListener.remove();
            scheduleSnapshotListener = null;
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener stopped");
        }
    }

    /**
     * Stops audio when the app's task is swiped away; the overlay and queue stay until the service
     * itself is destroyed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "App task removed — killing audio as failsafe");
        AudioSpooler.getInstance().stop();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Tears down everything the service holds: TV slots and queues, speech, listener, the static
     * flag and phone queue, timers, the view, audio, countdowns, pending handler tasks and the
     * receiver.
     */
    @Override
    public void onDestroy() {
        int pendingCount = pendingAlerts.size();
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Alert overlay service destroyed (pending queue cleared: " + pendingCount + ")");
        // Frees every slot window and clears the static per-senior queues.
        tvCleanupAll();
        TtsSpeaker.getInstance().shutdown();
        stopScheduleListener();
        isShowing = false;
        // The static phone queue is cleared here, so alerts still waiting when the service stops
        // are dropped.
        pendingAlerts.clear();
        cancelAutoDismiss();
        removeOverlayView();
        // Releases the player rather than only stopping it.
        AudioSpooler.getInstance().release();
        if (tvNoteCountdown != null) { tvNoteCountdown.cancel(); tvNoteCountdown = null; }
        if (tvAlarmCountdown != null) { tvAlarmCountdown.cancel(); tvAlarmCountdown = null; }
        if (alarmDeviceCountdown != null) { alarmDeviceCountdown.cancel(); alarmDeviceCountdown = null; }
        // Removing all callbacks also drops queue-gap shows, delayed dismisses and footer fetches
        // that haven't run yet.
        if (autoDismissHandler != null) autoDismissHandler.removeCallbacksAndMessages(null);
        if (screenStateReceiver != null && screenReceiverRegistered) {
            // An IllegalArgumentException for a receiver that isn't registered is ignored.
            try { unregisterReceiver(screenStateReceiver); } catch (IllegalArgumentException e) { }
            screenReceiverRegistered = false;
            screenStateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Releases all four slots without exit animations and empties the per-senior queues under
     * their lock.
     */
    private void tvCleanupAll() {
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (tvSlots[i] != null) {
                tvCleanupSlotResources(tvSlots[i]);
                // cardView is set to null so pending callbacks for the slot see it as gone.
                tvSlots[i].cardView = null;
            }
            tvRemoveSlotOverlay(i);
        }
        synchronized (tvQueueLock) {
            seniorQueues.clear();
            seniorArrivalOrder.clear();
        }
    }

    /**
     * Builds the caregiver note overlay: the phone banner here, or the fullscreen TV card through
     * showNoteTvOverlay.
     */
    private void showNoteOverlay(Intent intent) {
        String caregiverName = intent.getStringExtra("caregiverName");
        String noteText = intent.getStringExtra("noteText");
        String caregiverTitle = intent.getStringExtra("caregiverTitle");
        String caregiverNotes = intent.getStringExtra("caregiverNotes");
        String caregiverPhotoUrl = intent.getStringExtra("caregiverPhotoUrl");

        try {
            LayoutInflater inflater = LayoutInflater.from(this);

            // TV uses the fullscreen note layout with its own countdown.
            if (cachedIsTv) {
                showNoteTvOverlay(inflater, caregiverName, noteText, caregiverTitle, caregiverNotes, caregiverPhotoUrl);
                return;
            }

            // Inflated without a parent, so the window params in addOverlayToWindow decide its
            // size.
            overlayView = inflater.inflate(resOverlayNoteBanner, null);

            TextView avatarInitial = overlayView.findViewById(resOverlayNoteAvatarInitial);
            ImageView avatarPhoto = overlayView.findViewById(resOverlayNoteAvatarPhoto);

            // The caregiver title is preferred over the name for both the initial and the title
            // line.
            String displayName = (caregiverTitle != null && !caregiverTitle.isEmpty())
                ? caregiverTitle : caregiverName;
            if (avatarInitial != null && displayName != null && !displayName.isEmpty()) {
                // Upper-cased first letter, so a title starting with "n" shows "N".
                avatarInitial.setText(String.valueOf(displayName.charAt(0)).toUpperCase());
            }

            // Logs at most the first 80 characters of the photo URL.
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Note overlay data: title=" + displayName
                + " notes=" + caregiverNotes
                + " photoUrl=" + (caregiverPhotoUrl != null ? caregiverPhotoUrl.substring(0, Math.min(80, caregiverPhotoUrl.length())) + "..." : "null"));

            if (avatarPhoto != null && caregiverPhotoUrl != null && !caregiverPhotoUrl.isEmpty()) {
                // 48 dp avatar: 96 px at density 2.0.
                int sizePx = (int) (48 * cachedDensity + 0.5f);
                OverlayPhotoLoader.loadDownsampledPhoto(caregiverPhotoUrl, sizePx, avatarPhoto, avatarInitial, true, autoDismissHandler, isShowingCheck);
            }

            TextView title = overlayView.findViewById(resOverlayNoteTitle);
            // With neither title nor name the title reads "Caregiver".
            if (title != null) title.setText((displayName != null && !displayName.isEmpty()) ? displayName : "Caregiver");

            TextView subtitle = overlayView.findViewById(resOverlayNoteSubtitle);
            if (subtitle != null && caregiverNotes != null && !caregiverNotes.isEmpty()) {
                subtitle.setText(caregiverNotes);
                subtitle.setVisibility(View.VISIBLE);
            }

            TextView message = overlayView.findViewById(resOverlayNoteMessage);
            if (message != null && noteText != null && !noteText.isEmpty()) {
                message.setText(noteText);
            }

            View btnSnooze = overlayView.findViewById(resOverlayBtnSnooze);
            View btnDismiss = overlayView.findViewById(resOverlayBtnDismiss);
            View btnAck = overlayView.findViewById(resOverlayBtnAcknowledge);

            if (btnSnooze != null) {
                // Phone note buttons send "later", "skipped" and "taken"; "later" isn't "snoozed",
                // so dismiss() schedules no snooze for it.
                btnSnooze.setOnClickListener(v -> dismissWithDelay(v, "later"));
            }
            if (btnDismiss != null) {
                btnDismiss.setOnClickListener(v -> dismissWithDelay(v, "skipped"));
            }
            if (btnAck != null) {
                btnAck.setOnClickListener(v -> dismissWithDelay(v, "taken"));
            }

            // Adds the view hidden when the device is locked.
            addOverlayToWindow();
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to show note overlay", e);
        }
    }

    /**
     * Fills the fullscreen TV note card, wires its buttons and arrows, starts its own 180 s
     * countdown and adds it to the window.
     */
    private void showNoteTvOverlay(LayoutInflater inflater, String caregiverName, String message,
                                    String caregiverTitle, String caregiverNotes, String caregiverPhotoUrl) {
        // ── Inflate layout ──────────────────────────────────────────────────
        overlayView = inflater.inflate(resOverlayNoteTv, null);

        // ── Caregiver name ──────────────────────────────────────────────────
        String displayCaregiverName = (caregiverTitle != null && !caregiverTitle.isEmpty()) ? caregiverTitle : caregiverName;

        // ── Senior name + photo from plugin settings ────────────────────────
        String seniorName = cachedMetaPrefs.getString("global::seniorName", "");
        // Senior name and photo come from the global metadata entries, not from a per-senior
        // profile.
        TextView seniorNameTv = overlayView.findViewById(resTvNoteSeniorName);
        if (seniorNameTv != null && seniorName != null && !seniorName.isEmpty()) {
            seniorNameTv.setText(seniorName);
        }
        TextView seniorInitialTv = overlayView.findViewById(resTvNoteSeniorInitial);
        ImageView seniorPhotoIv  = overlayView.findViewById(resTvNoteSeniorPhoto);
        if (seniorInitialTv != null && seniorName != null && !seniorName.isEmpty()) {
            seniorInitialTv.setText(String.valueOf(seniorName.charAt(0)).toUpperCase());
        }
        String seniorPhotoUrl = cachedMetaPrefs.getString("global::seniorPhotoUrl", "");
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "TV note overlay: seniorName=" + seniorName
            + " seniorPhotoUrl=" + (seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty() ? seniorPhotoUrl.substring(0, Math.min(60, seniorPhotoUrl.length())) + "..." : "EMPTY"));
        if (seniorPhotoIv != null && seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            // 56 dp photo with only the top-left corner rounded at 36 % of its size.
            int photoDiameterPx = (int) (56 * cachedDensity + 0.5f);
            float r = photoDiameterPx * 0.36f;
            float[] topRadii = {r, r, 0, 0, 0, 0, 0, 0};
            OverlayPhotoLoader.loadDownsampledPhotoRounded(
                seniorPhotoUrl, photoDiameterPx, seniorPhotoIv, seniorInitialTv, topRadii, autoDismissHandler, isShowingCheck);
        }

        // ── App logo ────────────────────────────────────────────────────────
        ImageView appLogoIv = overlayView.findViewById(resTvNoteAppLogo);
        if (appLogoIv != null) {
            int logoResId = resAppIconLight;
            // Falls back to the launcher icon when the light icon is missing; with neither, the
            // layout image stays.
            if (logoResId == 0) logoResId = resIcLauncher;
            if (logoResId != 0) appLogoIv.setImageResource(logoResId);
        }

        // ── Caregiver info ──────────────────────────────────────────────────
        TextView caregiverInitialTv = overlayView.findViewById(resTvNoteCaregiverInitial);
        ImageView caregiverPhotoIv  = overlayView.findViewById(resTvNoteCaregiverPhoto);
        // displayCaregiverName falls back to the caregiver name, so the initial can come from the
        // name when no caregiver title is given.
        if (caregiverInitialTv != null && displayCaregiverName != null && !displayCaregiverName.isEmpty()) {
            caregiverInitialTv.setText(String.valueOf(displayCaregiverName.charAt(0)).toUpperCase());
        }
        if (caregiverPhotoIv != null && caregiverPhotoUrl != null && !caregiverPhotoUrl.isEmpty()) {
            OverlayPhotoLoader.loadCircularPhoto(caregiverPhotoUrl, caregiverPhotoIv, caregiverInitialTv, autoDismissHandler, isShowingCheck);
        }
        TextView caregiverNameTv = overlayView.findViewById(resTvNoteCaregiverName);
        if (caregiverNameTv != null) {
            // Title preferred over the name, then "Caregiver".
            caregiverNameTv.setText(displayCaregiverName != null && !displayCaregiverName.isEmpty()
                ? displayCaregiverName : "Caregiver");
        }
        TextView caregiverNotesTv = overlayView.findViewById(resTvNoteCaregiverNotes);
        if (caregiverNotesTv != null && caregiverNotes != null && !caregiverNotes.isEmpty()) {
            caregiverNotesTv.setText(caregiverNotes);
            caregiverNotesTv.setVisibility(View.VISIBLE);
        }

        // ── Message ─────────────────────────────────────────────────────────
        TextView messageTv = overlayView.findViewById(resTvNoteMessage);
        if (messageTv != null && message != null && !message.isEmpty()) {
            messageTv.setText(message);
        }

        // ── Button actions ──────────────────────────────────────────────────
        View btnOk      = overlayView.findViewById(resTvNoteBtnOk);
        View btnLater   = overlayView.findViewById(resTvNoteBtnLater);
        View btnDecline = overlayView.findViewById(resTvNoteBtnDecline);

        // Later sends "later" here, as on the phone note.
        if (btnOk     != null) btnOk.setOnClickListener(v -> dismissWithDelay(v, "taken"));
        if (btnLater  != null) btnLater.setOnClickListener(v -> dismissWithDelay(v, "later"));
        if (btnDecline != null) btnDecline.setOnClickListener(v -> dismissWithDelay(v, "skipped"));

        // ── Arrow visibility (only show arrow on focused button) ────────────
        final View arrowOk      = overlayView.findViewById(resTvNoteArrowOk);
        final View arrowLater   = overlayView.findViewById(resTvNoteArrowLater);
        final View arrowDecline = overlayView.findViewById(resTvNoteArrowDecline);

        // One window-focus listener refreshes all three arrows, since the buttons share a view
        // tree; it is registered through btnOk only.
        final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = hasFocus -> {
            if (btnOk != null && arrowOk instanceof ImageView) updateArrowVisibility(btnOk, (ImageView) arrowOk);
            if (btnLater != null && arrowLater instanceof ImageView) updateArrowVisibility(btnLater, (ImageView) arrowLater);
            if (btnDecline != null && arrowDecline instanceof ImageView) updateArrowVisibility(btnDecline, (ImageView) arrowDecline);
        };

        // TvNoteButtonFocusListener is given this service and the three button and arrow pairs; it
        // reaches showFocusedNoteButtonArrow below.
        View.OnFocusChangeListener focusListener = new TvNoteButtonFocusListener(
                this, btnOk, arrowOk, btnLater, arrowLater, btnDecline, arrowDecline);

        if (btnOk != null) {
            btnOk.setOnFocusChangeListener(focusListener);
            btnOk.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }
        if (btnLater != null) { btnLater.setOnFocusChangeListener(focusListener); }
        if (btnDecline != null) { btnDecline.setOnFocusChangeListener(focusListener); }

        // ── 180-second countdown ────────────────────────────────────────────
        final TextView countdownTv = overlayView.findViewById(resTvNoteCountdownText);
        final ProgressBar progressBar = overlayView.findViewById(resTvNoteProgress);
        // The bar counts whole seconds from 180.
        if (progressBar != null) {
            progressBar.setMax(180);
            progressBar.setProgress(180);
        }

        // An earlier note countdown is cancelled before its replacement starts.
        if (tvNoteCountdown != null) tvNoteCountdown.cancel();
        // 180 s with one tick per second; each tick shows the whole seconds left.
        tvNoteCountdown = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int)(millisUntilFinished / 1000);
                if (countdownTv != null) {
                    countdownTv.setText("SKIPPED in " + seconds + " seconds");
                }
                if (progressBar != null) {
                    progressBar.setProgress(seconds);
                }
            }

            @Override
            public void onFinish() {
                // On finish the text reads "SKIPPED" and the alert ends through
                // dismiss("skipped").
                if (countdownTv != null) {
                    countdownTv.setText("SKIPPED");
                }
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                // Timeout counts as skipped
                dismiss("skipped");
            }
        }.start();

        // ── Add to window ───────────────────────────────────────────────────
        addOverlayToWindow();

        // Give focus to the first button so D-pad navigation works immediately
        if (btnOk != null) {
            // Posted, so focus is requested once the view is attached to the window.
            btnOk.post(() -> btnOk.requestFocus());
        }
    }

    /**
     * Builds the routine overlay for the current alert: resolves title, body and type code from
     * the intent and stored routine, then fills the phone banner or hands off to
     * showRoutineTvOverlay.
     */
    private void showRoutineOverlay(Intent intent) {
        // Title from the intent, else the stored routine's title.
        String title = intent.getStringExtra("title");
        // currentAlarmId was set by showAlert just before this runs.
        String alarmIdEarly = currentAlarmId;
        String routineIdEarly = (alarmIdEarly != null) ? Alarm.routineIdFromAlarmId(alarmIdEarly) : "";
        RoutineStore.RoutineData routine = null;
        if (!routineIdEarly.isEmpty()) {
            routine = RoutineStore.getRoutine(AlertOverlayService.this, routineIdEarly);
        }
        if ((title == null || title.isEmpty()) && routine != null
            && routine.title != null && !routine.title.isEmpty()) {
            title = routine.title;
        }
        String body = "";
        // The type code stays "scheduled-routine" when there is no stored JSON or it doesn't
        // parse.
        String routineTypeCode = "scheduled-routine";
        if (!routineIdEarly.isEmpty()) {
            String json = RoutineStore.getRoutineJson(AlertOverlayService.this, routineIdEarly);
            if (json != null && !json.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(json);
                    routineTypeCode = obj.optString("routineTypeCode", "scheduled-routine");
                } catch (Exception ignored) {}
            }
            if (routine != null) {
                String freqLabel = TvCardBuilder.getFrequencyLabel(routine.frequencyType);
                String typeLabel = TvCardBuilder.getTypeLabel(routineTypeCode);
                // Body reads frequency label - time - type label, built only when the routine is
                // stored.
                body = freqLabel + " - " + routine.time + " - " + typeLabel;
            }
        }

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The TV branch gets the routine id and reads the type code and JSON itself.
            if (cachedIsTv) {
                showRoutineTvOverlay(inflater, title, body, routineIdEarly);
                return;
            }
            overlayView = inflater.inflate(resOverlayAlarmBanner, null);

            // Current time
            TextView timeTv = overlayView.findViewById(resOverlayNoteTime);
            if (timeTv != null) {
                // Current time in the device locale, 24-hour format.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeTv.setText(sdf.format(new Date()));
            }

            TextView titleTv = overlayView.findViewById(resOverlayNoteTitle);
            TextView subtitleTv = overlayView.findViewById(resOverlayNoteSubtitle);
            // An empty title or body falls back to texts derived from the type code.
            String displayTitle = (title != null && !title.isEmpty()) ? title : TvCardBuilder.getFallbackTitle(routineTypeCode);
            if (titleTv != null) titleTv.setText(displayTitle);
            if (subtitleTv != null) {
                String subtitleText = (body != null && !body.isEmpty()) ? body : TvCardBuilder.getBannerBodyText(routineTypeCode);
                subtitleTv.setText(subtitleText);
            }
            String snoozeLabel = currentSnoozeLabel;
            // The intent's snooze label wins over the stored one.
            String typeAwareSnoozeLabel = (snoozeLabel != null && !snoozeLabel.isEmpty()) ? snoozeLabel : RoutineStore.getSnoozeLabel(AlertOverlayService.this);
            String[] actionLabels = getTypeAwareLabels(routineTypeCode, typeAwareSnoozeLabel);

            TextView takenLabelTv = overlayView.findViewById(resOverlayBannerTakenLabel);
            TextView snoozeLabelTv = overlayView.findViewById(resOverlayBannerSnoozeLabel);
            TextView skipLabelTv = overlayView.findViewById(resOverlayBannerSkipLabel);
            if (takenLabelTv != null) takenLabelTv.setText(actionLabels[0]);
            if (snoozeLabelTv != null) snoozeLabelTv.setText(actionLabels[1]);
            if (skipLabelTv != null) skipLabelTv.setText(actionLabels[2]);

            View btnSnooze = overlayView.findViewById(resOverlayBtnSnooze);
            View btnDismiss = overlayView.findViewById(resOverlayBtnDismiss);
            View btnAcknowledge = overlayView.findViewById(resOverlayBtnAcknowledge);

            // Phone routine buttons send "snoozed", "skipped" and "taken" after the press delay.
            if (btnSnooze != null) btnSnooze.setOnClickListener(v -> dismissWithDelay(v, "snoozed"));
            if (btnDismiss != null) btnDismiss.setOnClickListener(v -> dismissWithDelay(v, "skipped"));
            if (btnAcknowledge != null) btnAcknowledge.setOnClickListener(v -> dismissWithDelay(v, "taken"));

            addOverlayToWindow();
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to show routine overlay", e);
        }
    }

    // TV routine alarm
    private void showRoutineTvOverlay(LayoutInflater inflater, String title, String subtitle, String routineId) {
        // Replaces overlayView with the fullscreen TV routine card.
        overlayView = inflater.inflate(resOverlayAlarmTv, null);

        // Populate senior identity from the cached metadata
        String name = cachedMetaPrefs.getString("global::seniorName", "");
        // Senior name and photo come from the global metadata entries.
        TextView idName = overlayView.findViewById(resTvAlarmSeniorName);
        if (idName != null && name != null && !name.isEmpty()) idName.setText(name);
        TextView idInitial = overlayView.findViewById(resTvAlarmSeniorInitial);
        ImageView idPhoto = overlayView.findViewById(resTvAlarmSeniorPhoto);
        if (idInitial != null && name != null && !name.isEmpty()) {
            idInitial.setText(String.valueOf(name.charAt(0)).toUpperCase());
        }
        String photoUrl = cachedMetaPrefs.getString("global::seniorPhotoUrl", "");
        if (idPhoto != null && photoUrl != null && !photoUrl.isEmpty()) {
            int photoSize = (int) (56 * cachedDensity + 0.5f);
            // Only the top-left corner is rounded (per-corner tuple: TL TR BR BL as X,Y).
            float r = photoSize * 0.36f;
            OverlayPhotoLoader.loadDownsampledPhotoRounded(
                photoUrl, photoSize, idPhoto, idInitial,
                new float[]{r, r, 0f, 0f, 0f, 0f, 0f, 0f},
                autoDismissHandler, isShowingCheck);
        }
        ImageView idAppLogo = overlayView.findViewById(resTvAlarmAppLogo);
        if (idAppLogo != null) {
            // Light icon preferred, launcher icon as fallback.
            int appIconRes = resAppIconLight != 0 ? resAppIconLight : resIcLauncher;
            if (appIconRes != 0) idAppLogo.setImageResource(appIconRes);
        }

        // Read event type code
        String typeCode = TvCardBuilder.getRoutineTypeCode(this, routineId);

        // Title (routine name in large bold, or fallback from event type)
        TextView tvTitle = overlayView.findViewById(resTvAlarmTitle);
        TextView tvSubtitle = overlayView.findViewById(resTvAlarmSubtitle);
        // Falls back to a title from the routine type code.
        if (tvTitle != null) {
            tvTitle.setText((title != null && !title.isEmpty())
                    ? title
                    : TvCardBuilder.getFallbackTitle(typeCode));
        }
        if (tvSubtitle != null && subtitle != null && !subtitle.isEmpty()) {
            tvSubtitle.setText(subtitle);
        }

        // Button labels depend on the routine type
        String snoozeLabel = RoutineStore.getSnoozeLabel(this);
        // The stored snooze label is used here; the intent's label isn't consulted.
        String[] tvLabels = getTypeAwareLabels(typeCode, snoozeLabel);

        // Button labels
        TextView btnTakenLabel = overlayView.findViewById(resTvAlarmTakenLabel);
        TextView btnSkipLabel = overlayView.findViewById(resTvAlarmSkipLabel);
        TextView btnSnoozeLabel = overlayView.findViewById(resTvAlarmSnoozeLabel);
        if (btnTakenLabel != null) btnTakenLabel.setText(tvLabels[0]);
        if (btnSnoozeLabel != null) btnSnoozeLabel.setText(tvLabels[1]);
        if (btnSkipLabel != null) btnSkipLabel.setText(tvLabels[2]);

        // Description, vitals, meds
        TextView tvDescription = overlayView.findViewById(resTvAlarmDescription);
        LinearLayout vitalsContainer = overlayView.findViewById(resTvAlarmVitalsContainer);
        LinearLayout medsContainer = overlayView.findViewById(resTvAlarmMedsContainer);

        // Read full structured data from local cache
        String jsonStr = RoutineStore.getRoutineJson(this, routineId);
        // Without cached JSON, the description, vitals and meds keep their inflated state and the
        // text sizes stay as the layout sets them. The builder starts at full scale, so an earlier
        // alarm's reduced scale does not carry over to this one's buttons.
        tvCardBuilder.setAlarmScale(1.0f);
        // Everything from here depends on the stored routine JSON; a parse error keeps whatever
        // was set before it.
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStr);

                // Description
                String details = json.optString("details", "");
                if (!details.isEmpty() && tvDescription != null) {
                    tvDescription.setText(details);
                    tvDescription.setVisibility(View.VISIBLE);
                }

                // Vitals and meds
                JSONArray vitals = json.optJSONArray("vitals");
                JSONArray meds = json.optJSONArray("meds");

                // Calculate total card count to determine if scaling needed
                int vitalsCount = vitals != null ? vitals.length() : 0;
                int medsCount = meds != null ? meds.length() : 0;
                // Same row counts as the slot card: 5 vitals give ceil(2.5) = 3 rows, 7 meds give
                // 1 + ceil(4 / 3) = 3 rows.
                int vitalsRows = vitalsCount <= 3 ? 1 : (int) Math.ceil(vitalsCount / 2.0);
                int medsRows = medsCount <= 3 ? 1 : medsCount <= 6 ? 2 : 1 + (int) Math.ceil((medsCount - 3) / 3.0);
                int totalRows = vitalsRows + medsRows;
                // Add 1 for description if present
                if (!details.isEmpty()) totalRows += 1;
                // Scale: stay at 100% up to 4 rows, shrink above
                float scale = totalRows <= 4 ? 1.0f : Math.max(0.75f, 4.0f / totalRows);
                // With no cached JSON, or a parse error before here, the buttons below keep the
                // full scale set above.
                tvCardBuilder.setAlarmScale(scale);

                // Scale text sizes proportionally
                if (tvTitle != null) tvTitle.setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_SP, 26f * scale);
                if (tvSubtitle != null) tvSubtitle.setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_SP, 13f * scale);
                if (tvDescription != null) tvDescription.setTextSize(
                    android.util.TypedValue.COMPLEX_UNIT_SP, 18f * scale);

                // Vitals layout: 1 inline, 2-3 in a row, more as one grouped card
                if (vitals != null && vitals.length() > 0 && vitalsContainer != null) {
                    // One vital inline, two or three in a row, more as one grouped card.
                    vitalsContainer.setVisibility(View.VISIBLE);
                    int vc = vitals.length();
                    if (vc == 1) {
                        JSONObject v = vitals.getJSONObject(0);
                        vitalsContainer.addView(tvCardBuilder.createVitalInline(v.optString("type", "other")));
                    } else if (vc <= 3) {
                        LinearLayout row = tvCardBuilder.createAlarmHorizontalRow(0);
                        for (int i = 0; i < vc; i++) {
                            JSONObject v = vitals.getJSONObject(i);
                            row.addView(tvCardBuilder.createVitalCard(v.optString("type", "other")));
                        }
                        vitalsContainer.addView(row);
                    } else {
                        vitalsContainer.addView(tvCardBuilder.createVitalsGroupedCard(vitals));
                    }
                }

                // Custom measurement
                String customMeas = json.optString("customMeasurement", "");
                // A custom measurement goes into the vitals area and makes it visible on its own.
                if (!customMeas.isEmpty() && vitalsContainer != null) {
                    vitalsContainer.setVisibility(View.VISIBLE);
                    vitalsContainer.addView(tvCardBuilder.createCustomMeasurementInline(customMeas));
                }

                // Meds layout: 1 inline, 2-3 in a row, 4-6 in two rows,
                // more as one row of three plus a grouped row
                if (meds != null && meds.length() > 0 && medsContainer != null) {
                    medsContainer.setVisibility(View.VISIBLE);
                    int mc = meds.length();
                    PluginLogger.d(LOG_TAG, "Meds layout: count=" + mc);
                    if (mc == 1) {
                        JSONObject m = meds.getJSONObject(0);
                        medsContainer.addView(tvCardBuilder.createMedInline(
                            m.optString("name", ""), m.optString("dose", ""),
                            m.optString("type", "other"), m.optInt("amount", 0)));
                    } else if (mc <= 3) {
                        LinearLayout row = tvCardBuilder.createAlarmHorizontalRow(0);
                        for (int i = 0; i < mc; i++) {
                            JSONObject m = meds.getJSONObject(i);
                            row.addView(tvCardBuilder.createMedCard(
                                m.optString("name", ""), m.optString("dose", ""),
                                m.optString("type", "other"), m.optInt("amount", 0)));
                        }
                        medsContainer.addView(row);
                    } else if (mc <= 6) {
                        // The top row is built with the 8 dp scaled argument and the second with
                        // 0.
                        int gap = tvCardBuilder.scaledDp(8);
                        LinearLayout row1 = tvCardBuilder.createAlarmHorizontalRow(gap);
                        for (int i = 0; i < 3; i++) {
                            JSONObject m = meds.getJSONObject(i);
                            row1.addView(tvCardBuilder.createMedCard(
                                m.optString("name", ""), m.optString("dose", ""),
                                m.optString("type", "other"), m.optInt("amount", 0)));
                        }
                        medsContainer.addView(row1);
                        LinearLayout row2 = tvCardBuilder.createAlarmHorizontalRow(0);
                        for (int i = 3; i < mc; i++) {
                            JSONObject m = meds.getJSONObject(i);
                            row2.addView(tvCardBuilder.createMedCard(
                                m.optString("name", ""), m.optString("dose", ""),
                                m.optString("type", "other"), m.optInt("amount", 0)));
                        }
                        medsContainer.addView(row2);
                    } else {
                        int gap = tvCardBuilder.scaledDp(8);
                        LinearLayout topRow = tvCardBuilder.createAlarmHorizontalRow(gap);
                        for (int i = 0; i < 3; i++) {
                            JSONObject m = meds.getJSONObject(i);
                            topRow.addView(tvCardBuilder.createMedCard(
                                m.optString("name", ""), m.optString("dose", ""),
                                m.optString("type", "other"), m.optInt("amount", 0)));
                        }
                        medsContainer.addView(topRow);
                        // The grouped row gets the whole array with 3, the count already in the
                        // top row.
                        LinearLayout bottomRow = tvCardBuilder.createMedsGroupedRow(meds, 3);
                        medsContainer.addView(bottomRow);
                    }
                }
            } catch (Exception e) {
                // Silently handle parse errors
            }
        }

        // The footer fills in about 3 s later from the schedule document.
        populateAlarmDeviceFooter(routineId);

        View btnTaken = overlayView.findViewById(resTvAlarmBtnTaken);
        View btnSnooze = overlayView.findViewById(resTvAlarmBtnSnooze);
        View btnSkip = overlayView.findViewById(resTvAlarmBtnSkip);

        // At reduced scale, tighten the button padding and shrink the button labels
        float tvAlarmScale = tvCardBuilder.getAlarmScale();
        // At reduced scale the buttons get tighter padding (8 dp vertical, 14 dp horizontal, both
        // scaled) and their labels shrink by the same factor.
        if (tvAlarmScale < 1.0f) {
            int btnPadV = tvCardBuilder.scaledDp(8);
            int btnPadH = tvCardBuilder.scaledDp(14);
            for (View b : new View[] { btnTaken, btnSnooze, btnSkip }) {
                if (b == null) continue;
                b.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
                if (b instanceof ViewGroup) {
                    tvCardBuilder.scaleTextViewsInGroup(
                        (ViewGroup) b, tvAlarmScale);
                }
            }
        }

        if (btnTaken != null) {
            // Fullscreen TV routine buttons send "taken", "snoozed" and "skipped" through the
            // phone dismiss path.
            btnTaken.setOnClickListener(v -> dismissWithDelay(v, "taken"));
        }
        if (btnSnooze != null) {
            btnSnooze.setOnClickListener(v -> dismissWithDelay(v, "snoozed"));
        }
        if (btnSkip != null) {
            btnSkip.setOnClickListener(v -> dismissWithDelay(v, "skipped"));
        }

        // Focus arrows (animated directional indicators)
        View arrowTaken = overlayView.findViewById(resTvAlarmArrowTaken);
        View arrowSnooze = overlayView.findViewById(resTvAlarmArrowSnooze);
        View arrowSkip = overlayView.findViewById(resTvAlarmArrowSkip);

        // Show/hide the arrow of the focused button
        View.OnFocusChangeListener arrowFocusListener = (v, hasFocus) -> {
            // Picks the arrow of whichever button changed focus.
            View arrow = null;
            if (v == btnTaken) arrow = arrowTaken;
            else if (v == btnSnooze) arrow = arrowSnooze;
            else if (v == btnSkip) arrow = arrowSkip;
            if (arrow == null) return;
            if (hasFocus) {
                arrow.setVisibility(View.VISIBLE);
                // A repeating view animation between −8 px and 0, reversing every 800 ms, runs
                // until focus leaves; this overlay doesn't use updateArrowVisibility.
                TranslateAnimation nudge =
                    new TranslateAnimation(-8, 0, 0, 0);
                nudge.setDuration(800);
                nudge.setRepeatCount(Animation.INFINITE);
                nudge.setRepeatMode(Animation.REVERSE);
                nudge.setInterpolator(new AccelerateDecelerateInterpolator());
                arrow.startAnimation(nudge);
            } else {
                // Clearing the animation and hiding the arrow undoes the nudge.
                arrow.clearAnimation();
                arrow.setVisibility(View.INVISIBLE);
            }
        };
        if (btnTaken != null) btnTaken.setOnFocusChangeListener(arrowFocusListener);
        if (btnSnooze != null) btnSnooze.setOnFocusChangeListener(arrowFocusListener);
        if (btnSkip != null) btnSkip.setOnFocusChangeListener(arrowFocusListener);

        // Countdown with progress ring
        TextView countdownText = overlayView.findViewById(resTvAlarmCountdownText);
        ProgressBar progressBar = overlayView.findViewById(resTvAlarmProgress);
        if (progressBar != null) {
            progressBar.setMax(TV_ALARM_COUNTDOWN_SECS);
            progressBar.setProgress(TV_ALARM_COUNTDOWN_SECS);
        }
        // An earlier alarm countdown is cancelled before the new one starts.
        if (tvAlarmCountdown != null) tvAlarmCountdown.cancel();
        // 180 s countdown with one tick per second; at the end the alert is dismissed as
        // "skipped".
        tvAlarmCountdown = new CountDownTimer(TV_ALARM_COUNTDOWN_SECS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int)(millisUntilFinished / 1000);
                if (countdownText != null) {
                    countdownText.setText("SKIPPED in " + seconds + " seconds");
                }
                if (progressBar != null) {
                    progressBar.setProgress(seconds);
                }
            }

            @Override
            public void onFinish() {
                if (countdownText != null) {
                    countdownText.setText("SKIPPED");
                }
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                // Timeout counts as skipped
                dismiss("skipped");
            }
        };
        tvAlarmCountdown.start();

        // Added once content and listeners are set; focus goes to the taken button after attach.
        addOverlayToWindow();
        if (btnTaken != null) {
            btnTaken.post(() -> btnTaken.requestFocus());
        }
    }

    /**
     * Populate the TV device footer from the schedule's deviceDetails:
     * the latest device whose alarm already fired and the next upcoming one.
     * The lookup runs 3 seconds after the overlay is shown.
     */
    private void populateAlarmDeviceFooter(String routineIdOrAlarmId) {
        if (overlayView == null) return;
        // The schedule comes from the current alarm's stored metadata, not from the argument.
        final String scheduleId = currentAlarmId != null
                ? Alarm.getAlarmScheduleId(this, currentAlarmId)
                : null;
        PluginLogger.d(LOG_TAG, "Device footer: scheduleId=" + scheduleId
            + " alarmId=" + currentAlarmId);
        // No stored schedule, no footer.
        if (scheduleId == null || scheduleId.isEmpty()) return;

        autoDismissHandler.postDelayed(() -> {
            // Skipped when the overlay was removed or dismissed during the delay.
            if (overlayView == null || !isShowing) return;
            try {
                FirestoreWriter.getFirestore(this)
                    .collection("routineSchedules")
                    .document(scheduleId)
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        // A document arriving after the overlay is gone is dropped.
                        if (snapshot == null || !snapshot.exists() || overlayView == null) {
                            PluginLogger.d(LOG_TAG, "Device footer: snapshot null/missing/overlay gone");
                            return;
                        }
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> deviceDetails =
                                (Map<String, Object>) snapshot.get("deviceDetails");
                            PluginLogger.d(LOG_TAG, "Device footer: deviceDetails="
                                + (deviceDetails != null ? deviceDetails.size() + " device(s)" : "NULL"));
                            if (deviceDetails == null || deviceDetails.isEmpty()) return;

                            // The time of arrival splits devices into already rung and still to
                            // come.
                            long now = System.currentTimeMillis();

                            // Collapse per-device deviceDetails into parallel lists
                            // sorted by setSystemAlarm.
                            List<long[]> times = new ArrayList<>();
                            List<String[]> names = new ArrayList<>();
                            for (Map.Entry<String, Object> entry :
                                    deviceDetails.entrySet()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> dev = (Map<String, Object>) entry.getValue();
                                // Defaults "Device", "Primary" and "web".
                                String dName = dev.get("deviceName") != null ? dev.get("deviceName").toString() : "Device";
                                String dPriority = dev.get("devicePriority") != null ? dev.get("devicePriority").toString() : "Primary";
                                String dType = dev.get("deviceType") != null ? dev.get("deviceType").toString() : "web";
                                // Timestamp or "_seconds" map, converted to epoch milliseconds.
                                Object alarmObj = dev.get("setSystemAlarm");
                                long alarmMs = 0;
                                if (alarmObj instanceof Timestamp) {
                                    alarmMs = ((Timestamp) alarmObj).toDate().getTime();
                                } else if (alarmObj instanceof Map) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> tsMap = (Map<String, Object>) alarmObj;
                                    long seconds = tsMap.get("_seconds") != null ? ((Number) tsMap.get("_seconds")).longValue() : 0;
                                    alarmMs = seconds * 1000;
                                }
                                // Devices with no alarm time are skipped.
                                if (alarmMs <= 0) continue;
                                times.add(new long[]{alarmMs});
                                names.add(new String[]{dName, dPriority, dType});
                            }

                            // Sort indices by time
                            Integer[] sortedIdx = new Integer[times.size()];
                            for (int i = 0; i < sortedIdx.length; i++) sortedIdx[i] = i;
                            Arrays.sort(sortedIdx, (a, b) ->
                                Long.compare(times.get(a)[0], times.get(b)[0]));

                            // Find immediate previous and next upcoming
                            String prevName = null, prevPriority = null, prevType = null;
                            long nextMs = Long.MAX_VALUE;
                            String nextName = null, nextPriority = null, nextType = null;
                            // The latest past device becomes previous and the first future one
                            // next, as in the slot footer.
                            for (int idx : sortedIdx) {
                                long ms = times.get(idx)[0];
                                String[] info = names.get(idx);
                                if (ms <= now) {
                                    prevName = info[0]; prevPriority = info[1]; prevType = info[2];
                                } else if (nextName == null) {
                                    nextName = info[0]; nextMs = ms;
                                    nextPriority = info[1]; nextType = info[2];
                                }
                            }
                            // If no previous found, use the earliest device
                            if (prevName == null && sortedIdx.length > 0) {
                                // No device has rung yet: the earliest is shown as current.
                                prevName = names.get(sortedIdx[0])[0];
                                prevPriority = names.get(sortedIdx[0])[1];
                                prevType = names.get(sortedIdx[0])[2];
                            }

                            // The runnable gets previous name, priority, type, then next name,
                            // time, priority, type; applyAlarmDeviceFooterIfShown reorders these
                            // to name, type, priority for applyAlarmDeviceFooter.
                            autoDismissHandler.post(new TvAlarmDeviceFooterRunnable(this,
                                    prevName, prevPriority, prevType,
                                    nextName, nextMs, nextPriority, nextType));
                        } catch (Exception e) { /* silent */ }
                    });
            } catch (Exception e) { /* silent */ }
        }, 3000); // 3s — let the overlay expand first, then fill the footer row.
    }

    /**
     * Populate the alarm footer: ringing device (left) and next device (right)
     * with live countdown until next device rings.
     */
    private void applyAlarmDeviceFooter(String currentName, String currentType,
            String currentPriority, String nextName, long nextTime, String nextType,
            String nextPriority) {
        if (overlayView == null) return;
        LinearLayout footer = overlayView.findViewById(resTvAlarmDeviceFooter);
        // Layouts without the footer row get nothing.
        if (footer == null) return;

        // Current device (the one ringing) — left side
        if (currentName != null) {
            LinearLayout currentLayout = overlayView.findViewById(resTvAlarmDeviceCurrent);
            ImageView currentIcon = overlayView.findViewById(resTvAlarmDeviceCurrentIcon);
            TextView currentNameView = overlayView.findViewById(resTvAlarmDeviceCurrentName);
            TextView currentPriorityView = overlayView.findViewById(resTvAlarmDeviceCurrentPriority);
            if (currentLayout != null) currentLayout.setVisibility(View.VISIBLE);
            if (currentIcon != null) currentIcon.setImageResource(
                    tvCardBuilder.getDeviceTypeIconRes(currentType));
            if (currentNameView != null) currentNameView.setText(currentName);
            if (currentPriorityView != null) {
                // Capitalises the priority: "primary" becomes "(Primary)".
                String capPrio = currentPriority.substring(0, 1).toUpperCase()
                        + currentPriority.substring(1);
                currentPriorityView.setText("(" + capPrio + ")");
            }
        }

        // Next device — right side
        if (nextName != null && nextTime < Long.MAX_VALUE) {
            // The next-device row appears only for a real future time.
            LinearLayout nextLayout = overlayView.findViewById(resTvAlarmDeviceNext);
            ImageView nextIcon = overlayView.findViewById(resTvAlarmDeviceNextIcon);
            TextView nextNameView = overlayView.findViewById(resTvAlarmDeviceNextName);
            TextView nextPriorityView = overlayView.findViewById(resTvAlarmDeviceNextPriority);
            TextView nextCountdownView = overlayView.findViewById(resTvAlarmDeviceNextCountdown);
            if (nextIcon != null) nextIcon.setImageResource(
                    tvCardBuilder.getDeviceTypeIconRes(nextType));
            final ProgressBar deviceProgress = overlayView.findViewById(resTvAlarmDeviceProgress);
            if (nextLayout != null) nextLayout.setVisibility(View.VISIBLE);
            if (nextNameView != null) nextNameView.setText(nextName);
            if (nextPriorityView != null) {
                String capPrio = nextPriority.substring(0, 1).toUpperCase()
                        + nextPriority.substring(1);
                nextPriorityView.setText("(" + capPrio + ")");
            }

            // Live countdown
            final long diff = nextTime - System.currentTimeMillis();
            if (diff > 0 && nextCountdownView != null) {
                // The bar's maximum is the remaining whole seconds, counted down by the timer.
                if (deviceProgress != null) {
                    deviceProgress.setVisibility(View.VISIBLE);
                    deviceProgress.setMax((int) (diff / 1000));
                    deviceProgress.setProgress((int) (diff / 1000));
                }
                // Replaces any earlier footer timer of the fullscreen overlay.
                if (alarmDeviceCountdown != null) alarmDeviceCountdown.cancel();
                alarmDeviceCountdown = new android.os.CountDownTimer(diff, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int secs = (int) (millisUntilFinished / 1000);
                        nextCountdownView.setText("rings in " + secs + "s");
                        if (deviceProgress != null) deviceProgress.setProgress(secs);
                    }
                    @Override
                    public void onFinish() {
                        // At zero the text changes to "ringing now" and the bar empties.
                        nextCountdownView.setText("ringing now");
                        if (deviceProgress != null) deviceProgress.setProgress(0);
                    }
                }.start();
            }
        }

        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Device footer: populated (current=" + currentName
                + " next=" + nextName + ")");
    }

    /**
     * Show identify overlay — full-screen, click OK to dismiss.
     * Receives intent extras: deviceModel, deviceName, devicePriority.
     */
    private void showIdentifyOverlay(Intent intent) {
        String deviceModel = intent.getStringExtra("deviceModel");
        String deviceName = intent.getStringExtra("deviceName");
        String devicePriority = intent.getStringExtra("devicePriority");
        // Missing extras become "Unknown", "Unknown" and "Primary".
        if (deviceModel == null) deviceModel = "Unknown";
        if (deviceName == null) deviceName = "Unknown";
        if (devicePriority == null) devicePriority = "Primary";
        // First letter upper-cased: "backup" becomes "Backup".
        String capPriority = devicePriority.substring(0, 1).toUpperCase() + devicePriority.substring(1);
        try {
            // Without the overlay permission the card can't be drawn, so a Toast is shown instead.
            if (!Settings.canDrawOverlays(this)) {
                // No overlay permission — show Toast instead so user knows which device is being identified
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Identify overlay: no overlay permission — showing Toast fallback");

                // Foreground id 8888 keeps the identify notification apart from alert
                // notifications.
                startForeground(8888, buildSilentNotification("Identify Device", "identify"));

                final String toastText = "\uD83D\uDCF1 This is " + deviceModel + "\n" + deviceName + " (" + capPriority + ")";
                autoDismissHandler.post(() -> Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show());
                // The service stops 5 s later, after the Toast has had time to show.
                autoDismissHandler.postDelayed(() -> stopSelf(), 5000); // let Toast display
                return;
            }

            // Shares overlayView with alerts, so an alert view that is up is removed here.
            removeOverlayView();
            overlayView = LayoutInflater.from(this).inflate(resOverlayIdentify, null);

            // Icon
            ImageView icon = overlayView.findViewById(resIdentifyIcon);
            if (icon != null && resIcIdentifyDevice != 0) {
                icon.setImageResource(resIcIdentifyDevice);
            }

            // Device metadata from intent extras
            TextView modelView = overlayView.findViewById(resIdentifyDeviceModel);
            if (modelView != null) modelView.setText(deviceModel);
            TextView nameView = overlayView.findViewById(resIdentifyDeviceName);
            if (nameView != null) nameView.setText(deviceName);
            TextView priorityView = overlayView.findViewById(resIdentifyDevicePriority);
            if (priorityView != null) priorityView.setText(capPriority);

            // OK button — dismiss overlay
            View btnOk = overlayView.findViewById(resIdentifyBtnOk);
            if (btnOk != null) {
                // On TV the OK button gets the TV background when one exists.
                if (cachedIsTv && resIdentifyBtnOkBgTv != 0) {
                    btnOk.setBackgroundResource(resIdentifyBtnOkBgTv);
                }
                // OK plays the exit animation and then stops the service.
                btnOk.setOnClickListener(v -> identifyAnimateOut(() -> stopSelf()));
            }

            // Run as foreground service while the overlay is shown
            Notification identifyNotification = buildSilentNotification("Identify Device", "identify");
            startForeground(8888, identifyNotification);

            // TV keeps the window focusable for D-pad navigation; mobile does not take focus.
            int identifyFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // On phones the window doesn't take focus; on TV it stays focusable for the dpad.
            if (!cachedIsTv) {
                identifyFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    identifyFlags,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;

            // A throwing addView is caught below, which stops the service.
            windowManager.addView(overlayView, params);

            // Request focus on the OK button
            if (btnOk != null) {
                // Focus is requested after attach, through post.
                btnOk.post(() -> btnOk.requestFocus());
            }

            // TV: cap identify card width
            if (cachedIsTv) {
                // On TV the card is capped at 450 dp wide, 900 px at density 2.0; the first child
                // stands in when android.R.id.content isn't found.
                View content = overlayView.findViewById(android.R.id.content);
                if (content == null && overlayView instanceof android.view.ViewGroup) {
                    content = ((android.view.ViewGroup) overlayView).getChildAt(0);
                }
                if (content != null) {
                    int cardMaxWidthPx = (int) (450 * cachedDensity);
                    android.view.ViewGroup.LayoutParams cardParams = content.getLayoutParams();
                    cardParams.width = cardMaxWidthPx;
                }
            }

            // Entrance animation
            overlayView.setScaleX(0.8f);
            overlayView.setScaleY(0.8f);
            overlayView.setAlpha(0f);
            // Grows from 80 % size and transparent to full over 300 ms.
            overlayView.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator(2.0f))
                    .start();

            // Auto-dismiss after 30s
            autoDismissHandler.postDelayed(() -> {
                // After 30 s the card closes on its own if it is still attached.
                if (overlayView != null && overlayView.isAttachedToWindow()) {
                    identifyAnimateOut(() -> stopSelf());
                }
            }, 30000);

            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Identify overlay shown: model=" + deviceModel
                    + " name=" + deviceName + " priority=" + capPriority);
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to show identify overlay", e);
            // Any failure stops the service.
            stopSelf();
        }
    }

    /**
     * Animate identify overlay out (scale+fade) and remove.
     */
    private void identifyAnimateOut(Runnable onComplete) {
        // Not attached: the completion runs straight away.
        if (overlayView == null || !overlayView.isAttachedToWindow()) {
            onComplete.run();
            return;
        }
        // A running entrance is cancelled so the exit starts from the current state.
        overlayView.animate().cancel();
        overlayView.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(new android.view.animation.AccelerateInterpolator(2.0f))
                .withEndAction(() -> {
                    // Removes the view, then runs the completion.
                    removeOverlayView();
                    onComplete.run();
                })
                .start();
    }

    /**
     * Reports whether a phone overlay should start hidden for the lock screen.
     */
    private boolean isDeviceLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A locked keyguard and a screen that isn't interactive both count as locked.
        boolean locked = km != null && km.isKeyguardLocked();
        boolean screenOff = pm != null && !pm.isInteractive();
        return locked || screenOff;
    }

    /** Add the inflated overlay view to WindowManager and animate in. */
    private void addOverlayToWindow() {
        if (overlayView == null) return;

        // If device is locked or the activity is showing, keep overlay hidden
        if (isDeviceLocked() || NoteAlarmActivity.isShowing()) {
            // Added but GONE: screen events, the notification tap or the SHOW_OVERLAY start make
            // it visible later.
            overlayView.setVisibility(View.GONE);
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Device locked or activity showing — overlay added but hidden");
        }

        try {
            // TV: focusable full-height window for D-pad navigation.
            // Mobile: non-focusable window wrapping its content.
            int windowFlags;
            int windowHeight;
            // TV windows are full height and focusable for the dpad; phone windows wrap their
            // content and don't take focus, so the app underneath keeps key input.
            if (cachedIsTv) {
                windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                windowHeight = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                windowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    windowHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );
            // TV: center the card on the screen. Mobile: top-aligned.
            params.gravity = cachedIsTv ? Gravity.CENTER : Gravity.TOP;

            windowManager.addView(overlayView, params);
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Overlay view added to WindowManager (" + currentAlertType + ")");

            // Start listening for schedule changes of the current alert
            startScheduleListener(Alarm.getAlarmScheduleId(this, currentAlarmId));

            // TV: initial focus on the acknowledge button
            if (cachedIsTv) {
                // On TV the acknowledge button id from the banner layout is asked for focus.
                View ack = overlayView.findViewById(resOverlayBtnAcknowledge);
                if (ack != null) ack.requestFocus();
            }

            // A hidden view skips the entrance; it runs when the view is shown.
            if (overlayView.getVisibility() == View.VISIBLE) {
                animateIn(overlayView);
            }

        } catch (Exception e) {
            // A failed add is only logged; the schedule listener, started after addView, isn't
            // registered then.
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to add overlay to WindowManager", e);
        }
    }

    /** Remove the overlay view from WindowManager. */
    private void removeOverlayView() {
        if (overlayView != null) {
            try {
                // Cancels a running animation first; its end action then doesn't run.
                overlayView.animate().cancel();
                // A view that never got attached isn't passed to removeView.
                if (overlayView.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeView(overlayView);
                }
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Overlay view removed from WindowManager");
            } catch (IllegalArgumentException e) {
                // View was already removed — safe to ignore
            } catch (Exception e) {
                PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to remove overlay view", e);
            }
            // The field is cleared even when removal failed.
            overlayView = null;
        }
    }

    /** Animate the overlay in once it has been laid out. */
    private void animateIn(final View view) {
        // A new entrance clears the exit flag set by animateOutAndRemove.
        animatingOut = false;
        // Waits for the next layout pass, so the phone slide can use the measured height.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on its first call, so the entrance runs once per animateIn.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Skipped when an exit began or the alert ended before layout.
                    if (animatingOut || !isShowing) return;
                    if (cachedIsTv) {
                        // TV: scale+fade animation
                        view.setScaleX(0.85f);
                        view.setScaleY(0.85f);
                        view.setAlpha(0f);
                        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
                                .setDuration(ANIM_IN_MS)
                                .setInterpolator(new android.view.animation.DecelerateInterpolator(2.0f))
                                .start();
                    } else {
                        // Mobile: slide+fade from top
                        view.setTranslationY(-view.getHeight());
                        // Starts one full height above its place and transparent, then slides down
                        // over ANIM_IN_MS.
                        view.setAlpha(0f);
                        view.animate()
                            .translationY(0f)
                            .alpha(1f)
                            .setDuration(ANIM_IN_MS)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator(2.0f))
                            .start();
                    }
                }
            });
    }

    /** Remove the overlay view with an exit animation, then call callback. */
    private void animateOutAndRemove(final Runnable onComplete) {
        // A view that isn't attached isn't animated; the completion runs at once.
        if (overlayView == null || !overlayView.isAttachedToWindow()) {
            onComplete.run();
            return;
        }
        // Tells a pending animateIn callback to do nothing.
        animatingOut = true;
        // Cancel any in-progress animation (e.g., animateIn still running)
        overlayView.animate().cancel();
        // TV shrinks and fades; phones slide up by the view's height and fade; both then remove
        // the view and run the completion.
        if (cachedIsTv) {
            // TV: scale+fade out
            overlayView.animate()
                    .scaleX(0.85f).scaleY(0.85f).alpha(0f)
                    .setDuration(ANIM_OUT_MS)
                    .setInterpolator(new android.view.animation.AccelerateInterpolator(2.0f))
                    .withEndAction(() -> {
                        removeOverlayView();
                        onComplete.run();
                    })
                    .start();
        } else {
            overlayView.animate()
                .translationY(-overlayView.getHeight())
                .alpha(0f)
                .setDuration(ANIM_OUT_MS)
                .setInterpolator(new android.view.animation.AccelerateInterpolator(2.0f))
                .withEndAction(() -> {
                    removeOverlayView();
                    onComplete.run();
                })
                .start();
        }
    }

    /**
     * Show a button as 'pressed' and schedule the final dismiss call.
     */
    private void dismissWithDelay(View button, String action) {
        // If already dismissing, ignore duplicate button presses
        if (isDismissing) return;

        // Set before the delay so a second press during the 200 ms is ignored; dismiss() clears
        // it.
        isDismissing = true;
        button.setPressed(true);

        // Disable all other focusables so only this button stays active during the press delay.
        if (overlayView != null) {
            // Every view in the overlay stops being focusable and clickable, then the pressed
            // button is made focusable again and keeps focus.
            disableAllFocusables(overlayView);
            // Restore focus to the pressed button
            button.setFocusable(true);
            button.requestFocus();
        }

        autoDismissHandler.postDelayed(() -> dismiss(action), DISMISS_DELAY_MS);
    }

    /** Recursively disable all focusable views to prevent double-tap navigation. */
    private void disableAllFocusables(View view) {
        // Children first, then the view itself, down the whole tree.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                disableAllFocusables(vg.getChildAt(i));
            }
        }
        view.setFocusable(false);
        view.setClickable(false);
    }

    /**
     * Dismiss the overlay and clean up. For alarms: cancels pending retries,
     * writes response to Firestore, broadcasts the action.
     */
    private void dismiss(String action) {
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Dismiss called: action=" + action + " alarmId=" + currentAlarmId + " type=" + currentAlertType);
        // Listener, flag, press guard, timer and audio are reset first, so nothing re-triggers
        // while the view animates out.
        stopScheduleListener();
        isShowing = false;
        isDismissing = false;
        cancelAutoDismiss();
        AudioSpooler.getInstance().stop();

        // Stop any active TV fullscreen countdown
        if (tvNoteCountdown != null) {
            tvNoteCountdown.cancel();
            tvNoteCountdown = null;
        }

        boolean isNote = "note".equals(currentAlertType);

        // Always write response to Firestore
        writeResponseToFirestore(action);

        if (!isNote) {
            // Limits for the next cycle are read before the stored alarm may be removed below;
            // without an alarm id they default to 3 and 60 000 ms.
            String alarmId = currentAlarmId;
            String scheduleId = currentAlarmId != null ? Alarm.getAlarmScheduleId(this, currentAlarmId) : "";
            String deviceId = currentAlarmId != null ? Alarm.getAlarmDeviceId(this, currentAlarmId) : "";
            int maxAutoDisplays = alarmId != null ? Alarm.getAlarmMaxAutoDisplays(this, alarmId) : 3;
            long autoRedisplayIntervalMs = alarmId != null ? Alarm.getAlarmAutoRedisplayIntervalMs(this, alarmId) : 60_000L;

            // On "timeout" (auto-dismiss), skip immediate cancel — self-chain
            // handles scheduling. On user actions, cancel immediately.
            if (!"timeout".equals(action)) {
                // User actions clear the retry counter under the same key rule as
                // handleAutoRetryOrTimeout (schedule id, else alarm id) and cancel pending alarms
                // for the routine; a timeout keeps both.
                if (currentAlarmId != null) {
                    String stateKey = (scheduleId != null && !scheduleId.isEmpty()) ? scheduleId : currentAlarmId;
                    getSharedPreferences(RETRY_PREFS_NAME, MODE_PRIVATE).edit().remove(stateKey).apply();

                    // Cancel any pending retry for this alarm
                    String routineId = Alarm.routineIdFromAlarmId(currentAlarmId);
                    if (!routineId.isEmpty()) {
                        new Alarm(this).cancelAlarm(routineId);
                    }
                }
            }

            // Except for snooze, remove the resolved alarm entry
            if (!"snoozed".equals(action) && currentAlarmId != null) {
                // Everything except snooze removes the resolved alarm entry; a snooze keeps it.
                new Alarm(this).removeResolvedAlarm(currentAlarmId);
            }

            // Runs after the cancel above, both keyed by the routine id, so the follow-up alarm it
            // schedules isn't cancelled by this dismiss; for a routine snooze it also sets
            // snoozeTargetMs for the callback below.
            selfChainNextAlarm(action, scheduleId, deviceId, maxAutoDisplays, autoRedisplayIntervalMs);
        } else if (currentAlarmId != null) {
            // A note alarm is stored under its id without the "note-alarm::" prefix.
            new Alarm(this).removeResolvedAlarm(Alarm.routineIdFromAlarmId(currentAlarmId));
        }

        // Tell NoteAlarmActivity to finish (if device was locked)
        Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
        finishIntent.setPackage(cachedPkg);
        sendBroadcast(finishIntent);

        // The rest waits for the exit animation.
        animateOutAndRemove(() -> {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(currentNotificationId);


            if (!"note".equals(currentAlertType)) {
                // Non-note alerts announce the outcome inside the app with the alarm id and the
                // user's action.
                Intent broadcastIntent = new Intent("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED");
                broadcastIntent.putExtra("alarmId", currentAlarmId);
                broadcastIntent.putExtra("dismissed", true);
                broadcastIntent.putExtra("alertAction", action);
                broadcastIntent.setPackage(cachedPkg);
                sendBroadcast(broadcastIntent);
            }

            // If this was a snooze action, reschedule the pending queue as a
            // contiguous block after the snooze target.
            if ("snoozed".equals(action) && snoozeTargetMs > 0) {
                // Snooze with a target: every queued alert is rescheduled 5 s apart after it,
                // overlapping alarms are shifted, and the service stops. With target T and two
                // queued alerts: T+5 s and T+10 s, and pendingIndex 3 goes to the shift.
                Alarm alarm = new Alarm(this);
                String snoozedAlarmId = currentAlarmId;
                String snoozedRoutineId = snoozedAlarmId != null ?
                    Alarm.routineIdFromAlarmId(snoozedAlarmId) : "";

                // Reschedule queued overlay alerts
                int pendingIndex = 1;
                while (!pendingAlerts.isEmpty()) {
                    Intent pending = pendingAlerts.poll();
                    String pendingAlarmId = pending.getStringExtra("alarmId");
                    // A queued intent without an alarm id is dropped and uses no step.
                    if (pendingAlarmId == null) continue;

                    String pendingUserAlarmId = Alarm.routineIdFromAlarmId(pendingAlarmId);

                    // Schedule five seconds apart
                    long triggerMs = snoozeTargetMs + (pendingIndex * 5000L);

                    // Read alarm data from RoutineStore using the routine-level ID
                    RoutineStore.RoutineData ps = RoutineStore.getRoutine(this, pendingUserAlarmId);
                    String pTitle = ps != null ? ps.title : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, pendingUserAlarmId));
                    String pSubtitle = ps != null ? ps.subtitle : "";
                    boolean pMute = ps != null && ps.muteAudio;
                    String pType = "routine";
                    String pSnoozeLabel = RoutineStore.getSnoozeLabel(this);

                    // The creator id is left empty for rescheduled queue entries.
                    String pCreatorId = "";

                    alarm.scheduleAlarm(pendingUserAlarmId, triggerMs, pTitle, pSubtitle,
                            pSnoozeLabel, 0, pMute, pType, pCreatorId);

                    // Re-persist schedule metadata for the rescheduled alarm
                    String s_scheduleId = Alarm.getAlarmScheduleId(this, pendingAlarmId);
                    String s_deviceId = Alarm.getAlarmDeviceId(this, pendingAlarmId);
                    // Schedule link restored under the routine id.
                    if (s_scheduleId != null && !s_scheduleId.isEmpty()) {
                        alarm.persistScheduleMetadata(pendingUserAlarmId, s_scheduleId, s_deviceId);
                    }

                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Snooze shift (queue): " + pendingAlarmId +
                        " → " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                            .format(new java.util.Date(triggerMs)));
                    pendingIndex++;
                }
                // Shift overlapping AlarmManager alarms after queue items
                int overlapCount = alarm.shiftOverlappingAlarms(
                    snoozedRoutineId, System.currentTimeMillis(), snoozeTargetMs, pendingIndex);
                if (overlapCount > 0) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Snooze shift (AlarmManager): " + overlapCount + " alarm(s) shifted after queue items");
                }
                // Reset so a later dismiss in this instance doesn't reuse the target.
                snoozeTargetMs = 0; // reset
                stopSelf();
            } else {
                // Show next queued alert, if any, after a delay
                if (!pendingAlerts.isEmpty()) {
                    // Otherwise the next queued alert shows after the gap, or the service stops;
                    // this also covers a snooze whose target wasn't set.
                    Intent nextIntent = pendingAlerts.poll();
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Showing next queued alert in 1000ms (remaining: " + pendingAlerts.size() + ")");
                    autoDismissHandler.postDelayed(() -> showAlert(nextIntent), QUEUE_GAP_MS);
                } else {
                    stopSelf();
                }
            }
        });
    }

    // =========================================================================
    // SELF-CHAIN HELPER
    // =========================================================================

    /**
     * Automatically schedules the follow-up alarm for the current routine:
     *  - If alertAction == "snoozed": a snooze alarm after the configured
     *    snooze duration.
     *  - Otherwise: the next regular routine alarm based on the repeat
     *    pattern; does nothing if the routine is inactive or has no upcoming
     *    occurrence.
     *
     * All errors are caught and logged — failure here must never block dismiss.
     */
    private void selfChainNextAlarm(String alertAction, String scheduleId, String deviceId,
                                    int maxAutoDisplays, long autoRedisplayIntervalMs) {
        // Nothing to chain without a current alarm.
        if (currentAlarmId == null) return;
        
        String routineId = Alarm.routineIdFromAlarmId(currentAlarmId);
        // Notes and alarms without a routine id get no follow-up.
        if (routineId.isEmpty() || "__note__".equals(routineId)) return;

        try {
            Alarm alarm = new Alarm(this);

            if ("snoozed".equals(alertAction)) {
                String snoozeDuration = RoutineStore.getSnoozeDuration(this);
                // The target is kept in snoozeTargetMs for dismiss()'s callback, which moves the
                // queue behind it.
                long sTarget = NextTimeComputer.computeSnoozeTriggerMs(snoozeDuration);
                this.snoozeTargetMs = sTarget;
                
                String routineTitle = "";
                String routineSubtitle = "";
                boolean muteAudio = false;
                // Stored routine fields, or a fallback title from the type code when the routine
                // isn't stored.
                RoutineStore.RoutineData rd = RoutineStore.getRoutine(this, routineId);
                if (rd != null) {
                    routineTitle = rd.title;
                    routineSubtitle = rd.subtitle;
                    muteAudio = rd.muteAudio;
                } else {
                    routineTitle = TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
                }
                String snoozeLabel = RoutineStore.getSnoozeLabel(this);
                
                alarm.scheduleAlarm(
                    routineId,
                    sTarget,
                    routineTitle,
                    routineSubtitle,
                    snoozeLabel,
                    0L,
                    muteAudio,
                    "routine",
                    ""
                );
                
                // Persist scheduleId for the snooze alarm.
                if (scheduleId != null && !scheduleId.isEmpty()) {
                    // Keeps the snooze alarm linked to its schedule and device.
                    alarm.persistScheduleMetadata(routineId, scheduleId, deviceId);
                }
                
                // Preserve maxAutoDisplays for the snooze chain
                SharedPreferences.Editor metaEdit = cachedMetaPrefs.edit();
                // Stores the display limits under routineId + "::maxAutoDisplays" and
                // "::autoRedisplayIntervalMs", carrying the current values over to the routine's
                // entry.
                metaEdit.putInt(routineId + "::maxAutoDisplays", maxAutoDisplays);
                metaEdit.putLong(routineId + "::autoRedisplayIntervalMs", autoRedisplayIntervalMs);
                metaEdit.apply();
                
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Self-chain: snooze alarm scheduled: " + routineId);

            } else { // any action that isn't snooze
                RoutineStore.RoutineData rd = RoutineStore.getRoutine(this, routineId);
                // Inactive or missing routines get no next alarm.
                if (rd == null || !rd.isActive) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                            "Self-chain: routine not found or inactive: " + routineId);
                    return;
                }
                // A result of 0 or less means there is no future occurrence.
                long nextMs = NextTimeComputer.computeNextTriggerMs(rd);
                if (nextMs <= 0L) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                            "Self-chain: no future occurrence for: " + routineId);
                    return;
                }
                String snoozeLabel = RoutineStore.getSnoozeLabel(this);
                // Unlike the snooze branch, no schedule link or display limits are written for
                // this alarm.
                alarm.scheduleAlarm(
                    routineId,
                    nextMs,
                    rd.title,
                    rd.subtitle,
                    snoozeLabel,
                    0L,
                    rd.muteAudio,
                    "routine",
                    ""
                );
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Self-chain: next alarm scheduled: " + routineId);
            }

        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Self-chain failed (non-blocking)", e);
        }
    }

    // =========================================================================
    // FIRESTORE RESPONSE WRITER
    // =========================================================================

    /**
     * Write the user's response to Firestore using the provided alertAction.
     *
     * All errors are caught and logged — Firestore failure must never block the
     * local dismiss + audio stop path.
     */
    private void writeResponseToFirestore(String alertAction) {
        if (currentAlarmId == null) return;

        // Notes write too; the schedule id may be null when none is stored.
        String routineId = Alarm.routineIdFromAlarmId(currentAlarmId);
        String scheduleId = Alarm.getAlarmScheduleId(this, currentAlarmId);

        try {
            FirestoreWriter fw = FirestoreWriter.getInstance();
            // init runs before every write, as in the other Firestore paths.
            fw.init(this);
            fw.writeUserResponse(this, scheduleId, routineId, alertAction, currentAlarmId);
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "Firestore write init failed (non-blocking)", e);
        }
    }

    /**
     * Arms the phone auto-dismiss for the current alert.
     */
    private void scheduleAutoDismiss() {
        // Any earlier timer is cancelled first, so an alert has at most one pending auto-dismiss.
        cancelAutoDismiss();
        autoDismissRunnable = () -> {
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "Auto-dismiss after " + AUTO_DISMISS_MS + "ms — checking retry cycle");
            handleAutoRetryOrTimeout();
        };
        // AUTO_DISMISS_MS = 180000 ms, which is the 180 s timeout described for
        // handleAutoRetryOrTimeout.
        autoDismissHandler.postDelayed(autoDismissRunnable, AUTO_DISMISS_MS);
    }

    /**
     * Called when the 180 s auto-dismiss timer fires (user did not respond).
     *
     * Logic:
     *  - If count < maxAutoDisplays: increment count in galtatia_retry_state,
     *    cancel the current auto-dismiss timer, clear isShowing, and schedule
     *    a fresh alarm that re-shows the overlay after autoRedisplayIntervalMs.
     *    No terminal timeout yet.
     *  - If count >= maxAutoDisplays: clear retry state and dismiss with
     *    "timeout".
     *
     * The key for retry state uses scheduleId (extracted via Alarm.getAlarmScheduleId)
     * when available, falling back to alarmId otherwise.
     */
    private void handleAutoRetryOrTimeout() {
        // No alarm id, no retry bookkeeping: a plain timeout.
        if (currentAlarmId == null) {
            dismiss("timeout");
            return;
        }

        String scheduleId = Alarm.getAlarmScheduleId(this, currentAlarmId);
        String routineId  = Alarm.routineIdFromAlarmId(currentAlarmId);

        // For note alerts (routineId == "__note__"), always terminal timeout — no retry
        if ("__note__".equals(routineId) || "note".equals(currentAlertType)) {
            dismiss("timeout");
            return;
        }

        // Per-alarm limits from the stored metadata.
        int maxAutoDisplays          = Alarm.getAlarmMaxAutoDisplays(this, currentAlarmId);
        long autoRedisplayIntervalMs = Alarm.getAlarmAutoRedisplayIntervalMs(this, currentAlarmId);

        // Retry state is keyed by scheduleId when available, else by alarmId
        String retryKey = (scheduleId != null && !scheduleId.isEmpty())
                ? scheduleId : currentAlarmId;

        SharedPreferences retryPrefs = getSharedPreferences(
                RETRY_PREFS_NAME, MODE_PRIVATE);
        // Example with limit 3: counts 0, 1 and 2 each schedule a redisplay and store 1, 2 and 3;
        // when the count read is 3 the alert ends as a timeout and the key is removed, provided
        // every redisplay resolves to the same key.
        int count = retryPrefs.getInt(retryKey, 0);

        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "Auto-retry check: count=" + count + "/" + maxAutoDisplays
                + " scheduleId=" + scheduleId + " interval=" + autoRedisplayIntervalMs + "ms");

        if (count < maxAutoDisplays) {
            // ── Auto-retry ────────────────────────────────────────────────────
            // Increment redisplay count in SharedPreferences
            retryPrefs.edit().putInt(retryKey, count + 1).apply();

            // Clear the showing flag, then cancel timer, then stop audio
            isShowing = false;
            // The flag is cleared before the timer and audio stop, so the playback supplier
            // already sees the alert as ended.
            cancelAutoDismiss();
            AudioSpooler.getInstance().stop();

            // Tell NoteAlarmActivity to finish during the retry gap.
            Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
            finishIntent.setPackage(cachedPkg);
            sendBroadcast(finishIntent);

            // Schedule a fresh alarm for re-show
            long retryAt = System.currentTimeMillis() + autoRedisplayIntervalMs;
            Alarm retryAlarm = new Alarm(this);
            String retryTitle = "";
            String retrySubtitle = "";
            boolean retryMute = false;
            RoutineStore.RoutineData retryRd = RoutineStore.getRoutine(this, routineId);
            if (retryRd != null) {
                retryTitle = retryRd.title;
                retrySubtitle = retryRd.subtitle;
                retryMute = retryRd.muteAudio;
            } else {
                retryTitle = TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
            }
            String retrySnoozeLabel = RoutineStore.getSnoozeLabel(this);
            
            retryAlarm.scheduleAlarm(
                routineId,
                retryAt,
                retryTitle,
                retrySubtitle,
                retrySnoozeLabel,
                0L,
                retryMute,
                "routine",
                ""
            );
            // Shift any overlapping scheduled occurrences out of the retry gap.
            int shifted = retryAlarm.shiftOverlappingAlarms(routineId, System.currentTimeMillis(), retryAt);
            if (shifted > 0) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Auto-retry: shifted " + shifted + " overlapping alarm(s) during redisplay");
            }
            // Persist scheduleId for the re-scheduled alarm
            if (scheduleId != null && !scheduleId.isEmpty()) {
                String deviceId = Alarm.getAlarmDeviceId(this, currentAlarmId);
                retryAlarm.persistScheduleMetadata(routineId, scheduleId, deviceId);
            }
            // Restore cascade config for the re-scheduled alarm
            SharedPreferences.Editor metaEdit = cachedMetaPrefs.edit();
            metaEdit.putInt(routineId + "::maxAutoDisplays",        maxAutoDisplays);
            metaEdit.putLong(routineId + "::autoRedisplayIntervalMs", autoRedisplayIntervalMs);
            metaEdit.apply();

            // Write autoDisplayCount to Firestore (non-blocking).
            try {
                FirestoreWriter fw = FirestoreWriter.getInstance();
                fw.init(this);
                fw.updateAutoDisplayCount(this, scheduleId, count + 1);
            } catch (Exception fwEx) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "Auto-retry: Firestore count update failed (non-blocking): " + fwEx.getMessage());
            }

            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Auto-retry: redisplay scheduled at "
                    + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(retryAt))
                    + " (retry " + (count + 1) + "/" + maxAutoDisplays + ")");

            // Defer broadcast + stopSelf() until the animation completes
            animateOutAndRemove(() -> {
                // Cancel notification for this retry cycle
                NotificationManager nm =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(currentNotificationId);

                // retryCount is count + 1. This matches the value just persisted in
                // galtatia_retry_state and the value sent to Firestore.
                Intent broadcastIntent = new Intent("com.sytebex.plugins.galtatia.alerts.ALARM_TRIGGERED");
                broadcastIntent.putExtra("alarmId", currentAlarmId);
                broadcastIntent.putExtra("dismissed", true);
                broadcastIntent.putExtra("alertAction", "auto-retry");
                broadcastIntent.putExtra("retryCount", count + 1);
                broadcastIntent.putExtra("maxAutoDisplays", maxAutoDisplays);
                broadcastIntent.setPackage(cachedPkg);
                sendBroadcast(broadcastIntent);

                // Process queued alerts
                if (!pendingAlerts.isEmpty()) {
                    Intent nextIntent = pendingAlerts.poll();
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                            "Showing next queued alert after auto-retry in 1000ms (remaining: " + pendingAlerts.size() + ")");
                    autoDismissHandler.postDelayed(() -> showAlert(nextIntent), QUEUE_GAP_MS);
                } else {
                    stopSelf();
                }
            });

        } else {
            // ── Max retries reached → terminal timeout ────────────────────────
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "Auto-retry: max displays reached (" + maxAutoDisplays
                    + ") — terminal timeout");
            // Clean up retry state
            retryPrefs.edit().remove(retryKey).apply();
            // Terminal timeout via existing dismiss path
            dismiss("timeout");
        }
    }

    private void cancelAutoDismiss() {
        if (autoDismissRunnable != null) {
            autoDismissHandler.removeCallbacks(autoDismissRunnable);
            autoDismissRunnable = null;
        }
    }

    // =========================================================================
    // TTS — buildSpeechText
    // =========================================================================

    /**
     * Builds a TTS-safe speech string by joining title + subtitle with ". ".
     * Null-safe: falls back gracefully when either field is null or empty.
     * Examples:
     *   buildSpeechText("Medication Time", "Lisinopril 10 mg")
     *     → "Medication Time. Lisinopril 10 mg"
     *   buildSpeechText("Medication Time", null)
     *     → "Medication Time"
     *   buildSpeechText(null, "Lisinopril")
     *     → "Lisinopril"
     */
    private String buildSpeechText(String title, String subtitle) {
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            sb.append(title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            if (sb.length() > 0) sb.append(". ");
            sb.append(subtitle);
        }
        return sb.toString();
    }

    // =========================================================================
    // TTS — resolveLocale
    // =========================================================================

    /**
     * Parses a BCP-47 language tag into a {@link Locale} for TTS use.
     * Uses {@link Locale#forLanguageTag} for standards-compliant parsing.
     * Falls back to {@link Locale#getDefault()} if the tag is null, empty, or
     * unparseable.
     *
     * @param languageTag BCP-47 tag e.g. "en-US", "zu", "af"
     * @return Resolved Locale, never null
     */
    private Locale resolveLocale(String languageTag) {
        if (languageTag == null || languageTag.isEmpty()) {
            return Locale.getDefault();
        }
        try {
            return Locale.forLanguageTag(languageTag);
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    // =========================================================================
    // Foreground service notification (silent — overlay is the alert)
    // =========================================================================

    /**
     * Builds a silent persistent notification registered in the notification
     * centre for the foreground service. It produces no sound, vibration, or
     * heads-up popup. The full-screen overlay is the user-facing alert signal.
     *
     * Channel importance is IMPORTANCE_LOW (2) so it never peeks on screen.
     * setSilent(true) ensures sound/vibration are suppressed on all API levels.
     * Tapping the notification brings the overlay back if the user navigated away.
     */
    private Notification buildSilentNotification(String title, String alertType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !notificationChannelCreated) {
            NotificationChannel channel = new NotificationChannel(
                    FOREGROUND_CHANNEL_ID,
                    "Alert Overlay",
                    NotificationManager.IMPORTANCE_LOW   // visible in tray, no heads-up
            );
            channel.setDescription("Shows when an alert overlay is active");
            channel.setSound(null, null);            // no sound from the channel itself
            channel.enableVibration(false);
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
            notificationChannelCreated = true;
        }

        // Tap → re-show overlay (if user navigated away and came back)
        Intent reshowIntent = new Intent(this, AlertOverlayService.class);
        reshowIntent.setAction("com.sytebex.plugins.galtatia.alerts.RESHOW_OVERLAY");
        PendingIntent reshowPi = PendingIntent.getForegroundService(
                this, 0, reshowIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String note;
        if ("note".equals(alertType)) {
            note = "You have a note alert. Tap to show.";
        } else {
            note = "Medication reminder active. Tap to show.";
        }

        return new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(note)
                .setContentIntent(reshowPi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)                     // ← no sound or vibration
                .setOngoing(true)                    // ← cannot be swiped away
                .setAutoCancel(false)
                .build();
    }

    // =========================================================================
    // Type-aware alert button label resolver
    // =========================================================================

    /**
     * Returns the three dismiss-button labels for the given routine type code.
     * Index 0 = Taken, Index 1 = Snooze, Index 2 = Skip.
     * Falls back to generic medication labels for unknown or null routineTypeCode.
     *
     * @param routineTypeCode e.g. doctor-appointment, safety-check-in, or "" / null
     * @param snoozeLabel  formatted snooze string e.g. "5 min" — may be null
     */
    private String[] getTypeAwareLabels(String routineTypeCode, String snoozeLabel) {
        if (routineTypeCode == null) routineTypeCode = "";
        switch (routineTypeCode) {
            case "doctor-appointment":
                return new String[]{"GOT IT",
                    snoozeLabel != null ? "REMIND ME IN " + snoozeLabel : "REMIND ME",
                    "SKIP"};
            case "safety-check-in":
                return new String[]{"I'M OK",
                    snoozeLabel != null ? "REMIND ME IN " + snoozeLabel : "REMIND ME",
                    "SKIP"};
            default:
                // all other and unknown types
                return new String[]{"I TOOK THEM",
                    snoozeLabel != null ? "REMIND ME IN " + snoozeLabel : "REMIND ME",
                    "SKIP"};
        }
    }

    // =========================================================================
    // Master Habit / Health Check emoji helpers
    // =========================================================================

    /** Returns the emoji for a given habit type id, or "" if unknown. */
    private static String getHabitEmoji(String habitId) {
        switch (habitId) {
            case "hydration":       return "\uD83D\uDCA7"; // 💧
            case "meal":            return "\uD83C\uDF7D\uFE0F"; // 🍽️
            case "short-walk":      return "\uD83D\uDEB6"; // 🚶
            case "stretch":         return "\uD83E\uDDD8"; // 🧘
            case "morning-routine": return "\u2600\uFE0F"; // ☀️
            case "rest-sleep":      return "\uD83D\uDE34"; // 😴
            case "custom":          return "\u270F\uFE0F"; // ✏️
            default:                return "";
        }
    }

    /** Returns the emoji for a given check-in window id, or "" if unknown. */
    private static String getCheckInWindowEmoji(String windowId) {
        switch (windowId) {
            case "morning":       return "\uD83C\uDF05"; // 🌅
            case "afternoon":     return "\u2600\uFE0F"; // ☀️
            case "evening":       return "\uD83C\uDF19"; // 🌙
            case "specific-time": return "\u23F0";       // ⏰
            default:              return "";
        }
    }

    /** Returns the human-readable label for a check-in window id. */
    private static String getCheckInWindowLabel(String windowId) {
        switch (windowId) {
            case "morning":       return "Morning";
            case "afternoon":     return "Afternoon";
            case "evening":       return "Evening";
            case "specific-time": return "Specific time";
            default:              return "";
        }
    }

    /** Returns the unit string for a health threshold metric. */
    private static String getThresholdUnit(String metric) {
        switch (metric) {
            case "heart-rate-pulse":   return "bpm";
            case "blood-pressure-pulse": return "mmHg";
            case "oxygen-saturation":  return "%";
            case "body-temperature":   return "\u00B0C";
            case "blood-sugar-glucose": return "mg/dL";
            default:                   return "";
        }
    }

    /** Formats a double threshold value — strips trailing ".0" for whole numbers. */
    private static String formatThresholdValue(double val) {
        if (val == Math.floor(val)) {
            return String.valueOf((int) val);
        }
        return String.valueOf(val);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Focus listener of the TV note overlay (showNoteTvOverlay), called by
     * TvNoteButtonFocusListener: shows the arrow of the focused button.
     */
    static void showFocusedNoteButtonArrow(AlertOverlayService service, View btnOk,
            View arrowOk, View btnLater, View arrowLater, View btnDecline, View arrowDecline,
            View v, boolean hasFocus) {
        View arrow;
        if (v == btnOk) arrow = arrowOk;
        else if (v == btnLater) arrow = arrowLater;
        else if (v == btnDecline) arrow = arrowDecline;
        else arrow = null;
        if (arrow instanceof ImageView) service.updateArrowVisibility(v, (ImageView) arrow);
    }

    /**
     * Device-footer runnable of populateAlarmDeviceFooter, called by
     * TvAlarmDeviceFooterRunnable: fills the TV alarm overlay's footer if the builder and the
     * view still exist.
     */
    static void applyAlarmDeviceFooterIfShown(AlertOverlayService service, String prevName,
            String prevPriority, String prevType, String nextName, long nextMs,
            String nextPriority, String nextType) {
        if (service.tvCardBuilder == null || service.overlayView == null) return;
        service.applyAlarmDeviceFooter(prevName, prevType, prevPriority,
                nextName, nextMs, nextType, nextPriority);
    }
}
