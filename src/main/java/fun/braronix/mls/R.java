package fun.braronix.mls;

public final class R {

    public static final class anim {
        public static int bounce = 2130771980;
        public static int shake = 2130772013;
        public static int slide_in_up = 2130772014;

        private anim() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_color = 2131034138;
        public static int background_color = 2131034143;
        public static int black = 2131034148;
        public static int bottom_nav_bg = 2131034149;
        public static int bottom_nav_selected = 2131034150;
        public static int bottom_nav_unselected = 2131034151;
        public static int chip_background_color = 2131034166;
        public static int divider_color = 2131034209;
        public static int edit_text_background = 2131034210;
        public static int error_color = 2131034211;
        public static int ic_launcher_background = 2131034218;
        public static int login_background = 2131034219;
        public static int login_button_background = 2131034220;
        public static int login_card_background = 2131034221;
        public static int login_text_color = 2131034222;
        public static int nav_text_color_selector = 2131034877;
        public static int overlay_dark = 2131034880;
        public static int primary_color = 2131034881;
        public static int primary_color_variant = 2131034882;
        public static int profile_icon_color = 2131034891;
        public static int profile_icon_color_secondary = 2131034892;
        public static int red = 2131034893;
        public static int secondary_color = 2131034896;
        public static int splash_background = 2131034901;
        public static int splash_text_color = 2131034902;
        public static int success_color = 2131034903;
        public static int surface_color = 2131034904;
        public static int teal_200 = 2131034911;
        public static int teal_700 = 2131034912;
        public static int text_color_disabled = 2131034913;
        public static int text_color_primary = 2131034914;
        public static int text_color_secondary = 2131034915;
        public static int white = 2131034918;

        private color() {
        }
    }

    public static final class drawable {
        public static int agreement_dialog_bg = 2131165304;
        public static int bg_action_circle_blue = 2131165307;
        public static int bg_action_circle_red = 2131165308;
        public static int bg_category_tag = 2131165309;
        public static int bottom_nav_bg = 2131165310;
        public static int chat_badge_bg = 2131165319;
        public static int circle_background = 2131165320;
        public static int ic_add = 2131165326;
        public static int ic_calendar = 2131165328;
        public static int ic_cancel = 2131165335;
        public static int ic_chat_selected = 2131165336;
        public static int ic_chat_unselected = 2131165337;
        public static int ic_checkbox_selected = 2131165338;
        public static int ic_checkbox_unselected = 2131165339;
        public static int ic_cloud_selected = 2131165342;
        public static int ic_cloud_unselected = 2131165343;
        public static int ic_document = 2131165344;
        public static int ic_download_empty = 2131165345;
        public static int ic_features = 2131165346;
        public static int ic_features_selected = 2131165347;
        public static int ic_features_unselected = 2131165348;
        public static int ic_file_action_cancel = 2131165349;
        public static int ic_file_action_delete = 2131165350;
        public static int ic_file_action_open = 2131165351;
        public static int ic_file_action_share = 2131165352;
        public static int ic_file_image = 2131165353;
        public static int ic_file_unknown = 2131165354;
        public static int ic_file_video = 2131165355;
        public static int ic_file_zip = 2131165356;
        public static int ic_files = 2131165357;
        public static int ic_files_selected = 2131165358;
        public static int ic_files_unselected = 2131165359;
        public static int ic_folder = 2131165360;
        public static int ic_font_setting = 2131165361;
        public static int ic_func_dabiao = 2131165362;
        public static int ic_func_fengjin = 2131165363;
        public static int ic_func_mengmeng = 2131165364;
        public static int ic_func_moregroup = 2131165365;
        public static int ic_func_psd = 2131165366;
        public static int ic_func_url = 2131165367;
        public static int ic_history = 2131165368;
        public static int ic_info = 2131165369;
        public static int ic_launcher_background = 2131165371;
        public static int ic_launcher_foreground = 2131165372;
        public static int ic_lock = 2131165373;
        public static int ic_market = 2131165377;
        public static int ic_market_selected = 2131165378;
        public static int ic_open = 2131165383;
        public static int ic_person = 2131165384;
        public static int ic_prfo_lishimuban = 2131165385;
        public static int ic_prof_daichuli = 2131165386;
        public static int ic_prof_daoju = 2131165387;
        public static int ic_prof_gouwudai = 2131165388;
        public static int ic_prof_guanzhuyonghu = 2131165389;
        public static int ic_prof_jiaoyizhangdan = 2131165390;
        public static int ic_prof_jiegao = 2131165391;
        public static int ic_prof_jishixiaodian_ = 2131165392;
        public static int ic_prof_lishimuban = 2131165393;
        public static int ic_prof_liulan = 2131165394;
        public static int ic_prof_pinglun = 2131165395;
        public static int ic_prof_qianbao = 2131165396;
        public static int ic_prof_renzheng = 2131165397;
        public static int ic_prof_setting = 2131165398;
        public static int ic_prof_task = 2131165399;
        public static int ic_prof_tongzhi = 2131165400;
        public static int ic_prof_wodeguanzhu = 2131165401;
        public static int ic_prof_yingbi = 2131165402;
        public static int ic_prof_zhuangban = 2131165403;
        public static int ic_profile = 2131165404;
        public static int ic_profile_selected = 2131165405;
        public static int ic_search = 2131165406;
        public static int ic_settings = 2131165408;
        public static int ic_share = 2131165409;
        public static int login_background = 2131165411;
        public static int login_button_background = 2131165412;
        public static int login_gradient_background = 2131165413;
        public static int logo = 2131165414;
        public static int logo_2 = 2131165415;
        public static int nav_chat_selector = 2131165474;
        public static int nav_cloud_selector = 2131165475;
        public static int nav_features_selector = 2131165476;
        public static int nav_files_selector = 2131165477;
        public static int nav_home_selector = 2131165478;
        public static int nav_profile_selector = 2131165479;
        public static int red_dot = 2131165494;
        public static int red_dot_background = 2131165495;
        public static int update_button_primary_bg = 2131165499;
        public static int update_button_secondary_bg = 2131165500;
        public static int update_dialog_bg = 2131165501;
        public static int update_icon_bg = 2131165502;
        public static int update_version_tag_bg = 2131165503;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_search = 2131230787;
        public static int action_sort = 2131230788;
        public static int action_sort_by_date = 2131230789;
        public static int action_sort_by_name = 2131230790;
        public static int action_sort_by_size = 2131230791;
        public static int app_bar_layout = 2131230805;
        public static int btn_cancel_download = 2131230824;
        public static int btn_delete_file = 2131230825;
        public static int btn_open_file = 2131230826;
        public static int btn_send_file = 2131230827;
        public static int custom_bottom_navigation = 2131230866;
        public static int download_info_container = 2131230888;
        public static int download_percentage = 2131230889;
        public static int download_progress = 2131230890;
        public static int download_progress_overlay = 2131230891;
        public static int download_progress_text = 2131230892;
        public static int download_recycler_view = 2131230893;
        public static int download_speed = 2131230894;
        public static int download_time_remaining = 2131230895;
        public static int downloaded_size = 2131230896;
        public static int empty_state = 2131230915;
        public static int file_category = 2131230925;
        public static int file_date = 2131230926;
        public static int file_icon = 2131230927;
        public static int file_name = 2131230928;
        public static int file_size = 2131230929;
        public static int file_thumbnail = 2131230930;
        public static int layout_multi_actions = 2131230981;
        public static int layout_save_path = 2131230982;
        public static int main = 2131230992;
        public static int multi_select_check = 2131231051;
        public static int nav_chat = 2131231053;
        public static int nav_cloud = 2131231054;
        public static int nav_features = 2131231055;
        public static int nav_files = 2131231056;
        public static int nav_files_container = 2131231057;
        public static int nav_files_icon = 2131231058;
        public static int nav_files_text = 2131231059;
        public static int nav_home = 2131231060;
        public static int nav_home_container = 2131231061;
        public static int nav_home_icon = 2131231062;
        public static int nav_home_text = 2131231063;
        public static int nav_profile = 2131231064;
        public static int progress_bar = 2131231118;
        public static int swipe_refresh_layout = 2131231193;
        public static int tab_layout = 2131231195;
        public static int toolbar = 2131231230;
        public static int tv_download_title = 2131231245;
        public static int tv_multi_action = 2131231246;
        public static int tv_multi_title = 2131231247;
        public static int tv_open_folder = 2131231248;
        public static int tv_save_path = 2131231249;
        public static int tv_select_all = 2131231250;
        public static int tv_title_normal = 2131231251;
        public static int tv_update_progress_percent = 2131231252;
        public static int tv_update_progress_status = 2131231253;
        public static int update_progress_bar = 2131231258;
        public static int view_pager = 2131231262;
        public static int webview = 2131231270;
        public static int webview_container = 2131231271;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_general_webview = 2131427356;
        public static int activity_main = 2131427357;
        public static int custom_bottom_navigation = 2131427358;
        public static int dialog_download_progress = 2131427375;
        public static int fragment_download_list = 2131427376;
        public static int fragment_general_webview = 2131427377;
        public static int item_file = 2131427380;

        private layout() {
        }
    }

    public static final class menu {
        public static int files_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int app_version = 2131755037;
        public static int nav_files = 2131755164;
        public static int nav_home = 2131755165;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_App = 2131820619;
        public static int Theme_App = 2131821068;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}
