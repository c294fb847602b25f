package com.apm.applog.network;

import java.io.IOException;

/**
 * Stand-in for the crash SDK (com.apm.applog): the client that AppLog and MonitorCrash send their
 * requests through.
 */
public interface INetworkClient {
    NetworkResponse post(String url, byte[] data) throws IOException;
}
