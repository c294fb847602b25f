package com.apm.insight;

/**
 * Stand-in for the crash SDK (com.apm.insight): holds the process-wide crash filter.
 */
public class Npth {
    static volatile ICrashFilter sCrashFilter;

    public static void setCrashFilter(ICrashFilter filter) {
        sCrashFilter = filter;
    }
}
