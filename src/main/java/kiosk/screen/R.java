package kiosk.screen;

public final class R {
  private R() {}
    public static final class color {
        private color() {}
        public static final int default_background = 2131034125;
    }
    public static final class drawable {
        private drawable() {}
        public static final int alarm = 2131165184;
        public static final int app_icon_your_company = 2131165185;
        public static final int app_icon_your_company2 = 2131165186;
        public static final int button_focused = 2131165187;
        public static final int button_normal = 2131165188;
        public static final int cache = 2131165189;
        public static final int cloud_off = 2131165190;
        public static final int cloud_sync = 2131165191;
        public static final int date = 2131165211;
        public static final int default_background = 2131165212;
        public static final int logo1 = 2131165344;
        public static final int logo2 = 2131165345;
        public static final int placeholder = 2131165358;
        public static final int placeholder2 = 2131165359;
        public static final int refresh = 2131165360;
        public static final int settings_button = 2131165361;
        public static final int transparent = 2131165362;
        public static final int wifi = 2131165363;
    }
    public static final class id {
        private id() {}
        public static final int bAutoStart = 2131361847;
        public static final int bClearCache = 2131361848;
        public static final int bDate = 2131361849;
        public static final int bExit = 2131361850;
        public static final int bHideSettings = 2131361851;
        public static final int bPrivacy = 2131361852;
        public static final int bRefresh = 2131361853;
        public static final int bRestart = 2131361854;
        public static final int bSetDate = 2131361855;
        public static final int bSetWifi = 2131361856;
        public static final int bWifi = 2131361857;
        public static final int ibShowSettings = 2131362006;
        public static final int imageView = 2131362011;
        public static final int imageView2 = 2131362012;
        public static final int ivDefault = 2131362025;
        public static final int ivImage = 2131362026;
        public static final int llDownloadScreen = 2131362065;
        public static final int llLicence = 2131362066;
        public static final int llParent = 2131362067;
        public static final int llShowHide = 2131362068;
        public static final int progressBar = 2131362106;
        public static final int pvVideo = 2131362107;
        public static final int rl = 2131362111;
        public static final int rlError = 2131362112;
        public static final int rlGenerate = 2131362113;
        public static final int rlScreen = 2131362114;
        public static final int textView = 2131362146;
        public static final int textView10 = 2131362147;
        public static final int textView2 = 2131362148;
        public static final int textView3 = 2131362149;
        public static final int textView5 = 2131362150;
        public static final int textView6 = 2131362151;
        public static final int textView7 = 2131362152;
        public static final int textView8 = 2131362153;
        public static final int textView9 = 2131362154;
        public static final int tvDebugInfo = 2131362166;
        public static final int tvDownloading = 2131362167;
        public static final int tvScreenID = 2131362168;
        public static final int wvWebapp = 2131362179;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_activation = 2131492864;
        public static final int activity_main = 2131492865;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_background = 2131623937;
        public static final int ic_launcher_foreground = 2131623938;
        public static final int ic_launcher_monochrome = 2131623939;
    }
    public static final class string {
        private string() {}
        public static final int activation_help_1 = 2131820544;
        public static final int activation_help_2 = 2131820545;
        public static final int activation_help_3 = 2131820546;
        public static final int activation_help_4 = 2131820547;
        public static final int activation_link = 2131820548;
        public static final int activation_text_1 = 2131820549;
        public static final int activation_text_2 = 2131820550;
        public static final int activation_text_3 = 2131820551;
        public static final int app_name = 2131820552;
        public static final int btn_autostart = 2131820553;
        public static final int btn_date = 2131820554;
        public static final int btn_exit = 2131820555;
        public static final int btn_privacy = 2131820556;
        public static final int btn_refresh = 2131820557;
        public static final int btn_restart = 2131820558;
        public static final int btn_wifi = 2131820559;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820560;
        public static final int default_web_client_id = 2131820579;
        public static final int firebase_database_url = 2131820642;
        public static final int gcm_defaultSenderId = 2131820643;
        public static final int google_api_key = 2131820644;
        public static final int google_app_id = 2131820645;
        public static final int google_crash_reporting_api_key = 2131820646;
        public static final int google_storage_bucket = 2131820647;
        public static final int information = 2131820648;
        public static final int main_back = 2131820687;
        public static final int project_id = 2131820689;
        public static final int subscription_expired = 2131820691;
    }
    public static final class style {
        private style() {}
        public static final int Theme_Screen = 2131886157;
    }
    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2132082689;
        public static final int sample_download_files_public = 2132082690;
    }
}
