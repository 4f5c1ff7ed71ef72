package com.sytebex.plugins.essentials;

public final class R {

    public static final class drawable {
        public static int ic_note = 2131230885;
        private drawable() {}
    }

    private R() {}
}
