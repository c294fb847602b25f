package com.apm.insight;

import com.apm.applog.network.INetworkClient;

/**
 * Stand-in for the crash SDK (com.apm.insight): holds MonitorCrash's network client.
 */
public class g {
    public static INetworkClient p;
}
