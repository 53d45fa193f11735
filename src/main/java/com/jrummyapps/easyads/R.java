package com.jrummyapps.easyads;

public final class R {

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131624194;
        public static final int common_google_play_services_enable_text = 2131624195;
        public static final int common_google_play_services_enable_title = 2131624196;
        public static final int common_google_play_services_install_button = 2131624197;
        public static final int common_google_play_services_install_title = 2131624199;
        public static final int common_google_play_services_notification_ticker = 2131624201;
        public static final int common_google_play_services_unknown_issue = 2131624202;
        public static final int common_google_play_services_unsupported_text = 2131624203;
        public static final int common_google_play_services_update_button = 2131624204;
        public static final int common_google_play_services_update_text = 2131624205;
        public static final int common_google_play_services_update_title = 2131624206;
        public static final int common_google_play_services_updating_text = 2131624207;
        public static final int common_google_play_services_wear_update_text = 2131624208;
        public static final int common_open_on_phone = 2131624209;
        public static final int common_signin_button_text = 2131624210;
        public static final int common_signin_button_text_long = 2131624211;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131689652;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296263;
    }

    public static final class id {
        public static final int adjust_height = 2131230841;
        public static final int adjust_width = 2131230842;
        public static final int auto = 2131230871;
        public static final int button = 2131230924;
        public static final int dark = 2131231016;
        public static final int icon_only = 2131231203;
        public static final int light = 2131231307;
        public static final int none = 2131231516;
        public static final int normal = 2131231517;
        public static final int standard = 2131231729;
        public static final int text = 2131231764;
        public static final int text2 = 2131231765;
        public static final int toolbar = 2131231863;
        public static final int wide = 2131231925;
        public static final int wrap_content = 2131231931;
    }

    public static final class drawable {
        public static final int ad = 2131165305;
        public static final int common_full_open_on_phone = 2131165503;
        public static final int common_google_signin_btn_icon_dark = 2131165504;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165505;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165506;
        public static final int common_google_signin_btn_icon_light = 2131165509;
        public static final int common_google_signin_btn_icon_light_focused = 2131165510;
        public static final int common_google_signin_btn_icon_light_normal = 2131165511;
        public static final int common_google_signin_btn_text_dark = 2131165513;
        public static final int common_google_signin_btn_text_dark_focused = 2131165514;
        public static final int common_google_signin_btn_text_dark_normal = 2131165515;
        public static final int common_google_signin_btn_text_light = 2131165518;
        public static final int common_google_signin_btn_text_light_focused = 2131165519;
        public static final int common_google_signin_btn_text_light_normal = 2131165520;
        public static final int romtoolbox_ad = 2131165923;
        public static final int romtoolbox_ad_pressed = 2131165924;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034156;
        public static final int common_google_signin_btn_text_dark_default = 2131034157;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034158;
        public static final int common_google_signin_btn_text_dark_focused = 2131034159;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034160;
        public static final int common_google_signin_btn_text_light = 2131034161;
        public static final int common_google_signin_btn_text_light_default = 2131034162;
        public static final int common_google_signin_btn_text_light_disabled = 2131034163;
        public static final int common_google_signin_btn_text_light_focused = 2131034164;
        public static final int common_google_signin_btn_text_light_pressed = 2131034165;
    }

    public static final class attr {
        public static final int adSize = 2130903064;
        public static final int adSizes = 2130903065;
        public static final int adUnitId = 2130903066;
        public static final int buttonSize = 2130903075;
        public static final int circleCrop = 2130903085;
        public static final int colorScheme = 2130903089;
        public static final int imageAspectRatio = 2130903169;
        public static final int imageAspectRatioAdjust = 2130903170;
        public static final int scopeUris = 2130903216;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
    }
}
