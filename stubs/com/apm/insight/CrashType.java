package com.apm.insight;

import java.util.Locale;

/**
 * Stand-in for the crash SDK (com.apm.insight): the kinds of crash it reports.
 */
public enum CrashType {
    JAVA, NATIVE, ANR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
