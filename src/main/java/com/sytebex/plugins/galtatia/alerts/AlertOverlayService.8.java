package com.sytebex.plugins.galtatia.alerts;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class AlertOverlayService extends Service {

    // ── fields ────────────────────────────────────────────────────────────────

    private View               overlayView;
    private String             currentAlarmId;
    private String             currentSnoozeLabel;
    private CountDownTimer     tvNoteCountdown;
    private Handler            autoDismissHandler;

    // Cached values used while building the overlays.
    private android.content.SharedPreferences cachedMetaPrefs;
    private float cachedDensity;
    private boolean cachedIsTv;

    // Resource IDs of the overlay layouts and their views.
    private int resAppIconLight;
    private int resIcLauncher;
    private int resOverlayAlarmBanner, resOverlayNoteTime, resOverlayNoteTitle,
                resOverlayNoteSubtitle, resOverlayBannerTakenLabel, resOverlayBannerSnoozeLabel,
                resOverlayBannerSkipLabel, resOverlayBtnSnooze, resOverlayBtnDismiss,
                resOverlayBtnAcknowledge;
    private int resOverlayNoteTv, resTvNoteSeniorName, resTvNoteSeniorInitial,
                resTvNoteSeniorPhoto, resTvNoteAppLogo, resTvNoteCaregiverInitial,
                resTvNoteCaregiverPhoto, resTvNoteCaregiverName, resTvNoteCaregiverNotes,
                resTvNoteMessage, resTvNoteBtnOk, resTvNoteBtnLater, resTvNoteBtnDecline,
                resTvNoteArrowOk, resTvNoteArrowLater, resTvNoteArrowDecline,
                resTvNoteCountdownText, resTvNoteProgress;

    /**
     * The lambda reads isShowing each time it is called, so photo loads that finish after the
     * overlay is gone can see the current state.
     */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> isShowing;

    private void showNoteTvOverlay(LayoutInflater inflater, String title, String message,
                                    String caregiverName, String caregiverNotes, String caregiverPhotoUrl) {
        // ── Inflate layout ──────────────────────────────────────────────────
        overlayView = inflater.inflate(resOverlayNoteTv, null);

        // ── Caregiver name ──────────────────────────────────────────────────
        String displayCaregiverName = (caregiverName != null && !caregiverName.isEmpty()) ? caregiverName : title;

        // ── Senior name + photo from plugin settings ────────────────────────
        String seniorName = cachedMetaPrefs.getString("global::seniorName", "");
        TextView seniorNameTv = overlayView.findViewById(resTvNoteSeniorName);
        if (seniorNameTv != null && seniorName != null && !seniorName.isEmpty()) {
            seniorNameTv.setText(seniorName);
        }
        TextView seniorInitialTv = overlayView.findViewById(resTvNoteSeniorInitial);
        ImageView seniorPhotoIv  = overlayView.findViewById(resTvNoteSeniorPhoto);
        if (seniorInitialTv != null && seniorName != null && !seniorName.isEmpty()) {
            // charAt(0) is reached only for a non-empty name, so a blank name leaves the initial
            // view as inflated.
            seniorInitialTv.setText(String.valueOf(seniorName.charAt(0)).toUpperCase());
        }
        String seniorPhotoUrl = cachedMetaPrefs.getString("global::seniorPhotoUrl", "");
        // The URL is cut to at most 60 characters for the log, and "..." is appended even when it
        // is shorter.
        PluginLogger.d("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "TV note overlay: seniorName=" + seniorName
            + " seniorPhotoUrl=" + (seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty() ? seniorPhotoUrl.substring(0, Math.min(60, seniorPhotoUrl.length())) + "..." : "EMPTY"));
        if (seniorPhotoIv != null && seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            // 56 dp converted to pixels and rounded to nearest; at density 2.0 this gives 112 px,
            // and the corner radius below is 112 × 0.36 = 40.32 px.
            int photoDiameterPx = (int) (56 * cachedDensity + 0.5f);
            float r = photoDiameterPx * 0.36f;
            // Only the first four entries carry r and the other four are zero, so only the leading
            // corners are rounded.
            float[] topRadii = {r, r, 0, 0, 0, 0, 0, 0};
            OverlayPhotoLoader.loadDownsampledPhotoRounded(
                seniorPhotoUrl, photoDiameterPx, seniorPhotoIv, seniorInitialTv, topRadii, autoDismissHandler, isShowingCheck);
        }

        // ── App logo ────────────────────────────────────────────────────────
        ImageView appLogoIv = overlayView.findViewById(resTvNoteAppLogo);
        if (appLogoIv != null) {
            // A resource id of 0 means the resource was not found, so the launcher icon is tried
            // next and the logo is left unset if both are 0.
            int logoResId = resAppIconLight;
            if (logoResId == 0) logoResId = resIcLauncher;
            if (logoResId != 0) appLogoIv.setImageResource(logoResId);
        }

        // ── Caregiver info ──────────────────────────────────────────────────
        TextView caregiverInitialTv = overlayView.findViewById(resTvNoteCaregiverInitial);
        ImageView caregiverPhotoIv  = overlayView.findViewById(resTvNoteCaregiverPhoto);
        // displayCaregiverName falls back to the title, so the initial can come from the title
        // when no caregiver name is given.
        if (caregiverInitialTv != null && displayCaregiverName != null && !displayCaregiverName.isEmpty()) {
            caregiverInitialTv.setText(String.valueOf(displayCaregiverName.charAt(0)).toUpperCase());
        }
        if (caregiverPhotoIv != null && caregiverPhotoUrl != null && !caregiverPhotoUrl.isEmpty()) {
            OverlayPhotoLoader.loadCircularPhoto(caregiverPhotoUrl, caregiverPhotoIv, caregiverInitialTv, autoDismissHandler, isShowingCheck);
        }
        TextView caregiverNameTv = overlayView.findViewById(resTvNoteCaregiverName);
        if (caregiverNameTv != null) {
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

        if (btnOk     != null) btnOk.setOnClickListener(v -> dismissWithDelay(v, "taken"));
        if (btnLater  != null) btnLater.setOnClickListener(v -> dismissWithDelay(v, "later"));
        if (btnDecline != null) btnDecline.setOnClickListener(v -> dismissWithDelay(v, "skipped"));

        // ── Arrow visibility (only show arrow on focused button) ────────────
        final View arrowOk      = overlayView.findViewById(resTvNoteArrowOk);
        final View arrowLater   = overlayView.findViewById(resTvNoteArrowLater);
        final View arrowDecline = overlayView.findViewById(resTvNoteArrowDecline);
        final View finalBtnOk      = btnOk;
        final View finalBtnLater   = btnLater;
        final View finalBtnDecline = btnDecline;

        // Whenever window focus changes, all three arrows are refreshed, not just the one for the
        // button that changed.
        final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = hasFocus -> {
            if (finalBtnOk != null && arrowOk instanceof ImageView) updateArrowVisibility(finalBtnOk, (ImageView) arrowOk);
            if (finalBtnLater != null && arrowLater instanceof ImageView) updateArrowVisibility(finalBtnLater, (ImageView) arrowLater);
            if (finalBtnDecline != null && arrowDecline instanceof ImageView) updateArrowVisibility(finalBtnDecline, (ImageView) arrowDecline);
        };

        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            View arrow;
            if (v == finalBtnOk) arrow = arrowOk;
            else if (v == finalBtnLater) arrow = arrowLater;
            else if (v == finalBtnDecline) arrow = arrowDecline;
            else arrow = null;
            if (arrow instanceof ImageView) updateArrowVisibility(v, (ImageView) arrow);
        };

        if (btnOk != null) {
            btnOk.setOnFocusChangeListener(focusListener);
            // This listener is registered once, on btnOk; the listener itself updates the arrows
            // of all three buttons.
            btnOk.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        }
        if (btnLater != null) { btnLater.setOnFocusChangeListener(focusListener); }
        if (btnDecline != null) { btnDecline.setOnFocusChangeListener(focusListener); }

        // ── 180-second countdown ────────────────────────────────────────────
        final TextView countdownTv = overlayView.findViewById(resTvNoteCountdownText);
        final ProgressBar progressBar = overlayView.findViewById(resTvNoteProgress);
        if (progressBar != null) {
            progressBar.setMax(180);
            progressBar.setProgress(180);
        }

        // Cancel any earlier countdown so that two timers never both reach onFinish and dismiss
        // the overlay.
        if (tvNoteCountdown != null) tvNoteCountdown.cancel();
        // The timer runs 180000 ms with 1000 ms ticks, which matches the progress max of 180 in
        // whole seconds.
        tvNoteCountdown = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 179500 ms shows as 179.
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
                if (countdownTv != null) {
                    countdownTv.setText("SKIPPED");
                }
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                dismiss("taken");
            }
        }.start();

        // ── Add to window ───────────────────────────────────────────────────
        addOverlayToWindow();

        // Give focus to the first button so D-pad navigation works immediately
        if (btnOk != null) {
            // Posted so the focus request runs after addOverlayToWindow has attached the view.
            btnOk.post(() -> btnOk.requestFocus());
        }
    }

    private void showRoutineOverlay(Intent intent) {
        String title = intent.getStringExtra("title");
        // The alarm id comes from the field, not the intent; when it is null the routine id is
        // empty and no store lookup is done.
        String alarmIdEarly = currentAlarmId;
        String routineIdEarly = (alarmIdEarly != null) ? Alarm.routineIdFromAlarmId(alarmIdEarly) : "";
        RoutineStore.RoutineData routine = null;
        if (!routineIdEarly.isEmpty()) {
            routine = RoutineStore.getRoutine(AlertOverlayService.this, routineIdEarly);
        }
        // The intent's title wins, and the stored routine title is used only when the intent has
        // none.
        if ((title == null || title.isEmpty()) && routine != null
            && routine.title != null && !routine.title.isEmpty()) {
            title = routine.title;
        }
        String body = "";
        // This default stays in place when the JSON is missing, empty, unparsable, or has no
        // routineTypeCode.
        String routineTypeCode = "scheduled-routine";
        if (!routineIdEarly.isEmpty()) {
            String json = RoutineStore.getRoutineJson(AlertOverlayService.this, routineIdEarly);
            if (json != null && !json.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(json);
                    routineTypeCode = obj.optString("routineTypeCode", "scheduled-routine");
                } catch (Exception ignored) {}
            }
            // The body is built only when the routine was found; otherwise it stays empty and the
            // banner falls back to the type's default text.
            if (routine != null) {
                String freqLabel = TvCardBuilder.getFrequencyLabel(routine.frequencyType);
                String typeLabel = TvCardBuilder.getTypeLabel(routineTypeCode);
                body = freqLabel + " - " + routine.time + " - " + typeLabel;
            }
        }

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            boolean isTv = cachedIsTv;
            if (isTv) {
                // The TV path returns early, so none of the banner views below are inflated;
                // exceptions thrown on the TV path are still caught below.
                showRoutineTvOverlay(inflater, title, body, routineIdEarly);
                return;
            }
            overlayView = inflater.inflate(resOverlayAlarmBanner, null);

            // Current time
            TextView timeTv = overlayView.findViewById(resOverlayNoteTime);
            if (timeTv != null) {
                // The pattern is fixed at 24-hour "HH:mm" whatever the locale; the locale only
                // affects the digits.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeTv.setText(sdf.format(new Date()));
            }

            TextView titleTv = overlayView.findViewById(resOverlayNoteTitle);
            TextView subtitleTv = overlayView.findViewById(resOverlayNoteSubtitle);
            String displayTitle = (title != null && !title.isEmpty()) ? title : TvCardBuilder.getFallbackTitle(routineTypeCode);
            if (titleTv != null) titleTv.setText(displayTitle);
            if (subtitleTv != null) {
                String subtitleText = (body != null && !body.isEmpty()) ? body : TvCardBuilder.getBannerBodyText(routineTypeCode);
                subtitleTv.setText(subtitleText);
            }
            String snoozeLabel = currentSnoozeLabel;
            // A snooze label set on the service takes precedence over the stored one.
            String typeAwareSnoozeLabel = (snoozeLabel != null && !snoozeLabel.isEmpty()) ? snoozeLabel : RoutineStore.getSnoozeLabel(AlertOverlayService.this);
            // The labels are read by index as taken, snooze, skip, so the array needs at least
            // three entries.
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

            // These result strings ("snoozed", "skipped", "taken") are what dismissWithDelay
            // receives for each banner button.
            if (btnSnooze != null) btnSnooze.setOnClickListener(v -> dismissWithDelay(v, "snoozed"));
            if (btnDismiss != null) btnDismiss.setOnClickListener(v -> dismissWithDelay(v, "skipped"));
            if (btnAcknowledge != null) btnAcknowledge.setOnClickListener(v -> dismissWithDelay(v, "taken"));

            addOverlayToWindow();
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the caller never sees an error when
            // the overlay fails to appear.
            PluginLogger.e("CustomLog.GaltatiaAlertsPlugin.AlertOverlayService", "Failed to show routine overlay", e);
        }
    }
}
