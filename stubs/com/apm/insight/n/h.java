package com.apm.insight.n;

import ca.da.ca.ia.c;

/**
 * Stand-in for the crash SDK: MonitorCrash's default network client, the same HTTP client as
 * AppLog's.
 */
public class h extends c {
}
