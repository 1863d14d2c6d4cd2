package com.evtemex.thaipoker.resources;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131427330;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static final int splash = 2131099813;

        private drawable() {
        }
    }
}
