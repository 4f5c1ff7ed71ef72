package com.sytebex.plugins.galtatia.alerts.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytebex.plugins.galtatia.alerts.NoteAlarmActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Builds the vital and medication rows, cards and grouped cards that the TV and banner alarm
 * overlays add to their containers, all sized by the current alarm scale. Also holds the
 * labels those overlays show for a routine: fallback title, type code, frequency, type,
 * banner body and vital names.
 *
 * Icons are looked up by name in the package given to the constructor, so a missing drawable
 * leaves its icon empty.
 */
public class TvCardBuilder {

    private static final String PREFS_META_NAME = "galtatia_alarms_meta";
    private static final String DEFAULT_ROUTINE_TYPE = "scheduled-routine";

    private static final int VITAL_TEXT_COLOR = 0xFF8E4B10;
    private static final int MED_TEXT_COLOR = 0xFF1C2B4A;
    private static final int BADGE_TEXT_COLOR = 0xFF004F3B;

    private final Context context;
    private final String pkg;
    private final float density;
    private final int resVitalBg;
    private final int resMedBg;
    private final int resMedBadgeBg;

    /** Shared by every card built after it is set; 1.0 until a caller sets another. */
    private float alarmScale = 1.0f;

    public TvCardBuilder(Context context, String pkg, float density,
                         int resVitalBg, int resMedBg, int resMedBadgeBg) {
        this.context = context;
        this.pkg = pkg;
        this.density = density;
        this.resVitalBg = resVitalBg;
        this.resMedBg = resMedBg;
        this.resMedBadgeBg = resMedBadgeBg;
    }

    public void setAlarmScale(float scale) {
        alarmScale = scale;
    }

    public float getAlarmScale() {
        return alarmScale;
    }

    /** dp to px at the current alarm scale. */
    public int scaledDp(int dp) {
        return Math.round(dp * density * alarmScale);
    }

    /** A full-width horizontal row for cards, with the given bottom margin in px. */
    public LinearLayout createAlarmHorizontalRow(int bottomMarginPx) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = bottomMarginPx;
        row.setLayoutParams(lp);
        return row;
    }

    // ─── Vitals ─────────────────────────────────────────────────────────────────

    /** One vital as a single line: icon and name. */
    public LinearLayout createVitalInline(String vitalType) {
        return createInline(NoteAlarmActivity.getVitalIconName(vitalType), getVitalLabel(vitalType).replace("\n", " "));
    }

    /** One vital as a card for a row: icon above its (possibly two-line) name. */
    public LinearLayout createVitalCard(String vitalType) {
        LinearLayout card = createBox(LinearLayout.VERTICAL, resVitalBg, 12, 10);
        card.setGravity(Gravity.CENTER);
        card.setLayoutParams(cardLayoutParams());
        card.addView(createIcon(NoteAlarmActivity.getVitalIconName(vitalType), 24, 0));
        TextView label = createText(getVitalLabel(vitalType), 16, VITAL_TEXT_COLOR, Typeface.NORMAL);
        label.setMaxLines(2);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, scaledDp(6), 0, 0);
        card.addView(label);
        return card;
    }

    /** All vitals in one card, two to a line. */
    public LinearLayout createVitalsGroupedCard(JSONArray vitals) throws JSONException {
        LinearLayout card = createBox(LinearLayout.VERTICAL, resVitalBg, 16, 10);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < vitals.length(); i += 2) {
            LinearLayout line = createAlarmHorizontalRow(0);
            if (i > 0) ((LinearLayout.LayoutParams) line.getLayoutParams()).topMargin = scaledDp(6);
            for (int j = i; j < Math.min(i + 2, vitals.length()); j++) {
                String vitalType = vitals.getJSONObject(j).optString("type", "other");
                LinearLayout entry = new LinearLayout(context);
                entry.setOrientation(LinearLayout.HORIZONTAL);
                entry.setGravity(Gravity.CENTER_VERTICAL);
                entry.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                entry.addView(createIcon(NoteAlarmActivity.getVitalIconName(vitalType), 20, 10));
                entry.addView(createText(getVitalLabel(vitalType).replace("\n", " "), 16, VITAL_TEXT_COLOR, Typeface.NORMAL));
                line.addView(entry);
            }
            card.addView(line);
        }
        return card;
    }

    /** The routine's own measurement text, shown like an inline vital. */
    public LinearLayout createCustomMeasurementInline(String text) {
        return createInline(NoteAlarmActivity.getVitalIconName("other"), text);
    }

    // ─── Medications ────────────────────────────────────────────────────────────

    /** One medication as a single line: icon, bold name, dose and amount badge. */
    public LinearLayout createMedInline(String name, String dose, String type, int amount) {
        LinearLayout row = createBox(LinearLayout.HORIZONTAL, resMedBg, 12, 6);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setElevation(8 * density);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(createIcon(NoteAlarmActivity.getMedIconName(type), 22, 9));
        row.addView(createText(name, 16, MED_TEXT_COLOR, Typeface.BOLD));
        if (!dose.isEmpty()) {
            TextView doseView = createText(dose, 14, MED_TEXT_COLOR, Typeface.BOLD);
            doseView.setPadding(scaledDp(8), 0, 0, 0);
            row.addView(doseView);
        }
        if (amount > 0) {
            TextView badge = createBadge(amount, type);
            ((LinearLayout.LayoutParams) badge.getLayoutParams()).setMarginStart(scaledDp(8));
            row.addView(badge);
        }
        return row;
    }

    /** One medication as a card for a row: icon, bold name, dose and amount badge, stacked. */
    public LinearLayout createMedCard(String name, String dose, String type, int amount) {
        LinearLayout card = createBox(LinearLayout.VERTICAL, resMedBg, 12, 8);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setElevation(8 * density);
        card.setLayoutParams(cardLayoutParams());
        card.addView(createIcon(NoteAlarmActivity.getMedIconName(type), 24, 0));
        TextView nameView = createText(name, 16, MED_TEXT_COLOR, Typeface.BOLD);
        nameView.setGravity(Gravity.CENTER);
        card.addView(nameView);
        if (!dose.isEmpty()) {
            TextView doseView = createText(dose, 14, MED_TEXT_COLOR, Typeface.BOLD);
            doseView.setGravity(Gravity.CENTER);
            card.addView(doseView);
        }
        if (amount > 0) {
            TextView badge = createBadge(amount, type);
            ((LinearLayout.LayoutParams) badge.getLayoutParams()).topMargin = scaledDp(4);
            card.addView(badge);
        }
        return card;
    }

    /** The medications from startIndex onward in one full-width row, listed by name and dose. */
    public LinearLayout createMedsGroupedRow(JSONArray meds, int startIndex) throws JSONException {
        StringBuilder list = new StringBuilder();
        for (int i = startIndex; i < meds.length(); i++) {
            JSONObject m = meds.getJSONObject(i);
            if (list.length() > 0) list.append(" \u00B7 ");
            list.append(m.optString("name", ""));
            String dose = m.optString("dose", "");
            if (!dose.isEmpty()) list.append(' ').append(dose);
        }
        LinearLayout row = createBox(LinearLayout.HORIZONTAL, resMedBg, 12, 6);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setElevation(8 * density);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(createIcon("ic_pill_capsule", 22, 9));
        TextView text = createText(list.toString(), 16, MED_TEXT_COLOR, Typeface.BOLD);
        text.setMaxLines(2);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(text);
        return row;
    }

    // ─── Other views ────────────────────────────────────────────────────────────

    /** Drawable id of the icon for a device type (mobile, tablet, tv, web); web when unknown. */
    public int getDeviceTypeIconRes(String deviceType) {
        String name;
        switch (deviceType != null ? deviceType : "") {
            case "mobile": name = "ic_device_mobile"; break;
            case "tablet": name = "ic_device_tablet"; break;
            case "tv":     name = "ic_device_tv"; break;
            default:       name = "ic_device_web"; break;
        }
        return context.getResources().getIdentifier(name, "drawable", pkg);
    }

    /** Multiplies the text size of every TextView in the group, nested ones included. */
    public void scaleTextViewsInGroup(ViewGroup group, float scale) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
            } else if (child instanceof ViewGroup) {
                scaleTextViewsInGroup((ViewGroup) child, scale);
            }
        }
    }

    // ─── Labels ─────────────────────────────────────────────────────────────────

    /** Title shown when a routine has none of its own, by routine type code. */
    public static String getFallbackTitle(String routineTypeCode) {
        if ("doctor-appointment".equals(routineTypeCode)) return "\ud83d\udcc5 Doctor Appointment Reminder";
        String type = getTypeLabel(routineTypeCode);
        return type.isEmpty() ? "Routine Reminder" : type + " Reminder";
    }

    /**
     * The routine type code for a routine id or an alarm id (its prefix is stripped): the one
     * stored with the alarm metadata, else the one in the routine JSON, else scheduled-routine.
     */
    public static String getRoutineTypeCode(Context ctx, String routineOrAlarmId) {
        String routineId = Alarm.routineIdFromAlarmId(routineOrAlarmId);
        if (routineId.isEmpty()) return DEFAULT_ROUTINE_TYPE;
        String code = ctx.getSharedPreferences(PREFS_META_NAME, Context.MODE_PRIVATE)
                .getString(routineId + "::routineTypeCode", null);
        if (code != null && !code.isEmpty()) return code;
        String json = RoutineStore.getRoutineJson(ctx, routineId);
        if (json != null && !json.isEmpty()) {
            try {
                code = new JSONObject(json).optString("routineTypeCode", "");
                if (!code.isEmpty()) return code;
            } catch (JSONException ignored) {
                // Unreadable JSON falls through to the default
            }
        }
        return DEFAULT_ROUTINE_TYPE;
    }

    /** Display label for a routine frequency type, e.g. every-day gives "Daily". */
    public static String getFrequencyLabel(String frequencyType) {
        if (frequencyType == null) return "";
        switch (frequencyType) {
            case "one-time-only":
            case "specific-date":  return "Once";
            case "every-day":      return "Daily";
            case "every-x-days":   return "Every few days";
            case "every-x-hours":  return "Every few hours";
            case "select-days":    return "Selected days";
            case "specific-dates": return "Specific dates";
            default:               return frequencyType;
        }
    }

    /** Display label for a routine type code; "" for unknown codes and alert types (routine, note). */
    public static String getTypeLabel(String typeCode) {
        if (typeCode == null) return "";
        switch (typeCode) {
            case "scheduled-routine":  return "Scheduled Routine";
            case "medication":         return "Medication";
            case "doctor-appointment": return "Doctor Appointment";
            case "safety-check-in":    return "Safety Check-In";
            case "daily-habit":        return "Daily Habit";
            case "health-measurement": return "Health Measurement";
            default:                   return "";
        }
    }

    /** Banner body shown when no frequency/time line could be built, by routine type code. */
    public static String getBannerBodyText(String routineTypeCode) {
        if ("medication".equals(routineTypeCode)) return "Time for your scheduled medication";
        if ("doctor-appointment".equals(routineTypeCode)) return "You have an upcoming doctor appointment";
        String type = getTypeLabel(routineTypeCode);
        return "Time for your " + (type.isEmpty() ? "scheduled routine" : type.toLowerCase(Locale.ROOT));
    }

    /** Display name of a vital type; long names are split over two lines with "\n". */
    public static String getVitalLabel(String vitalType) {
        switch (vitalType) {
            case "oxygen-saturation":    return "Oxygen\nSaturation";
            case "blood-sugar-glucose":  return "Blood Sugar\n(Glucose)";
            case "weight":               return "Weight";
            case "body-temperature":     return "Body\nTemperature";
            case "blood-pressure-pulse": return "Blood Pressure\n& Pulse";
            case "heart-rate-pulse":     return "Heart Rate\n(Pulse)";
            default:                     return "Other\nVital";
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────────

    /** A vital-styled single line: icon and text. */
    private LinearLayout createInline(String iconName, String text) {
        LinearLayout row = createBox(LinearLayout.HORIZONTAL, resVitalBg, 16, 10);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(createIcon(iconName, 20, 14));
        row.addView(createText(text, 16, VITAL_TEXT_COLOR, Typeface.NORMAL));
        return row;
    }

    private LinearLayout createBox(int orientation, int bgRes, int hPadDp, int vPadDp) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(orientation);
        box.setPadding(scaledDp(hPadDp), scaledDp(vPadDp), scaledDp(hPadDp), scaledDp(vPadDp));
        if (bgRes != 0) box.setBackgroundResource(bgRes);
        return box;
    }

    /** Equal share of a row, with a small gap on each side. */
    private LinearLayout.LayoutParams cardLayoutParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(scaledDp(4));
        lp.setMarginEnd(scaledDp(4));
        return lp;
    }

    /** A square icon looked up by name; it stays empty when the drawable is missing. */
    private ImageView createIcon(String drawableName, int sizeDp, int marginEndDp) {
        ImageView icon = new ImageView(context);
        int px = scaledDp(sizeDp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
        lp.setMarginEnd(scaledDp(marginEndDp));
        icon.setLayoutParams(lp);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int id = context.getResources().getIdentifier(drawableName, "drawable", pkg);
        if (id != 0) icon.setImageResource(id);
        return icon;
    }

    private TextView createText(String text, float sp, int color, int style) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * alarmScale);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.create("serif", style));
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /** "x <amount> <type>" on the badge background. */
    private TextView createBadge(int amount, String type) {
        TextView badge = createText("x " + amount + " " + type, 12, BADGE_TEXT_COLOR, Typeface.NORMAL);
        badge.setPadding(scaledDp(4), scaledDp(2), scaledDp(4), scaledDp(2));
        if (resMedBadgeBg != 0) badge.setBackgroundResource(resMedBadgeBg);
        badge.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return badge;
    }
}
