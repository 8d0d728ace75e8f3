package com.lanbefen.tabdisplay;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int accessibility = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int acc_desc = 0x7f020000;
        public static int app_name = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
    }
}
