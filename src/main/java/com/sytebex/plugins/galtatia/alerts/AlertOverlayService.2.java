package com.sytebex.plugins.galtatia.alerts;

import android.app.Service;
import android.content.res.Resources;
import com.sytebex.plugins.galtatia.alerts.utils.TvCardBuilder;

/**
 * Holds the layout, view and drawable IDs for the note, alarm and identify overlays as plain int
 * fields. They are filled by name in cacheResourceIds rather than taken from generated constants,
 * so each one is 0 until that method has run.
 */
public class AlertOverlayService extends Service {

    /**
     * Package searched by every lookup in cacheResourceIds. It must name the package that owns the
     * overlay resources before that method runs, otherwise the lookups find nothing and every
     * field is left at 0.
     */
    private String cachedPkg;

    // Resource IDs — banner layouts
    private int resOverlayNoteBanner;
    private int resOverlayAlarmBanner;

    // Resource IDs — note
    private int resOverlayNoteTv, resOverlayNoteAvatarInitial, resOverlayNoteAvatarPhoto;
    private int resOverlayNoteTitle, resOverlayNoteSubtitle, resOverlayNoteMessage;
    private int resOverlayBtnSnooze, resOverlayBtnDismiss, resOverlayBtnAcknowledge;
    private int resTvAlarmCountdownText, resTvAlarmProgress;
    private int resTvNoteCountdownText, resTvNoteProgress;

    private int resTvNoteSeniorName, resTvNoteSeniorInitial, resTvNoteSeniorPhoto, resTvNoteAppLogo;
    private int resTvNoteCaregiverInitial, resTvNoteCaregiverPhoto, resTvNoteCaregiverName, resTvNoteCaregiverNotes;
    private int resTvNoteMessage;
    private int resTvNoteBtnOk, resTvNoteBtnLater, resTvNoteBtnDecline;
    private int resTvNoteArrowOk, resTvNoteArrowLater, resTvNoteArrowDecline;

    // Resource IDs — alarm
    private int resTvAlarmSeniorName, resTvAlarmSeniorInitial, resTvAlarmSeniorPhoto, resTvAlarmAppLogo;
    private int resTvAlarmTitle, resTvAlarmSubtitle, resTvAlarmDescription;
    private int resTvAlarmVitalsContainer, resTvAlarmMedsContainer;
    private int resTvAlarmSnoozeLabel;
    private int resTvAlarmBtnTaken, resTvAlarmBtnSnooze, resTvAlarmBtnSkip;
    private int resTvAlarmArrowTaken, resTvAlarmArrowSnooze, resTvAlarmArrowSkip;
    private int resOverlayNoteTime;

    private int resTvAlarmTakenLabel, resTvAlarmSkipLabel;
    private int resOverlayBannerTakenLabel, resOverlayBannerSnoozeLabel, resOverlayBannerSkipLabel;
    private int resOverlayAlarmTv;

    private int resTvAlarmDeviceFooter;
    private int resTvAlarmDeviceCurrent, resTvAlarmDeviceCurrentIcon, resTvAlarmDeviceCurrentName, resTvAlarmDeviceCurrentPriority;
    private int resTvAlarmDeviceNext, resTvAlarmDeviceNextIcon, resTvAlarmDeviceNextName, resTvAlarmDeviceNextPriority, resTvAlarmDeviceNextCountdown;
    private int resTvAlarmDeviceProgress;

    private int resOverlayIdentify;
    private int resIdentifyIcon, resIdentifyDeviceModel, resIdentifyDeviceName, resIdentifyDevicePriority, resIdentifyBtnOk;
    private int resIdentifyBtnOkBgTv, resAppIconLight, resIcLauncher;

    // Drawables
    private int resTvAlarmVitalBg, resTvAlarmMedBg, resTvAlarmMedBadgeBg;
    private int resTvNoteProgressDrawable;
    private int resIcIdentifyDevice;

    /**
     * Passed by value to TvCardBuilder when it is constructed, so it has to hold the display
     * density before cacheResourceIds runs. Changing it later does not reach the existing builder.
     */
    private float cachedDensity;

    // Builders
    private TvCardBuilder tvCardBuilder;

    // ── Resource ID caching ─────────────────────────────────────

    /**
     * Looks up the resource IDs for the overlay layouts, ids and drawables by name,
     * then creates the TV card builder.
     */
    private void cacheResourceIds() {
        // Every ID below is resolved by name at runtime, so a renamed or missing resource is not a
        // build error. getIdentifier returns 0 for it, and the field stays 0. Code that reads
        // these fields has to treat 0 as absent before inflating a layout or calling findViewById.
        // Each lookup searches by name, which is slower than a constant, so the IDs are resolved
        // once here and kept in fields.
        Resources res = getResources();

        // Note
        resOverlayNoteBanner = res.getIdentifier("overlay_note_banner", "layout", cachedPkg);
        // The type string must match the resource kind: "layout" for these, "id" for views,
        // "drawable" or "mipmap" for images. A correct name under the wrong type still returns 0.
        resOverlayNoteTv = res.getIdentifier("overlay_note_tv", "layout", cachedPkg);
        // Alarm
        resOverlayAlarmBanner = res.getIdentifier("overlay_alarm_banner", "layout", cachedPkg);
        resOverlayAlarmTv = res.getIdentifier("overlay_alarm_tv", "layout", cachedPkg);
        // Identify
        resOverlayIdentify = res.getIdentifier("overlay_identify_device", "layout", cachedPkg);

        // Banner view IDs
        resOverlayNoteAvatarInitial = res.getIdentifier("overlay_note_avatar_initial", "id", cachedPkg);
        resOverlayNoteAvatarPhoto = res.getIdentifier("overlay_note_avatar_photo", "id", cachedPkg);
        resOverlayNoteTitle = res.getIdentifier("overlay_note_title", "id", cachedPkg);
        resOverlayNoteSubtitle = res.getIdentifier("overlay_note_subtitle", "id", cachedPkg);
        resOverlayNoteMessage = res.getIdentifier("overlay_note_message", "id", cachedPkg);
        resOverlayBtnSnooze = res.getIdentifier("overlay_btn_snooze", "id", cachedPkg);
        resOverlayBtnDismiss = res.getIdentifier("overlay_btn_dismiss", "id", cachedPkg);
        resOverlayBtnAcknowledge = res.getIdentifier("overlay_btn_acknowledge", "id", cachedPkg);
        resOverlayNoteTime = res.getIdentifier("overlay_note_time", "id", cachedPkg);

        // TV view IDs — note
        resTvNoteSeniorName = res.getIdentifier("tv_note_senior_name", "id", cachedPkg);
        resTvNoteSeniorInitial = res.getIdentifier("tv_note_senior_initial", "id", cachedPkg);
        resTvNoteSeniorPhoto = res.getIdentifier("tv_note_senior_photo", "id", cachedPkg);
        resTvNoteAppLogo = res.getIdentifier("tv_note_app_logo", "id", cachedPkg);
        resTvNoteCaregiverInitial = res.getIdentifier("tv_note_caregiver_initial", "id", cachedPkg);
        resTvNoteCaregiverPhoto = res.getIdentifier("tv_note_caregiver_photo", "id", cachedPkg);
        resTvNoteCaregiverName = res.getIdentifier("tv_note_caregiver_name", "id", cachedPkg);
        resTvNoteCaregiverNotes = res.getIdentifier("tv_note_caregiver_notes", "id", cachedPkg);
        resTvNoteMessage = res.getIdentifier("tv_note_message", "id", cachedPkg);
        resTvNoteBtnOk = res.getIdentifier("tv_note_btn_ok", "id", cachedPkg);
        resTvNoteBtnLater = res.getIdentifier("tv_note_btn_later", "id", cachedPkg);
        resTvNoteBtnDecline = res.getIdentifier("tv_note_btn_decline", "id", cachedPkg);
        resTvNoteArrowOk = res.getIdentifier("tv_note_arrow_ok", "id", cachedPkg);
        resTvNoteArrowLater = res.getIdentifier("tv_note_arrow_later", "id", cachedPkg);
        resTvNoteArrowDecline = res.getIdentifier("tv_note_arrow_decline", "id", cachedPkg);
        resTvNoteCountdownText = res.getIdentifier("tv_note_countdown_text", "id", cachedPkg);
        resTvNoteProgress = res.getIdentifier("tv_note_progress", "id", cachedPkg);

        // TV view IDs — alarm
        resTvAlarmSeniorName = res.getIdentifier("tv_alarm_senior_name", "id", cachedPkg);
        resTvAlarmSeniorInitial = res.getIdentifier("tv_alarm_senior_initial", "id", cachedPkg);
        resTvAlarmSeniorPhoto = res.getIdentifier("tv_alarm_senior_photo", "id", cachedPkg);
        resTvAlarmAppLogo = res.getIdentifier("tv_alarm_app_logo", "id", cachedPkg);
        resTvAlarmTitle = res.getIdentifier("tv_alarm_title", "id", cachedPkg);
        resTvAlarmSubtitle = res.getIdentifier("tv_alarm_subtitle", "id", cachedPkg);
        resTvAlarmDescription = res.getIdentifier("tv_alarm_description", "id", cachedPkg);
        resTvAlarmVitalsContainer = res.getIdentifier("tv_alarm_vitals_container", "id", cachedPkg);
        resTvAlarmMedsContainer = res.getIdentifier("tv_alarm_meds_container", "id", cachedPkg);
        resTvAlarmSnoozeLabel = res.getIdentifier("tv_alarm_snooze_label", "id", cachedPkg);
        resTvAlarmBtnTaken = res.getIdentifier("tv_alarm_btn_taken", "id", cachedPkg);
        resTvAlarmBtnSnooze = res.getIdentifier("tv_alarm_btn_snooze", "id", cachedPkg);
        resTvAlarmBtnSkip = res.getIdentifier("tv_alarm_btn_skip", "id", cachedPkg);
        resTvAlarmArrowTaken = res.getIdentifier("tv_alarm_arrow_taken", "id", cachedPkg);
        resTvAlarmArrowSnooze = res.getIdentifier("tv_alarm_arrow_snooze", "id", cachedPkg);
        resTvAlarmArrowSkip = res.getIdentifier("tv_alarm_arrow_skip", "id", cachedPkg);
        resTvAlarmTakenLabel = res.getIdentifier("tv_alarm_taken_label", "id", cachedPkg);
        resTvAlarmSkipLabel = res.getIdentifier("tv_alarm_skip_label", "id", cachedPkg);
        resOverlayBannerTakenLabel = res.getIdentifier("overlay_banner_taken_label", "id", cachedPkg);
        resOverlayBannerSnoozeLabel = res.getIdentifier("overlay_banner_snooze_label", "id", cachedPkg);
        resOverlayBannerSkipLabel = res.getIdentifier("overlay_banner_skip_label", "id", cachedPkg);
        resTvAlarmCountdownText = res.getIdentifier("tv_alarm_countdown_text", "id", cachedPkg);
        resTvAlarmProgress = res.getIdentifier("tv_alarm_progress", "id", cachedPkg);

        // Device footer
        resTvAlarmDeviceFooter = res.getIdentifier("tv_alarm_device_footer", "id", cachedPkg);
        resTvAlarmDeviceCurrent = res.getIdentifier("tv_alarm_device_current", "id", cachedPkg);
        resTvAlarmDeviceCurrentIcon = res.getIdentifier("tv_alarm_device_current_icon", "id", cachedPkg);
        resTvAlarmDeviceCurrentName = res.getIdentifier("tv_alarm_device_current_name", "id", cachedPkg);
        resTvAlarmDeviceCurrentPriority = res.getIdentifier("tv_alarm_device_current_priority", "id", cachedPkg);
        resTvAlarmDeviceNext = res.getIdentifier("tv_alarm_device_next", "id", cachedPkg);
        resTvAlarmDeviceNextIcon = res.getIdentifier("tv_alarm_device_next_icon", "id", cachedPkg);
        resTvAlarmDeviceNextName = res.getIdentifier("tv_alarm_device_next_name", "id", cachedPkg);
        resTvAlarmDeviceNextPriority = res.getIdentifier("tv_alarm_device_next_priority", "id", cachedPkg);
        resTvAlarmDeviceNextCountdown = res.getIdentifier("tv_alarm_device_next_countdown", "id", cachedPkg);
        resTvAlarmDeviceProgress = res.getIdentifier("tv_alarm_device_progress", "id", cachedPkg);

        // Identify
        resIdentifyIcon = res.getIdentifier("identify_icon", "id", cachedPkg);
        resIdentifyDeviceModel = res.getIdentifier("identify_device_model", "id", cachedPkg);
        resIdentifyDeviceName = res.getIdentifier("identify_device_name", "id", cachedPkg);
        resIdentifyDevicePriority = res.getIdentifier("identify_device_priority", "id", cachedPkg);
        resIdentifyBtnOk = res.getIdentifier("identify_btn_ok", "id", cachedPkg);
        // Resolved as a "drawable" even though it sits with the identify view IDs, so it cannot be
        // passed to findViewById.
        resIdentifyBtnOkBgTv = res.getIdentifier("identify_btn_ok_bg_tv", "drawable", cachedPkg);

        // Logo resources
        resAppIconLight = res.getIdentifier("app_icon_light", "drawable", cachedPkg);
        // The launcher icon is looked up under "mipmap", not "drawable". Requesting it under
        // another type returns 0.
        resIcLauncher = res.getIdentifier("ic_launcher", "mipmap", cachedPkg);

        // Drawables
        resTvAlarmVitalBg = res.getIdentifier("tv_alarm_vital_bg", "drawable", cachedPkg);
        resTvAlarmMedBg = res.getIdentifier("tv_alarm_med_bg", "drawable", cachedPkg);
        resTvAlarmMedBadgeBg = res.getIdentifier("tv_alarm_med_badge_bg", "drawable", cachedPkg);
        resTvNoteProgressDrawable = res.getIdentifier("tv_note_progress_drawable", "drawable", cachedPkg);
        resIcIdentifyDevice = res.getIdentifier("ic_identify_device", "drawable", cachedPkg);

        // Create TvCardBuilder with cached resource IDs
        tvCardBuilder = new TvCardBuilder(this, cachedPkg, cachedDensity,
                resTvAlarmVitalBg, resTvAlarmMedBg, resTvAlarmMedBadgeBg);
    }

}
