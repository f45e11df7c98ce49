package org.readium.adapter.pdfium.navigator;

public final class R {

    public static final class id {
        public static int readium_pspdfkit_container = 2131297198;

        private id() {
        }
    }

    public static final class layout {
        public static int readium_pspdfkit_fragment = 2131493055;

        private layout() {
        }
    }

    private R() {
    }
}
