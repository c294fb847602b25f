package com.apm.insight;

/**
 * Stand-in for the crash SDK (com.apm.insight): decides whether a crash is reported.
 */
public interface ICrashFilter {
    boolean onJavaCrashFilter(Throwable throwable, Thread thread);

    boolean onNativeCrashFilter(String nativeStack, String threadName);
}
