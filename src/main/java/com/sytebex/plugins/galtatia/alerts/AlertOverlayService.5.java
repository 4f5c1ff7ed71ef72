package com.sytebex.plugins.galtatia.alerts;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.firebase.firestore.ListenerRegistration;
import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.OverlayPhotoLoader;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

public class AlertOverlayService extends Service {
    private float cachedDensity;

    private TvCardBuilder tvCardBuilder;

    private String appointmentReminderLabel = null;

    /**
     * Held by the service, not by SlotData, so every slot's check-in card shows the same count.
     * Zero means a first attempt and adds no attempt text.
     */
    private int checkInRetryCount = 0;

    private Handler autoDismissHandler;

    /**
     * Reads the static isShowing on every call, so the loader sees the overlay's state when it
     * asks, not a value captured when the load started.
     */
    private final OverlayPhotoLoader.IsShowingCheck isShowingCheck = () -> AlertOverlayService.isShowing;

    // ── Resource IDs ──
    private int resAppIconLight;

    private int resTvAlarmSeniorName;
    private int resTvAlarmSeniorInitial;
    private int resTvAlarmSeniorPhoto;
    private int resTvAlarmAppLogo;
    private int resTvAlarmTitle;
    private int resTvAlarmSubtitle;
    private int resTvAlarmDescription;
    private int resTvAlarmVitalsContainer;
    private int resTvAlarmMedsContainer;
    private int resTvAlarmTakenLabel;
    private int resTvAlarmSnoozeLabel;
    private int resTvAlarmSkipLabel;
    private int resTvAlarmBtnTaken;
    private int resTvAlarmBtnSnooze;
    private int resTvAlarmBtnSkip;
    private int resTvAlarmArrowTaken;
    private int resTvAlarmArrowSnooze;
    private int resTvAlarmArrowSkip;

    /**
     * Per-card state for one slot of the overlay. The routine card reads the metadata, snooze
     * label, header and senior profile from here.
     */
    static class SlotData {
        View cardView;
        int slotIndex;
        int notificationId;
        String alarmId;
        long snoozeTargetMs;
        CountDownTimer countdownTimer;
        CountDownTimer deviceCountdown;
        Runnable autoDismissRunnable;
        boolean isDismissing;
        ListenerRegistration scheduleListener;
        // Alert metadata
        String alertType;
        String scheduleId;
        String caregiverNotes;
        String caregiverTitle;
        String caregiverName;
        String caregiverPhotoUrl;
        String noteText;
        // Per-slot user-configured snooze label
        String snoozeLabel;
        // Card header
        String title;
        String subtitle;
        // Senior profile of this slot
        String seniorProfileId;
        // Per-slot button IDs
        int btnTakenId;
        int btnSnoozeId;
        int btnSkipId;
    }

    /**
     * Fills one slot's routine card from the slot's fields, the stored routine and the stored
     * routine JSON. isDuplicate shrinks all JSON-driven text by a further 0.85. Returns without
     * doing anything when the slot or its card view is missing.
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
        // When the name is empty, the initial view keeps whatever text it already has.
        if (tvSeniorInitial != null && seniorName != null && !seniorName.isEmpty()) {
            tvSeniorInitial.setText(String.valueOf(seniorName.charAt(0)));
        }
        ImageView ivSeniorPhoto = card.findViewById(resTvAlarmSeniorPhoto);
        if (ivSeniorPhoto != null && seniorPhotoUrl != null && !seniorPhotoUrl.isEmpty()) {
            // This is 56 dp rounded to pixels. For example, density 2.0 gives 112 px and a corner
            // radius of 112 * 0.36 = 40.32.
            int photoSizePx = (int) (56 * cachedDensity + 0.5f);
            float cornerRadius = photoSizePx * 0.36f;
            // Only the first two of the eight radii are non-zero.
            float[] radii = {cornerRadius, cornerRadius, 0, 0, 0, 0, 0, 0};
            OverlayPhotoLoader.loadDownsampledPhotoRounded(
                    seniorPhotoUrl, photoSizePx, ivSeniorPhoto, tvSeniorInitial, radii,
                    autoDismissHandler, isShowingCheck);
        }

        // ── App logo ──
        ImageView ivAppLogo = card.findViewById(resTvAlarmAppLogo);

        // A value of 0 is never a valid Android resource id, so it means the icon was not
        // resolved.
        if (ivAppLogo != null && resAppIconLight != 0) {
            ivAppLogo.setImageResource(resAppIconLight);
        }

        // ── Routine info — stored routine data fills in a missing title ──
        String routineId = slot.alarmId != null ? Alarm.routineIdFromAlarmId(slot.alarmId) : "";
        String title = slot.title;
        String subtitle = slot.subtitle;

        // Stored routine data is used only when the slot has no title. When the routine is found,
        // it also replaces the slot's subtitle entirely.
        if ((title == null || title.isEmpty()) && !routineId.isEmpty()) {
            RoutineStore.RoutineData routineData = RoutineStore.getRoutine(this, routineId);
            if (routineData != null) {
                title = routineData.title;
                String freqDisplay = TvCardBuilder.getFrequencyLabel(routineData.frequencyType);
                String typeDisplay = TvCardBuilder.getTypeLabel(slot.alertType);
                // Builds "<frequency> · <time> · <type>". The last separator and type are dropped
                // when the type label is empty.
                subtitle = freqDisplay + " \u00B7 " + routineData.time
                        + (typeDisplay.isEmpty() ? "" : " \u00B7 " + typeDisplay);
            }
        }
        // Also reached when routineId is empty or the routine was not found.
        if (title == null || title.isEmpty()) {
            String rType = TvCardBuilder.getRoutineTypeCode(this, routineId);
            title = TvCardBuilder.getFallbackTitle(rType);
        }

        TextView tvTitle = card.findViewById(resTvAlarmTitle);
        TextView tvSubtitle = card.findViewById(resTvAlarmSubtitle);
        if (tvTitle != null) tvTitle.setText(title);
        // An empty subtitle leaves whatever text the view already holds.
        if (tvSubtitle != null && subtitle != null && !subtitle.isEmpty()) tvSubtitle.setText(subtitle);

        // ── Details line ──
        TextView tvDescription = card.findViewById(resTvAlarmDescription);

        // ── Routine-specific content (vitals, meds, description) ──
        LinearLayout vitalsContainer = card.findViewById(resTvAlarmVitalsContainer);
        LinearLayout medsContainer = card.findViewById(resTvAlarmMedsContainer);
        // Starts as the stored type code. Once the JSON parses far enough, the JSON's
        // routineTypeCode replaces it, and that value drives the button labels.
        String routineType = TvCardBuilder.getRoutineTypeCode(this, routineId);
        String routineJson = RoutineStore.getRoutineJson(this, routineId);

        // Without JSON, setAlarmScale is not called. tvCardBuilder then keeps the scale set by the
        // last card that had JSON.
        boolean skipContentPopulation = (routineJson == null || routineJson.isEmpty());
        if (!skipContentPopulation) {
            try {
                org.json.JSONObject rj = new org.json.JSONObject(routineJson);
                // Details
                String details = rj.optString("details", "");
                if (!details.isEmpty() && tvDescription != null) {
                    tvDescription.setText(details);
                    tvDescription.setVisibility(View.VISIBLE);
                }

                org.json.JSONArray vitals = rj.optJSONArray("vitals");
                org.json.JSONArray meds = rj.optJSONArray("meds");
                int vitalsCount = vitals != null ? vitals.length() : 0;
                int medsCount = meds != null ? meds.length() : 0;

                // Vitals and meds always count at least one line each
                int contentLines = 0;
                // Up to 3 vitals fit on one line, and more take ceil(n/2) lines. For example, 5
                // vitals take 3 lines.
                contentLines += vitalsCount <= 3 ? 1 : (vitalsCount + 1) / 2;
                // Up to 3 meds take 1 row and 4 to 6 take 2. Beyond that it is 1 + ceil((n - 3) /
                // 3), so 10 meds take 1 + 3 = 4.
                int medRows = medsCount <= 3 ? 1 : (medsCount <= 6 ? 2 : 1 + (int) Math.ceil((medsCount - 3) / 3.0));
                contentLines += medRows;
                if (!details.isEmpty()) contentLines += 1;

                // Up to 4 lines keeps full size. Above that the scale is 4 / lines, floored at
                // 0.75: 5 lines gives 0.8, and 7 lines gives 0.57, floored to 0.75. On a
                // duplicate, 0.8 becomes 0.68, so the 26 sp title becomes 17.68 sp.
                float baseScale = contentLines <= 4 ? 1.0f : Math.max(0.75f, 4.0f / contentLines);
                float finalScale = baseScale * (isDuplicate ? 0.85f : 1.0f); // slightly smaller for duplicates
                // Keep this ahead of every create* and scaledDp call below, so those views are
                // built after the new scale is set.
                tvCardBuilder.setAlarmScale(finalScale);
                if (tvTitle != null) tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * finalScale);
                if (tvSubtitle != null) tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * finalScale);
                if (tvDescription != null) tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * finalScale);

                // Vitals — grouped card when 4+ vitals
                if (vitals != null && vitalsCount > 0 && vitalsContainer != null) {
                    vitalsContainer.setVisibility(View.VISIBLE);
                    if (vitalsCount == 1) {
                        // getJSONObject throws when an entry is not an object. That jumps to the
                        // catch and abandons everything left in this block.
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
                if (!customMeas.isEmpty() && vitalsContainer != null) {
                    vitalsContainer.setVisibility(View.VISIBLE);
                    vitalsContainer.addView(tvCardBuilder.createCustomMeasurementInline(customMeas));
                }

                // Meds — split into rows when 4+ meds
                if (meds != null && medsCount > 0 && medsContainer != null) {
                    medsContainer.setVisibility(View.VISIBLE);
                    if (medsCount == 1) {
                        org.json.JSONObject m0 = meds.getJSONObject(0);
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
                        LinearLayout row1 = tvCardBuilder.createAlarmHorizontalRow(rowMargin);
                        // Indexing 0 to 2 is within range because this branch needs at least 4
                        // meds.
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
                        // Meds from index 3 onward go into the grouped row.
                        medsContainer.addView(tvCardBuilder.createMedsGroupedRow(meds, 3));
                    }
                }

                // Daily Habit emoji
                String routineTypeCode = rj.optString("routineTypeCode", "scheduled-routine");
                // Overwrites the stored type code. A missing key becomes "scheduled-routine".
                routineType = routineTypeCode;
                if ("daily-habit".equals(routineTypeCode)) {
                    String habitCat = rj.optString("habitCategory", "");
                    String emoji = getHabitEmoji(habitCat);
                    if (!emoji.isEmpty() && tvSubtitle != null) {
                        // Prefixes whatever the subtitle shows right now, which may be the view's
                        // own text if no subtitle was set above.
                        tvSubtitle.setText(emoji + " " + tvSubtitle.getText());
                    }
                }

                // Safety Check-In — show window context and retry info
                if ("safety-check-in".equals(routineTypeCode)) {
                    String scWindow = rj.optString("checkInWindow", "morning");
                    String scEmoji = getCheckInWindowEmoji(scWindow);
                    String scLabel = getCheckInWindowLabel(scWindow);
                    if (!scEmoji.isEmpty() && tvSubtitle != null) {
                        tvSubtitle.setText(scEmoji + " " + scLabel + " - " + tvSubtitle.getText());
                    }

                    // Show retry attempt number
                    if (checkInRetryCount > 0) {
                        int maxRetries = rj.optInt("checkInMaxRetries", 5);
                        // The retry count excludes the first showing, so a count of 2 with the
                        // default max of 5 reads "Attempt 3 of 5".
                        int currentAttempt = checkInRetryCount + 1;
                        if (tvSubtitle != null) {
                            tvSubtitle.setText(tvSubtitle.getText() + " \u00B7 Attempt " + currentAttempt + " of " + maxRetries);
                        }

                        // Escalating message
                        String detailsText = rj.optString("details", "");
                        if (!detailsText.isEmpty() && tvDescription != null) {
                            String escalated;
                            // With max 5, attempt 2 shows plain details, attempts 3 and 4 show "We
                            // haven't heard from you.", and attempt 5 or later shows "Last check".
                            // Here ceil(5 / 2.0) = 3. Attempt 1 never reaches this, because it
                            // needs a retry count above 0.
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
                    // Decided purely by substring on the shared reminder label. Any label
                    // containing "hr" counts as morning-of.
                    boolean isMorningOf = appointmentReminderLabel != null &&
                        (appointmentReminderLabel.contains("Morning of") || appointmentReminderLabel.contains("hr"));

                    // Title: show doctor name on morning-of, generic otherwise
                    if (tvTitle != null) {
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
                    String apptDoctor = rj.optString("appointmentDoctor", "");
                    String apptSpecialty = rj.optString("appointmentSpecialty", "");
                    String apptDate = rj.optString("appointmentDate", "");
                    String apptTime = rj.optString("appointmentTime", "");
                    String apptLocation = rj.optString("appointmentLocation", "");

                    if (!apptDoctor.isEmpty()) {
                        apptDesc.append("\ud83e\ude7a ").append(apptDoctor);
                        // org.json's optString turns a JSON null into the text "null", so that
                        // value is treated as absent.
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

                    // Transport shows for the 2-day, 1-day and morning-of reminders. Fasting and
                    // test results show only for the 1-day and morning-of reminders.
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
                    // Notes appear only on morning-of, separated by a blank line.
                    if (!apptNotes.isEmpty() && !"null".equals(apptNotes) && isMorningOf) {
                        apptDesc.append("\n").append(apptNotes);
                    }

                    if (apptDesc.length() > 0 && tvDescription != null) {
                        // trim drops the trailing newline from the last entry. This replaces any
                        // details text set earlier.
                        tvDescription.setText(apptDesc.toString().trim());
                        tvDescription.setVisibility(View.VISIBLE);
                    }
                }

                // Medication — show times per day
                if ("medication".equals(routineTypeCode)) {
                    int timesPerDay = rj.optInt("timesPerDay", 1);
                    if (timesPerDay > 1 && tvDescription != null) {
                        // Appends below whatever the description already shows, such as details or
                        // escalated text.
                        String existing = tvDescription.getText().toString();
                        String timesLine = "\u00D7 " + timesPerDay + " per day";
                        tvDescription.setText(existing.isEmpty() ? timesLine : existing + "\n" + timesLine);
                        tvDescription.setVisibility(View.VISIBLE);
                    }
                }

                // Health Measurement — show threshold values
                if ("health-measurement".equals(routineTypeCode)) {
                    boolean thresholdEnabled = rj.optBoolean("alertThresholdEnabled", false);
                    if (thresholdEnabled) {
                        String mType = rj.optString("measurementType", "");
                        String unit = getThresholdUnit(mType);
                        String thresholdLine = "";
                        // NaN marks a threshold that is missing or not numeric, so each bound can
                        // be absent on its own. When both are present the line reads "Safe range:
                        // <low>–<high> <unit>".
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

        String snoozeLabel = slot.snoozeLabel;
        // Falls back to the stored snooze label when the slot has none of its own.
        if (snoozeLabel == null || snoozeLabel.isEmpty()) {
            snoozeLabel = RoutineStore.getSnoozeLabel(this);
        }
        // Indexes 0, 1 and 2 are used as the taken, snooze and skip labels, so the array must hold
        // at least three.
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
        // Each listener captures this slot, so a click dismisses this card and no other.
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

}
