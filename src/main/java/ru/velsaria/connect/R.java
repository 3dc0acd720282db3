package ru.velsaria.connect;

public final class R {
    private R() {}
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int project_id = 2131623999;
        public static int google_storage_bucket = 2131623996;
        public static int package_name = 2131623998;
        public static int custom_url_scheme = 2131623990;
        public static int title_activity_main = 2131624002;
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_push_message = 2131165303;
        public static int libera_launcher_foreground = 2131165305;
        public static int libera_wings = 2131165306;
        public static int libera_wings_dark = 2131165307;
        public static int libera_wings_light = 2131165308;
        public static int splash = 2131165322;
        public static int splash_dark = 2131165323;
        public static int splash_light = 2131165324;
        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int config = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int file_paths = 2131820547;
        public static int profile_share_paths = 2131820548;

        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int libera_launcher_background = 2131034180;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_day_1 = 2131492865;
        public static int ic_launcher_day_1_foreground = 2131492866;
        public static int ic_launcher_day_1_round = 2131492867;
        public static int ic_launcher_day_2 = 2131492868;
        public static int ic_launcher_day_2_foreground = 2131492869;
        public static int ic_launcher_day_2_round = 2131492870;
        public static int ic_launcher_day_3 = 2131492871;
        public static int ic_launcher_day_3_foreground = 2131492872;
        public static int ic_launcher_day_3_round = 2131492873;
        public static int ic_launcher_day_4 = 2131492874;
        public static int ic_launcher_day_4_foreground = 2131492875;
        public static int ic_launcher_day_4_round = 2131492876;
        public static int ic_launcher_day_5 = 2131492877;
        public static int ic_launcher_day_5_foreground = 2131492878;
        public static int ic_launcher_day_5_round = 2131492879;
        public static int ic_launcher_day_6 = 2131492880;
        public static int ic_launcher_day_6_foreground = 2131492881;
        public static int ic_launcher_day_6_round = 2131492882;
        public static int ic_launcher_day_7 = 2131492883;
        public static int ic_launcher_day_7_foreground = 2131492884;
        public static int ic_launcher_day_7_round = 2131492885;
        public static int ic_launcher_foreground = 2131492886;
        public static int ic_launcher_round = 2131492887;
        private mipmap() {}
    }

    public static final class raw {
        public static int libera_diamonds_v1 = 2131558401;
        public static int libera_glukophone_v1 = 2131558402;
        public static int libera_xylophone_v1 = 2131558403;
        public static int orbit_plum = 2131558404;
        private raw() {}
    }
}
