package com.apm.applog;

/**
 * Stand-in for the crash SDK (com.apm.applog): AppLog's settings.
 */
public class InitConfig {
    final String mAppId;
    final String mToken;
    final String mChannel;
    boolean mCustomLaunch;
    long mUpdateVersionCode;

    public InitConfig(String appId, String token, String channel) {
        mAppId = appId;
        mToken = token;
        mChannel = channel;
    }

    public void setCustomLaunch(boolean customLaunch) {
        mCustomLaunch = customLaunch;
    }

    public void setUpdateVersionCode(long updateVersionCode) {
        mUpdateVersionCode = updateVersionCode;
    }
}
