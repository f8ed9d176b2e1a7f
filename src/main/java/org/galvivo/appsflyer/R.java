package org.galvivo.appsflyer;

public final class R {
    public static final class attr {
        public static final int buttonSize = 0x7f0100d4;
        public static final int circleCrop = 0x7f0100bc;
        public static final int colorScheme = 0x7f0100d5;
        public static final int imageAspectRatio = 0x7f0100bb;
        public static final int imageAspectRatioAdjust = 0x7f0100ba;
        public static final int scopeUris = 0x7f0100d6;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f0b0071;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0b002a;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0b002b;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0b002c;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0b002d;
        public static final int common_google_signin_btn_text_light = 0x7f0b0072;
        public static final int common_google_signin_btn_text_light_default = 0x7f0b002e;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0b002f;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0b0030;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0b0031;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020078;
        public static final int common_google_signin_btn_icon_dark = 0x7f020079;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f02007a;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f02007b;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f02007c;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f02007d;
        public static final int common_google_signin_btn_icon_light = 0x7f02007e;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f02007f;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f020080;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f020081;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f020082;
        public static final int common_google_signin_btn_text_dark = 0x7f020083;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020084;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020085;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020086;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f020087;
        public static final int common_google_signin_btn_text_light = 0x7f020088;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020089;
        public static final int common_google_signin_btn_text_light_focused = 0x7f02008a;
        public static final int common_google_signin_btn_text_light_normal = 0x7f02008b;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f02008c;
    }
    public static final class id {
        public static final int adjust_height = 0x7f0c001d;
        public static final int adjust_width = 0x7f0c001e;
        public static final int auto = 0x7f0c0027;
        public static final int dark = 0x7f0c0028;
        public static final int icon_only = 0x7f0c0024;
        public static final int light = 0x7f0c0029;
        public static final int none = 0x7f0c000e;
        public static final int standard = 0x7f0c0025;
        public static final int wide = 0x7f0c0026;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f0d0003;
    }
    public static final class string {
        public static final int app_name = 0x7f070057;
        public static final int cancel = 0x7f070042;
        public static final int common_google_play_services_enable_button = 0x7f070025;
        public static final int common_google_play_services_enable_text = 0x7f070026;
        public static final int common_google_play_services_enable_title = 0x7f070027;
        public static final int common_google_play_services_install_button = 0x7f070028;
        public static final int common_google_play_services_install_text = 0x7f070029;
        public static final int common_google_play_services_install_title = 0x7f07002a;
        public static final int common_google_play_services_notification_ticker = 0x7f07002b;
        public static final int common_google_play_services_unknown_issue = 0x7f07002c;
        public static final int common_google_play_services_unsupported_text = 0x7f07002d;
        public static final int common_google_play_services_update_button = 0x7f07002e;
        public static final int common_google_play_services_update_text = 0x7f07002f;
        public static final int common_google_play_services_update_title = 0x7f070030;
        public static final int common_google_play_services_updating_text = 0x7f070031;
        public static final int common_google_play_services_wear_update_text = 0x7f070032;
        public static final int common_open_on_phone = 0x7f070033;
        public static final int common_signin_button_text = 0x7f070034;
        public static final int common_signin_button_text_long = 0x7f070035;
        public static final int no = 0x7f070043;
        public static final int ok = 0x7f070044;
        public static final int yes = 0x7f070045;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f0100ba, 0x7f0100bb, 0x7f0100bc };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 0x7f0100d4, 0x7f0100d5, 0x7f0100d6 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
    public static final class xml {
        public static final int shared_paths = 0x7f060000;
    }
}
