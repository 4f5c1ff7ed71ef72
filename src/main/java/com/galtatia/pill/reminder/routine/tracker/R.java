package com.galtatia.pill.reminder.routine.tracker;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131099733;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230801;
        public static int ic_launcher_background = 2131230875;
        public static int ic_launcher_foreground = 2131230876;
        public static int splash = 2131230933;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689511;
        public static int custom_url_scheme = 2131689561;
        public static int default_web_client_id = 2131689563;
        public static int facebook_app_id = 2131689564;
        public static int facebook_client_token = 2131689565;
        public static int firebase_database_url = 2131689574;
        public static int gcm_defaultSenderId = 2131689575;
        public static int google_api_key = 2131689579;
        public static int google_app_id = 2131689580;
        public static int google_crash_reporting_api_key = 2131689581;
        public static int google_storage_bucket = 2131689582;
        public static int package_name = 2131689586;
        public static int project_id = 2131689587;
        public static int screensaver_subtitle = 2131689588;
        public static int screensaver_title = 2131689589;
        public static int title_activity_main = 2131689592;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_Launcher = 2131755014;
        public static int AppTheme_NoActionBar = 2131755015;
        public static int AppTheme_NoActionBarLaunch = 2131755016;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;
        public static int config = 2131886084;
        public static int file_paths = 2131886085;
        public static int network_security_config = 2131886086;
        public static int plui_dream_info = 2131886087;

        private xml() {
        }
    }

    private R() {
    }
}
