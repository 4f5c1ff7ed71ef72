/*
 * Shows an alarm or caregiver-note card above the keyguard, chosen by the "alertType" extra, and
 * hands the user's choice to AlertOverlayService. onCreate picks a theme, sets lock-screen window
 * flags, takes a screen wake lock, builds the chosen layout from Intent extras and RoutineStore
 * data, and registers a receiver for ACTION_FINISH. A button tap posts a delayed ACTION_DISMISS
 * Intent carrying the action string, then calls safeFinish. If onStop finds the keyguard unlocked,
 * it sends ACTION_SHOW_OVERLAY and finishes. The finished flag lets the finish sequence run once,
 * and the static isShowing flag tracks whether the activity is up.
 */
package com.sytebex.plugins.galtatia.alerts;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytebex.plugins.galtatia.alerts.utils.Alarm;
import com.sytebex.plugins.galtatia.alerts.utils.PluginLogger;
import com.sytebex.plugins.galtatia.alerts.utils.RoutineStore;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen activity that appears ON TOP of the lock screen.
 * 
 * Supports two alert types via "alertType" Intent extra:
 *   - "alarm" (default): Shows the alarm card with Taken, Remind Me In, Skip
 *   - "note": Shows the caregiver note card with Decline / Later / OK
 *
 * Finishes when the user unlocks the phone.
 */
public class NoteAlarmActivity extends AppCompatActivity {

    private static final String TAG = "CustomLog.GaltatiaAlertsPlugin.NoteAlarmActivity";
    /**
     * Set only by safeFinish. Because finish() itself leads to onStop, onStop checks this flag so
     * a button press never also sends ACTION_SHOW_OVERLAY.
     */
    private boolean finished = false;

    /**
     * On Android 13+ the receiver is registered not exported, so broadcasts with this action from
     * other apps do not reach it.
     */
    public static final String ACTION_FINISH = "com.sytebex.plugins.galtatia.alerts.FINISH_LOCK_ACTIVITY";
    /**
     * Action of the service Intent built in onButtonPress. The chosen action string travels in the
     * "alertAction" extra.
     */
    public static final String ACTION_DISMISS = "com.sytebex.plugins.galtatia.alerts.DISMISS_FROM_LOCK";
    /**
     * Sent to AlertOverlayService from onStop once the keyguard is no longer locked.
     */
    public static final String ACTION_SHOW_OVERLAY = "com.sytebex.plugins.galtatia.alerts.SHOW_OVERLAY";

    /**
     * Created and registered in onCreate, then unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver finishReceiver;

    /**
     * Static, so callers can check it through isShowing() without a reference to the activity. It
     * is set true at the end of onCreate and false in safeFinish and onDestroy.
     */
    private static boolean isShowing = false;

    /** True while the lock screen activity is alive and not finished. */
    public static boolean isShowing() {
        return isShowing;
    }

    /**
     * Gap in milliseconds between a tap and the service Intent plus finish. 200 ms keeps the
     * pressed state set in onButtonPress on screen long enough to be seen.
     */
    private static final long DISMISS_DELAY_MS = 200;
    /**
     * Main-looper handler. It runs the delayed dismiss and brings the decoded avatar back from the
     * background thread to the UI thread.
     */
    private Handler handler;
    /**
     * Fixed in onCreate from the "alertType" extra. Only the exact string "note" makes it true;
     * null or any other value gives the alarm card.
     */
    private boolean isNoteAlert = false;

    // WakeLock to keep the screen on while the activity is visible.
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Steps run in order: theme, window flags, wake lock, layout and content, finish receiver, and
     * last the isShowing flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the note theme BEFORE super.onCreate() — setTheme() must be
        // called before setContentView() and before the AppCompat window is configured.
        Intent earlyIntent = getIntent();
        // Only the theme is chosen this early. Everything else that depends on the alert type
        // waits until after super.onCreate.
        if (earlyIntent != null && "note".equals(earlyIntent.getStringExtra("alertType"))) {
            String earlyPkg = getPackageName();
            // The style is looked up by name in the host package. getIdentifier returns 0 when no
            // such style exists, and then the manifest theme stays in place.
            int noteThemeId = getResources().getIdentifier("Theme_GaltatiaNoteLockScreen", "style", earlyPkg);
            if (noteThemeId != 0) {
                setTheme(noteThemeId);
            }
        }

        // Runs after setTheme so AppCompat builds the window with the note theme.
        super.onCreate(savedInstanceState);

        // Prevent the system from running an open/enter animation on top.
        overridePendingTransition(0, 0);

        // Created before any view work, because the avatar thread and the button handlers both
        // post to it.
        handler = new Handler(Looper.getMainLooper());

        // On Android 8.1+, set the window flags programmatically so the activity
        // can appear above the keyguard and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These Activity methods exist from API 27 (8.1). The else branch sets the equivalent
            // window flags on older releases.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // Pre-8.1 path. The keep-screen-on flag added next applies on every release.
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // Keep screen on for the duration of the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Wake the screen via a WakeLock.
        wakeScreen();

        Intent intent = getIntent();
        String alarmId = intent.getStringExtra("alarmId");
        // The "unknown" placeholder is used in the log line and also as the RoutineStore lookup
        // key.
        if (alarmId == null) alarmId = "unknown";
        String alertType = intent.getStringExtra("alertType");
        // A null extra is treated as an alarm, since equals is called on the literal.
        isNoteAlert = "note".equals(alertType);

        PluginLogger.d(TAG, "Lock screen activity created: alarmId=" + alarmId + " alertType=" + alertType);

        // Layouts, ids and drawables are all resolved by name through getIdentifier against this
        // package, not through generated R constants.
        String pkg = getPackageName();

        if (isNoteAlert) {
            // --- Note alert lock screen ---
            // Opaque light system bars in the card's background colour.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Translucent and fullscreen flags are cleared so the solid bar colours set below are
            // actually drawn.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // One colour is used for both status and navigation bars so they blend with the card
            // background.
            int cardBackground = android.graphics.Color.parseColor("#F9FAFB");
            getWindow().setStatusBarColor(cardBackground);
            getWindow().setNavigationBarColor(cardBackground);
            // Dark status/nav bar icons.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );

            // The note layout, resolved by name. Every view lookup below is null-checked, so a
            // view missing from the layout is simply skipped.
            int layoutId = getResources().getIdentifier("overlay_note_lockscreen", "layout", pkg);
            setContentView(layoutId);

            // Read note data from intent
            String caregiverName = intent.getStringExtra("caregiverName");
            String noteText = intent.getStringExtra("noteText");
            String caregiverTitle = intent.getStringExtra("caregiverTitle");
            String caregiverNotes = intent.getStringExtra("caregiverNotes");
            String caregiverPhotoUrl = intent.getStringExtra("caregiverPhotoUrl");

            // Prefer caregiverTitle over caregiverName for display header
            String displayName = (caregiverTitle != null && !caregiverTitle.isEmpty()) ? caregiverTitle : caregiverName;

            // Avatar
            TextView avatarInitial = findViewById(getResources().getIdentifier("note_lock_avatar_initial", "id", pkg));
            ImageView avatarPhoto = findViewById(getResources().getIdentifier("note_lock_avatar_photo", "id", pkg));
            // The initial is the first character upper-cased, for example "nurse" gives "N". It is
            // left unset when there is no display name.
            if (avatarInitial != null && displayName != null && !displayName.isEmpty()) {
                avatarInitial.setText(String.valueOf(displayName.charAt(0)).toUpperCase());
            }
            // Load photo async if URL provided
            if (avatarPhoto != null && caregiverPhotoUrl != null && !caregiverPhotoUrl.isEmpty()) {
                // Fetching from the network on the main thread throws
                // NetworkOnMainThreadException, so the download and decode run on a plain
                // background thread.
                new Thread(() -> {
                    try {
                        // URL.openStream returns the body of any URL the Intent supplies. Any
                        // failure lands in the catch below, and the initial stays visible.
                        java.io.InputStream is = new java.net.URL(caregiverPhotoUrl).openStream();
                        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(is);
                        is.close();
                        // decodeStream returns null for data it cannot decode. In that case
                        // nothing is posted and the initial remains.
                        if (bmp != null) {
                            // Crop to circle
                            int size = Math.min(bmp.getWidth(), bmp.getHeight());
                            android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(
                                bmp, (bmp.getWidth() - size) / 2, (bmp.getHeight() - size) / 2, size, size);
                            // An empty ARGB_8888 bitmap. Its alpha channel lets the area outside
                            // the circle stay transparent.
                            android.graphics.Bitmap circled = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
                            android.graphics.Canvas canvas = new android.graphics.Canvas(circled);
                            android.graphics.Paint paint = new android.graphics.Paint();
                            paint.setAntiAlias(true);
                            // An opaque circle is drawn first. SRC_IN then keeps the photo's
                            // pixels only where that circle already has alpha.
                            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
                            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(cropped, 0, 0, paint);
                            // Views may only be changed on the UI thread, so the result is posted
                            // through the main-looper handler.
                            handler.post(() -> {
                                avatarPhoto.setImageBitmap(circled);
                                avatarPhoto.setVisibility(View.VISIBLE);
                                // The photo replaces the initial only after a successful decode.
                                if (avatarInitial != null) avatarInitial.setVisibility(View.GONE);
                            });
                        }
                    } catch (Exception e) {
                        // Keep showing initial
                    }
                }).start();
            }

            // Title = caregiver name
            TextView titleView = findViewById(getResources().getIdentifier("note_lock_title", "id", pkg));
            if (titleView != null) {
                // Falls back to the literal "Caregiver" when both title and name are null or
                // empty.
                titleView.setText(displayName != null && !displayName.isEmpty() ? displayName : "Caregiver");
            }

            // Subtitle = caregiver notes
            TextView subtitleView = findViewById(getResources().getIdentifier("note_lock_subtitle", "id", pkg));
            // When there are no caregiver notes, the subtitle keeps whatever visibility the layout
            // gives it.
            if (subtitleView != null && caregiverNotes != null && !caregiverNotes.isEmpty()) {
                subtitleView.setText(caregiverNotes);
                subtitleView.setVisibility(View.VISIBLE);
            }

            // Message = note body
            TextView messageView = findViewById(getResources().getIdentifier("note_lock_message", "id", pkg));
            // An empty or missing note leaves the layout's own text in place.
            if (messageView != null && noteText != null && !noteText.isEmpty()) {
                messageView.setText(noteText);
            }

            // Button handlers
            View btnDecline = findViewById(getResources().getIdentifier("note_lock_btn_decline", "id", pkg));
            View btnLater = findViewById(getResources().getIdentifier("note_lock_btn_later", "id", pkg));
            View btnOk = findViewById(getResources().getIdentifier("note_lock_btn_ok", "id", pkg));

            // Decline and OK reuse the alarm action strings "skipped" and "taken". Only Later
            // sends the note-specific "later".
            if (btnDecline != null) btnDecline.setOnClickListener(v -> onButtonPress(v, "skipped"));
            if (btnLater != null) btnLater.setOnClickListener(v -> onButtonPress(v, "later"));
            if (btnOk != null) btnOk.setOnClickListener(v -> onButtonPress(v, "taken"));
        } else {
            // --- Alarm alert lock screen ---
            // Show the wallpaper behind the alarm card.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

            // The alarm layout, resolved by name like the note layout.
            int layoutId = getResources().getIdentifier("overlay_alarm_lockscreen", "layout", pkg);
            setContentView(layoutId);

            // Cap the ScrollView's height at 35% of the screen once it has been laid out,
            // so the alarm name stays visible even with long body text.
            android.widget.ScrollView lockScroll = findViewById(
                getResources().getIdentifier("overlay_alarm_scroll", "id", pkg));
            if (lockScroll != null) {
                // 35% of display height, for example 2400 px gives 840 px.
                final int maxHeightPx = (int) (getResources().getDisplayMetrics().heightPixels * 0.35f);
                // post runs after the first layout pass. Before that getHeight would be 0 and the
                // check would never trigger.
                lockScroll.post(() -> {
                    // The cap only shrinks the ScrollView. Shorter content keeps its wrap height.
                    if (lockScroll.getHeight() > maxHeightPx) {
                        ViewGroup.LayoutParams lp = lockScroll.getLayoutParams();
                        lp.height = maxHeightPx;
                        lockScroll.setLayoutParams(lp);
                    }
                });
            }

            // Current time
            TextView timeView = findViewById(getResources().getIdentifier("overlay_alarm_time", "id", pkg));
            if (timeView != null) {
                // The time at creation, as 24-hour HH:mm. It is not refreshed while the card stays
                // up.
                timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            }

            // Title (alarms store title in the "title" extra)
            TextView titleViewLock = findViewById(getResources().getIdentifier("overlay_alarm_title", "id", pkg));
            TextView subtitleViewLock = findViewById(getResources().getIdentifier("overlay_alarm_subtitle", "id", pkg));
            TextView detailsViewLock = findViewById(getResources().getIdentifier("overlay_alarm_details", "id", pkg));

            // Prefer data from Intent extras
            String intentTitle = intent.getStringExtra("title");
            String intentSubtitle = intent.getStringExtra("subtitle");

            // Alarm ids containing "::" are mapped back to their routine id for the store lookup.
            String routineLookupId = alarmId.contains("::")
                ? Alarm.routineIdFromAlarmId(alarmId) : alarmId;
            // May be null when nothing is stored for this id. Each use below checks for null
            // before reading fields.
            RoutineStore.RoutineData storedRoutine = RoutineStore.getRoutine(this, routineLookupId);

            // Title: Intent extra > stored RoutineStore title > type fallback
            String titleText = (intentTitle != null && !intentTitle.isEmpty()) ? intentTitle
                : (storedRoutine != null && storedRoutine.title != null && !storedRoutine.title.isEmpty()) ? storedRoutine.title
                : TvCardBuilder.getFallbackTitle(TvCardBuilder.getRoutineTypeCode(this, routineLookupId));
            // Chosen in order: a non-empty "title" extra, then the stored title, then a fallback
            // from TvCardBuilder based on the routine type code.
            if (titleViewLock != null) titleViewLock.setText(titleText);

            // Subtitle: Intent extra > stored RoutineStore subtitle > hide
            String subtitleText = (intentSubtitle != null && !intentSubtitle.isEmpty()) ? intentSubtitle
                : (storedRoutine != null && storedRoutine.subtitle != null && !storedRoutine.subtitle.isEmpty()) ? storedRoutine.subtitle
                : "";
            // An empty result leaves the subtitle view as the layout defines it.
            if (subtitleViewLock != null && !subtitleText.isEmpty()) {
                subtitleViewLock.setText(subtitleText);
            }

            // Details: read from stored routine JSON (details field)
            String alarmJson = RoutineStore.getRoutineJson(this, routineLookupId);
            // The raw stored JSON is read separately from the parsed RoutineData, because details,
            // vitals and meds come only from it.
            if (alarmJson != null && !alarmJson.isEmpty()) {
                try {
                    // A parse failure skips details, vitals and meds together. Title and subtitle
                    // are already set by this point.
                    JSONObject fullData = new JSONObject(alarmJson);
                    // Details note
                    String details = fullData.optString("details", "");
                    // optString with a default gives "" when the key is absent, so the view stays
                    // hidden.
                    if (!details.isEmpty() && detailsViewLock != null) {
                        detailsViewLock.setText(details);
                        detailsViewLock.setVisibility(View.VISIBLE);
                    }

                    // Vitals and meds sections
                    populateLockscreenVitalsAndMeds(fullData, pkg);
                } catch (Exception ignored) {}
            }

            // Snooze button label: stored config first, then the Intent extra
            String snoozeLabel = RoutineStore.getSnoozeLabel(this);
            // The stored label takes precedence. The "snoozeLabel" extra is used only when the
            // store has none or an empty one.
            if (snoozeLabel == null || snoozeLabel.isEmpty()) {
                snoozeLabel = intent.getStringExtra("snoozeLabel");
            }
            TextView snoozedText = findViewById(getResources().getIdentifier("overlay_btn_snoozed_text", "id", pkg));
            if (snoozedText != null && snoozeLabel != null && !snoozeLabel.isEmpty()) {
                // For example, a label of "15 min" becomes "REMIND ME IN 15 min". The text is left
                // as is when no label is found.
                snoozedText.setText("REMIND ME IN " + snoozeLabel);
            }

            // Type-aware button labels
            String routineType = intent.getStringExtra("routineTypeCode");
            // Switching on a null String throws NullPointerException, so null is mapped to "" and
            // falls to the default.
            if (routineType == null) routineType = "";

            TextView takenText = findViewById(getResources().getIdentifier("overlay_btn_taken_text", "id", pkg));
            if (takenText != null) {
                // Any other type code, including "", gets "I TOOK THEM".
                switch (routineType) {
                    case "safety-check-in": takenText.setText("I'M OK"); break;
                    case "doctor-appointment": takenText.setText("GOT IT"); break;
                    default: takenText.setText("I TOOK THEM"); break;
                }
            }

            TextView skippedText = findViewById(getResources().getIdentifier("overlay_btn_skipped_text", "id", pkg));
            if (skippedText != null) {
                skippedText.setText("SKIP");
            }

            // Button handlers
            View btnTaken = findViewById(getResources().getIdentifier("overlay_btn_taken", "id", pkg));
            View btnSnoozed = findViewById(getResources().getIdentifier("overlay_btn_snoozed", "id", pkg));
            View btnSkipped = findViewById(getResources().getIdentifier("overlay_btn_skipped", "id", pkg));

            // Each button sends one fixed action string: "taken", "snoozed" or "skipped".
            if (btnTaken != null) btnTaken.setOnClickListener(v -> onButtonPress(v, "taken"));
            if (btnSnoozed != null) btnSnoozed.setOnClickListener(v -> onButtonPress(v, "snoozed"));
            if (btnSkipped != null) btnSkipped.setOnClickListener(v -> onButtonPress(v, "skipped"));
        }

        // Listen for finish broadcast from AlertOverlayService
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread. safeFinish does nothing if the activity is already
                // finishing.
                PluginLogger.d(TAG, "Received finish broadcast from service");
                safeFinish();
            }
        };
        // Only the ACTION_FINISH action is matched.
        IntentFilter filter = new IntentFilter(ACTION_FINISH);
        // The exported-flag overload of registerReceiver is used from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }

        // Set last, so it only turns true after the layout and the receiver are in place.
        isShowing = true;
    }

    /**
     * Builds the vitals and medication rows from the routine JSON into their containers.
     */
    private void populateLockscreenVitalsAndMeds(JSONObject fullData, String pkg) {
        // Converts dp to px: at density 2.0, 16 dp padding becomes 32 px. The (int) casts
        // truncate.
        float density = getResources().getDisplayMetrics().density;
        // optJSONArray returns null when the key is missing or not an array, and then that section
        // stays hidden.
        JSONArray vitals = fullData.optJSONArray("vitals");
        JSONArray meds = fullData.optJSONArray("meds");

        // Build dynamic vitals view if present
        if (vitals != null && vitals.length() > 0) {
            LinearLayout vitalsContainer = findViewById(
                getResources().getIdentifier("overlay_alarm_vitals_container", "id", pkg));
            if (vitalsContainer != null) {
                vitalsContainer.setVisibility(View.VISIBLE);
                // A resource id of 0 means the drawable does not exist, and the row is then left
                // without a background.
                int bgResId = getResources().getIdentifier("lockscreen_vital_bg", "drawable", pkg);
                for (int vi = 0; vi < vitals.length(); vi++) {
                    String vType;
                    LinearLayout row;
                    // The first try isolates reading the entry. A non-object element is skipped
                    // without touching the container.
                    try {
                        JSONObject v = vitals.getJSONObject(vi);
                        vType = v.optString("type", "other");
                        row = new LinearLayout(this);
                    } catch (Exception e) {
                        continue;
                    }
                    // Any failure while building the row drops only that row. addView comes last,
                    // so a half-built row is never attached.
                    try {
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        int hPad = (int) (16 * density);
                        int vPad = (int) (10 * density);
                        row.setPadding(hPad, vPad, hPad, vPad);
                        if (bgResId != 0) row.setBackgroundResource(bgResId);

                        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Top margin only between rows, so the first row sits flush with the
                        // container.
                        if (vi > 0) rowLp.topMargin = (int) (6 * density);
                        row.setLayoutParams(rowLp);

                        // Icon
                        ImageView icon = new ImageView(this);
                        int iconPx = (int) (20 * density);
                        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconPx, iconPx);
                        iconLp.setMarginEnd((int) (14 * density));
                        icon.setLayoutParams(iconLp);
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The icon drawable is named by getVitalIconName. If it is missing, the
                        // ImageView stays empty but still takes its 20 dp.
                        int iconId = getResources().getIdentifier(getVitalIconName(vType), "drawable", pkg);
                        if (iconId != 0) icon.setImageResource(iconId);
                        row.addView(icon);

                        // Left-aligned text
                        TextView tv = new TextView(this);
                        // Newlines in the label are replaced with spaces so the single-line,
                        // ellipsized text view shows the whole label on one line.
                        tv.setText(TvCardBuilder.getVitalLabel(vType).replace("\n", " "));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setTextColor(0xFF8E4B10);
                        tv.setTypeface(Typeface.create("serif", Typeface.NORMAL), Typeface.NORMAL);
                        tv.setMaxLines(1);
                        tv.setEllipsize(TextUtils.TruncateAt.END);
                        // Width 0 with weight 1 makes the label fill the space left after the
                        // icon.
                        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        tv.setLayoutParams(tvLp);
                        row.addView(tv);

                        vitalsContainer.addView(row);
                    } catch (Exception ignored) {}
                }
            }
        }

        // Build dynamic medications view if present
        if (meds != null && meds.length() > 0) {
            LinearLayout medsContainer = findViewById(
                getResources().getIdentifier("overlay_alarm_meds_container", "id", pkg));
            if (medsContainer != null) {
                medsContainer.setVisibility(View.VISIBLE);
                // Both drawables are optional. A 0 id skips the background for cards or badges.
                int cardBgRes = getResources().getIdentifier("tv_alarm_med_bg", "drawable", pkg);
                int badgeBgRes = getResources().getIdentifier("tv_alarm_med_badge_bg", "drawable", pkg);
                for (int mi = 0; mi < meds.length(); mi++) {
                    JSONObject m;
                    // Entries that are not JSON objects are skipped.
                    try { m = meds.getJSONObject(mi); } catch (Exception e) { continue; }
                    String mName, mDose, mType;
                    try {
                        mName = m.optString("name", "");
                        mDose = m.optString("dose", "");
                        mType = m.optString("type", "other");
                    } catch (Exception e) { continue; }
                    int mAmt; LinearLayout row;
                    try {
                        // A missing or non-numeric amount gives 0, and no badge is shown.
                        mAmt = m.optInt("amount", 0);
                        row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        int hPad = (int) (12 * density);
                        int vPad = (int) (6 * density);
                        row.setPadding(hPad, vPad, hPad, vPad);
                        if (cardBgRes != 0) row.setBackgroundResource(cardBgRes);
                        // Elevation is in pixels, so 8 dp is scaled by density like the padding.
                        row.setElevation(8 * density);
                        // Add spacing between pill cards
                        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The spacing between cards equals the vertical padding of 6 dp, and the
                        // first card gets none.
                        if (mi > 0) rowLp.topMargin = vPad;
                        row.setLayoutParams(rowLp);

                        // Icon
                        ImageView icon = new ImageView(this);
                        int iconPx = (int) (22 * density);
                        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconPx, iconPx);
                        iconLp.setMarginEnd((int) (9 * density));
                        icon.setLayoutParams(iconLp);
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The icon drawable is named by getMedIconName. An unknown type falls back
                        // to "ic_med_other".
                        int iconId = getResources().getIdentifier(getMedIconName(mType), "drawable", pkg);
                        if (iconId != 0) icon.setImageResource(iconId);
                        row.addView(icon);

                        // Bold medication name
                        TextView nameView = new TextView(this);
                        nameView.setText(mName);
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        nameView.setTextColor(0xFF1C2B4A);
                        nameView.setTypeface(Typeface.create("serif", Typeface.BOLD));
                        nameView.setMaxLines(1);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        // The name has no weight and wraps its content, so the dose and the badge
                        // sit right after it.
                        row.addView(nameView);

                        // The dose view is added only for a non-empty dose.
                        if (!mDose.isEmpty()) {
                            TextView doseView = new TextView(this);
                            doseView.setText(mDose);
                            doseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            doseView.setTextColor(0xFF1C2B4A);
                            doseView.setTypeface(Typeface.create("serif", Typeface.BOLD));
                            LinearLayout.LayoutParams doseLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            doseLp.setMarginStart((int) (8 * density));
                            doseView.setLayoutParams(doseLp);
                            row.addView(doseView);
                        }

                        // The badge text joins amount and type, for example amount 2 and type
                        // "tablet" give "x 2 tablet".
                        if (mAmt > 0) {
                            TextView amtView = new TextView(this);
                            amtView.setText("x " + mAmt + " " + mType);
                            amtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            amtView.setTextColor(0xFF004F3B);
                            int pPad = (int) (4 * density);
                            int pPadV = (int) (2 * density);
                            amtView.setPadding(pPad, pPadV, pPad, pPadV);
                            if (badgeBgRes != 0) amtView.setBackgroundResource(badgeBgRes);
                            LinearLayout.LayoutParams amtLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            amtLp.setMarginStart((int) (8 * density));
                            amtView.setLayoutParams(amtLp);
                            row.addView(amtView);
                        }

                        medsContainer.addView(row);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Maps a vital type string to a drawable name. Any unlisted type gives "ic_vital_other".
     * Public and static, so it needs no activity instance.
     */
    public static String getVitalIconName(String type) {
        switch (type) {
            case "oxygen-saturation": return "ic_vital_oxygen";
            case "blood-sugar-glucose": return "ic_vital_blood_sugar";
            case "weight": return "ic_vital_weight";
            case "body-temperature": return "ic_vital_temperature";
            case "blood-pressure-pulse": return "ic_vital_blood_pressure";
            case "heart-rate-pulse": return "ic_vital_heart_rate";
            default: return "ic_vital_other";
        }
    }

    /**
     * Maps a medication form to a drawable name. Any unlisted form gives "ic_med_other".
     */
    public static String getMedIconName(String type) {
        switch (type) {
            case "tablet": return "ic_med_tablet";
            case "capsule": return "ic_med_capsule";
            case "liquid": return "ic_med_liquid";
            case "injection": return "ic_med_injection";
            case "inhaler": return "ic_med_inhaler";
            case "drops": return "ic_med_drops";
            case "topical": return "ic_med_topical";
            default: return "ic_med_other";
        }
    }

    /**
     * Handle a button press on the lock screen.
     * Flashes the button pressed state briefly, then forwards the action to the service.
     */
    private void onButtonPress(View button, String action) {
        // The pressed state is set by hand so the button shows its flash during the delay.
        button.setPressed(true);
        // Disable the button so a second tap is ignored.
        button.setEnabled(false);

        // Delay the dismiss so the user sees the button flash.
        handler.postDelayed(() -> {
            // Forward the action to AlertOverlayService for processing.
            Intent dismiss = new Intent(this, AlertOverlayService.class);
            // Tells AlertOverlayService which button was chosen. The activity itself does not
            // record the result.
            dismiss.setAction(ACTION_DISMISS);
            dismiss.putExtra("alertAction", action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0, startForegroundService lets the service start under background
                // start limits.
                startForegroundService(dismiss);
            } else {
                startService(dismiss);
            }

            // Close the lock screen activity and go home.
            safeFinish();
        }, DISMISS_DELAY_MS);
    }

    /**
     * onStop runs on unlock, on screen-off and after finish. Only the unlocked case acts here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // After safeFinish, the onStop caused by finish() stops here, so no overlay request
        // follows a button press.
        if (finished) return;

        // When the user UNLOCKS the device, ask AlertOverlayService to show the overlay
        // and close this activity. While the keyguard is still locked, stay as is.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard is still locked, for example when the screen turns off, the activity
        // stays. A null KeyguardManager also leaves it in place.
        if (km != null && !km.isKeyguardLocked()) {
            PluginLogger.d(TAG, "User unlocked — telling service to show overlay, then finishing");
            Intent showOverlay = new Intent(this, AlertOverlayService.class);
            showOverlay.setAction(ACTION_SHOW_OVERLAY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The same start path as in onButtonPress, chosen by API level.
                startForegroundService(showOverlay);
            } else {
                startService(showOverlay);
            }
            // Finishing here keeps the lock-screen card from remaining behind the overlay the
            // service is asked to show.
            safeFinish();
        }
    }

    /**
     * Acquires a screen WakeLock so the display turns on above the keyguard.
     * Uses SCREEN_BRIGHT_WAKE_LOCK + ACQUIRE_CAUSES_WAKEUP to wake the screen,
     * then auto-releases after 3.5 min as a safety net.
     */
    private void wakeScreen() {
        // Any failure is caught and logged. The window flags set in onCreate still ask for the
        // screen to turn on.
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;

            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, rather than only keeping
            // an already-lit screen on.
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP;

            // The tag appears in system wake-lock reports.
            screenWakeLock = pm.newWakeLock(flags, "GaltatiaAlerts:NoteAlarmScreen");
            // 3.5-min safety net.
            screenWakeLock.acquire(210_000);
            PluginLogger.d(TAG, "Screen wake lock acquired");
        } catch (Exception e) {
            // Failure is only logged. The activity keeps running without a held lock.
            PluginLogger.e(TAG, "Failed to acquire screen wake lock", e);
        }
    }

    /**
     * Called from both safeFinish and onDestroy. It can run repeatedly because it checks isHeld
     * and nulls the field.
     */
    private void releaseScreenWakeLock() {
        // Releasing a lock that is not held throws. A timed acquire drops the hold on its own
        // after 210,000 ms (3.5 min), so isHeld can be false here.
        if (screenWakeLock != null && screenWakeLock.isHeld()) {
            try {
                screenWakeLock.release();
            } catch (Exception ignored) {}
        }
        screenWakeLock = null;
    }

    /**
     * Finishes the activity once: releases the wake lock, sends a HOME intent so the
     * launcher comes to the foreground, then finishes without an animation.
     */
    private void safeFinish() {
        // Only the first call proceeds. A broadcast, a button delay and onStop can all reach this
        // point.
        if (finished) return;
        // Set before any other step, so a re-entrant onStop triggered by finish() returns at once.
        finished = true;
        isShowing = false;
        // The wake lock is released before leaving, so the screen is no longer forced bright.
        releaseScreenWakeLock();
        // The HOME Intent brings the launcher to the front instead of whatever task was beneath
        // this activity. NEW_TASK is set on this launcher Intent.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
        // Disable the finish animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Also covers destruction without safeFinish, clearing the static flag and the wake lock there
     * too.
     */
    @Override
    protected void onDestroy() {
        PluginLogger.d(TAG, "Lock screen activity destroyed");
        isShowing = false;
        releaseScreenWakeLock();
        if (finishReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so that is caught.
                unregisterReceiver(finishReceiver);
            } catch (Exception ignored) {}
            // Cleared so a repeated onDestroy path does not unregister twice.
            finishReceiver = null;
        }
        super.onDestroy();
    }
}
