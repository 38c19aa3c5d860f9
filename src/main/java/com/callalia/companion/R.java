package com.callalia.companion;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int riko_a11y_description = 0x7f0b0014;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f060019;
        public static int ic_launcher_foreground = 0x7f06001a;
        public static int ic_launcher_monochrome = 0x7f06001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_bg = 0x7f0a0001;
        public static int ic_launcher_fg = 0x7f0a0002;
    }

    public static final class style {
        private style() {}
        public static int Riko_Fullscreen = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0e0000;
        public static int riko_accessibility = 0x7f0e0001;
        public static int update_paths = 0x7f0e0002;
    }
}
