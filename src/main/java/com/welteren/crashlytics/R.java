package com.welteren.crashlytics;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int mlsdk_crash_apm_cachefoldername = 0x7f0f00f7;
        public static int mlsdk_crash_apm_appid = 0x7f0f00f6;
        public static int mlsdk_crash_apm_token = 0x7f0f00f8;
        public static int mlsdk_crash_sdk = 0x7f0f00f9;
    }
}
