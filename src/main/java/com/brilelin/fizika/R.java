package com.brilelin.fizika;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131034145;
        public static int blue = 2131034146;
        public static int blue_100 = 2131034147;
        public static int blue_dark = 2131034148;
        public static int coral = 2131034159;
        public static int green = 2131034168;
        public static int ink = 2131034171;
        public static int line = 2131034172;
        public static int muted = 2131034185;
        public static int navy = 2131034186;
        public static int paper = 2131034189;
        public static int red = 2131034198;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn = 2131165263;
        public static int bg_btn_outline = 2131165264;
        public static int bg_card = 2131165265;
        public static int bg_input = 2131165266;
        public static int cover = 2131165275;
    }

    public static final class id {
        private id() {}

        public static int activate = 2131230777;
        public static int appInfo = 2131230782;
        public static int back = 2131230784;
        public static int code = 2131230793;
        public static int email = 2131230805;
        public static int help = 2131230812;
        public static int licInfo = 2131230822;
        public static int licName = 2131230823;
        public static int link = 2131230826;
        public static int linkForm = 2131230827;
        public static int lock = 2131230830;
        public static int lockAccount = 2131230831;
        public static int lockRetry = 2131230832;
        public static int lockText = 2131230833;
        public static int lockTitle = 2131230834;
        public static int logout = 2131230835;
        public static int password = 2131230848;
        public static int progress = 2131230849;
        public static int status = 2131230881;
        public static int studentInfo = 2131230882;
        public static int sync = 2131230885;
        public static int unlink = 2131230912;
        public static int update = 2131230914;
        public static int webview = 2131230921;
    }

    public static final class layout {
        private layout() {}

        public static int activity_account = 2131427356;
        public static int activity_activate = 2131427357;
        public static int activity_book = 2131427358;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int acc_back = 2131558427;
        public static int acc_email = 2131558428;
        public static int acc_license = 2131558429;
        public static int acc_link = 2131558430;
        public static int acc_logout = 2131558431;
        public static int acc_logout_confirm = 2131558432;
        public static int acc_password = 2131558433;
        public static int acc_student = 2131558434;
        public static int acc_student_text = 2131558435;
        public static int acc_sync = 2131558436;
        public static int acc_title = 2131558437;
        public static int acc_unlink = 2131558438;
        public static int acc_update = 2131558439;
        public static int act_bad_code = 2131558440;
        public static int act_button = 2131558441;
        public static int act_help = 2131558442;
        public static int act_hint = 2131558443;
        public static int act_no_net = 2131558444;
        public static int act_preparing = 2131558445;
        public static int act_text = 2131558446;
        public static int act_title = 2131558447;
        public static int act_working = 2131558448;
        public static int app_name = 2131558450;
        public static int book_subtitle = 2131558451;
        public static int book_title = 2131558452;
        public static int cancel = 2131558460;
        public static int lock_account = 2131558461;
        public static int lock_download = 2131558462;
        public static int lock_expired_text = 2131558463;
        public static int lock_expired_title = 2131558464;
        public static int lock_offline_text = 2131558465;
        public static int lock_offline_title = 2131558466;
        public static int lock_retry = 2131558467;
        public static int lock_revoked_text = 2131558468;
        public static int lock_revoked_title = 2131558469;
        public static int lock_update_text = 2131558470;
        public static int lock_update_title = 2131558471;
        public static int net_none = 2131558472;
        public static int ok = 2131558473;
        public static int out_cancel = 2131558474;
        public static int out_done = 2131558475;
        public static int out_go = 2131558476;
        public static int out_leaving = 2131558477;
        public static int out_no_net = 2131558478;
        public static int out_pending = 2131558479;
        public static int out_sending = 2131558480;
        public static int out_text = 2131558481;
        public static int out_title = 2131558482;
        public static int upd_later = 2131558485;
        public static int upd_now = 2131558486;
        public static int upd_text = 2131558487;
        public static int upd_title = 2131558488;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_Splash = 2131623942;
    }
}
