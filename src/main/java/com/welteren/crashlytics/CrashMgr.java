/*
 * Holds a single static ICrash, which each call to SetCrashInstance replaces.
 */
package com.welteren.crashlytics;

/**
 * Keeps the process's crash instance.
 */
public class CrashMgr {
    private static ICrash sCrashInstance;

    public static void SetCrashInstance(ICrash crash) {
        sCrashInstance = crash;
    }
}
