package com.apm.insight;

/**
 * Stand-in for the crash SDK (com.apm.insight): told of each crash of the type it was registered for.
 */
public interface ICrashCallback {
    void onCrash(CrashType crashType, String stack, Thread thread);
}
