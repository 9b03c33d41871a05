package com.calranor.webview;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int custom_tabs_completion_scheme = 2131689547;

        public static int custom_tabs_scheme = 2131689548;

    }


    public static final class style {

        private style() {}

        public static int UbisoftWebViewTheme = 2131755300;

    }

}
