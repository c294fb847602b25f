package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;

/**
 * Stand-in for the Unity host's plug-in layer: the interface through which the host calls a crash
 * plug-in. Only the members that APM implements.
 */
public interface ICrashSDK {
    void init(Application app, String pldId, boolean bGameProcess, String packageId, String updateCode);

    void initConfig(Activity activity, String info);

    void setDebug(boolean bDebug);

    boolean isEnable();

    void setEnable(boolean bEnable);

    void addTags(String info);

    String getDeviceId();

    String getName();
}
