package es.valtalix.panacea;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099737;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_panacea = 2131230861;
        public static int splash = 2131230876;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689553;
        public static int package_name = 2131689572;
        public static int title_activity_main = 2131689575;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886082;
        public static int file_paths = 2131886083;

        private xml() {}
    }
}
