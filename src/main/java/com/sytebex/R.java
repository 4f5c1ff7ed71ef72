package com.sytebex;

public final class R {
    private R() {}

    public static final class attr {
        public static int start_dir = 2130968843;
        private attr() {}
    }

    public static final class color {
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        private color() {}
    }

    public static final class id {
        public static int webview = 2131296574;
        private id() {}
    }

    public static final class layout {
        public static int androidview_bridge_layout_main = 2131492894;
        public static int androidview_fragment_bridge = 2131492895;
        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755015;
        public static int AppTheme_NoActionBarLaunch = 2131755016;
        private style() {}
    }

    public static final class styleable {
        public static int[] bridge_fragment = {2130968843};
        public static int bridge_fragment_start_dir = 0;
        private styleable() {}
    }
}
