package com.sytebex.plugins.galtatia.alerts;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.ScheduleChecker;
import com.sytebex.plugins.galtatia.alerts.utils.TtsSpeaker;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Foreground service that shows alert overlays. A phone shows one overlay at a time, with a shared
 * pending queue. A TV uses up to four card slots and keeps a queue per senior profile.
 */
public class AlertOverlayService extends Service {

    /**
     * State of one TV card slot: the alert it shows, its view, timers, Firestore listener and
     * button ids.
     */
    static class SlotData {
        int slotIndex;
        String seniorProfileId;
        String title;
        String subtitle;
        String alertType;
        String alarmId;
        String scheduleId;
        String noteText;
        String caregiverName;
        String caregiverTitle;
        String caregiverNotes;
        String caregiverPhotoUrl;
        String snoozeLabel;
        long snoozeTargetMs;
        int notificationId;
        boolean isDismissing;
        View cardView;
        CountDownTimer countdownTimer;
        CountDownTimer deviceCountdown;
        ListenerRegistration scheduleListener;
        Runnable autoDismissRunnable;
        int btnTakenId;
        int btnSnoozeId;
        int btnSkipId;
    }

    /**
     * Static, so the queue and the showing flag are shared by every instance of the service.
     * onDestroy clears the queue.
     */
    private static final LinkedList<Intent> pendingAlerts = new LinkedList<>();
    /**
     * Volatile because the schedule pre-check thread, the audio spooler callback and the photo
     * loader read it outside the main flow.
     */
    private static volatile boolean isShowing = false;

    /**
     * Guarded by tvQueueLock. Arrival order keeps the senior ids in the order their first alert
     * came in.
     */
    private static final Map<String, LinkedList<Intent>> seniorQueues = new LinkedHashMap<>();
    private static final LinkedList<String> seniorArrivalOrder = new LinkedList<>();
    private static final Object tvQueueLock = new Object();

    /**
     * A schedule in any other non-null status dismisses the visible alert in the snapshot
     * listener.
     */
    private static final Set<String> ALERTABLE_STATUSES = new HashSet<>(Arrays.asList(
        "upcoming", "active", "snoozed"
    ));

    private View overlayView;
    private Handler autoDismissHandler;
    private int currentNotificationId = 9001;
    private BroadcastReceiver screenStateReceiver;
    private boolean screenReceiverRegistered = false;
    private ListenerRegistration scheduleSnapshotListener;
    private String currentCaregiverName;
    private String currentNoteText;
    private String currentTitle;
    private String currentSubtitle;
    private String currentSnoozeLabel;
    private String currentAlertType;
    private String currentAlarmId;
    private String currentCaregiverTitle;
    private String currentCaregiverNotes;
    private String currentCaregiverPhotoUrl;

    private boolean cachedIsTv;
    private float cachedDensity;

    /**
     * Fixed at four slots. tvCleanupAll also loops over exactly four.
     */
    private SlotData[] tvSlots = new SlotData[4];
    private int resOverlayNoteBanner, resOverlayNoteAvatarInitial, resOverlayNoteAvatarPhoto;
    private int resOverlayNoteTitle, resOverlayNoteSubtitle, resOverlayNoteMessage;
    private int resOverlayBtnSnooze, resOverlayBtnDismiss, resOverlayBtnAcknowledge;

    private CountDownTimer tvNoteCountdown;
    private CountDownTimer tvAlarmCountdown;
    private CountDownTimer alarmDeviceCountdown;
    private boolean isReadRemindersAloud = false;
    private String routineTitle = "";
    private String routineDetails = "";

    /**
     * Reads the static flag at call time, so a late photo load can tell the alert is already gone.
     */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> isShowing;

    private void showAlert(Intent intent) {
        String alarmId = intent.getStringExtra("alarmId");
        String alertType = intent.getStringExtra("alertType");
        int notificationId = intent.getIntExtra("notificationId", 9001);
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

        // Drops any previous overlay and silences its sound and any pending delayed audio before
        // the new alert takes over.
        removeOverlayView();

        AudioSpooler.getInstance().stop();
        GaltatiaAlarmReceiver.cancelPendingAudioDelay();

        String notifTitle;
        if ("note".equals(this.currentAlertType)) {
            notifTitle = (this.currentCaregiverName != null && !this.currentCaregiverName.isEmpty())
                ? this.currentCaregiverName : "Caregiver";
        } else {
            String notifRoutineId = this.currentAlarmId != null ? Alarm.routineIdFromAlarmId(this.currentAlarmId) : "";
            notifTitle = (this.currentTitle != null && !this.currentTitle.isEmpty())
                ? this.currentTitle : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, notifRoutineId));
        }
        // The silent notification's title is the caregiver name for notes (default "Caregiver").
        // For routines it is the intent title, or a fallback chosen by routine type.
        Notification notification = buildSilentNotification(notifTitle, this.currentAlertType);
        startForeground(notificationId, notification);

        if ("note".equals(this.currentAlertType)) {
            showNoteOverlay(intent);
        } else {
            showRoutineOverlay(intent);
        }

        // Set only after the overlay is built. The checks and audio below depend on it.
        isShowing = true;

        // Empty string instead of null, so the alarm lookups always get a key.
        String aId = alarmId != null ? alarmId : "";
        String scheduleId = Alarm.getAlarmScheduleId(this, aId);
        String deviceId = Alarm.getAlarmDeviceId(this, aId);
        // A failed Firestore write is logged only. The alert stays on screen.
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
            final String capturedScheduleId = scheduleIdForChecker;
            // Runs off the calling thread because the schedule check may block. The flag is
            // checked again after the post, since the alert can be dismissed in between.
            new Thread(() -> {
                boolean alertable = ScheduleChecker.isScheduleAlertable(
                    AlertOverlayService.this, capturedScheduleId);
                if (!alertable && isShowing) {
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Async pre-check: schedule not alertable — dismissing: " + capturedScheduleId);
                    autoDismissHandler.post(() -> {
                        if (isShowing) {
                            // Dismissal goes through the same CROSS_DEVICE_DISMISS action used
                            // when another device handles the alert.
                            Intent dismissIntent = new Intent(AlertOverlayService.this, AlertOverlayService.class);
                            dismissIntent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
                            startService(dismissIntent);
                        }
                    });
                }
            }).start();
        }

        boolean isMuted = intent.getBooleanExtra("muteAudio", false);
        if (!isMuted) {
            long audioDelayMs = Alarm.getAlarmAudioDelay(this, aId);
            // The supplier lets the spooler skip or stop delayed playback once the alert is no
            // longer showing.
            AudioSpooler.getInstance().play(this, this.currentAlertType, audioDelayMs, true, () -> isShowing);

            if (isReadRemindersAloud) {
                String ttsText = buildSpeechText(routineTitle, routineDetails);
                // If speech fails, only a log is written. The alarm sound started above is the
                // fallback.
                TtsSpeaker.getInstance().speak(this, ttsText, resolveLocale(null),
                    () -> PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "TTS unavailable — alarm sound already playing as fallback"));
            }
        } else {
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Audio muted (soundNotifications disabled for this device)");
        }

        scheduleAutoDismiss();
    }

    /**
     * Replaces any earlier listener. A null or empty id leaves no listener at all.
     */
    private void startScheduleListener(String scheduleId) {
        stopScheduleListener();
        if (scheduleId == null || scheduleId.isEmpty()) return;

        try {
            scheduleSnapshotListener = FirestoreWriter.getFirestore(this).collection("routineSchedules")
                .document(scheduleId)
                .addSnapshotListener((snapshot, error) -> {
                    // Errors are logged and the listener stays registered.
                    if (error != null) {
                        PluginLogger.w("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener error: " + error.getMessage());
                        return;
                    }
                    if (snapshot == null || !snapshot.exists()) return;
                    String status = snapshot.getString("status");
                    String userAction = snapshot.getString("userAction");
                    // A missing status or a userAction of null or "none" does not dismiss.
                    boolean statusChanged = status != null && !ALERTABLE_STATUSES.contains(status);
                    boolean actionTaken = userAction != null && !"none".equals(userAction);
                    if (statusChanged || actionTaken) {
                        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener: auto-dismiss — status=" + status + " userAction=" + userAction);
                        // Removed before posting, so later snapshots cannot queue duplicate
                        // dismissals.
                        stopScheduleListener();
                        autoDismissHandler.post(() -> {
                            Intent dismissIntent = new Intent(AlertOverlayService.this, AlertOverlayService.class);
                            dismissIntent.setAction("com.sytebex.plugins.galtatia.alerts.CROSS_DEVICE_DISMISS");
                            startService(dismissIntent);
                        });
                    }
                });
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener started: " + scheduleId);
        } catch (Exception e) {
            PluginLogger.w("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to start schedule listener: " + e.getMessage());
        }
    }

    private void stopScheduleListener() {
        if (scheduleSnapshotListener != null) {
            scheduleSnapshotListener.remove();
            scheduleSnapshotListener = null;
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Schedule listener stopped");
        }
    }

    /**
     * Stops the sound when the app's task is swiped away, even if an overlay is still up.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "App task removed — killing audio as failsafe");
        AudioSpooler.getInstance().stop();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The flag is cleared before the views are removed, so async callbacks stop touching them.
     * Queued phone alerts are dropped, not shown later.
     */
    @Override
    public void onDestroy() {
        int pendingCount = pendingAlerts.size();
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Alert overlay service destroyed (pending queue cleared: " + pendingCount + ")");
        tvCleanupAll();
        TtsSpeaker.getInstance().shutdown();
        stopScheduleListener();
        isShowing = false;
        pendingAlerts.clear();
        cancelAutoDismiss();
        removeOverlayView();
        AudioSpooler.getInstance().release();
        if (tvNoteCountdown != null) { tvNoteCountdown.cancel(); tvNoteCountdown = null; }
        if (tvAlarmCountdown != null) { tvAlarmCountdown.cancel(); tvAlarmCountdown = null; }
        if (alarmDeviceCountdown != null) { alarmDeviceCountdown.cancel(); alarmDeviceCountdown = null; }
        if (autoDismissHandler != null) autoDismissHandler.removeCallbacksAndMessages(null);
        if (screenStateReceiver != null && screenReceiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException if the receiver is already gone,
            // which is ignored here.
            try { unregisterReceiver(screenStateReceiver); } catch (IllegalArgumentException e) { }
            screenReceiverRegistered = false;
            screenStateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Every slot's overlay is removed, even slots holding no data. The TV queues are then emptied
     * under the lock.
     */
    private void tvCleanupAll() {
        for (int i = 0; i < 4; i++) {
            if (tvSlots[i] != null) {
                tvCleanupSlotResources(tvSlots[i]);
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
     * Builds the phone note banner. On TV it hands off to the TV layout instead.
     */
    private void showNoteOverlay(Intent intent) {
        String caregiverName = intent.getStringExtra("caregiverName");
        String noteText = intent.getStringExtra("noteText");
        String caregiverTitle = intent.getStringExtra("caregiverTitle");
        String caregiverNotes = intent.getStringExtra("caregiverNotes");
        String caregiverPhotoUrl = intent.getStringExtra("caregiverPhotoUrl");

        try {
            LayoutInflater inflater = LayoutInflater.from(this);

            if (cachedIsTv) {
                showNoteTvOverlay(inflater, caregiverName, noteText, caregiverTitle, caregiverNotes, caregiverPhotoUrl);
                return;
            }

            overlayView = inflater.inflate(resOverlayNoteBanner, null);

            TextView avatarInitial = overlayView.findViewById(resOverlayNoteAvatarInitial);
            ImageView avatarPhoto = overlayView.findViewById(resOverlayNoteAvatarPhoto);

            // The caregiver title wins over the name, for the avatar initial and for the title
            // text.
            String displayName = (caregiverTitle != null && !caregiverTitle.isEmpty())
                ? caregiverTitle : caregiverName;
            if (avatarInitial != null && displayName != null && !displayName.isEmpty()) {
                // Only the first character is shown, upper-cased: "nurse" gives "N".
                avatarInitial.setText(String.valueOf(displayName.charAt(0)).toUpperCase());
            }

            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Note overlay data: title=" + displayName
                + " notes=" + caregiverNotes
                + " photoUrl=" + (caregiverPhotoUrl != null ? caregiverPhotoUrl.substring(0, Math.min(80, caregiverPhotoUrl.length())) + "..." : "null"));

            if (avatarPhoto != null && caregiverPhotoUrl != null && !caregiverPhotoUrl.isEmpty()) {
                // 48 dp in pixels, rounded to nearest. At density 1.5, 48 × 1.5 + 0.5 = 72.5,
                // which gives 72.
                int sizePx = (int) (48 * cachedDensity + 0.5f);
                // Loads asynchronously. The initial stays visible if the photo never arrives or
                // the alert is already gone.
                OverlayPhotoLoader.loadDownsampledPhoto(caregiverPhotoUrl, sizePx, avatarPhoto, avatarInitial, true, autoDismissHandler, isShowingCheck);
            }

            TextView title = overlayView.findViewById(resOverlayNoteTitle);
            if (title != null) title.setText((displayName != null && !displayName.isEmpty()) ? displayName : "Caregiver");

            TextView subtitle = overlayView.findViewById(resOverlayNoteSubtitle);
            // The subtitle is made visible only for non-empty notes. Otherwise it keeps its layout
            // default.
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

            // Snooze reports "later", dismiss reports "skipped" and acknowledge reports "taken".
            if (btnSnooze != null) {
                btnSnooze.setOnClickListener(v -> dismissWithDelay(v, "later"));
            }
            if (btnDismiss != null) {
                btnDismiss.setOnClickListener(v -> dismissWithDelay(v, "skipped"));
            }
            if (btnAck != null) {
                btnAck.setOnClickListener(v -> dismissWithDelay(v, "taken"));
            }

            // Added to the window only after every field and listener is set.
            addOverlayToWindow();
        } catch (Exception e) {
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to show note overlay", e);
        }
    }

}
