package com.velrera.commons;

public final class R {

    private R() {
    }

    public static final class layout {

        public static final int permission_manager = 2131230741;

        private layout() {
        }
    }

    public static final class string {

        public static final int app_name = 2131296259;

        private string() {
        }
    }
}
