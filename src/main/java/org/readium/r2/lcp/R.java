package org.readium.r2.lcp;

public final class R {

    public static final class id {
        public static int r2_cancelButton = 2131297182;
        public static int r2_confirmButton = 2131297183;
        public static int r2_description = 2131297184;
        public static int r2_forgotButton = 2131297185;
        public static int r2_helpButton = 2131297186;
        public static int r2_hint = 2131297187;
        public static int r2_password = 2131297188;
        public static int r2_passwordLayout = 2131297189;
        public static int r2_title = 2131297190;

        private id() {
        }
    }

    public static final class layout {
        public static int readium_lcp_auth_dialog = 2131493049;

        private layout() {
        }
    }

    public static final class string {
        public static int readium_lcp_dialog_cancel = 2131952443;
        public static int readium_lcp_dialog_continue = 2131952444;
        public static int readium_lcp_dialog_forgotPassphrase = 2131952445;
        public static int readium_lcp_dialog_help = 2131952446;
        public static int readium_lcp_dialog_prompt = 2131952447;
        public static int readium_lcp_dialog_reason_invalidPassphrase = 2131952448;
        public static int readium_lcp_dialog_reason_passphraseNotFound = 2131952449;
        public static int readium_lcp_dialog_support = 2131952450;
        public static int readium_lcp_dialog_support_mail = 2131952451;
        public static int readium_lcp_dialog_support_phone = 2131952452;
        public static int readium_lcp_dialog_support_web = 2131952453;

        private string() {
        }
    }

    private R() {
    }
}
