package com.jallarex.tdown;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int colorAccent = 2131099700;
        public static int colorOnPrimary = 2131099701;
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int colorPrimaryVariant = 2131099704;
        public static int primaryColor = 2131100429;
        public static int primaryColorDark = 2131100430;
        public static int primaryColorLight = 2131100431;
        public static int tabBackground = 2131100452;
        public static int tabIndicator = 2131100453;
        public static int tabSelectedText = 2131100454;
        public static int tabUnselectedText = 2131100455;
        public static int white = 2131100458;

        private color() {
        }
    }

    public static final class anim {
        public static int bounce = 2130771980;

        private anim() {
        }
    }

    public static final class menu {
        public static int drawer_menu = 2131689472;
        public static int nav_menu = 2131689473;
        public static int options_menu = 2131689474;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class id {
        public static int action_delete = 2131361854;
        public static int adView = 2131361865;
        public static int adView2 = 2131361866;
        public static int adiodawonload = 2131361868;
        public static int adiosize = 2131361869;
        public static int appTitle = 2131361881;
        public static int app_name = 2131361882;
        public static int app_version = 2131361883;
        public static int artistName = 2131361885;
        public static int back = 2131361894;
        public static int btnOk = 2131361912;
        public static int btn_cancel = 2131361913;
        public static int btn_update = 2131361914;
        public static int category = 2131361921;
        public static int comments = 2131361940;
        public static int coverImageView = 2131361952;
        public static int coverPhoto = 2131361953;
        public static int currentTime = 2131361956;
        public static int custom_alert_layout = 2131361959;
        public static int deleteButton = 2131361967;
        public static int dialog_exit_button = 2131361976;
        public static int dialog_logo = 2131361977;
        public static int dialog_message = 2131361978;
        public static int downloadButton = 2131361986;
        public static int downloadProgressBar = 2131361987;
        public static int downloadTime = 2131361988;
        public static int download_area = 2131361989;
        public static int downloadsListView = 2131361990;
        public static int downloadsTitle = 2131361991;
        public static int drawer_layout = 2131362000;
        public static int duration = 2131362002;
        public static int header = 2131362099;
        public static int header_email = 2131362100;
        public static int header_image = 2131362101;
        public static int header_name = 2131362102;
        public static int likes = 2131362135;
        public static int menu_divider = 2131362170;
        public static int musicButton = 2131362205;
        public static int musicCover = 2131362206;
        public static int musicName = 2131362207;
        public static int musicPlayBtn = 2131362208;
        public static int musicSeekBar = 2131362209;
        public static int nav_about = 2131362210;
        public static int nav_about2 = 2131362211;
        public static int nav_download = 2131362212;
        public static int nav_history = 2131362213;
        public static int nav_home = 2131362214;
        public static int nav_home2 = 2131362215;
        public static int nav_settings = 2131362216;
        public static int nav_settings2 = 2131362217;
        public static int nav_view = 2131362218;
        public static int optionsMenu = 2131362255;
        public static int playButton = 2131362271;
        public static int profilePhoto = 2131362276;
        public static int profile_image = 2131362277;
        public static int progress_bar = 2131362278;
        public static int publishDate = 2131362281;
        public static int resolution = 2131362286;
        public static int resultLayout = 2131362288;
        public static int searchBtn = 2131362307;
        public static int shareCount = 2131362321;
        public static int showMore = 2131362327;
        public static int sizeTextView = 2131362330;
        public static int tab_layout = 2131362367;
        public static int titleTextView = 2131362401;
        public static int toolbar = 2131362404;
        public static int totalTime = 2131362407;
        public static int tvMessage = 2131362420;
        public static int tvTitle = 2131362421;
        public static int tv_percent = 2131362422;
        public static int update_msg = 2131362427;
        public static int update_title = 2131362428;
        public static int urlInput = 2131362429;
        public static int userBio = 2131362431;
        public static int userName = 2131362432;
        public static int username = 2131362433;
        public static int videoDescription = 2131362436;
        public static int videoFeed = 2131362437;
        public static int videoId = 2131362438;
        public static int videoThumbnail = 2131362439;
        public static int videoTitle = 2131362440;
        public static int videoView = 2131362441;
        public static int videodawnload = 2131362443;
        public static int videosize = 2131362444;
        public static int view_pager = 2131362446;
        public static int views = 2131362452;

        private id() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int file_paths = 2132148226;
        public static int path_provider = 2132148228;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int biodeveloper = 2131951646;
        public static int gcm_defaultSenderId = 2131951745;
        public static int google_api_key = 2131951746;
        public static int google_app_id = 2131951747;
        public static int google_crash_reporting_api_key = 2131951748;
        public static int google_storage_bucket = 2131951749;
        public static int hello_blank_fragment = 2131951750;
        public static int nav_close = 2131951857;
        public static int nav_open = 2131951858;
        public static int navigation_drawer_close = 2131951859;
        public static int navigation_drawer_open = 2131951860;
        public static int project_id = 2131951873;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LiveTV = 2132017241;
        public static int CustomDialogTheme = 2132017443;
        public static int Theme_LiveTV = 2132017743;
        public static int Theme_MyApp = 2132017821;
        public static int ToolbarTheme = 2132017936;

        private style() {
        }
    }

    public static final class font {
        public static int poppinsbold = 2131296256;
        public static int poppinsmedium = 2131296257;

        private font() {
        }
    }

    public static final class drawable {
        public static int back = 2131230844;
        public static int button_background = 2131230853;
        public static int card_bg = 2131230854;
        public static int circle_background = 2131230855;
        public static int circle_border = 2131230856;
        public static int circle_selected_background = 2131230857;
        public static int circle_shape = 2131230858;
        public static int custom_dialog_background = 2131230878;
        public static int custom_progress_bar = 2131230879;
        public static int delete_button_background = 2131230880;
        public static int developerinfo = 2131230886;
        public static int developerpoto = 2131230887;
        public static int dialog_background = 2131230888;
        public static int gradient_button_background = 2131230970;
        public static int home = 2131230971;
        public static int ic_delete = 2131230981;
        public static int ic_download = 2131230982;
        public static int ic_history = 2131230983;
        public static int ic_launcher_background = 2131230985;
        public static int ic_launcher_foreground = 2131230986;
        public static int ic_paste = 2131230994;
        public static int ic_search = 2131230995;
        public static int like = 2131230998;
        public static int playicon = 2131231071;
        public static int pouse = 2131231072;
        public static int rounded_bg = 2131231073;
        public static int rounded_button = 2131231074;
        public static int rounded_card = 2131231075;
        public static int rounded_edittext = 2131231076;
        public static int rounded_gradient_modern = 2131231077;
        public static int rounded_image = 2131231078;
        public static int sample_video_thumbnail = 2131231079;
        public static int searchanother = 2131231080;
        public static int share = 2131231081;
        public static int shareapp = 2131231082;
        public static int textview_background = 2131231084;
        public static int threedot = 2131231085;
        public static int warning = 2131231088;

        private drawable() {
        }
    }

    public static final class raw {
        public static int linkdin = 2131886081;
        public static int twitter = 2131886082;
        public static int verify = 2131886083;
        public static int verifyed = 2131886084;
        public static int whatsapp = 2131886085;

        private raw() {
        }
    }

    public static final class layout {
        public static int activity_developerinfo = 2131558428;
        public static int activity_main = 2131558429;
        public static int custom_alert_dialog = 2131558433;
        public static int custom_force_close_dialog = 2131558435;
        public static int custom_update_dialog = 2131558436;
        public static int dialog_app_disabled = 2131558452;
        public static int dialog_video_details = 2131558453;
        public static int fragment_download = 2131558465;
        public static int fragment_info = 2131558466;
        public static int header = 2131558467;
        public static int item_download = 2131558470;
        public static int list_item_download = 2131558471;
        public static int nav_header = 2131558523;
        public static int video_item = 2131558543;

        private layout() {
        }
    }
}
