package com.welteren.crashlytics;

/**
 * The crash instance of the process, as CrashMgr keeps it.
 */
public interface ICrash {
}
