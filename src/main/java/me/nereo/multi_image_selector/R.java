package main.java.me.nereo.multi_image_selector;

public final class R {

    public static final class color {
        public static final int default_text_color = 2131230943;
        public static final int folder_text_color = 2131230947;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
        public static final int folder_cover_size = 2131099652;
        public static final int image_size = 2131099650;
        public static final int space_size = 2131099651;
    }

    public static final class drawable {
        public static final int action_btn = 2130837506;
        public static final int asv = 2130837540;
        public static final int asy = 2130837541;
        public static final int btn_back = 2130837593;
        public static final int btn_selected = 2130837621;
        public static final int btn_unselected = 2130837622;
        public static final int default_check = 2130837665;
        public static final int default_check_s = 2130837666;
        public static final int default_error = 2130837667;
        public static final int ic_launcher = 2130837729;
        public static final int ic_menu_back = 2130837731;
        public static final int selector_indicator = 2130838052;
        public static final int text_indicator = 2130838146;
    }

    public static final class id {
        public static final int action_settings = 2131297760;
        public static final int btn_back = 2131296743;
        public static final int button = 2131296468;
        public static final int category_btn = 2131297026;
        public static final int choice_mode = 2131296461;
        public static final int commit = 2131296744;
        public static final int footer = 2131297025;
        public static final int grid = 2131297023;
        public static final int image_grid = 2131296367;
        public static final int multi = 2131296462;
        public static final int no_show = 2131296467;
        public static final int preview = 2131297027;
        public static final int request_num = 2131296464;
        public static final int result = 2131296469;
        public static final int show = 2131296466;
        public static final int show_camera = 2131296465;
        public static final int single = 2131296463;
        public static final int timeline_area = 2131297024;
        public static final int image = 2131297089;
        public static final int indicator = 2131297091;
        public static final int cover = 2131297226;
        public static final int name = 2131297227;
        public static final int size = 2131297228;
        public static final int mask = 2131297229;
        public static final int checkmark = 2131297230;
    }

    public static final class layout {
        public static final int activity_default = 2130903053;
        public static final int activity_main = 2130903070;
        public static final int cmp_customer_actionbar = 2130903126;
        public static final int fragment_multi_image = 2130903191;
        public static final int list_item_camera = 2130903237;
        public static final int list_item_folder = 2130903238;
        public static final int list_item_image = 2130903239;
    }

    public static final class menu {
        public static final int menu_main = 2131623936;
    }

    public static final class string {
        public static final int action_settings = 2131165190;
        public static final int app_name = 2131165184;
        public static final int disable = 2131165198;
        public static final int enable = 2131165197;
        public static final int enable_camera = 2131165196;
        public static final int folder_all = 2131165186;
        public static final int go_select = 2131165199;
        public static final int hello_world = 2131165185;
        public static final int hint_default_amount = 2131165195;
        public static final int max_select_amount = 2131165194;
        public static final int mode_multi = 2131165193;
        public static final int mode_single = 2131165192;
        public static final int msg_amount_limit = 2131165189;
        public static final int msg_no_camera = 2131165188;
        public static final int preview = 2131165187;
        public static final int select_mode = 2131165191;
    }
}
