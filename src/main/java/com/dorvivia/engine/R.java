package com.dorvivia.engine;

public final class R {
    public static final class xml {
        public static final int cordova = 2131034113;
        public static final int plugins = 2131034116;
    }
    public static final class style {
        public static final int NotificationText = 2131165195;
        public static final int NotificationTitle = 2131165196;
        public static final int com_galdalor_AppTheme = 2131165184;
    }
    public static final class string {
        public static final int app_name = 2131099648;
        public static final int com_dorvivia_engine_Cancel = 2131099942;
        public static final int com_dorvivia_engine_Ensure = 2131099941;
        public static final int com_dorvivia_engine_OK = 2131099943;
        public static final int com_dorvivia_engine_content_update = 2131099944;
        public static final int com_dorvivia_engine_dialog_message = 2131099939;
        public static final int com_dorvivia_engine_dialog_show_never = 2131099938;
        public static final int com_dorvivia_engine_dialog_tips = 2131099937;
        public static final int com_dorvivia_engine_dialog_update_message = 2131099940;
        public static final int com_dorvivia_engine_fist_launch_tip = 2131099929;
        public static final int com_dorvivia_engine_invalid_parameter = 2131099936;
        public static final int com_dorvivia_engine_loading = 2131099930;
        public static final int com_dorvivia_engine_lng = 2131099945;
        public static final int com_dorvivia_engine_pp_payment_failed = 2131099934;
        public static final int com_dorvivia_engine_pp_payment_success = 2131099935;
        public static final int com_dorvivia_engine_sure_to_exit_game = 2131099933;
        public static final int com_dorvivia_engine_updating = 2131099931;
        public static final int com_dorvivia_engine_wait_msg = 2131099932;
    }
    public static final class layout {
        public static final int com_dorvivia_engine_brow = 2130903040;
        public static final int com_dorvivia_engine_main = 2130903041;
        public static final int com_dorvivia_engine_splash = 2130903042;
        public static final int layout_notify = 2130903085;
    }
    public static final class id {
        public static final int com_dorvivia_engine_browWebView = 2131296258;
        public static final int com_dorvivia_engine_frameLayout1 = 2131296262;
        public static final int com_dorvivia_engine_frameLayout_main = 2131296259;
        public static final int com_dorvivia_engine_imageView1 = 2131296263;
        public static final int com_dorvivia_engine_imageView2 = 2131296265;
        public static final int com_dorvivia_engine_linearlayout_logo = 2131296264;
        public static final int com_dorvivia_engine_progressBar1 = 2131296266;
        public static final int com_dorvivia_engine_text_progress = 2131296267;
        public static final int com_dorvivia_engine_wv1 = 2131296261;
        public static final int com_dorvivia_engine_wv1_LinearLayout = 2131296260;
        public static final int iv_nf_image = 2131296499;
        public static final int layout = 2131296498;
        public static final int tv_nf_text = 2131296501;
        public static final int tv_nf_title = 2131296500;
    }
    public static final class drawable {
        public static final int com_dorvivia_engine_loading = 2130837504;
        public static final int com_dorvivia_engine_loading_01 = 2130837505;
        public static final int com_dorvivia_engine_loading_02 = 2130837506;
        public static final int com_dorvivia_engine_loading_03 = 2130837507;
        public static final int com_dorvivia_engine_loading_04 = 2130837508;
        public static final int com_dorvivia_engine_loading_05 = 2130837509;
        public static final int com_dorvivia_engine_loading_06 = 2130837510;
        public static final int com_dorvivia_engine_loading_07 = 2130837511;
        public static final int com_dorvivia_engine_loading_08 = 2130837512;
        public static final int com_dorvivia_engine_splash = 2130837513;
        public static final int com_welteno_close = 2130837514;
        public static final int icon = 2130837649;
        public static final int loading = 2130837650;
        public static final int loading00 = 2130837651;
        public static final int loading01 = 2130837652;
        public static final int loading02 = 2130837653;
        public static final int loading03 = 2130837654;
        public static final int loading04 = 2130837655;
        public static final int loading05 = 2130837656;
        public static final int loading06 = 2130837657;
        public static final int loading07 = 2130837658;
        public static final int loading08 = 2130837659;
        public static final int loading09 = 2130837660;
        public static final int loading10 = 2130837661;
        public static final int loading11 = 2130837662;
    }
    public static final class dimen {
        public static final int loadSize = 2131230720;
    }
}
