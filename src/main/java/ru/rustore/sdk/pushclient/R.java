package ru.rustore.sdk.pushclient;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int push_client_alert_dialog_button = 0x7f050250;
    }

    public static final class drawable {
        private drawable() {}

        public static int vkpns_default_notification_icon = 0x7f0700bb;
    }

    public static final class string {
        private string() {}

        public static int push_client_common_cancel = 0x7f0f00a3;
        public static int push_client_common_close = 0x7f0f00a4;
        public static int push_client_common_not_now = 0x7f0f00a5;
        public static int push_client_common_ok = 0x7f0f00a6;
        public static int push_client_default_open_error = 0x7f0f00a7;
        public static int ru_store_push_client_background_work_unavailable_button = 0x7f0f00a9;
        public static int ru_store_push_client_background_work_unavailable_text = 0x7f0f00aa;
        public static int ru_store_push_client_background_work_unavailable_title = 0x7f0f00ab;
        public static int ru_store_push_client_not_installed_button = 0x7f0f00ac;
        public static int ru_store_push_client_not_installed_text = 0x7f0f00ad;
        public static int ru_store_push_client_not_installed_title = 0x7f0f00ae;
        public static int ru_store_push_client_outdated_button = 0x7f0f00af;
        public static int ru_store_push_client_outdated_text = 0x7f0f00b0;
        public static int ru_store_push_client_outdated_title = 0x7f0f00b1;
        public static int ru_store_push_client_unknown_feature_text = 0x7f0f00b2;
        public static int ru_store_push_client_unknown_feature_title = 0x7f0f00b3;
        public static int ru_store_push_client_user_unauthorized_button = 0x7f0f00b4;
        public static int ru_store_push_client_user_unauthorized_text = 0x7f0f00b5;
        public static int ru_store_push_client_user_unauthorized_title = 0x7f0f00b6;
        public static int vkpns_default_notification_channel_name = 0x7f0f00be;
    }

    public static final class style {
        private style() {}

        public static int Theme_PushClient_Transparent = 0x7f10025e;
    }
}
