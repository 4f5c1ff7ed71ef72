package com.sytebex.plugins.galtatia.alerts;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.FirestoreWriter;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertOverlayService extends Service {

    private static final String LOG_TAG = "CustomLog.GaltatiaAlertsPlugin.AlertOverlayService";

    // ── TV alarm countdown (seconds) — auto-skip after this duration ──
    private static final int TV_ALARM_COUNTDOWN_SECS = 180;

    // ── State ──
    private static volatile boolean isShowing = false;
    private View overlayView;
    private CountDownTimer tvAlarmCountdown;
    private Handler autoDismissHandler;
    private TvCardBuilder tvCardBuilder;

    private String currentAlarmId;
    /** Cached overlay metadata (senior name, photo URL). */
    private SharedPreferences cachedMetaPrefs;
    private float cachedDensity;
    private int resIcLauncher;

    // Resource IDs for the TV alarm layout and its views
    private int resOverlayAlarmTv;
    private int resTvAlarmTitle, resTvAlarmSubtitle, resTvAlarmSeniorName, resTvAlarmSeniorInitial, resTvAlarmSeniorPhoto, resTvAlarmAppLogo;
    private int resTvAlarmDescription, resTvAlarmVitalsContainer, resTvAlarmMedsContainer;
    private int resTvAlarmBtnTaken, resTvAlarmBtnSnooze, resTvAlarmBtnSkip;
    private int resTvAlarmArrowTaken, resTvAlarmArrowSnooze, resTvAlarmArrowSkip;
    private int resTvAlarmTakenLabel, resTvAlarmSnoozeLabel, resTvAlarmSkipLabel;
    private int resTvAlarmCountdownText, resTvAlarmProgress;

    private int resAppIconLight;

    /**
     * This gives the photo loader a live read of the static flag, so each check sees the current
     * value.
     */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> isShowing;

    // TV routine alarm
    private void showRoutineTvOverlay(LayoutInflater inflater, String title, String subtitle, String routineId) {
        // With no parent given, the root layout's own layout parameters are not applied at
        // inflation.
        overlayView = inflater.inflate(resOverlayAlarmTv, null);

        // Populate senior identity from the cached metadata
        String name = cachedMetaPrefs.getString("global::seniorName", "");
        TextView idName = overlayView.findViewById(resTvAlarmSeniorName);
        if (idName != null && name != null && !name.isEmpty()) idName.setText(name);
        TextView idInitial = overlayView.findViewById(resTvAlarmSeniorInitial);
        ImageView idPhoto = overlayView.findViewById(resTvAlarmSeniorPhoto);
        if (idInitial != null && name != null && !name.isEmpty()) {
            // The name was checked as non-empty above, so charAt(0) always has a character.
            idInitial.setText(String.valueOf(name.charAt(0)).toUpperCase());
        }
        String photoUrl = cachedMetaPrefs.getString("global::seniorPhotoUrl", "");
        if (idPhoto != null && photoUrl != null && !photoUrl.isEmpty()) {
            // 56 dp is converted to pixels and rounded. At density 2.0 that is 112.5, which
            // truncates to 112 px, giving a corner radius of about 40.3 px.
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
            // A resource id of 0 means the light icon was not found, so the launcher icon is used
            // instead. If both are 0, the logo stays as inflated.
            int appIconRes = resAppIconLight != 0 ? resAppIconLight : resIcLauncher;
            if (appIconRes != 0) idAppLogo.setImageResource(appIconRes);
        }

        // Read event type code
        String typeCode = TvCardBuilder.getRoutineTypeCode(this, routineId);

        // Title (routine name in large bold, or fallback from event type)
        TextView tvTitle = overlayView.findViewById(resTvAlarmTitle);
        TextView tvSubtitle = overlayView.findViewById(resTvAlarmSubtitle);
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
        // The labels are read by position: 0 is taken, 1 is snooze, 2 is skip.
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
        // text sizes stay as the layout sets them.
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
                // Rows estimate two vitals per row once there are more than three, even though
                // that case renders as one grouped card. For example, 4 vitals count as 2 rows and
                // 5 vitals as 3.
                int vitalsRows = vitalsCount <= 3 ? 1 : (int) Math.ceil(vitalsCount / 2.0);
                // Meds rows follow the layout below, where more than six meds become a row of
                // three plus one grouped row. Yet the estimate keeps adding a row per extra three:
                // 5 meds give 2, 7 give 1 + ceil(4/3) = 3, 10 give 1 + ceil(7/3) = 4.
                int medsRows = medsCount <= 3 ? 1 : medsCount <= 6 ? 2 : 1 + (int) Math.ceil((medsCount - 3) / 3.0);
                int totalRows = vitalsRows + medsRows;
                // Add 1 for description if present
                if (!details.isEmpty()) totalRows += 1;
                // Scale: stay at 100% up to 4 rows, shrink above
                float scale = totalRows <= 4 ? 1.0f : Math.max(0.75f, 4.0f / totalRows);
                // This is the only place this method sets the builder's scale. With no cached
                // JSON, or a parse error before here, the buttons below use whatever scale
                // tvCardBuilder already reports.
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
                        // Only the first row gets an 8 dp (scaled) gap, which separates it from
                        // the row beneath.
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
                        // The first three meds already sit in topRow, and the full array goes to
                        // the grouped row together with the offset 3.
                        LinearLayout bottomRow = tvCardBuilder.createMedsGroupedRow(meds, 3);
                        medsContainer.addView(bottomRow);
                    }
                }
            } catch (Exception e) {
                // Silently handle parse errors
            }
        }

        populateAlarmDeviceFooter(routineId);

        View btnTaken = overlayView.findViewById(resTvAlarmBtnTaken);
        View btnSnooze = overlayView.findViewById(resTvAlarmBtnSnooze);
        View btnSkip = overlayView.findViewById(resTvAlarmBtnSkip);

        // At reduced scale, tighten the button padding and shrink the button labels
        float tvAlarmScale = tvCardBuilder.getAlarmScale();
        // Padding and labels change only at reduced scale. At full scale the layout's own sizes
        // stay.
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
            // One listener serves all three buttons and finds the arrow by comparing the button
            // reference.
            View arrow = null;
            if (v == btnTaken) arrow = arrowTaken;
            else if (v == btnSnooze) arrow = arrowSnooze;
            else if (v == btnSkip) arrow = arrowSkip;
            if (arrow == null) return;
            if (hasFocus) {
                arrow.setVisibility(View.VISIBLE);
                TranslateAnimation nudge =
                    new TranslateAnimation(-8, 0, 0, 0);
                nudge.setDuration(800);
                nudge.setRepeatCount(Animation.INFINITE);
                nudge.setRepeatMode(Animation.REVERSE);
                nudge.setInterpolator(new AccelerateDecelerateInterpolator());
                arrow.startAnimation(nudge);
            } else {
                // The nudge repeats forever, so it must be cleared on focus loss or it keeps
                // running on a hidden arrow. INVISIBLE rather than GONE keeps the arrow's space,
                // so the buttons don't shift.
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
            // The ring counts whole seconds, starting full at 180 and falling to 0.
            progressBar.setMax(TV_ALARM_COUNTDOWN_SECS);
            progressBar.setProgress(TV_ALARM_COUNTDOWN_SECS);
        }
        // A timer left from an earlier alarm is cancelled first. Otherwise two timers could each
        // call dismiss.
        if (tvAlarmCountdown != null) tvAlarmCountdown.cancel();
        // The timer runs 180 × 1000 = 180,000 ms with one tick per second. Integer division floors
        // the display, so 179,400 ms remaining shows as 179.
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

        // The overlay is added only after every view is filled and the timer has started.
        addOverlayToWindow();
        if (btnTaken != null) {
            // Focus is requested in a post so it runs after the view has joined the window, which
            // lets the D-pad start on "taken".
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
        // The schedule is found through currentAlarmId, so that field must be set before this
        // runs. Without it the footer is left untouched.
        final String scheduleId = currentAlarmId != null
                ? Alarm.getAlarmScheduleId(this, currentAlarmId)
                : null;
        PluginLogger.d(LOG_TAG, "Device footer: scheduleId=" + scheduleId
            + " alarmId=" + currentAlarmId);
        if (scheduleId == null || scheduleId.isEmpty()) return;

        autoDismissHandler.postDelayed(() -> {
            // The overlay may be dismissed during the 3-second wait, so both the view and the
            // shared flag are rechecked before querying.
            if (overlayView == null || !isShowing) return;
            try {
                FirestoreWriter.getFirestore(this)
                    .collection("routineSchedules")
                    .document(scheduleId)
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        // The Firestore reply arrives later still, so the view is checked once
                        // more before reading the snapshot.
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

                            long now = System.currentTimeMillis();

                            // Collapse per-device deviceDetails into parallel lists
                            // sorted by setSystemAlarm.
                            List<long[]> times = new ArrayList<>();
                            List<String[]> names = new ArrayList<>();
                            for (Map.Entry<String, Object> entry :
                                    deviceDetails.entrySet()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> dev = (Map<String, Object>) entry.getValue();
                                String dName = dev.get("deviceName") != null ? dev.get("deviceName").toString() : "Device";
                                String dPriority = dev.get("devicePriority") != null ? dev.get("devicePriority").toString() : "Primary";
                                String dType = dev.get("deviceType") != null ? dev.get("deviceType").toString() : "web";
                                Object alarmObj = dev.get("setSystemAlarm");
                                long alarmMs = 0;
                                if (alarmObj instanceof Timestamp) {
                                    alarmMs = ((Timestamp) alarmObj).toDate().getTime();
                                } else if (alarmObj instanceof Map) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> tsMap = (Map<String, Object>) alarmObj;
                                    // Timestamps stored as a plain map carry only "_seconds" here
                                    // and nanoseconds are dropped. For example, 90 seconds becomes
                                    // 90,000 ms.
                                    long seconds = tsMap.get("_seconds") != null ? ((Number) tsMap.get("_seconds")).longValue() : 0;
                                    alarmMs = seconds * 1000;
                                }
                                // Devices with no readable alarm time never enter the lists, so
                                // prev and next are chosen only among dated devices.
                                if (alarmMs <= 0) continue;
                                // times and names are parallel lists, so index i in one always
                                // describes the same device as index i in the other.
                                times.add(new long[]{alarmMs});
                                names.add(new String[]{dName, dPriority, dType});
                            }

                            // Sort indices by time
                            Integer[] sortedIdx = new Integer[times.size()];
                            for (int i = 0; i < sortedIdx.length; i++) sortedIdx[i] = i;
                            // Arrays.sort on an object array is stable, so devices with equal
                            // alarm times keep the map's iteration order.
                            Arrays.sort(sortedIdx, (a, b) ->
                                Long.compare(times.get(a)[0], times.get(b)[0]));

                            // Find immediate previous and next upcoming
                            String prevName = null, prevPriority = null, prevType = null;
                            // If no alarm is still upcoming, nextName stays null and nextMs stays
                            // Long.MAX_VALUE when handed to the footer.
                            long nextMs = Long.MAX_VALUE;
                            String nextName = null, nextPriority = null, nextType = null;
                            for (int idx : sortedIdx) {
                                long ms = times.get(idx)[0];
                                String[] info = names.get(idx);
                                // Indices run in ascending time, so prev ends as the last alarm at
                                // or before now and next is the first one after it. With alarms at
                                // now-10m, now-2m, now+5m and now+9m, prev is now-2m and next is
                                // now+5m.
                                if (ms <= now) {
                                    prevName = info[0]; prevPriority = info[1]; prevType = info[2];
                                } else if (nextName == null) {
                                    nextName = info[0]; nextMs = ms;
                                    nextPriority = info[1]; nextType = info[2];
                                }
                            }
                            // If no previous found, use the earliest device
                            if (prevName == null && sortedIdx.length > 0) {
                                prevName = names.get(sortedIdx[0])[0];
                                prevPriority = names.get(sortedIdx[0])[1];
                                prevType = names.get(sortedIdx[0])[2];
                            }

                            // Locals captured by the lambda must be effectively final
                            final String fPrevName = prevName;
                            final String fPrevPriority = prevPriority;
                            final String fPrevType = prevType;
                            final String fNextName = nextName;
                            final long fNextMs = nextMs;
                            final String fNextPriority = nextPriority;
                            final String fNextType = nextType;
                            // Results are handed to autoDismissHandler's thread, which checks
                            // again that the builder and the view still exist.
                            autoDismissHandler.post(() -> {
                                if (tvCardBuilder == null || overlayView == null) return;
                                tvCardBuilder.showTvDeviceFooter(
                                    fPrevName, fPrevPriority, fPrevType,
                                    fNextName, fNextMs, fNextPriority, fNextType);
                            });
                        } catch (Exception e) { /* silent */ }
                    });
            } catch (Exception e) { /* silent */ }
        }, 3000); // 3s — let the overlay expand first, then fill the footer row.
    }
}
