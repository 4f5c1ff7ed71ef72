package com.sytebex.plugins.galtatia.alerts;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.AudioSpooler;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.util.LinkedList;

/**
 * AlertOverlayService — shows alerts as a WindowManager overlay, with
 * animated show/hide and a queue of pending alerts.
 */
public class AlertOverlayService extends Service {

    // ─── Core state ─────────────────────────────────────────────────────────────
    private static volatile boolean isShowing = false;
    /**
     * Static, so the queue belongs to the process rather than to one service instance. dismiss()
     * drains it: on snooze every entry is rescheduled, otherwise the next entry is shown.
     */
    private static final LinkedList<Intent> pendingAlerts = new LinkedList<>();

    private TvCardBuilder tvCardBuilder;

    private Handler autoDismissHandler;
    private View overlayView;
    private WindowManager windowManager;
    private boolean cachedIsTv;
    private String cachedPkg;
    private float cachedDensity;

    private String currentAlarmId;
    private String currentAlertType;
    /**
     * The same id is cancelled in the dismiss() exit callback, so it must match the id the alert
     * notification was posted under.
     */
    private int currentNotificationId = 9001;
    // Snooze target, consumed in the animateOutAndRemove callback of dismiss().
    private long snoozeTargetMs = 0;

    // ─── Resource IDs ──────────────────────────────────────────────────────────
    private int resOverlayIdentify, resOverlayBtnAcknowledge,
        resIdentifyIcon, resIdentifyDeviceModel, resIdentifyDeviceName,
        resIdentifyDevicePriority, resIdentifyBtnOk, resIdentifyBtnOkBgTv;
    private int resIcIdentifyDevice;
    private int resTvAlarmDeviceFooter, resTvAlarmDeviceCurrent, resTvAlarmDeviceNext,
            resTvAlarmDeviceProgress, resTvAlarmDeviceCurrentIcon, resTvAlarmDeviceCurrentName,
            resTvAlarmDeviceCurrentPriority, resTvAlarmDeviceNextIcon,
            resTvAlarmDeviceNextName, resTvAlarmDeviceNextPriority, resTvAlarmDeviceNextCountdown;
    /**
     * Only one footer countdown runs at a time. It is cancelled before a new one is created so two
     * timers never write to the same views.
     */
    private android.os.CountDownTimer alarmDeviceCountdown;
    private boolean animatingOut = false; // prevents animateIn from overriding animateOutAndRemove
    private boolean isDismissing = false; // blocks duplicate presses during the 200ms press delay

    /**
     * Cancelled and cleared at the start of dismiss().
     */
    private android.os.CountDownTimer tvNoteCountdown;


    /**
     * Populate the alarm footer: ringing device (left) and next device (right)
     * with live countdown until next device rings.
     */
    private void applyAlarmDeviceFooter(String currentName, String currentModel,
            String currentPriority, String nextName, long nextTime, String nextModel,
            String nextPriority) {
        // The footer can only be filled after the overlay has been inflated.
        if (overlayView == null) return;
        LinearLayout footer = overlayView.findViewById(resTvAlarmDeviceFooter);
        if (footer == null) return;

        // Current device (the one ringing) — left side
        if (currentName != null) {
            LinearLayout currentLayout = overlayView.findViewById(resTvAlarmDeviceCurrent);
            ImageView currentIcon = overlayView.findViewById(resTvAlarmDeviceCurrentIcon);
            TextView currentNameView = overlayView.findViewById(resTvAlarmDeviceCurrentName);
            TextView currentPriorityView = overlayView.findViewById(resTvAlarmDeviceCurrentPriority);
            if (currentLayout != null) currentLayout.setVisibility(View.VISIBLE);
            if (currentIcon != null) currentIcon.setImageResource(
                    tvCardBuilder.getDeviceTypeIconRes(currentModel));
            if (currentNameView != null) currentNameView.setText(currentName);
            if (currentPriorityView != null) {
                // Capitalises the first letter only, for example "primary" becomes "(Primary)".
                String capPrio = currentPriority.substring(0, 1).toUpperCase()
                        + currentPriority.substring(1);
                currentPriorityView.setText("(" + capPrio + ")");
            }
        }

        // Next device — right side
        if (nextName != null && nextTime < Long.MAX_VALUE) {
            // Long.MAX_VALUE in nextTime means there is no next device, so the right side is left
            // as laid out.
            LinearLayout nextLayout = overlayView.findViewById(resTvAlarmDeviceNext);
            ImageView nextIcon = overlayView.findViewById(resTvAlarmDeviceNextIcon);
            TextView nextNameView = overlayView.findViewById(resTvAlarmDeviceNextName);
            TextView nextPriorityView = overlayView.findViewById(resTvAlarmDeviceNextPriority);
            TextView nextCountdownView = overlayView.findViewById(resTvAlarmDeviceNextCountdown);
            if (nextIcon != null) nextIcon.setImageResource(
                    tvCardBuilder.getDeviceTypeIconRes(nextModel));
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
            // A next time that is already past shows no countdown and no progress bar.
            if (diff > 0 && nextCountdownView != null) {
                if (deviceProgress != null) {
                    deviceProgress.setVisibility(View.VISIBLE);
                    // Progress is measured in whole seconds and counts down to 0. For example, a
                    // diff of 45,500 ms gives a max of 45.
                    deviceProgress.setMax((int) (diff / 1000));
                    deviceProgress.setProgress((int) (diff / 1000));
                }
                if (alarmDeviceCountdown != null) alarmDeviceCountdown.cancel();
                alarmDeviceCountdown = new android.os.CountDownTimer(diff, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so 44,900 ms remaining is shown as "rings in
                        // 44s".
                        int secs = (int) (millisUntilFinished / 1000);
                        nextCountdownView.setText("rings in " + secs + "s");
                        if (deviceProgress != null) deviceProgress.setProgress(secs);
                    }
                    @Override
                    public void onFinish() {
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
        // Missing extras are replaced by defaults so the capitalisation below always has a
        // non-null string.
        if (deviceModel == null) deviceModel = "Unknown";
        if (deviceName == null) deviceName = "Unknown";
        if (devicePriority == null) devicePriority = "Primary";
        // For example, "backup" becomes "Backup". The same rule is used in the footer.
        String capPriority = devicePriority.substring(0, 1).toUpperCase() + devicePriority.substring(1);
        try {
            // TYPE_APPLICATION_OVERLAY windows need this permission. Without it, addView below
            // would fail, so a Toast names the device instead.
            if (!Settings.canDrawOverlays(this)) {
                // No overlay permission — show Toast instead so user knows which device is being identified
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Identify overlay: no overlay permission — showing Toast fallback");

                // The fallback path also enters the foreground with the same id, 8888, as the
                // overlay path.
                startForeground(8888, buildSilentNotification("Identify Device", "identify"));

                final String toastText = "\uD83D\uDCF1 This is " + deviceModel + "\n" + deviceName + " (" + capPriority + ")";
                autoDismissHandler.post(() -> Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show());
                // Stops the service after 5 s, which is longer than Toast.LENGTH_LONG, so the
                // Toast is not cut short.
                autoDismissHandler.postDelayed(() -> stopSelf(), 5000); // let Toast display
                return;
            }

            // Detaches any overlay still shown before overlayView is replaced, so the old view is
            // not left attached to the window manager.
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
                if (cachedIsTv && resIdentifyBtnOkBgTv != 0) {
                    btnOk.setBackgroundResource(resIdentifyBtnOkBgTv);
                }
                // OK runs the exit animation first and stops the service only after the view has
                // been removed.
                btnOk.setOnClickListener(v -> identifyAnimateOut(() -> stopSelf()));
            }

            // Run as foreground service while the overlay is shown
            Notification identifyNotification = buildSilentNotification("Identify Device", "identify");
            startForeground(8888, identifyNotification);

            // TV keeps the window focusable for D-pad navigation; mobile does not take focus.
            int identifyFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // On mobile the window takes no focus, so keys go to the app underneath. TV keeps
            // focus so the D-pad can reach the OK button.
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

            windowManager.addView(overlayView, params);

            // Request focus on the OK button
            if (btnOk != null) {
                // Posted so focus is requested after the view has been attached by addView.
                btnOk.post(() -> btnOk.requestFocus());
            }

            // TV: cap identify card width
            if (cachedIsTv) {
                // If the inflated layout has no android.R.id.content, the first child is treated
                // as the card.
                View content = overlayView.findViewById(android.R.id.content);
                if (content == null && overlayView instanceof android.view.ViewGroup) {
                    content = ((android.view.ViewGroup) overlayView).getChildAt(0);
                }
                if (content != null) {
                    // 450 dp converted to pixels. For example, a density of 2.0 gives 900 px.
                    int cardMaxWidthPx = (int) (450 * cachedDensity);
                    android.view.ViewGroup.LayoutParams cardParams = content.getLayoutParams();
                    cardParams.width = cardMaxWidthPx;
                }
            }

            // Entrance animation
            overlayView.setScaleX(0.8f);
            // The entrance starts at 80 % scale and fully transparent, then grows to full size
            // over 300 ms.
            overlayView.setScaleY(0.8f);
            overlayView.setAlpha(0f);
            overlayView.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator(2.0f))
                    .start();

            // Auto-dismiss after 30s
            autoDismissHandler.postDelayed(() -> {
                // If OK already removed the overlay, overlayView is null or detached, and this
                // delayed callback does nothing.
                if (overlayView != null && overlayView.isAttachedToWindow()) {
                    identifyAnimateOut(() -> stopSelf());
                }
            }, 30000);

            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Identify overlay shown: model=" + deviceModel
                    + " name=" + deviceName + " priority=" + capPriority);
        } catch (Exception e) {
            // Any failure while building or adding the overlay ends the service.
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to show identify overlay", e);
            stopSelf();
        }
    }

    /**
     * Animate identify overlay out (scale+fade) and remove.
     */
    private void identifyAnimateOut(Runnable onComplete) {
        // With nothing attached, the callback still runs at once, so stopSelf() is not skipped.
        if (overlayView == null || !overlayView.isAttachedToWindow()) {
            onComplete.run();
            return;
        }
        // Stops the entrance animation so it cannot fight the exit animation.
        overlayView.animate().cancel();
        overlayView.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(new android.view.animation.AccelerateInterpolator(2.0f))
                .withEndAction(() -> {
                    removeOverlayView();
                    onComplete.run();
                })
                .start();
    }

    private boolean isDeviceLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing system service counts as unlocked or interactive. Screen off alone is treated
        // the same as locked.
        boolean locked = km != null && km.isKeyguardLocked();
        boolean screenOff = pm != null && !pm.isInteractive();
        return locked || screenOff;
    }

    /** Add the inflated overlay view to WindowManager and animate in. */
    private void addOverlayToWindow() {
        if (overlayView == null) return;

        // If device is locked or the activity is showing, keep overlay hidden
        if (isDeviceLocked() || NoteAlarmActivity.isShowing()) {
            overlayView.setVisibility(View.GONE);
            PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Device locked or activity showing — overlay added but hidden");
        }

        try {
            // TV: focusable full-height window for D-pad navigation.
            // Mobile: non-focusable window wrapping its content.
            int cachedFlags;
            int cachedHeight;
            // TV uses a full-height, focusable, centred window. Mobile uses a non-focusable,
            // content-height window pinned to the top.
            if (cachedIsTv) {
                cachedFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                cachedHeight = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                cachedFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                cachedHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    cachedHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    cachedFlags,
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
                // The acknowledge button only gets focus on TV, because only the TV window is
                // focusable.
                View ack = overlayView.findViewById(resOverlayBtnAcknowledge);
                if (ack != null) ack.requestFocus();
            }

            if (overlayView.getVisibility() == View.VISIBLE) {
                animateIn(overlayView);
            }

        } catch (Exception e) {
            // The failure is only logged. overlayView stays set but detached, which later
            // isAttachedToWindow() checks handle.
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to add overlay to WindowManager", e);
        }
    }

    /** Remove the overlay view from WindowManager. */
    private void removeOverlayView() {
        if (overlayView != null) {
            try {
                // Stops any running animation on the view before it leaves the window.
                overlayView.animate().cancel();
                // removeView is called only while the view is attached, because the window manager
                // rejects views it does not hold.
                if (overlayView.isAttachedToWindow() && windowManager != null) {
                    windowManager.removeView(overlayView);
                }
                PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Overlay view removed from WindowManager");
            } catch (IllegalArgumentException e) {
                // View was already removed — safe to ignore
            } catch (Exception e) {
                PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to remove overlay view", e);
            }
            // Cleared whatever the outcome, so repeated calls do nothing.
            overlayView = null;
        }
    }

    /** Animate the overlay in once it has been laid out. */
    private void animateIn(final View view) {
        // Resets the flag for a newly shown view. animateOutAndRemove sets it again.
        animatingOut = false;
        // Waits for layout so getHeight() is known. The mobile slide starts exactly one view
        // height above the screen.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first layout pass so the entrance runs only once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // If an exit started or the alert was dismissed before the first layout, no
                    // entrance is played.
                    if (animatingOut || !isShowing) return;
                    if (cachedIsTv) {
                        // TV: scale+fade animation
                        view.setScaleX(0.85f);
                        view.setScaleY(0.85f);
                        view.setAlpha(0f);
                        view.animate().scaleX(1f).scaleY(1f).alpha(1f)
                                .setDuration(350)
                                .setInterpolator(new android.view.animation.DecelerateInterpolator(2.0f))
                                .start();
                    } else {
                        // Mobile: slide+fade from top
                        view.setTranslationY(-view.getHeight());
                        // The view starts hidden above the top edge and slides down to
                        // translationY 0.
                        view.setAlpha(0f);
                        view.animate()
                            .translationY(0f)
                            .alpha(1f)
                            .setDuration(350)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator(2.0f))
                            .start();
                    }
                }
            });
    }

    /** Remove the overlay view with an exit animation, then call callback. */
    private void animateOutAndRemove(final Runnable onComplete) {
        // Nothing to animate, so the callback runs at once and the dismiss cleanup still happens.
        if (overlayView == null || !overlayView.isAttachedToWindow()) {
            onComplete.run();
            return;
        }
        // Set before cancelling, so an entrance still waiting for layout will not start.
        animatingOut = true;
        // Cancel any in-progress animation (e.g., animateIn still running)
        overlayView.animate().cancel();
        if (cachedIsTv) {
            // TV: scale+fade out
            overlayView.animate()
                    .scaleX(0.85f).scaleY(0.85f).alpha(0f)
                    .setDuration(250)
                    .setInterpolator(new android.view.animation.AccelerateInterpolator(2.0f))
                    .withEndAction(() -> {
                        removeOverlayView();
                        onComplete.run();
                    })
                    .start();
        } else {
            // Slides up by its own height, which mirrors the mobile entrance.
            overlayView.animate()
                .translationY(-overlayView.getHeight())
                .alpha(0f)
                .setDuration(250)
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

        // Reset in dismiss(). Until then every further press is ignored.
        isDismissing = true;
        button.setPressed(true);

        // Disable all other focusables so only this button stays active during the press delay.
        if (overlayView != null) {
            // Clears focusable and clickable on the whole tree, including the pressed button. Only
            // focusability is given back to the button.
            disableAllFocusables(overlayView);
            // Restore focus to the pressed button
            button.setFocusable(true);
            button.requestFocus();
        }

        // The 200 ms delay keeps the pressed state visible before the overlay starts leaving.
        autoDismissHandler.postDelayed(() -> dismiss(action), 200);
    }

    /** Recursively disable all focusable views to prevent double-tap navigation. */
    private void disableAllFocusables(View view) {
        // Depth-first over the entire view tree below the given view.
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
        // Schedule updates are stopped first, so none act on the alert while it is leaving.
        stopScheduleListener();
        // Cleared before the exit animation. animateIn's layout callback checks this flag.
        isShowing = false;
        isDismissing = false;
        cancelAutoDismiss();
        // Audio stops immediately rather than after the exit animation.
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
            String alarmId = currentAlarmId;
            // Without an alarm id, the schedule and device ids are empty, at most 3 auto displays
            // are used, and the redisplay interval is 60,000 ms.
            String scheduleId = currentAlarmId != null ? Alarm.getAlarmScheduleId(this, currentAlarmId) : "";
            String deviceId = currentAlarmId != null ? Alarm.getAlarmDeviceId(this, currentAlarmId) : "";
            int maxAutoDisplays = alarmId != null ? Alarm.getAlarmMaxAutoDisplays(this, alarmId) : 3;
            long autoRedisplayIntervalMs = alarmId != null ? Alarm.getAlarmAutoRedisplayIntervalMs(this, alarmId) : 60_000L;

            // On "timeout" (auto-dismiss), skip immediate cancel — self-chain
            // handles scheduling. On user actions, cancel immediately.
            if (!"timeout".equals(action)) {
                if (currentAlarmId != null) {
                    // Retry state is keyed by schedule id when one exists, otherwise by alarm id.
                    String stateKey = (scheduleId != null && !scheduleId.isEmpty()) ? scheduleId : currentAlarmId;
                    getSharedPreferences("galtatia_retry_state", MODE_PRIVATE).edit().remove(stateKey).apply();

                    // Cancel any pending retry for this alarm
                    String userAlarmId2 = Alarm.routineIdFromAlarmId(currentAlarmId);
                    // An empty routine id means there is no pending retry to cancel.
                    if (!userAlarmId2.isEmpty()) {
                        new Alarm(this).cancelAlarm(userAlarmId2);
                    }
                }
            }

            // Except for snooze, remove the resolved alarm entry
            if (!"snoozed".equals(action) && currentAlarmId != null) {
                new Alarm(this).removeResolvedAlarm(currentAlarmId);
            }

            // Runs for every non-note action, including "timeout".
            selfChainNextAlarm(action, scheduleId, deviceId, maxAutoDisplays, autoRedisplayIntervalMs);
        }

        // Tell NoteAlarmActivity to finish (if device was locked)
        Intent finishIntent = new Intent("com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY");
        // The package restriction keeps the broadcast inside this app.
        finishIntent.setPackage(cachedPkg);
        sendBroadcast(finishIntent);

        // Everything below runs only after the view has been removed, or at once if nothing was
        // attached.
        animateOutAndRemove(() -> {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(currentNotificationId);


            if (!"note".equals(currentAlertType)) {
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
                // Queued alerts are spaced after the snooze target. For example, with target T and
                // two queued entries, they ring at T+5 s and T+10 s.
                Alarm alarm = new Alarm(this);
                String snoozedAlarmId = currentAlarmId;
                String snoozedRoutineId = snoozedAlarmId != null ?
                    Alarm.routineIdFromAlarmId(snoozedAlarmId) : "";

                // Reschedule queued overlay alerts
                int pendingIndex = 1;
                while (!pendingAlerts.isEmpty()) {
                    Intent pending = pendingAlerts.poll();
                    String pendingAlarmId = pending.getStringExtra("alarmId");
                    // Entries without an alarmId are dropped and do not advance the spacing index.
                    if (pendingAlarmId == null) continue;

                    String pendingUserAlarmId = Alarm.routineIdFromAlarmId(pendingAlarmId);

                    // Schedule five seconds apart
                    long triggerMs = snoozeTargetMs + (pendingIndex * 5000L);

                    // Read alarm data from RoutineStore using the routine-level ID
                    RoutineStore.RoutineData ps = RoutineStore.getRoutine(this, pendingUserAlarmId);
                    // If RoutineStore has no data for the routine, a fallback title derived from
                    // the routine type code is used.
                    String pTitle = ps != null ? ps.title : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, pendingUserAlarmId));
                    String pSubtitle = ps != null ? ps.subtitle : "";
                    boolean pMute = ps != null && ps.muteAudio;
                    String pType = "routine";
                    String pSnoozeLabel = RoutineStore.getSnoozeLabel(this);

                    String pCreatorId = "";

                    alarm.scheduleAlarm(pendingUserAlarmId, triggerMs, pTitle, pSubtitle,
                            pSnoozeLabel, 0, pMute, pType, pCreatorId);

                    // Re-persist schedule metadata for the rescheduled alarm
                    String s_scheduleId = Alarm.getAlarmScheduleId(this, pendingAlarmId);
                    String s_deviceId = Alarm.getAlarmDeviceId(this, pendingAlarmId);
                    // Metadata is re-persisted only when the queued alarm had a schedule id. It is
                    // read by alarm id and written under the routine id.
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
                // Cleared so a later dismiss does not repeat the shift.
                snoozeTargetMs = 0; // reset
                // The queue is now empty, so there is nothing left to show.
                stopSelf();
            } else {
                // Show next queued alert, if any, after a delay
                if (!pendingAlerts.isEmpty()) {
                    // Only one entry is taken. It is shown after 1000 ms, and the rest stay queued
                    // for its own dismiss.
                    Intent nextIntent = pendingAlerts.poll();
                    PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Showing next queued alert in 1000ms (remaining: " + pendingAlerts.size() + ")");
                    autoDismissHandler.postDelayed(() -> showAlert(nextIntent), 1000);
                } else {
                    stopSelf();
                }
            }
        });
    }

}
