package org.welvino.app;

/**
 * Application resource identifiers.
 */
public final class R {

    private R() {
    }

    public static final class color {
        public static int cream = 0x7f020004;
        public static int maroon = 0x7f020005;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_notify = 0x7f040007;

        private drawable() {
        }
    }

    public static final class font {
        public static int lexend_bold = 0x7f050000;
        public static int lexend_medium = 0x7f050001;
        public static int lexend_regular = 0x7f050002;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App = 0x7f0b000a;

        private style() {
        }
    }
}
