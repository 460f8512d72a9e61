package com.telvoza.yuedao;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_color = 2131099761;
        public static int transparent = 2131099771;
        public static int white = 2131099797;

        private color() {}
    }

    public static final class drawable {
        public static int launch_background = 2131230860;

        private drawable() {}
    }

    public static final class mipmap {
        public static int telvoza_logo = 2131623936;
        public static int telvoza_logo_768 = 2131623937;
        public static int ic_launcher = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755039;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131820712;
        public static int NormalTheme = 2131820713;
        public static int Ucrop_CropTheme = 2131820866;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951620;

        private xml() {}
    }
}
