package com.sytefen.mymonitor;

public final class R {
    private R() {
    }

    public static final class array {
        public static int incoming_keywords = 2130903040;
        public static int missed_keywords = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099744;
        public static int white = 2131100594;
        public static int yellow = 2131100595;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131165330;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230867;
        public static int ic_launcher_foreground = 2131230868;
        public static int logo = 2131230878;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 2131296324;
        public static int imageView = 2131296489;
        public static int last_call_text = 2131296501;
        public static int last_system_call_text = 2131296502;
        public static int root = 2131296646;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int date_last_week = 2131820591;
        public static int date_more_than_a_week = 2131820592;
        public static int date_this_week = 2131820593;
        public static int date_today = 2131820594;
        public static int date_yesterday = 2131820595;
        public static int last_missed_call_phone_title = 2131820605;
        public static int last_missed_call_phone_tts = 2131820606;
        public static int last_missed_call_title = 2131820607;
        public static int last_missed_call_tts = 2131820608;
        public static int last_missed_call_whatsapp_title = 2131820609;
        public static int last_missed_call_whatsapp_tts = 2131820610;
        public static int missed_call_saved_value = 2131820650;
        public static int no_new_missed_calls = 2131820721;
        public static int no_new_missed_phone_calls = 2131820722;
        public static int no_new_missed_whatsapp_calls = 2131820723;
        public static int notification_access_disabled = 2131820724;
        public static int timestamp_pattern = 2131820737;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyMonitor = 2131886199;
        public static int Theme_MyMonitor = 2131886777;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
