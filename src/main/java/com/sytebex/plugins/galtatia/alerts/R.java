package com.sytebex.plugins.galtatia.alerts;

/**
 * Resource ID mirror for the galtatia-alerts plugin.
 */
public final class R {
    private R() {}

    public static final class style {
        public static int Theme_GaltatiaNoteLockScreen = 2131755304;
        public static int Theme_GaltatiaLockScreen = 2131755303;
        private style() {}
    }

    public static final class layout {
        public static int overlay_note_banner = 2131492926;
        public static int overlay_note_lockscreen = 2131492927;
        public static int overlay_note_tv = 2131492928;
        public static int overlay_alarm_banner = 2131492922;
        public static int overlay_alarm_lockscreen = 2131492923;
        public static int overlay_alarm_tv = 2131492924;
        public static int overlay_identify_device = 2131492925;
        private layout() {}
    }

    public static final class id {
        public static int overlay_note_avatar_photo = 2131296446;
        public static int overlay_note_avatar_initial = 2131296445;
        public static int overlay_note_title = 2131296450;
        public static int overlay_note_subtitle = 2131296448;
        public static int overlay_note_time = 2131296449;
        public static int overlay_note_message = 2131296447;

        public static int tv_note_app_logo = 2131296547;
        public static int tv_note_senior_photo = 2131296563;
        public static int tv_note_senior_initial = 2131296561;
        public static int tv_note_senior_name = 2131296562;
        public static int tv_note_progress = 2131296560;
        public static int tv_note_message = 2131296559;
        public static int tv_note_caregiver_photo = 2131296557;
        public static int tv_note_caregiver_initial = 2131296554;
        public static int tv_note_caregiver_name = 2131296555;
        public static int tv_note_caregiver_notes = 2131296556;
        public static int tv_note_countdown_text = 2131296558;
        public static int tv_note_arrow_decline = 2131296548;
        public static int tv_note_btn_decline = 2131296551;
        public static int tv_note_arrow_later = 2131296549;
        public static int tv_note_btn_later = 2131296552;
        public static int tv_note_arrow_ok = 2131296550;
        public static int tv_note_btn_ok = 2131296553;

        public static int note_lock_avatar_photo = 2131296413;
        public static int note_lock_avatar_initial = 2131296412;
        public static int note_lock_title = 2131296419;
        public static int note_lock_subtitle = 2131296418;
        public static int note_lock_message = 2131296417;

        public static int note_lock_btn_decline = 2131296414;
        public static int note_lock_btn_later = 2131296415;
        public static int note_lock_btn_ok = 2131296416;

        public static int overlay_alarm_meds_container = 2131296427;
        public static int overlay_alarm_vitals_container = 2131296432;
        public static int overlay_alarm_scroll = 2131296428;
        public static int overlay_alarm_title = 2131296431;
        public static int overlay_alarm_subtitle = 2131296429;
        public static int overlay_alarm_details = 2131296426;
        public static int overlay_alarm_time = 2131296430;
        public static int overlay_btn_taken = 2131296443;
        public static int overlay_btn_skipped = 2131296438;
        public static int overlay_btn_snoozed = 2131296441;
        public static int overlay_btn_dismiss = 2131296437;
        public static int overlay_btn_acknowledge = 2131296436;
        public static int overlay_banner_skip_label = 2131296433;
        public static int overlay_banner_snooze_label = 2131296434;
        public static int overlay_banner_taken_label = 2131296435;
        public static int overlay_btn_taken_text = 2131296444;
        public static int overlay_btn_skipped_text = 2131296439;
        public static int overlay_btn_snoozed_text = 2131296442;
        public static int overlay_btn_snooze = 2131296440;

        public static int tv_alarm_app_logo = 2131296517;
        public static int tv_alarm_senior_photo = 2131296540;
        public static int tv_alarm_senior_initial = 2131296538;
        public static int tv_alarm_senior_name = 2131296539;
        public static int tv_alarm_progress = 2131296537;
        public static int tv_alarm_skip_label = 2131296541;
        public static int tv_alarm_snooze_label = 2131296542;
        public static int tv_alarm_taken_label = 2131296544;
        public static int tv_alarm_title = 2131296545;
        public static int tv_alarm_description = 2131296525;
        public static int tv_alarm_meds_container = 2131296536;
        public static int tv_alarm_vitals_container = 2131296546;
        public static int tv_alarm_btn_skip = 2131296521;
        public static int tv_alarm_arrow_skip = 2131296518;
        public static int tv_alarm_btn_snooze = 2131296522;
        public static int tv_alarm_arrow_snooze = 2131296519;
        public static int tv_alarm_btn_taken = 2131296523;
        public static int tv_alarm_arrow_taken = 2131296520;

        public static int tv_alarm_countdown_text = 2131296524;
        public static int tv_alarm_subtitle = 2131296543;

        public static int tv_alarm_device_current = 2131296526;
        public static int tv_alarm_device_current_icon = 2131296527;
        public static int tv_alarm_device_current_name = 2131296528;
        public static int tv_alarm_device_current_priority = 2131296529;
        public static int tv_alarm_device_next = 2131296531;
        public static int tv_alarm_device_next_icon = 2131296533;
        public static int tv_alarm_device_next_name = 2131296534;
        public static int tv_alarm_device_next_priority = 2131296535;
        public static int tv_alarm_device_next_countdown = 2131296532;
        public static int tv_alarm_device_footer = 2131296530;

        public static int identify_icon = 2131296391;
        public static int identify_device_name = 2131296389;
        public static int identify_device_priority = 2131296390;
        public static int identify_device_model = 2131296388;
        public static int identify_btn_ok = 2131296387;

        private id() {}
    }

    public static final class drawable {
        public static int ic_device_mobile = 2131230870;
        public static int ic_device_tablet = 2131230871;
        public static int ic_device_tv = 2131230872;
        public static int ic_device_web = 2131230873;
        public static int ic_identify_device = 2131230874;
        public static int identify_device_bg = 2131230904;
        public static int identify_btn_ok_bg = 2131230902;
        public static int identify_btn_ok_bg_tv = 2131230903;

        public static int app_icon_light = 2131230800;
        public static int ic_decline_red = 2131230869;
        public static int ic_skip_orange = 2131230891;
        public static int ic_check_blue = 2131230865;
        public static int ic_clock_amber = 2131230867;
        private drawable() {}

        public static int notification_bg = 2131230908;
        public static int notification_btn_green = 2131230914;
        public static int notification_btn_green_tv = 2131230915;
        public static int notification_btn_red = 2131230916;
        public static int notification_btn_red_tv = 2131230917;
        public static int notification_btn_yellow = 2131230918;
        public static int notification_btn_yellow_tv = 2131230919;
        public static int note_lock_btn_focus = 2131230906;

        public static int ic_check_white_large = 2131230866;
        public static int ic_close_white_large = 2131230868;
        public static int tv_note_btn_decline = 2131230942;
        public static int tv_note_btn_later = 2131230943;
        public static int tv_note_btn_ok = 2131230944;
        public static int tv_note_bg_glow = 2131230941;
        public static int tv_note_progress_drawable = 2131230948;
        public static int tv_note_senior_photo_bg = 2131230949;

        public static int tv_alarm_med_badge_bg = 2131230937;
        public static int tv_alarm_med_bg = 2131230938;
        public static int tv_alarm_vital_bg = 2131230939;
        public static int tv_focus_glow_circle = 2131230940;
        public static int ic_skip_white_large = 2131230893;

        public static int ic_skip_red = 2131230892;
        public static int ic_alarm_taken = 2131230857;
        public static int ic_alarm_skip = 2131230856;
        public static int ic_alarm_remind = 2131230855;
        public static int ic_alarm_clock = 2131230854;
        public static int notification_time_badge = 2131230925;
        public static int lockscreen_vital_bg = 2131230905;
        public static int ic_pill_capsule = 2131230889;
        public static int ic_med_tablet = 2131230883;
        public static int ic_med_capsule = 2131230877;
        public static int ic_med_drops = 2131230878;
        public static int ic_med_topical = 2131230884;
        public static int ic_med_liquid = 2131230881;
        public static int ic_med_injection = 2131230880;
        public static int ic_med_inhaler = 2131230879;
        public static int ic_med_other = 2131230882;

        // vitals card drawables
        public static int ic_vital_blood_sugar = 2131230895;
        public static int ic_vital_blood_pressure = 2131230894;
        public static int ic_vital_weight = 2131230900;
        public static int ic_vital_heart_rate = 2131230896;
        public static int ic_vital_oxygen = 2131230898;
        public static int ic_vital_temperature = 2131230899;
        public static int ic_vital_other = 2131230897;

        public static int overlay_circle_btn_orange = 2131230931;
        public static int overlay_circle_btn_red = 2131230932;
        public static int overlay_circle_btn_blue = 2131230930;
        public static int tv_note_color_decline = 2131230945;
        public static int tv_note_color_later = 2131230946;
        public static int tv_note_color_ok = 2131230947;
        public static int overlay_avatar_bg = 2131230927;
        public static int overlay_btn_ripple = 2131230929;
        public static int overlay_badge_time = 2131230928;
        public static int ic_arrow_selection = 2131230858;
    }

    public static final class color {
        public static int overlay_note_separator = 2131099758;
        public static int overlay_note_title = 2131099760;
        public static int overlay_note_subtitle = 2131099759;

        private color() {}

        public static int notification_bg = 2131099748;
        public static int notification_badge_stroke = 2131099747;
        public static int overlay_note_divider = 2131099757;
        public static int notification_note_card_bg = 2131099751;
        public static int notification_note_card_stroke = 2131099752;
        public static int notification_subtitle = 2131099753;
        public static int notification_time = 2131099754;
        public static int notification_title = 2131099755;
        public static int overlay_note_app_name = 2131099756;
    }
}
