package com.apm.applog.network;

/**
 * Stand-in for the crash SDK (com.apm.applog): the status and body of an answer.
 */
public class NetworkResponse {
    private final int mStatusCode;
    private final byte[] mResponseBytes;

    public NetworkResponse(int statusCode, byte[] responseBytes) {
        mStatusCode = statusCode;
        mResponseBytes = responseBytes;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public byte[] getResponseBytes() {
        return mResponseBytes;
    }
}
