package com.privotix.unityplugin.report;

import android.util.Log;

/**
 * Stand-in for the Unity host's plug-in layer: its launch log, which writes each record to the
 * Android log as one line, its fields joined by '|'.
 */
public class unity2017_launch_log {
    public static final String TAG = "unity2017_launch_log";

    public static void report(String event, String detail) {
        Log.i(TAG, event + "|" + detail);
    }
}
