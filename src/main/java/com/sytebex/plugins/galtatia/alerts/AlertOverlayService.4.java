package com.sytebex.plugins.galtatia.alerts;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TtsSpeaker;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

/**
 * Alert overlay service for Galtatia Alerts.
 * Displays routine reminders and caregiver notes as overlay cards.
 *
 * Intent extras read when showing an alert:
 *   - "alarmId" (String): The alarm ID
 *   - "alertType" (String): e.g. "routine" (default) or "note"
 *   - "notificationId" (int): Foreground notification ID
 *   - "caregiverName" (String): Name of caregiver (for notes)
 *   - "noteText" (String): Note message text
 *   - "muteAudio" (boolean): If true, skip audio playback
 */
public class AlertOverlayService extends Service {

    private WindowManager windowManager;

    // ─── TV slot state ───
    /** Four alert slots. */
    private SlotData[] tvSlots = new SlotData[4];
    /** One overlay view per slot. */
    private View[] tvSlotOverlays = new View[4];
    /**
     * Static, so it is shared by every instance. Volatile, so callbacks on other threads read the
     * latest value.
     */
    private static volatile boolean isShowing = false;
    private String currentAlarmId;
    private String currentAlertType;
    /**
     * Same default as the notificationId extra read in tvShowAlertInSlot.
     */
    private int currentNotificationId = 9001;
    private String currentTitle;
    private String currentCaregiverName;
    private Handler autoDismissHandler;
    // Screen density, used to size downsampled photos.
    private float cachedDensity;

    // ─── Cached resource IDs ───
    private int resAppIconLight, resOverlayAlarmTv, resOverlayNoteTv;
    private int resTvNoteSeniorName, resTvNoteSeniorInitial, resTvNoteSeniorPhoto;
    private int resTvNoteAppLogo, resTvNoteCaregiverName, resTvNoteCaregiverPhoto;
    private int resTvNoteCaregiverInitial, resTvNoteCaregiverNotes, resTvNoteMessage;
    private int resTvNoteBtnOk, resTvNoteBtnLater, resTvNoteBtnDecline;
    private int resTvNoteArrowOk, resTvNoteArrowLater, resTvNoteArrowDecline;
    private int resTvAlarmBtnTaken, resTvAlarmBtnSnooze, resTvAlarmBtnSkip;

    /** Lets photo loads skip their result once the overlay is gone. */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> isShowing;

    /**
     * Per-slot data. Holds the Firestore snapshot listener, countdown timers,
     * and auto-dismiss runnable for the alert currently rendered in that slot.
     * Allows up to four alerts to coexist on TV.
     */
    static class SlotData {
        /**
         * Index into tvSlots and tvSlotOverlays, 0 to 3. It also drives dpad routing.
         */
        int slotIndex;
        String alarmId;
        String alertType;
        String scheduleId;
        String seniorProfileId;
        int notificationId;
        String caregiverName;
        String noteText;
        String title;
        String subtitle;
        String snoozeLabel;
        String caregiverTitle;
        String caregiverNotes;
        String caregiverPhotoUrl;
        View cardView;
        ListenerRegistration scheduleListener;
        CountDownTimer countdownTimer;
        CountDownTimer deviceCountdown;
        Runnable autoDismissRunnable;
        long snoozeTargetMs;
        boolean isDismissing;
        /** Dynamically generated IDs for dpad routing on this slot's card. */
        int btnTakenId;
        int btnSnoozeId;
        int btnSkipId;
    }

    private boolean isReadRemindersAloud = false;

    /**
     * Shows an alert card in the given TV slot: builds the card, adds its window,
     * starts timers and audio, and moves focus to the card's primary button.
     */
    private void tvShowAlertInSlot(Intent intent, int slotIndex) {
        SlotData data = new SlotData();
        data.slotIndex = slotIndex;
        data.alarmId = intent.getStringExtra("alarmId");
        data.alertType = intent.getStringExtra("alertType");
        if (data.alertType == null) {
            data.alertType = "routine";
        }
        data.seniorProfileId = extractSeniorProfileId(intent);
        data.notificationId = intent.getIntExtra("notificationId", 9001);
        data.caregiverName = intent.getStringExtra("caregiverName");
        data.noteText = intent.getStringExtra("noteText");
        data.title = intent.getStringExtra("title");
        data.subtitle = intent.getStringExtra("subtitle");
        data.snoozeLabel = intent.getStringExtra("snoozeLabel");
        data.caregiverTitle = intent.getStringExtra("caregiverTitle");
        data.caregiverNotes = intent.getStringExtra("caregiverNotes");
        data.caregiverPhotoUrl = intent.getStringExtra("caregiverPhotoUrl");
        // An empty string is passed when alarmId is null. When no schedule ID is stored, the alarm
        // ID doubles as the schedule ID.
        data.scheduleId = Alarm.getAlarmScheduleId(this, data.alarmId != null ? data.alarmId : "");
        if ((data.scheduleId == null || data.scheduleId.isEmpty()) && data.alarmId != null) {
            data.scheduleId = data.alarmId;
        }
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                "TV: Showing alert in slot " + slotIndex + ": alarmId=" + data.alarmId + " senior="
                        + data.seniorProfileId + " type=" + data.alertType);
        // Runs before tvSlots[slotIndex] is replaced, while the previous SlotData of this slot is
        // still reachable.
        tvRemoveSlotOverlay(slotIndex);
        tvSlots[slotIndex] = data;
        // Evaluated after this slot is filled, so the new slot itself counts as active. isShowing
        // only turns true after a slot window is added successfully, so this holds for the first
        // alert while no overlay is up.
        boolean isFirstAlert = !(tvIsAnySlotActive() && isShowing);
        if (isFirstAlert) {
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
                // routineId is derived from alarmId and only used to choose a fallback title when
                // none was passed.
                String routineId = data.alarmId != null ? Alarm.routineIdFromAlarmId(data.alarmId) : "";
                notificationTitle = data.title != null && !data.title.isEmpty() ? data.title
                        : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineId));
            }
            // Only the first alert starts the foreground notification. Later alerts keep its ID
            // and title, and the current* fields keep describing that first alert.
            startForeground(data.notificationId, buildSilentNotification(notificationTitle, data.alertType));
        }

        FrameLayout container = new FrameLayout(this);
        // Lets the card draw past the container bounds while it is scaled.
        container.setClipChildren(false);
        container.setClipToPadding(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        if ("note".equals(data.alertType)) {
            // attachToRoot is false, so the card is added only at container.addView below, with
            // the params set there.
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
        cardParams.gravity = alignBottom ? Gravity.BOTTOM : Gravity.TOP;
        // Margin is 1% of the screen height, e.g. 1080 px gives 10 px from the window edge.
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
        // Initialised before markScheduleActive below. A failure here does not stop the alert from
        // showing.
        try {
            FirestoreWriter.getInstance().init(this);
        } catch (Exception ignored) {
            // Best effort; Firestore writes below handle their own failures
        }
        tvScheduleSlotAutoDismiss(data);
        tvStartSlotCountdown(data);
        WindowManager.LayoutParams windowParams = tvSlotLayoutParams(slotIndex);
        try {
            windowManager.addView(container, windowParams);
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                    "TV: Failed to add slot " + slotIndex + " to WindowManager", e);
            // Rolls the slot back so focus transfer and dpad routing skip it. isShowing is left
            // unchanged.
            tvSlots[slotIndex] = null;
            tvSlotOverlays[slotIndex] = null;
            return;
        }
        // Set only once a window exists. Photo loads and audio check this flag through their
        // callbacks.
        isShowing = true;
        // The card fades in from alpha 0 and 85% scale to full size over 350 ms.
        container.setAlpha(0.0F);
        container.setScaleX(0.85F);
        container.setScaleY(0.85F);
        container.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setDuration(350L)
                .setInterpolator(new DecelerateInterpolator(2.0F)).start();

        // Audio starts for the first alert, or for a later alert only when nothing is playing.
        // Only the first alert uses the stored audio delay. muteAudio suppresses both sound and
        // speech.
        if ((isFirstAlert || !AudioSpooler.getInstance().isPlaying()) && !intent.getBooleanExtra("muteAudio", false)) {
            long audioDelayMs = isFirstAlert
                    ? Alarm.getAlarmAudioDelay(this, data.alarmId != null ? data.alarmId : "")
                    : 0L;
            AudioSpooler.getInstance().play(this, data.alertType, audioDelayMs, true, () -> isShowing);
            if (isReadRemindersAloud) {
                String speechText = buildSpeechText(data.title, data.subtitle);
                TtsSpeaker.getInstance().speak(this, speechText, resolveLocale(null),
                        () -> PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                                "TTS unavailable \u2014 alarm sound already playing as fallback"));
            }
        }

        String alarmDeviceId = Alarm.getAlarmDeviceId(this, data.alarmId != null ? data.alarmId : "");
        if (data.scheduleId != null && !data.scheduleId.isEmpty()) {
            try {
                FirestoreWriter.getInstance().markScheduleActive(this, data.scheduleId, alarmDeviceId);
            } catch (Exception e) {
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService",
                        "markScheduleActive failed (non-blocking): " + e.getMessage());
            }
        }

        // The order matters. Buttons get unique IDs first, because the dpad routers look buttons
        // up by those IDs. Every slot is then re-linked, and window focus is moved before
        // requestFocus, since a window flagged FLAG_NOT_FOCUSABLE cannot take focus.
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
        boolean isNote = "note".equals(data.alertType);
        View takenButton = data.cardView.findViewById(isNote ? resTvNoteBtnOk : resTvAlarmBtnTaken);
        View snoozeButton = data.cardView.findViewById(isNote ? resTvNoteBtnLater : resTvAlarmBtnSnooze);
        View skipButton = data.cardView.findViewById(isNote ? resTvNoteBtnDecline : resTvAlarmBtnSkip);
        if (takenButton != null) {
            // All four cards inflate the same layouts, so their resource IDs repeat.
            // generateViewId gives IDs that do not clash with aapt-generated ones.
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

    private void tvCrossLinkDpadFocus() {
        for (int i = 0; i < 4; i++) {
            SlotData data = tvSlots[i];
            if (data != null && data.cardView != null) {
                tvAttachDpadRouter(tvSlots[i]);
            }
        }
    }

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
        for (int i = 0; i < 4; i++) {
            if (tvSlots[i] != null && tvSlotOverlays[i] != null) {
                // Params are rebuilt from tvSlotLayoutParams on every call, so only the focusable
                // flag differs between slots. Any other runtime change to a slot's params is
                // overwritten.
                WindowManager.LayoutParams params = tvSlotLayoutParams(i);
                if (i != focusedSlot) {
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                try {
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
        // Only ACTION_DOWN moves focus. ACTION_UP is not consumed, so one press moves focus once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        SlotData target = null;
        // LEFT moves 0→1 and 2→3, RIGHT moves 1→0 and 3→2. When the same-row neighbour is empty,
        // focus falls back to the slot in the other row.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (data.slotIndex == 0) {
                target = tvSlots[1] != null ? tvSlots[1] : tvSlots[3];
            }
            if (data.slotIndex == 2) {
                target = tvSlots[3] != null ? tvSlots[3] : tvSlots[1];
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (data.slotIndex == 1) {
                target = tvSlots[0] != null ? tvSlots[0] : tvSlots[2];
            }
            if (data.slotIndex == 3) {
                target = tvSlots[2] != null ? tvSlots[2] : tvSlots[0];
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && "taken".equals(button)) {
            if (data.slotIndex == 2) {
                target = tvSlots[0] != null ? tvSlots[0] : tvSlots[1];
            }
            if (data.slotIndex == 3) {
                target = tvSlots[1] != null ? tvSlots[1] : tvSlots[0];
            }
            // The button is reassigned even when no target exists. That is harmless, because the
            // method then returns false.
            button = "skip";
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && "skip".equals(button)) {
            if (data.slotIndex == 0) {
                target = tvSlots[2] != null ? tvSlots[2] : tvSlots[3];
            }
            if (data.slotIndex == 1) {
                target = tvSlots[3] != null ? tvSlots[3] : tvSlots[2];
            }
            button = "taken";
        }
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
            if (targetId != -1) {
                View targetView = target.cardView.findViewById(targetId);
                if (targetView != null) {
                    // The target window must become focusable before requestFocus can move focus
                    // into it.
                    tvTransferWindowFocus(target.slotIndex);
                    targetView.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    /** Fills a caregiver note card with senior, caregiver and message data and wires its buttons. */
    private void tvPopulateNoteCard(SlotData data, boolean isRefresh) {
        if (data == null || data.cardView == null) return;
        View cardView = data.cardView;
        String seniorName = RoutineStore.getSeniorName(this, data.seniorProfileId);
        String seniorPhotoUrl = RoutineStore.getSeniorPhotoUrl(this, data.seniorProfileId);

        TextView seniorNameView = (TextView) cardView.findViewById(resTvNoteSeniorName);
        if (seniorNameView != null) {
            seniorNameView.setText(seniorName != null && !seniorName.isEmpty() ? seniorName : "Senior");
        }
        TextView seniorInitialView = (TextView) cardView.findViewById(resTvNoteSeniorInitial);
        // With no senior name, the initial view keeps its layout default.
        if (seniorInitialView != null && seniorName != null && !seniorName.isEmpty()) {
            seniorInitialView.setText(String.valueOf(seniorName.charAt(0)));
        }
        ImageView seniorPhotoView = (ImageView) cardView.findViewById(resTvNoteSeniorPhoto);
        if (seniorPhotoView != null && seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            // 56 dp in pixels, rounded to nearest. E.g. density 2.0 gives 112 px, with a radius of
            // about 40 px.
            int sizePx = (int) (cachedDensity * 56.0F + 0.5F);
            float radius = sizePx * 0.36F;
            // Only the top-left corner is rounded
            OverlayPhotoLoader.loadDownsampledPhotoRounded(seniorPhotoUrl, sizePx, seniorPhotoView, seniorInitialView,
                    new float[]{radius, radius, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F}, autoDismissHandler, isShowingCheck);
        }

        ImageView appLogoView = (ImageView) cardView.findViewById(resTvNoteAppLogo);
        if (appLogoView != null && resAppIconLight != 0) {
            appLogoView.setImageResource(resAppIconLight);
        }

        TextView caregiverNameView = (TextView) cardView.findViewById(resTvNoteCaregiverName);
        if (caregiverNameView != null) {
            caregiverNameView.setText(data.caregiverName != null && !data.caregiverName.isEmpty()
                    ? data.caregiverName : "Caregiver");
        }
        ImageView caregiverPhotoView = (ImageView) cardView.findViewById(resTvNoteCaregiverPhoto);
        TextView caregiverInitialView = (TextView) cardView.findViewById(resTvNoteCaregiverInitial);
        if (caregiverPhotoView != null && data.caregiverPhotoUrl != null && !data.caregiverPhotoUrl.isEmpty()) {
            OverlayPhotoLoader.loadCircularPhoto(data.caregiverPhotoUrl, caregiverPhotoView, caregiverInitialView,
                    autoDismissHandler, isShowingCheck);
        }
        TextView caregiverNotesView = (TextView) cardView.findViewById(resTvNoteCaregiverNotes);
        if (caregiverNotesView != null && data.caregiverNotes != null && !data.caregiverNotes.isEmpty()) {
            caregiverNotesView.setText(data.caregiverNotes);
            caregiverNotesView.setVisibility(View.VISIBLE);
        }

        TextView messageView = (TextView) cardView.findViewById(resTvNoteMessage);
        if (messageView != null) {
            // A null note shows as empty text rather than "null".
            messageView.setText(data.noteText != null ? data.noteText : "");
        }

        View okButton = cardView.findViewById(resTvNoteBtnOk);
        View laterButton = cardView.findViewById(resTvNoteBtnLater);
        View declineButton = cardView.findViewById(resTvNoteBtnDecline);
        if (okButton != null) {
            // The note buttons report the same statuses as the routine buttons: OK as taken, Later
            // as snoozed, Decline as skipped.
            okButton.setOnClickListener(view -> tvDismissSlotWithDelay(data, view, "taken"));
        }
        if (laterButton != null) {
            laterButton.setOnClickListener(view -> tvDismissSlotWithDelay(data, view, "snoozed"));
        }
        if (declineButton != null) {
            declineButton.setOnClickListener(view -> tvDismissSlotWithDelay(data, view, "skipped"));
        }
        // These lookups use the layout resource IDs, so they must run before
        // tvAssignUniqueButtonIds renumbers the buttons.
        tvSetupFocusArrows(cardView, resTvNoteBtnOk, resTvNoteArrowOk);
        tvSetupFocusArrows(cardView, resTvNoteBtnLater, resTvNoteArrowLater);
        tvSetupFocusArrows(cardView, resTvNoteBtnDecline, resTvNoteArrowDecline);
    }
}
