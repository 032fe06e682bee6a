package com.example;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_stat_edupro_notification = 2130968585;
        public static int ilm_auth_logo = 2130968586;
        public static int ilm_empty_book = 2130968587;
        public static int img_glass_aurora_bg = 2130968588;
        public static int img_student_glass_illustration = 2130968589;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int chat_tab_label = 2131361801;
        public static int drive_tab_label = 2131361806;
        public static int hub_tab_label = 2131361808;
        public static int sign_in_google = 2131361873;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApplication = 2131427338;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int file_paths = 2131558402;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;

        private color() {
        }
    }

    public static final class font {
        public static int naskh = 2131034112;
        public static int naskh_bold = 2131034113;

        private font() {
        }
    }
}
