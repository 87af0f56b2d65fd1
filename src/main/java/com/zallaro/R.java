package com.zallaro;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int widget_background_dark = 2131100261;
        public static int widget_background_light = 2131100262;
        public static int widget_text_dark = 2131100263;
        public static int widget_text_light = 2131100264;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131230805;
        public static int copperbar = 2131230836;
        public static int downtriangle = 2131230842;
        public static int goldbar = 2131230845;
        public static int large_widget = 2131230861;
        public static int loss_background = 2131230862;
        public static int medium_widget = 2131230881;
        public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131230893;
        public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131230894;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230895;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230896;
        public static int palladiumbar = 2131230911;
        public static int platinumbar = 2131230912;
        public static int profit_backgroud = 2131230913;
        public static int profit_loss_background = 2131230914;
        public static int rn_edit_text_material = 2131230916;
        public static int rounded_background = 2131230917;
        public static int rounded_image = 2131230918;
        public static int silverbar = 2131230919;
        public static int small_widget = 2131230920;
        public static int splash_bg = 2131230922;
        public static int src_assets_icons_eyeclose = 2131230923;
        public static int src_assets_icons_eyeopen = 2131230924;
        public static int src_assets_icons_gold = 2131230925;
        public static int src_assets_icons_goldbars = 2131230926;
        public static int src_assets_icons_goldcoin = 2131230927;
        public static int src_assets_icons_green = 2131230928;
        public static int src_assets_icons_ic_apple = 2131230929;
        public static int src_assets_icons_ic_feed = 2131230930;
        public static int src_assets_icons_ic_google = 2131230931;
        public static int src_assets_icons_ic_home = 2131230932;
        public static int src_assets_icons_ic_instagram = 2131230933;
        public static int src_assets_icons_ic_settings = 2131230934;
        public static int src_assets_icons_info = 2131230935;
        public static int src_assets_icons_platinum = 2131230936;
        public static int src_assets_icons_platinumbar = 2131230937;
        public static int src_assets_icons_platinumcoin = 2131230938;
        public static int src_assets_icons_red = 2131230939;
        public static int src_assets_icons_silverbar = 2131230940;
        public static int src_assets_icons_silvercoin = 2131230941;
        public static int src_assets_icons_switch = 2131230942;
        public static int src_assets_icons_upload = 2131230943;
        public static int triangle = 2131230948;
        public static int widget_preview_background = 2131230949;
    }

    public static final class id {
        private id() {}

        public static int LoginText = 2131296261;
        public static int LoginTextSupporter = 2131296262;
        public static int LoginTextSupporterr = 2131296263;
        public static int LoginTextt = 2131296264;
        public static int bottomBorder = 2131296364;
        public static int graphAmount = 2131296480;
        public static int graphContainer = 2131296481;
        public static int graphInnerContainer = 2131296482;
        public static int graphLabel = 2131296483;
        public static int graphMetalIcon = 2131296484;
        public static int graphPnlIcon = 2131296485;
        public static int graphPnlValue = 2131296486;
        public static int profitContainer = 2131296616;
        public static int profitPercentageContainer = 2131296617;
        public static int smallLoginText = 2131296671;
        public static int userMetals = 2131296754;
        public static int userMetalsText = 2131296755;
        public static int widgetGraphImage = 2131296772;
        public static int widgetImage = 2131296773;
        public static int widgetPLIcon = 2131296774;
        public static int widgetPLIcons = 2131296775;
        public static int widgetPLTitle = 2131296776;
        public static int widgetProfit = 2131296777;
        public static int widgetProfitPercentage = 2131296778;
        public static int widgetRoot = 2131296779;
        public static int widgetTotalBalance = 2131296780;
        public static int widgetTotalBalanceLabel = 2131296781;
        public static int widget_content = 2131296782;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131361844;
    }

    public static final class layout {
        private layout() {}

        public static int graph_item_layout = 2131492914;
        public static int large_widget_layout = 2131492915;
        public static int medium_widget_layout = 2131492934;
        public static int widget_layout = 2131492999;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755043;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755078;
        public static int default_web_client_id = 2131755103;
        public static int gcm_defaultSenderId = 2131755118;
        public static int google_api_key = 2131755122;
        public static int google_app_id = 2131755123;
        public static int google_crash_reporting_api_key = 2131755124;
        public static int google_storage_bucket = 2131755125;
        public static int project_id = 2131755220;
    }

    public static final class style {
        private style() {}

        public static int SplashTheme = 2131820931;
    }

    public static final class xml {
        private xml() {}

        public static int large_widget_info = 2131951618;
        public static int medium_widget_info = 2131951619;
        public static int my_widget_info = 2131951620;
    }
}
