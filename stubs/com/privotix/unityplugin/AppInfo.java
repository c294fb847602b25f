package com.privotix.unityplugin;

/**
 * Stand-in for the Unity host's plug-in layer: the host's debug switch, read from the system
 * property unityplugin.debug.
 */
public class AppInfo {
    public static boolean isDebugMode() {
        return Boolean.getBoolean("unityplugin.debug");
    }
}
