package com.dravania.camera;

public final class R {

    public static final class layout {
        private layout() {
        }

        public static final int main = 0x7f0b0034;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0f0043;
    }

    private R() {
    }
}
