package com.sytebex.plugins.galtatia.alerts;

import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayLauncher;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Service that shows the alert overlay, with a four-slot split layout on TV.
 */
public class AlertOverlayService extends Service {
    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.AlertOverlayService";
    private static final String FOREGROUND_CHANNEL_ID = "alert_overlay_channel_v1";
    private static final long AUTO_DISMISS_MS = 180_000; // 3 minutes
    private static final long DISMISS_DELAY_MS = 200;
    private static final long QUEUE_GAP_MS = 1_000;
    private static final String RETRY_PREFS_NAME = "galtatia_retry_state";
    private static final long ANIM_IN_MS = 350;
    private static final long ANIM_OUT_MS = 250;

    public static final String ACTION_RESHOW = "com.sytebex.plugins.galtatia.alerts.RESHOW_OVERLAY";
    public static final String ACTION_IDENTIFY = "com.sytebex.plugins.galtatia.alerts.IDENTIFY_DEVICE";

    /** Intent actions for cross-device dismiss/snooze. */
    public static final String ACTION_CROSS_DEVICE_DISMISS = "com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS";
    public static final String ACTION_CROSS_DEVICE_SNOOZE = "com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_SNOOZE";

    /**
     * Statuses for which an alert may be shown.
     */
    private static final Set<String> ALERTABLE_STATUSES =
    new HashSet<>(Arrays.asList("upcoming", "active", "snoozed"));

    private static final LinkedList<Intent> pendingAlerts = new LinkedList<>();

    private WindowManager windowManager;
    private View overlayView;
    private String currentAlarmId;
    private String currentAlertType;
    private String currentTitle;
    private String currentSubtitle;
    private String currentSnoozeLabel;
    private ListenerRegistration scheduleSnapshotListener;
    private CountDownTimer alarmDeviceCountdown;

    /** Alert fields forwarded to the lock screen activity on screen-off. */
    private String currentCaregiverName;
    private String currentNoteText;
    private String currentCaregiverTitle;
    private String currentCaregiverNotes;
    private String currentCaregiverPhotoUrl;

    private Handler autoDismissHandler;
    private Runnable autoDismissRunnable;
    /**
     * Default notification id until an alert sets its own.
     */
    private int currentNotificationId = 9001;
    private BroadcastReceiver screenStateReceiver;
    private boolean screenReceiverRegistered = false;

    private long snoozeTargetMs = 0;

    // ── TV Android: multi-slot layout ────
    private static final int TV_SLOT_COUNT = 4;

    /**
     * Per-slot state for the TV split-screen overlay.
     */
    static class SlotData {
        String alarmId, scheduleId, seniorProfileId;
        String title, subtitle, alertType, snoozeLabel;
        String caregiverNotes, caregiverName, caregiverTitle, caregiverPhotoUrl, noteText;
        View cardView;
        CountDownTimer countdownTimer;
        CountDownTimer deviceCountdown;
        Runnable autoDismissRunnable;
        long snoozeTargetMs;
        int notificationId;
        ListenerRegistration scheduleListener;
        int btnSnoozeId, btnSkipId, btnTakenId;
        int slotIndex;
        boolean isDismissing;
    }

    private SlotData[] tvSlots = new SlotData[TV_SLOT_COUNT];
    private android.view.View[] tvSlotOverlays = new android.view.View[TV_SLOT_COUNT];
    private TvCardBuilder tvCardBuilder;
    private CountDownTimer tvAlarmCountdown;
    private CountDownTimer tvNoteCountdown;

    // TV slot positions: 0→top-right, 1→top-left, 2→bottom-right, 3→bottom-left
    // Fill order: which slot gets a new senior first.
    private static final int[] TV_SLOT_FILL_ORDER = {0, 1, 2, 3};

    /**
     * Slots in left-to-right, top-to-bottom reading order: top-left, top-right, bottom-left,
     * bottom-right.
     */
    private static final int[] TV_SLOT_PHYSICAL_ORDER = {1, 0, 3, 2};

    private boolean isReadRemindersAloud = false;
    private String routineTitle = "";
    private String routineDetails = "";

    private int checkInRetryCount = 0;

    private String appointmentReminderLabel = null;

    private String currentRoutineTypeCode = null;

    private boolean notificationChannelCreated = false;
    private static final long TV_DISMISS_DELAY_MS = 200;

    /**
     * Computes WindowManager.LayoutParams for a TV split-screen slot.
     * Each of the 4 corners gets 25% width × 50% height.
     */
    private WindowManager.LayoutParams tvSlotLayoutParams(int slotIndex) {
        // Uses system display metrics, not this service's resources. Example: 1920×1080 gives
        // slots of 480×540 with a 76 px side margin (1920 × 0.04 = 76.8, truncated).
        int screenW = android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenH = android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
        int slotW = (int)(screenW * 0.25);
        int slotH = screenH / 2;
        int margin = (int)(screenW * 0.04);

        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
            slotW, slotH,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);

        // x is measured from the gravity edge, so the margin insets START slots from the left and
        // END slots from the right. An index outside 0–3 keeps the default gravity and x.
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
        // Walks slots in fill order, so the fill order decides placement, not index order. Returns
        // -1 when all four are taken.
        for (int idx : TV_SLOT_FILL_ORDER) {
            if (tvSlots[idx] == null) return idx;
        }
        return -1;
    }

    /**
     * Returns the slot index for a given seniorProfileId, or -1 if not found.
     */
    private int tvFindSlotIndexBySenior(String seniorProfileId) {
        if (seniorProfileId == null) return -1;
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (tvSlots[i] != null && seniorProfileId.equals(tvSlots[i].seniorProfileId)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns how many TV slots currently hold a card. */
    private int tvGetActiveSlotCount() {
        // Counts only slots that already have a card view. A slot whose SlotData is set but has no
        // card yet counts as occupied for tvFindFirstEmptySlot but not as active here.
        int count = 0;
        for (int i = 0; i < TV_SLOT_COUNT; i++) {
            if (tvSlots[i] != null && tvSlots[i].cardView != null) count++;
        }
        return count;
    }

    /** Returns true if any TV slot is currently active. Used to gate isShowing static flag. */
    private boolean tvIsAnySlotActive() {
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
                // Cancels any running animation before the view is removed.
                ov.animate().cancel();
                if (ov.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeView(ov);
                }
            } catch (Exception e) { /* ignore */ }
            // The slot reference and its data are cleared even if removeView threw, so the slot is
            // always free for reuse afterwards.
            tvSlotOverlays[slotIndex] = null;
        }
        tvSlots[slotIndex] = null;
    }

    /** Returns whether the alert overlay is currently displayed. */
    public static boolean isShowing() {
        return isShowing;
    }

    /**
     * Volatile because it is read from the static accessor, the broadcast receiver and the photo
     * loader callback.
     */
    private static volatile boolean isShowing = false;

    private boolean animatingOut = false;

    private boolean isDismissing = false;

    // ── TV multi-device alert queue ──
    // Alerts are queued per senior; each senior queue is kept sorted by alarmId.
    private static final int MAX_PENDING_ALERTS = 30;
    private static final int MAX_PER_SENIOR_QUEUE = 15;
    /**
     * The queues are static and shared by every instance of the service. Every access goes through
     * this lock.
     */
    private static final Object tvQueueLock = new Object();

    /** Per-senior alert queues. Key = seniorProfileId or UNKNOWN_SENIOR. */
    private static final java.util.Map<String, java.util.LinkedList<Intent>> seniorQueues =
        new java.util.LinkedHashMap<>();
    /** Order seniors first had a queued alert — determines fill priority. */
    private static final java.util.LinkedList<String> seniorArrivalOrder = new java.util.LinkedList<>();
    private static final String UNKNOWN_SENIOR = "__unknown__";

    /**
     * Extracts the seniorProfileId from an intent, or returns UNKNOWN_SENIOR
     * if not available. Used as the per-senior queue key.
     */
    private String extractSeniorProfileId(Intent intent) {
        String sp = intent.getStringExtra("seniorProfileId");
        // An empty extra is treated as missing. The lookup falls back to the alarm template, then
        // to the routine store, then to UNKNOWN_SENIOR.
        if (sp != null && !sp.isEmpty()) return sp;
        String aid = intent.getStringExtra("alarmId");
        // Without an alarmId, no lookup is tried and the alert is filed under UNKNOWN_SENIOR.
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
        synchronized (tvQueueLock) {
            String sid = extractSeniorProfileId(intent);
            java.util.LinkedList<Intent> queue = seniorQueues.get(sid);
            if (queue == null) {
                queue = new java.util.LinkedList<>();
                seniorQueues.put(sid, queue);
            }

            // Per-senior capacity guard
            while (queue.size() >= MAX_PER_SENIOR_QUEUE) {
                Intent dropped = queue.pollFirst();
                PluginLogger.w(TAG, "TV: Per-senior queue at capacity (" + sid + ") — dropped oldest: "
                    + (dropped != null ? dropped.getStringExtra("alarmId") : "null"));
            }

            // Sorted insert by alarmId
            String newAlarmId = intent.getStringExtra("alarmId");
            // Insert after the last entry whose alarmId sorts lower, so ties go ahead of existing
            // equal ids. Entries or a new intent with a null alarmId never move the position.
            // Example: queue "a","c" plus new "b" gives insertAt 1 and "a","b","c".
            int insertAt = 0;
            for (int i = 0; i < queue.size(); i++) {
                String existing = queue.get(i).getStringExtra("alarmId");
                if (existing != null && newAlarmId != null && newAlarmId.compareTo(existing) > 0) {
                    insertAt = i + 1;
                }
            }
            // Stores a copy, so later changes to the caller's intent do not alter the queued
            // entry.
            queue.add(insertAt, new Intent(intent));

            // Track order of first arrival
            if (!seniorArrivalOrder.contains(sid)) {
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
            // Null ids in the varargs are ignored, so callers can pass slot fields that may be
            // unset.
            java.util.Set<String> occupied = new java.util.HashSet<>();
            for (String osid : occupiedSids) {
                if (osid != null) occupied.add(osid);
            }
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
            Intent next = q.poll();
            // Emptying a queue drops the senior from both structures, so their next alert
            // re-enters at the back of the arrival order.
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
                    // A null queued alarmId is looked up as "" rather than null.
                    String qAlarmScheduleId = Alarm.getAlarmScheduleId(this, qa != null ? qa : "");
                    // Matches on scheduleId (against the queued alarm's schedule id or its raw
                    // alarmId), on exact alarmId, or on alarmId as a prefix of the queued alarmId.
                    boolean matches =
                    (scheduleId != null && !scheduleId.isEmpty() && (scheduleId.equals(qAlarmScheduleId) || scheduleId.equals(qa)))
                    || (alarmId != null && !alarmId.isEmpty() && alarmId.equals(qa))
                    || (qa != null && alarmId != null && !alarmId.isEmpty() && qa.startsWith(alarmId));
                    if (matches) {
                        innerIt.remove();
                        // Removes the emptied senior through the outer iterator and from the
                        // arrival order, keeping both structures in step.
                        if (queue.isEmpty()) {
                            outerIt.remove();
                            seniorArrivalOrder.remove(entry.getKey());
                        }
                        // Only the first match across all seniors is removed, even if more queued
                        // alerts match.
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
            // Walks seniors in first-arrival order and uses the iterator to remove an emptied
            // senior while iterating.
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
        // isShowing is true only while at least one slot has a card view.
        isShowing = tvIsAnySlotActive();
    }

    /**
     * Finds the slot index matching a given scheduleId or alarmId.
     */
    private int tvFindSlotIndexByScheduleOrAlarm(String scheduleId, String alarmId) {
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
        // Empty scheduleId or alarmId values never match on equality.
        if (scheduleId != null && !scheduleId.isEmpty() && scheduleId.equals(sd.scheduleId)) return true;
        if (alarmId != null && !alarmId.isEmpty() && alarmId.equals(sd.alarmId)) return true;
        // Prefix match on the slot's alarmId
        if (alarmId != null && sd.alarmId != null && sd.alarmId.startsWith(alarmId)) return true;
        // Cross-match: scheduleId may carry the full alarmId
        if (scheduleId != null && !scheduleId.isEmpty() && scheduleId.equals(sd.alarmId)) return true;
        return false;
    }

    /** Cached application package name */
    private String cachedPkg;
    /** Cached display density */
    private float cachedDensity;
    /** Cached SharedPreferences for alarm meta lookups */
    private SharedPreferences cachedMetaPrefs;
    /** Whether this device runs in television UI mode (mode type 4) */
    private boolean cachedIsTv;

    /** Reports to the photo loader whether an overlay is showing */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> isShowing;

    // Resource IDs cached by cacheResourceIds().

    // TV overlay layout resources
    private int resOverlayAlarmTv, resOverlayNoteTv;
    // TV alarm elements
    private int resTvAlarmArrowSkip, resTvAlarmAppLogo, resTvAlarmArrowTaken, resTvAlarmArrowSnooze;
    private int resTvAlarmCountdownText, resTvAlarmProgress, resTvAlarmBtnSkip, resTvAlarmBtnSnooze, resTvAlarmBtnTaken;
    private int resTvAlarmSeniorPhoto, resTvAlarmSeniorInitial, resTvAlarmSeniorName, resTvAlarmTitle;
    private int resTvAlarmSubtitle, resTvAlarmDescription;
    private int resTvAlarmVitalsContainer, resTvAlarmMedsContainer;
    private int resTvAlarmDeviceCurrent, resTvAlarmDeviceNext, resTvAlarmDeviceProgress;
    private int resTvAlarmDeviceCurrentIcon, resTvAlarmDeviceCurrentName, resTvAlarmDeviceCurrentPriority;
    private int resTvAlarmDeviceNextIcon, resTvAlarmDeviceNextName, resTvAlarmDeviceNextCountdown, resTvAlarmDeviceNextPriority;
    private int resTvAlarmDeviceFooter, resTvAlarmSnoozeLabel, resTvAlarmSkipLabel, resTvAlarmTakenLabel;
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
    private int resAppIconLight, resIcIdentifyDevice, resIcLauncher;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        autoDismissHandler = new Handler(Looper.getMainLooper());
        cachedPkg = getPackageName();
        cachedDensity = getResources().getDisplayMetrics().density;
        cachedMetaPrefs = getSharedPreferences("galtatia_alarms_meta", Context.MODE_PRIVATE);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager is treated as not a TV.
        cachedIsTv = uiModeManager != null
            && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        cacheResourceIds();

        // Screen off: hand the alert to the lock screen activity (phones only).
        // User present: show the overlay again if it is still hidden.
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receivedIntent) {
                // Screen events are ignored while no overlay is showing.
                if (!isShowing) return;
                String action = receivedIntent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // TV has no lock screen activity, so the overlay stays visible on screen off.
                    if (cachedIsTv) {
                        PluginLogger.d(TAG, "Screen off on TV — keeping overlay visible (no lock screen activity on TV)");
                        return;
                    }
                    PluginLogger.d(TAG, "Screen off — hiding overlay, launching lock screen activity");
                    if (overlayView != null) {
                        // On phones the overlay is hidden, not removed, so a later user-present
                        // event can make it visible again.
                        overlayView.setVisibility(View.GONE);
                    }
                    OverlayLauncher.launchLockScreenActivity(context, currentAlarmId, currentAlertType,
                        currentCaregiverName, currentNoteText, currentTitle, currentSubtitle,
                        currentSnoozeLabel, currentNotificationId, currentCaregiverTitle,
                        currentCaregiverNotes, currentCaregiverPhotoUrl);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Runs on the main looper 600 ms later and re-shows only if an overlay is
                    // still showing and the view is still hidden at that point.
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
        registerReceiver(screenStateReceiver, filter);
        // Records that the receiver is registered.
        screenReceiverRegistered = true;
    }
}
