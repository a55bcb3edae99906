package com.syrelix.personcutout;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_soft = 0x7f05001c;
        public static int bg = 0x7f050023;
        public static int chip_bg = 0x7f050032;
        public static int chip_checked_bg = 0x7f050033;
        public static int chip_text = 0x7f050034;
        public static int chip_unchecked_bg = 0x7f050035;
        public static int green_screen = 0x7f050064;
        public static int stroke = 0x7f050305;
        public static int surface = 0x7f050306;
        public static int surface2 = 0x7f050307;
        public static int text = 0x7f05030e;
        public static int text_secondary = 0x7f05030f;

        private color() {}
    }

    public static final class drawable {
        public static int bg_preview_card = 0x7f070079;
        public static int bg_section = 0x7f07007a;
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;

        private drawable() {}
    }

    public static final class id {
        public static int bgGroup = 0x7f08005c;
        public static int bottomBar = 0x7f08005f;
        public static int brand = 0x7f080064;
        public static int btnCancel = 0x7f080065;
        public static int btnExport = 0x7f080066;
        public static int btnPick = 0x7f080067;
        public static int btnPickBg = 0x7f080068;
        public static int btnProcess = 0x7f080069;
        public static int btnShare = 0x7f08006a;
        public static int chipBgGreen = 0x7f08007a;
        public static int chipBgImage = 0x7f08007b;
        public static int chipBgSolid = 0x7f08007c;
        public static int chipColorBlack = 0x7f08007d;
        public static int chipColorBlue = 0x7f08007e;
        public static int chipColorGray = 0x7f08007f;
        public static int chipColorWhite = 0x7f080080;
        public static int chipQ1080 = 0x7f080081;
        public static int chipQ2k = 0x7f080082;
        public static int chipQ720 = 0x7f080083;
        public static int chipQSmart = 0x7f080084;
        public static int colorGroup = 0x7f08008d;
        public static int preview = 0x7f080177;
        public static int previewHint = 0x7f080178;
        public static int progress = 0x7f080179;
        public static int qualityGroup = 0x7f08017c;
        public static int scroll = 0x7f08018d;
        public static int status = 0x7f0801c0;
        public static int switchAudio = 0x7f0801c6;
        public static int tagline = 0x7f0801d5;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int bg_green = 0x7f0f001e;
        public static int bg_image = 0x7f0f001f;
        public static int bg_solid = 0x7f0f0020;
        public static int brand = 0x7f0f0027;
        public static int cancel_export = 0x7f0f002f;
        public static int color_black = 0x7f0f0034;
        public static int color_blue = 0x7f0f0035;
        public static int color_gray = 0x7f0f0036;
        public static int color_white = 0x7f0f0037;
        public static int export_hint = 0x7f0f003a;
        public static int export_video = 0x7f0f003b;
        public static int features_body = 0x7f0f003f;
        public static int hint_empty = 0x7f0f0041;
        public static int keep_audio = 0x7f0f0044;
        public static int pick_bg_image = 0x7f0f00ae;
        public static int pick_video = 0x7f0f00af;
        public static int process_frame = 0x7f0f00b0;
        public static int q_1080 = 0x7f0f00b1;
        public static int q_2k = 0x7f0f00b2;
        public static int q_720 = 0x7f0f00b3;
        public static int q_smart = 0x7f0f00b4;
        public static int section_bg = 0x7f0f00b9;
        public static int section_color = 0x7f0f00ba;
        public static int section_export = 0x7f0f00bb;
        public static int section_features = 0x7f0f00bc;
        public static int section_quality = 0x7f0f00bd;
        public static int share_video = 0x7f0f00be;
        public static int status_idle = 0x7f0f00c2;
        public static int tagline = 0x7f0f00c3;

        private string() {}
    }

    public static final class style {
        public static int Theme_PersonCutout = 0x7f100274;
        public static int Widget_PersonCutout_Button = 0x7f100466;
        public static int Widget_PersonCutout_Button_Outlined = 0x7f100467;
        public static int Widget_PersonCutout_Chip = 0x7f100468;

        private style() {}
    }
}
