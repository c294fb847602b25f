package com.apm.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.apm.applog.network.INetworkClient;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import ca.da.ca.ia.c;

/**
 * Stand-in for the crash SDK (com.apm.applog): gives the device an id and sends the launch event
 * to the collector named by the system property apm.collector.url.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    /** The custom network client; used when set. */
    public static INetworkClient k;
    /** The default network client. */
    public static INetworkClient j;

    private final InitConfig mConfig;
    private final String mDeviceId;

    private AppLog(InitConfig config, String deviceId) {
        mConfig = config;
        mDeviceId = deviceId;
    }

    public static AppLog init(Context context, InitConfig config) {
        SharedPreferences sp = context.getSharedPreferences("applog_stats_" + config.mAppId, Context.MODE_PRIVATE);
        String deviceId = sp.getString("bd_did", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("bd_did", deviceId).apply();
        }
        return new AppLog(config, deviceId);
    }

    public void onLaunchEvent() {
        try {
            JSONObject event = new JSONObject()
                    .put("aid", mConfig.mAppId)
                    .put("channel", mConfig.mChannel)
                    .put("update_version_code", mConfig.mUpdateVersionCode)
                    .put("device_id", mDeviceId);
            client().post(collector() + "/applog/launch", event.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "onLaunchEvent, send failed: " + t);
        }
    }

    private static synchronized INetworkClient client() {
        if (k != null) return k;
        if (j == null) j = new c();
        return j;
    }

    /** The collector's base URL, which MonitorCrash sends to as well. */
    public static String collector() {
        return System.getProperty("apm.collector.url", "http://127.0.0.1:7555");
    }
}
