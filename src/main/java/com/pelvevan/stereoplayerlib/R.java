package com.pelvevan.stereoplayerlib;

public final class R {

    public static final class dimen {
        public static final int alignment_marker_height = 2131230802;
        public static final int alignment_marker_thickness = 2131230803;
        public static final int button_padding = 2131230804;
        public static final int transition_bottom_bar_height = 2131230740;
    }

    public static final class color {
        public static final int alignment_marker_color = 2131427336;
        public static final int white_transparent = 2131427508;
    }

    public static final class id {
        public static final int back_button = 2131493584;
        public static final int divider = 2131493590;
        public static final int fullscreen_back_button = 2131493595;
        public static final int info_button = 2131493596;
        public static final int transition_bottom_frame = 2131493588;
        public static final int transition_frame = 2131493583;
        public static final int transition_icon = 2131493586;
        public static final int transition_question_text = 2131493589;
        public static final int transition_switch_action = 2131493591;
        public static final int transition_text = 2131493587;
        public static final int transition_top_frame = 2131493585;
        public static final int ui_alignment_marker = 2131493593;
        public static final int ui_back_button = 2131493592;
        public static final int ui_settings_button = 2131493594;
        public static final int fullscreen_button = 2131493599;
        public static final int vr_mode_button = 2131493598;
        public static final int control_layout = 2131493597;
        public static final int vrwidget_inner_view = 2131492874;
    }

    public static final class layout {
        public static final int back_button = 2130903097;
        public static final int settings_button = 2130903208;
        public static final int transition_view = 2130903217;
        public static final int ui_layer = 2130903218;
        public static final int ui_layer_with_portrait_support = 2130903219;
        public static final int ui_view_embed = 2130903220;
    }

    public static final class drawable {
        public static final int quantum_ic_close_white_24 = 2130837942;
        public static final int quantum_ic_fullscreen_white_24 = 2130837943;
        public static final int quantum_ic_info_white_24 = 2130837944;
        public static final int rippleable = 2130837965;
        public static final int transition = 2130838043;
        public static final int quantum_ic_cardboard_white_24 = 2130837941;
        public static final int quantum_ic_settings_white_24 = 2130837945;
    }

    public static final class string {
        public static final int back_button_content_description = 2131165248;
        public static final int cancel_button = 2131165249;
        public static final int dialog_button_got_it = 2131165250;
        public static final int dialog_button_open_help_center = 2131165251;
        public static final int dialog_message_incompatible_phone = 2131165252;
        public static final int dialog_message_no_cardboard = 2131165253;
        public static final int dialog_title = 2131165254;
        public static final int dialog_title_incompatible_phone = 2131165255;
        public static final int dialog_title_vr_core_not_enabled = 2131165256;
        public static final int dialog_title_vr_core_not_installed = 2131165257;
        public static final int dialog_title_warning = 2131165258;
        public static final int dialog_vr_core_not_enabled = 2131165259;
        public static final int dialog_vr_core_not_installed = 2131165260;
        public static final int go_to_playstore_button = 2131165261;
        public static final int go_to_vr_listeners_settings_button = 2131165262;
        public static final int gvr_vr_mode_component = 2131165716;
        public static final int no_browser_text = 2131165263;
        public static final int place_your_phone_into_cardboard = 2131165264;
        public static final int place_your_viewer_into_viewer_format = 2131165265;
        public static final int settings_button_content_description = 2131165266;
        public static final int setup_button = 2131165267;
        public static final int switch_viewer_action = 2131165268;
        public static final int switch_viewer_prompt = 2131165269;
        public static final int app_name = 2131165713;
    }

    public static final class style {
        public static final int ControlButton = 2131296474;
        public static final int GvrDialogTheme = 2131296392;
        public static final int NoSystemUI = 2131296499;
        public static final int UiButton = 2131296576;
        public static final int VrActivityTheme = 2131296577;
    }
}
