package online.zenvovo.app;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int self_update_enabled = 0x7f040006;
    }

    public static final class color {
        private color() {}

        public static int app_background = 0x7f05001d;
        public static int brand_wine = 0x7f050022;
        public static int text_primary = 0x7f050261;
        public static int text_secondary = 0x7f050262;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_art = 0x7f070081;
        public static int ic_launcher_background = 0x7f070082;
        public static int ic_launcher_foreground = 0x7f070083;
        public static int ic_launcher_store = 0x7f070084;
        public static int ic_notification = 0x7f07008c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int distribution_channel = 0x7f0f003f;
        public static int external_app_missing = 0x7f0f0042;
        public static int gcm_defaultSenderId = 0x7f0f0046;
        public static int google_api_key = 0x7f0f0047;
        public static int google_app_id = 0x7f0f0048;
        public static int google_crash_reporting_api_key = 0x7f0f0049;
        public static int google_storage_bucket = 0x7f0f004a;
        public static int http_error = 0x7f0f004c;
        public static int load_error_message = 0x7f0f0050;
        public static int load_error_title = 0x7f0f0051;
        public static int offline_message = 0x7f0f0099;
        public static int project_id = 0x7f0f009f;
        public static int push_channel_description = 0x7f0f00a0;
        public static int push_channel_id = 0x7f0f00a1;
        public static int push_channel_name = 0x7f0f00a2;
        public static int retry = 0x7f0f00a8;
        public static int rustore_push_project_id = 0x7f0f00b7;
        public static int secure_connection_error = 0x7f0f00b9;
        public static int share_copied = 0x7f0f00ba;
        public static int share_via = 0x7f0f00bb;
        public static int startup_error_message = 0x7f0f00bc;
    }

    public static final class style {
        private style() {}

        public static int Theme_ZenvoVo = 0x7f10025d;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f120000;
        public static int network_security_config = 0x7f120001;
        public static int update_file_paths = 0x7f120007;
    }
}
