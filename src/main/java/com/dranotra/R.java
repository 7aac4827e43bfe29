package com.dranotra;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int a11y_desc = 0x7f0d0000;
        public static int app_name = 0x7f0d001d;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_config = 0x7f100000;
    }
}
