package com.syvaria.v3;

public final class R {

    public static final class layout {
        public static final int v3_layout_alert_dialog = 0x7f030001;
        public static final int v3_layout_confirm_dialog = 0x7f030002;
    }

    public static final class id {
        public static final int v3_id_layout_btns = 0x7f090007;
        public static final int v3_id_layout_child_container = 0x7f090009;
        public static final int v3_id_text_alert_info = 0x7f090008;
        public static final int v3_id_btn_ok = 0x7f09000a;
        public static final int v3_id_btn_cancel = 0x7f09000c;
        public static final int v3_id_confirm_layout_cancel = 0x7f09000b;
    }

    public static final class drawable {
        public static final int v3_drawable_alert_topbar_bg = 0x7f020006;
        public static final int v3_drawable_confirm_topbar_bg = 0x7f02000e;
        public static final int v3_drawable_alert_dialog_btn_ok_selector = 0x7f020005;
        public static final int v3_drawable_alert_dialog_btn_ok_bg_normal = 0x7f020003;
        public static final int v3_drawable_alert_dialog_btn_ok_bg_pressed = 0x7f020004;
        public static final int v3_drawable_confirm_dialog_ok_bg_normal = 0x7f02000c;
        public static final int v3_drawable_confirm_dialog_ok_bg_pressed = 0x7f02000d;
        public static final int v3_drawable_confirm_dialog_btn_ok_selector = 0x7f020009;
        public static final int v3_drawable_confirm_dialog_cancel_bg_normal = 0x7f02000a;
        public static final int v3_drawable_confirm_dialog_cancel_bg_pressed = 0x7f02000b;
        public static final int v3_drawable_confirm_dialog_btn_cancel_selector = 0x7f020008;
        public static final int v3_drawable_confirm_btn_sep_bg = 0x7f020007;
    }

    public static final class color {
        public static final int v3_color_dialog_message_text_color = 0x7f050000;
        public static final int v3_color_alert_dialog_btn_ok_normal_text_color = 0x7f050001;
        public static final int v3_color_alert_dialog_btn_ok_pressed_text_color = 0x7f050002;
        public static final int v3_color_alert_dialog_btn_cancel_text_color = 0x7f050003;
        public static final int v3_color_confirm_dialog_btn_ok_normal_text_color = 0x7f050004;
        public static final int v3_color_confirm_dialog_btn_ok_pressed_text_color = 0x7f050005;
        public static final int v3_color_confirm_dialog_btn_cancel_text_color = 0x7f050006;
        public static final int v3_color_alert_dialog_btn_ok_color_selector = 0x7f050008;
        public static final int v3_color_confirm_dialog_btn_ok_color_selector = 0x7f050009;
    }

    public static final class string {
        public static final int v3_string_alert_btn_i_known = 0x7f070000;
        public static final int v3_string_alert_btn_ok_text = 0x7f070001;
        public static final int v3_string_alert_btn_cancel_text = 0x7f070002;
    }

    public static final class dimen {
        public static final int v3_dimen_def_text_size = 0x7f060000;
        public static final int v3_dimen_sep_line_size = 0x7f060001;
        public static final int v3_dimen_alert_dialog_padding = 0x7f060002;
    }

    public static final class style {
        public static final int v3 = 0x7f080000;
        public static final int v3_style = 0x7f080001;
        public static final int v3_style_dialog = 0x7f080002;
        public static final int v3_style_dialog_msg = 0x7f080003;
        public static final int v3_style_alert_btn_ok = 0x7f080004;
        public static final int v3_style_confirm_btn_ok = 0x7f080005;
        public static final int v3_style_confirm_btn_cancle = 0x7f080006;
    }

}
