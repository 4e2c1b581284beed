package com.renrovia.fake;

public final class R {

    public static final class string {
        public static int app_name = 2131296262;

        private string() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;

        private mipmap() {
        }
    }

    private R() {
    }
}
