package com.selreria.chat;

public final class R {
    private R() {}

    public static final class color {
        public static int accent        = 2131034137;
        public static int bg            = 2131034146;
        public static int border        = 2131034147;
        public static int card          = 2131034156;
        public static int chat_bg       = 2131034157;
        public static int chat_border   = 2131034158;
        public static int cyan          = 2131034159;
        public static int danger        = 2131034160;
        public static int muted         = 2131034183;
        public static int text          = 2131034206;
        public static int wechat_green  = 2131034209;
        public static int wechat_send   = 2131034210;
        public static int white         = 2131034211;
        private color() {}
    }
    public static final class drawable {
        public static int bg_actions         = 2131165263;
        public static int bg_assistant       = 2131165264;
        public static int bg_avatar_agent    = 2131165265;
        public static int bg_avatar_square   = 2131165266;
        public static int bg_avatar_user     = 2131165267;
        public static int bg_badge           = 2131165268;
        public static int bg_card            = 2131165269;
        public static int bg_input           = 2131165270;
        public static int bg_notice          = 2131165271;
        public static int bg_quote           = 2131165272;
        public static int bg_send_go         = 2131165273;
        public static int bg_send_plus       = 2131165274;
        public static int bg_user            = 2131165275;
        public static int ic_copy            = 2131165284;
        public static int ic_delete          = 2131165285;
        public static int ic_dots_horizontal = 2131165286;
        public static int ic_notify          = 2131165287;
        public static int ic_quote           = 2131165288;
        public static int ic_star            = 2131165289;
        public static int splash_bg          = 2131165302;
        private drawable() {}
    }
    public static final class id {
        public static int act_collect     = 2131230759;
        public static int act_copy        = 2131230760;
        public static int act_delete      = 2131230761;
        public static int act_quote       = 2131230762;
        public static int action_clear    = 2131230770;
        public static int actions_grid    = 2131230782;
        public static int avatar          = 2131230788;
        public static int badge_messages  = 2131230789;
        public static int bottom_bar      = 2131230793;
        public static int btn_contacts    = 2131230794;
        public static int btn_messages    = 2131230795;
        public static int btn_profile     = 2131230796;
        public static int input           = 2131230825;
        public static int loading_bubble  = 2131230833;
        public static int name            = 2131230837;
        public static int nick            = 2131230839;
        public static int nick_value      = 2131230840;
        public static int preview         = 2131230850;
        public static int preview_remove  = 2131230851;
        public static int preview_row     = 2131230852;
        public static int quote_bar       = 2131230855;
        public static int quote_cancel    = 2131230856;
        public static int quote_text      = 2131230857;
        public static int recycler        = 2131230859;
        public static int send            = 2131230877;
        public static int splash_image    = 2131230884;
        public static int text            = 2131230905;
        public static int time            = 2131230909;
        public static int toolbar         = 2131230913;
        public static int toolbar_title   = 2131230914;
        public static int welcome         = 2131230926;
        private id() {}
    }
    public static final class layout {
        public static int activity_agents        = 2131427356;
        public static int activity_chat          = 2131427357;
        public static int activity_main          = 2131427358;
        public static int dialog_message_actions = 2131427360;
        public static int item_agent             = 2131427361;
        public static int item_msg_assistant     = 2131427362;
        public static int item_msg_user          = 2131427363;
        public static int view_bottom_bar        = 2131427374;
        private layout() {}
    }
    public static final class menu {
        public static int chat_menu = 2131492864;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }
    public static final class string {
        public static int agents_title        = 2131623963;
        public static int app_name            = 2131623965;
        public static int cancel              = 2131623966;
        public static int confirm             = 2131623967;
        public static int network_err         = 2131623968;
        private string() {}
    }
    public static final class style {
        public static int ChatTitleText    = 2131689633;
        public static int ChatTopBar       = 2131689634;
        public static int Theme_Chat       = 2131689740;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 2131820544;
        private xml() {}
    }
}
