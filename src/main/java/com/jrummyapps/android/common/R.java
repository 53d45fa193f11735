package com.jrummyapps.android.common;

public final class R {

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
        public static final int isTablet;

        static {
            isTablet = 2130968588;
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034198;
        public static final int notification_icon_bg_color = 2131034200;
        public static final int ripple_material_light = 2131034213;
        public static final int secondary_text_default_material_light = 2131034222;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099685;
        public static final int compat_button_inset_vertical_material = 2131099686;
        public static final int compat_button_padding_horizontal_material = 2131099687;
        public static final int compat_button_padding_vertical_material = 2131099688;
        public static final int compat_control_corner_material = 2131099689;
        public static final int notification_action_icon_size = 2131099710;
        public static final int notification_action_text_size = 2131099711;
        public static final int notification_big_circle_margin = 2131099712;
        public static final int notification_content_margin_start = 2131099713;
        public static final int notification_large_icon_height = 2131099714;
        public static final int notification_large_icon_width = 2131099715;
        public static final int notification_main_column_padding_top = 2131099716;
        public static final int notification_media_narrow_margin = 2131099717;
        public static final int notification_right_icon_size = 2131099718;
        public static final int notification_right_side_padding_top = 2131099719;
        public static final int notification_small_icon_background_padding = 2131099720;
        public static final int notification_small_icon_size_as_large = 2131099721;
        public static final int notification_subtext_size = 2131099722;
        public static final int notification_top_pad = 2131099723;
        public static final int notification_top_pad_large_text = 2131099724;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165843;
        public static final int notification_bg = 2131165845;
        public static final int notification_bg_low = 2131165846;
        public static final int notification_bg_low_normal = 2131165847;
        public static final int notification_bg_low_pressed = 2131165848;
        public static final int notification_bg_normal = 2131165849;
        public static final int notification_bg_normal_pressed = 2131165850;
        public static final int notification_icon_background = 2131165852;
        public static final int notification_template_icon_bg = 2131165853;
        public static final int notification_template_icon_low_bg = 2131165854;
        public static final int notification_tile_bg = 2131165855;
        public static final int notify_panel_notification_icon_bg = 2131165856;
    }

    public static final class id {
        public static final int action_container = 2131230818;
        public static final int action_divider = 2131230819;
        public static final int action_image = 2131230821;
        public static final int action_text = 2131230823;
        public static final int actions = 2131230824;
        public static final int async = 2131230869;
        public static final int blocking = 2131230888;
        public static final int chronometer = 2131230964;
        public static final int forever = 2131231160;
        public static final int icon = 2131231193;
        public static final int icon_group = 2131231200;
        public static final int info = 2131231211;
        public static final int italic = 2131231226;
        public static final int line1 = 2131231309;
        public static final int line3 = 2131231310;
        public static final int normal = 2131231517;
        public static final int notification_background = 2131231525;
        public static final int notification_main_column = 2131231526;
        public static final int notification_main_column_container = 2131231527;
        public static final int right_icon = 2131231631;
        public static final int right_side = 2131231635;
        public static final int text = 2131231764;
        public static final int text2 = 2131231765;
        public static final int time = 2131231778;
        public static final int title = 2131231784;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296267;
    }

    public static final class layout {
        public static final int notification_action = 2131361953;
        public static final int notification_action_tombstone = 2131361954;
        public static final int notification_template_custom_big = 2131361961;
        public static final int notification_template_icon_group = 2131361962;
        public static final int notification_template_part_chronometer = 2131361966;
        public static final int notification_template_part_time = 2131361967;
    }

    public static final class raw {
        public static final int temptrack;

        static {
            temptrack = 2131558401;
        }
    }

    public static final class string {
        public static final int density_bucket;
        public static final int file_copy_suffix;
        public static final int status_bar_notification_info_overflow = 2131625530;
        public static final int storage_manager_permission_error;
        public static final int storage_manager_permission_message;
        public static final int storage_manager_permission_title;

        static {
            density_bucket = 2131624327;
            file_copy_suffix = 2131624712;
            storage_manager_permission_error = 2131625539;
            storage_manager_permission_message = 2131625540;
            storage_manager_permission_title = 2131625541;
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689606;
        public static final int TextAppearance_Compat_Notification_Info = 2131689607;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689609;
        public static final int TextAppearance_Compat_Notification_Time = 2131689612;
        public static final int TextAppearance_Compat_Notification_Title = 2131689614;
        public static final int Widget_Compat_NotificationActionContainer = 2131689666;
        public static final int Widget_Compat_NotificationActionText = 2131689667;
    }

    public static final class styleable {
        public static final int[] FontFamily = {attr.fontProviderAuthority, attr.fontProviderCerts, attr.fontProviderFetchStrategy, attr.fontProviderFetchTimeout, attr.fontProviderPackage, attr.fontProviderQuery};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {attr.font, attr.fontStyle, attr.fontWeight};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
    }

    public static final class xml {
        public static final int root_paths = 2131820557;
    }

    public static final class attr {
        public static final int font = 2130903146;
        public static final int fontProviderAuthority = 2130903147;
        public static final int fontProviderCerts = 2130903148;
        public static final int fontProviderFetchStrategy = 2130903149;
        public static final int fontProviderFetchTimeout = 2130903150;
        public static final int fontProviderPackage = 2130903151;
        public static final int fontProviderQuery = 2130903152;
        public static final int fontStyle = 2130903153;
        public static final int fontWeight = 2130903154;
    }
}
