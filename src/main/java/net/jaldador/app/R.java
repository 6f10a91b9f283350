package net.jaldador.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int jaldador_red = 0x7f020000;
        public static int jaldador_red_dark = 0x7f020001;
        public static int jaldador_red_light = 0x7f020002;
        public static int black = 0x7f020005;
        public static int ic_launcher_background = 0x7f020017;
        public static int purple_200 = 0x7f02001a;
        public static int purple_500 = 0x7f02001b;
        public static int purple_700 = 0x7f02001c;
        public static int splash_background = 0x7f02001d;
        public static int teal_200 = 0x7f02001e;
        public static int teal_700 = 0x7f02001f;
        public static int white = 0x7f020022;
        public static int widget_background_dark = 0x7f020023;
        public static int widget_background_light = 0x7f020024;
        public static int widget_logo_background = 0x7f020025;
        public static int widget_red_border = 0x7f020026;
        public static int widget_red_gradient_start = 0x7f020027;
        public static int widget_red_primary = 0x7f020028;
        public static int widget_text_adaptive = 0x7f020029;
        public static int widget_text_dark = 0x7f02002a;
        public static int widget_text_light = 0x7f02002b;
    }

    public static final class dimen {
        private dimen() {}

        public static int widget_circle_border_width = 0x7f03001f;
        public static int widget_large_circle_size = 0x7f030020;
        public static int widget_large_icon_text_spacing = 0x7f030021;
        public static int widget_large_logo_padding_top = 0x7f030022;
        public static int widget_large_logo_radius = 0x7f030023;
        public static int widget_large_logo_size = 0x7f030024;
        public static int widget_large_text_padding_bottom = 0x7f030025;
        public static int widget_large_text_size = 0x7f030026;
        public static int widget_medium_alerte_text_size = 0x7f030027;
        public static int widget_medium_circle_size = 0x7f030028;
        public static int widget_medium_icon_text_spacing = 0x7f030029;
        public static int widget_medium_logo_padding_right = 0x7f03002a;
        public static int widget_medium_logo_padding_top = 0x7f03002b;
        public static int widget_medium_logo_radius = 0x7f03002c;
        public static int widget_medium_logo_size = 0x7f03002d;
        public static int widget_medium_text_padding_bottom = 0x7f03002e;
        public static int widget_medium_text_padding_right = 0x7f03002f;
        public static int widget_medium_text_size = 0x7f030030;
        public static int widget_padding = 0x7f030031;
        public static int widget_small_circle_size = 0x7f030032;
        public static int widget_small_icon_size = 0x7f030033;
        public static int widget_small_icon_text_spacing = 0x7f030034;
        public static int widget_small_text_size = 0x7f030035;
    }

    public static final class drawable {
        private drawable() {}

        public static int alerte_button = 0x7f040001;
        public static int jaldador_logo_widget = 0x7f040002;
        public static int app_icon_large = 0x7f040003;
        public static int ic_alert_triangle_widget = 0x7f04001b;
        public static int ic_error = 0x7f040022;
        public static int ic_launcher_background_jaldador = 0x7f040023;
        public static int ic_launcher_foreground_jaldador = 0x7f040024;
        public static int ic_launcher_foreground_clean = 0x7f040025;
        public static int ic_launcher_foreground_correct = 0x7f040026;
        public static int ic_launcher_foreground_final = 0x7f040027;
        public static int ic_launcher_foreground_new = 0x7f040028;
        public static int ic_launcher_foreground_optimized = 0x7f040029;
        public static int ic_launcher_foreground_safe = 0x7f04002a;
        public static int ic_launcher_foreground_text_visible = 0x7f04002b;
        public static int ic_notification_jaldador = 0x7f04002c;
        public static int ic_warning = 0x7f04002d;
        public static int logo_jaldador_108 = 0x7f04002f;
        public static int logo_jaldador_200 = 0x7f040030;
        public static int logo_jaldador_correct = 0x7f040031;
        public static int logo_jaldador_new = 0x7f040032;
        public static int logo_app = 0x7f040033;
        public static int logo_background_gray = 0x7f040034;
        public static int splash_icon_clean = 0x7f040042;
        public static int splash_logo_fixed = 0x7f040043;
        public static int splash_logo_padded = 0x7f040044;
        public static int splash_logo_safe = 0x7f040045;
        public static int status_indicator_blue = 0x7f040046;
        public static int status_indicator_circle = 0x7f040047;
        public static int status_indicator_green = 0x7f040048;
        public static int status_indicator_orange = 0x7f040049;
        public static int widget_background = 0x7f04004a;
        public static int widget_background_adaptive = 0x7f04004b;
        public static int widget_button_active = 0x7f04004c;
        public static int widget_button_countdown = 0x7f04004d;
        public static int widget_button_disabled = 0x7f04004e;
        public static int widget_button_error = 0x7f04004f;
        public static int widget_button_ready = 0x7f040050;
        public static int widget_button_sending = 0x7f040051;
        public static int widget_circle_background = 0x7f040052;
        public static int widget_circle_red_gradient = 0x7f040053;
        public static int widget_logo_background = 0x7f040054;
        public static int widget_preview = 0x7f040055;
    }

    public static final class id {
        private id() {}

        public static int widget_action_text = 0x7f05006a;
        public static int widget_alert_circle = 0x7f05006b;
        public static int widget_alert_icon = 0x7f05006c;
        public static int widget_alert_text = 0x7f05006d;
        public static int widget_countdown_layout = 0x7f05006e;
        public static int widget_countdown_text = 0x7f05006f;
        public static int widget_countdown_timer = 0x7f050070;
        public static int widget_error_icon = 0x7f050071;
        public static int widget_error_layout = 0x7f050072;
        public static int widget_error_text = 0x7f050073;
        public static int widget_logo = 0x7f050074;
        public static int widget_main_container = 0x7f050075;
        public static int widget_status_indicator = 0x7f050076;
        public static int widget_status_label = 0x7f050077;
        public static int widget_status_layout = 0x7f050078;
        public static int widget_time_ago = 0x7f050079;
    }

    public static final class layout {
        private layout() {}

        public static int widget_alert_guard_large = 0x7f07000c;
        public static int widget_alert_guard_medium = 0x7f07000d;
        public static int widget_alert_guard_small = 0x7f07000e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int widget_alert_button = 0x7f09006d;
        public static int widget_countdown = 0x7f09006e;
        public static int widget_description = 0x7f09006f;
        public static int widget_disabled = 0x7f090070;
        public static int widget_error = 0x7f090071;
        public static int widget_large_description = 0x7f090072;
        public static int widget_medium_description = 0x7f090073;
        public static int widget_sending = 0x7f090074;
        public static int widget_small_description = 0x7f090075;
        public static int widget_title = 0x7f090076;
    }

    public static final class style {
        private style() {}

        public static int Theme_JaldaDor = 0x7f0a0011;
        public static int Theme_JaldaDor_Splash = 0x7f0a0012;
    }

    public static final class xml {
        private xml() {}

        public static int alert_widget_large_info = 0x7f0c0000;
        public static int alert_widget_medium_info = 0x7f0c0001;
        public static int alert_widget_small_info = 0x7f0c0002;
        public static int backup_rules = 0x7f0c0003;
        public static int data_extraction_rules = 0x7f0c0004;
        public static int network_security_config = 0x7f0c0006;
    }
}
