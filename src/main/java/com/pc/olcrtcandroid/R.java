package com.pc.olcrtcandroid;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2131165328;
        public static int ic_power = 2131165336;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int vpn_channel_name = 2131624180;
        private string() {}
    }

    public static final class color {
        public static int seed = 2131034877;
        public static int seed_dark = 2131034878;
        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        private xml() {}
    }

    public static final class style {
        public static int Theme_OlcrtcAndroid = 2131690105;
        private style() {}
    }

    private R() {}
}
