package com.sytebex.plugins.galtatia.alerts;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.NextTimeComputer;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AlertOverlayService extends Service {

    // Whether any alert overlay is currently showing
    private static volatile boolean isShowing = false;

    /** Queued alert intents, keyed by senior profile ID. Guarded by tvQueueLock. */
    private static final Map<String, LinkedList<Intent>> seniorQueues = new LinkedHashMap<>();
    /**
     * Static like the queues it guards, so all instances lock on the same object. The
     * LinkedHashMap keeps seniors in key insertion order.
     */
    private static final Object tvQueueLock = new Object();

    private Handler autoDismissHandler;
    private TvCardBuilder tvCardBuilder;
    private boolean isDismissing = false;

    // ── TV multi-alert slot management ──

    /** Per-slot state: card view + cleanup resources. */
    static class SlotData {
        View cardView;
        CountDownTimer countdownTimer;
        ListenerRegistration scheduleListener;  // Firestore snapshot listener, removed on cleanup
        Runnable autoDismissRunnable;
        int slotIndex;
        String alarmId;
        String scheduleId;
        String seniorProfileId;
        String alertType;
        int btnTakenId;
        int btnSnoozeId;
        int btnSkipId;
        String title;
        String subtitle;
        String caregiverName;
        String caregiverTitle;
        String caregiverNotes;
        String caregiverPhotoUrl;
        String noteText;
        int notificationId;
        CountDownTimer deviceCountdown; // Device footer countdown timer
        boolean isDismissing;   // Guard against double-dismiss (e.g., Skip tap + auto-timeout race)

        // Per-slot snooze state
        long snoozeTargetMs;
        String snoozeLabel;
    }

    /** 4 independent slot refs — one per slot index. */
    private SlotData[] tvSlots = new SlotData[4];
    /**
     * Indices 0..3 address both tvSlots and this array; the same index names a slot's data and its
     * overlay view.
     */
    private View[] tvSlotOverlays = new View[4];
    /** TV layout resource IDs used by instance methods. */
    private int resTvAlarmBtnTaken, resTvAlarmDeviceCurrent, resTvAlarmDeviceCurrentIcon;
    private int resTvAlarmDeviceCurrentName, resTvAlarmDeviceCurrentPriority, resTvAlarmDeviceNext;
    private int resTvAlarmDeviceNextIcon, resTvAlarmDeviceNextName, resTvAlarmDeviceNextPriority;
    private int resTvAlarmDeviceNextCountdown, resTvAlarmDeviceProgress, resTvAlarmCountdownText, resTvAlarmProgress;
    private int resTvNoteBtnOk, resTvNoteCountdownText, resTvNoteProgress;

    /** Populate the device priority footer on a slot's card.
     *  The schedule is read from the slot's own scheduleId. */
    private void tvPopulateSlotDeviceFooter(SlotData slot, String requestedScheduleId) {
        if (slot == null || slot.cardView == null) return;
        String scheduleId = slot.scheduleId;
        if (scheduleId == null || scheduleId.isEmpty()) return;
        // Delay footer content population
        autoDismissHandler.postDelayed(() -> {
            // The footer is filled 3 s after this call. The slot may have been dismissed
            // meanwhile, so it is re-checked here and again before views are touched.
            if (slot.cardView == null || slot.isDismissing) return;
            try {
                com.google.firebase.firestore.FirebaseFirestore firestoreWriter =
                        com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter.getFirestore(this);
                firestoreWriter.collection("routineSchedules").document(scheduleId)
                    .get()
                    .addOnSuccessListener(scheduleDoc -> {
                        if (scheduleDoc == null || !scheduleDoc.exists() || slot.cardView == null) return;
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> deviceDetails = (Map<String, Object>) scheduleDoc.get("deviceDetails");
                            if (deviceDetails == null || deviceDetails.isEmpty()) return;
                            long nowMs = System.currentTimeMillis();
                            List<long[]> deviceTimes = new java.util.ArrayList<>();
                            List<String[]> deviceInfo = new java.util.ArrayList<>();
                            for (Map.Entry<String, Object> entry : deviceDetails.entrySet()) {
                                // A non-map entry throws ClassCastException, which the surrounding
                                // catch logs, and the footer stays unpopulated.
                                @SuppressWarnings("unchecked")
                                Map<String, Object> dev = (Map<String, Object>) entry.getValue();
                                String devName = dev.get("deviceName") != null ? dev.get("deviceName").toString() : "Device";
                                String devPriority = dev.get("devicePriority") != null ? dev.get("devicePriority").toString() : "Primary";
                                String devType = dev.get("deviceType") != null ? dev.get("deviceType").toString() : "web";
                                long alarmTimeMs = 0;
                                Object alarmObj = dev.get("setSystemAlarm");
                                // The alarm time may arrive as a Firestore Timestamp or as a plain
                                // map with a _seconds field. Any other type counts as no time.
                                if (alarmObj instanceof com.google.firebase.Timestamp) {
                                    alarmTimeMs = ((com.google.firebase.Timestamp) alarmObj).toDate().getTime();
                                } else if (alarmObj instanceof Map) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> m = (Map<String, Object>) alarmObj;
                                    // The map form keeps only whole seconds, so _seconds 90 gives
                                    // 90000 ms. A missing or non-positive value leaves the device
                                    // out of both rows.
                                    long seconds = m.get("_seconds") != null ? ((Number) m.get("_seconds")).longValue() : 0;
                                    alarmTimeMs = seconds * 1000L;
                                }
                                if (alarmTimeMs > 0) {
                                    deviceTimes.add(new long[]{alarmTimeMs});
                                    deviceInfo.add(new String[]{devName, devPriority, devType});
                                }
                            }
                            // Sort by time
                            Integer[] indices = new Integer[deviceTimes.size()];
                            for (int i = 0; i < indices.length; i++) indices[i] = i;
                            final List<long[]> sortedTimes = deviceTimes;
                            java.util.Arrays.sort(indices, (a, b) ->
                                    Long.compare(sortedTimes.get(a)[0], sortedTimes.get(b)[0]));
                            // Pick the current (latest past) and next (first future) device
                            String curName = null, curPriority = null, curType = null;
                            long nextTime = Long.MAX_VALUE;
                            String nextName = null, nextPriority = null, nextType = null;
                            for (int i = 0; i < indices.length; i++) {
                                long[] time = sortedTimes.get(indices[i]);
                                String[] info = deviceInfo.get(indices[i]);
                                // Times are sorted ascending, so later past entries overwrite
                                // earlier ones and current ends as the latest past device. Next
                                // keeps only the first future one.
                                if (time[0] <= nowMs) {
                                    curName = info[0]; curPriority = info[1]; curType = info[2];
                                } else if (nextName == null) {
                                    nextName = info[0]; nextPriority = info[1]; nextType = info[2];
                                    nextTime = time[0];
                                }
                            }
                            // When no device time has passed yet, the earliest device is shown as
                            // current, which makes it the same device as next. Example: times of
                            // now+30 s and now+90 s give current = next = the first.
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
                                // Checked again on the handler because the fetch completes
                                // asynchronously and the card may have been released in between.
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
                                        // Only the first letter is upper-cased: "primary" shows as
                                        // "(Primary)".
                                        priText.setText("(" + fCurPriority.substring(0,1).toUpperCase() + fCurPriority.substring(1) + ")");
                                    }
                                }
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
                                    final ProgressBar fThinProgress = thinProgress;
                                    long remaining = fNextTime - System.currentTimeMillis();
                                    if (remaining > 0 && countdown != null) {
                                        if (fThinProgress != null) {
                                            fThinProgress.setVisibility(View.VISIBLE);
                                            // The bar counts whole seconds: 45,500 ms remaining
                                            // gives max 45, and each tick truncates the same way.
                                            int totalSec = (int) (remaining / 1000);
                                            fThinProgress.setMax(totalSec);
                                            fThinProgress.setProgress(totalSec);
                                        }
                                        // Any earlier device countdown on this slot is cancelled
                                        // so two timers never write to the same views.
                                        if (slot.deviceCountdown != null) {
                                            slot.deviceCountdown.cancel();
                                        }
                                        slot.deviceCountdown = new android.os.CountDownTimer(remaining, 1000) {
                                            @Override public void onTick(long tickMs) {
                                                // The timer stops itself if the card was released
                                                // without it being cancelled.
                                                if (slot.cardView == null) { cancel(); return; }
                                                int tickSec = (int) (tickMs / 1000);
                                                countdown.setText("rings in " + tickSec + "s");
                                                if (fThinProgress != null) fThinProgress.setProgress(tickSec);
                                            }
                                            @Override public void onFinish() {
                                                if (slot.cardView == null) return;
                                                countdown.setText("ringing now");
                                                if (fThinProgress != null) fThinProgress.setProgress(0);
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
        if (btn == null || arrow == null) return;

        btn.setOnFocusChangeListener((focusedView, hasFocus) ->
            updateArrowVisibility(btn, arrow));
        // Window focus changes do not fire the view focus listener, so both are observed to keep
        // the arrow in step.
        btn.getViewTreeObserver().addOnWindowFocusChangeListener(hasWindowFocus ->
            updateArrowVisibility(btn, arrow));
    }

    /** Show and animate the arrow while its button holds focus; hide and reset it otherwise. */
    private void updateArrowVisibility(View btn, ImageView arrow) {
        if (!arrow.isAttachedToWindow() || btn == null) return;
        // The arrow shows only when the button has view focus and its window has window focus.
        // With several overlay windows, a button can keep view focus while another window is
        // active.
        if (btn.isFocused() && btn.hasWindowFocus()) {
            arrow.setVisibility(View.VISIBLE);
            arrow.animate()
                .translationX(-8f)
                .setDuration(800)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The step re-arms itself through withEndAction(this) and stops only once
                        // the arrow is hidden or detached.
                        if (arrow.isAttachedToWindow() && arrow.getVisibility() == View.VISIBLE) {
                            arrow.animate()
                                .translationX(0f)
                                .setDuration(800)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .withEndAction(this)
                                .start();
                        }
                    }
                })
                .start();
        } else {
            // Cancelling skips the pending end action, which ends the loop; translation is then
            // reset so the next focus starts from rest.
            arrow.animate().cancel();
            arrow.setVisibility(View.INVISIBLE);
            arrow.setTranslationX(0f);
        }
    }

    /** Schedule auto-dismiss after 3 minutes for a slot. */
    private void tvScheduleSlotAutoDismiss(SlotData slot) {
        // Stored on the slot so tvCleanupSlotResources can remove it when the slot is dismissed
        // earlier.
        slot.autoDismissRunnable = () -> {
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "TV: Auto-dismiss for slot alarmId=" + slot.alarmId);
            tvDismissSlot(slot.slotIndex, "timeout");
        };
        // The runnable calls tvDismissSlot directly; its cardView check turns a call after another
        // dismissal into a no-op.
        autoDismissHandler.postDelayed(slot.autoDismissRunnable, 180_000); // 3 minutes
    }

    /** Start the 3-minute SKIPPED countdown on a slot.
     *  Ticks the countdown text and progress bar, auto-calls tvDismissSlotWithDelay when finished. */
    private void tvStartSlotCountdown(SlotData slot) {
        if (slot == null || slot.cardView == null) return;

        // Select IDs based on alert type (alarm vs note have different layouts)
        boolean isNote = "note".equals(slot.alertType);
        int cdTextId = isNote ? resTvNoteCountdownText : resTvAlarmCountdownText;
        int progId = isNote ? resTvNoteProgress : resTvAlarmProgress;

        TextView countdownText = slot.cardView.findViewById(cdTextId);
        ProgressBar progress = slot.cardView.findViewById(progId);
        if (progress != null) {
            progress.setMax(180);
            progress.setProgress(180);
        }

        // Runs for 180 s in 1 s ticks. Remaining milliseconds are truncated, so the first tick may
        // already show 179.
        slot.countdownTimer = new CountDownTimer(1000L * 180, 1000) {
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
                    // Skip or another dismissal may already be under way; the flag keeps this from
                    // starting a second one.
                    tvDismissSlotWithDelay(slot, null, "timeout");
                }
            }
        }.start();
    }

    /** Delay-enabled dismiss for 3-minute timeout and Skip button.
     *  Sets slot.isDismissing, shows pressed state, then calls tvDismissSlot after 200ms. */
    private void tvDismissSlotWithDelay(SlotData slot, View pressedView, String action) {
        if (slot == null || slot.isDismissing) return;
        // Set before the 200 ms delay, so a Skip tap and the countdown finish landing together
        // trigger only one dismissal.
        slot.isDismissing = true;
        if (pressedView != null) {
            pressedView.setPressed(true);
        }
        // The 200 ms pause keeps the pressed state visible before the card fades.
        autoDismissHandler.postDelayed(() ->
            tvDismissSlot(slot.slotIndex, action), 200);
    }

    /** Cleanup all timer/listener resources attached to a slot. */
    private void tvCleanupSlotResources(SlotData slot) {
        if (slot == null) return;
        // Each resource is nulled after release, so calling this twice is harmless. A failing
        // listener removal is ignored.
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
        if (slot == null || slot.cardView == null) return;

        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "TV: Dismiss slot " + slotIndex + ": alarmId=" + slot.alarmId + " action=" + action
                + " activeSlots=" + tvGetActiveSlotCount());

        // 1. Clean up resources
        tvCleanupSlotResources(slot);

        // 2. Best-effort Firestore write (non-blocking)
        if (slot.alarmId != null && !"cross-device".equals(action)) {
            // A "cross-device" dismissal writes no user response, but the alarm below is still
            // rescheduled or resolved.
            String routineId = Alarm.routineIdFromAlarmId(slot.alarmId);
            String scheduleIdForWrite = slot.scheduleId;
            // Falls back to the schedule ID stored with the alarm when the slot has none.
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
                Alarm alarm = new Alarm(this);
                // Only alarms snooze. A new alarm is scheduled at now plus the stored snooze
                // duration, using the routine's title, subtitle and mute flag when the routine is
                // stored, else a fallback title. Every other action resolves the alarm.
                if ("snoozed".equals(action)) {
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
                    alarm.scheduleAlarm(routineId, nextAlarmTime, title, subtitle,
                            snoozeLabel, 0L, muteAudio, "routine", "");
                    String scheduleId = slot.scheduleId != null ? slot.scheduleId
                            : Alarm.getAlarmScheduleId(this, slot.alarmId);
                    String deviceId = Alarm.getAlarmDeviceId(this, slot.alarmId);
                    // Metadata is persisted only with a known schedule ID, so the snoozed alarm
                    // keeps its schedule link.
                    if (scheduleId != null && !scheduleId.isEmpty()) {
                        alarm.persistScheduleMetadata(routineId, scheduleId, deviceId, slot.seniorProfileId);
                    }
                } else {
                    alarm.removeResolvedAlarm(slot.alarmId);
                }
            } catch (Exception e) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "TV: Self-chain failed: " + e.getMessage());
            }
        } else if (slot.alarmId != null) {
            try {
                // Notes are never rescheduled, only removed, and failures here are ignored.
                new Alarm(this).removeResolvedAlarm(slot.alarmId);
            } catch (Exception ignored) {}
        }

        // 4. Check senior-aware queue (same-senior first, cross-senior fallback)
        String seniorForDismiss = slot.seniorProfileId;
        // Queue state is captured now, before the 250 ms fade. By the time post-dismiss runs, a
        // poll can come back empty, and handling then falls through to the next priority.
        boolean hadSameSeniorMore = tvHasQueuedAlertsForSenior(seniorForDismiss);

        // 5. Find next queued senior, excluding seniors shown in other slots and this one
        java.util.List<String> excludes = new java.util.ArrayList<>();
        // Only other slots that still hold a card count as occupied, so a senior already on screen
        // is not opened in a second slot.
        for (int i = 0; i < 4; i++) {
            if (i != slotIndex && tvSlots[i] != null && tvSlots[i].cardView != null)
                excludes.add(tvSlots[i].seniorProfileId);
        }
        // The dismissed senior is excluded so the cross-senior pick never returns the same senior.
        // Same-senior follow-ups are handled through hadSameSeniorMore instead.
        excludes.add(seniorForDismiss);
        String nextSenior = tvFindNextQueuedSenior(excludes.toArray(new String[0]));

        // 6. Null out this slot
        slot.cardView = null;  // Release reference immediately

        // 7. Capture and dismiss overlay with fade+scale-down animation
        View slotOverlay = tvSlotOverlays[slotIndex];
        // cardView was cleared just above, before the fade starts. That is what makes dismissal
        // idempotent: a repeat call from the auto-dismiss runnable, the Skip delay or a countdown
        // finish returns at the top check. Pending footer and countdown callbacks also stop at
        // their own cardView checks. A detached overlay cannot animate, so it is removed at once
        // and post-dismiss runs synchronously; either way removal comes before post-dismiss.
        if (slotOverlay != null && slotOverlay.isAttachedToWindow()) {
            slotOverlay.animate()
                .alpha(0f)
                .scaleX(0.85f)
                .scaleY(0.85f)
                .setDuration(250)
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
        // seniorQueues is static and shared by every instance, so each read goes through
        // tvQueueLock.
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
            Intent next = tvPollNextAlert(seniorForDismiss);
            // A null poll means the queue emptied after dismissal; handling then falls through to
            // the cross-senior choice.
            if (next != null) {
                autoDismissHandler.postDelayed(() -> {
                    // The slot is reused only if it is still empty after the 1 s pause; otherwise
                    // the alert goes back to the queue.
                    if (tvSlots[slotIndex] == null) {
                        tvShowAlertInSlot(next, slotIndex); // reuse same slot
                    } else {
                        tvEnqueueAlert(next);
                    }
                }, 1000); // 1000ms pause before the next alert
                tvCrossLinkDpadFocus();
                return;
            }
        }

        // Priority 2: cross-senior next — auto-open with 1000ms delay
        if (nextSenior != null) {
            Intent next = tvPollNextAlert(nextSenior);
            if (next != null) {
                autoDismissHandler.postDelayed(() -> {
                    if (tvSlots[slotIndex] == null) {
                        tvShowAlertInSlot(next, slotIndex); // reuse same slot
                    } else {
                        tvEnqueueAlert(next);
                    }
                }, 1000);
                tvCrossLinkDpadFocus();
                return;
            }
        }

        // No more alerts — cross-link focus and transfer to another slot or stop service
        tvCrossLinkDpadFocus();
        tvUpdateIsShowing();

        // Focus moves to the first remaining slot. If nothing inside it holds focus, the main
        // button takes it (OK for notes, Taken for alarms) so D-pad input still lands on a card.
        if (isShowing) {
            // Other slots still active — transfer focus to first found
            for (int i = 0; i < 4; i++) {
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
            // Reached only when no slot is showing and the queues gave nothing to open; audio is
            // stopped just before.
            stopSelf();
        }
    }


}
