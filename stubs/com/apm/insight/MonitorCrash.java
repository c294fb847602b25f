package com.apm.insight;

import android.content.Context;
import android.util.Log;

import com.apm.applog.AppLog;
import com.apm.applog.network.INetworkClient;
import com.apm.insight.n.h;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash SDK (com.apm.insight): catches Java crashes and sends each one, with its
 * tags, to the collector named by the system property apm.collector.url. Native crashes and ANRs
 * come from native code and a watchdog that this stand-in doesn't have: their callbacks are kept
 * and never raised.
 */
public class MonitorCrash {
    private static final String TAG = "MonitorCrash";
    static volatile MonitorCrash sCurrent;
    private static boolean sHandlerInstalled;

    private final Config mConfig;
    private final Map<String, String> mTags = new LinkedHashMap<>();
    final Map<CrashType, List<ICrashCallback>> mCallbacks = new EnumMap<>(CrashType.class);

    private MonitorCrash(Config config) {
        mConfig = config;
    }

    public static MonitorCrash init(Context context, Config config) {
        MonitorCrash monitor = new MonitorCrash(config);
        if (config.mAutoStart) {
            sCurrent = monitor;
            installHandler();
        }
        return monitor;
    }

    private static synchronized void installHandler() {
        if (sHandlerInstalled) return;
        sHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                MonitorCrash monitor = sCurrent;
                if (monitor != null) monitor.onJavaCrash(thread, throwable);
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    private void onJavaCrash(Thread thread, Throwable throwable) {
        try {
            ICrashFilter filter = Npth.sCrashFilter;
            if (filter != null && !filter.onJavaCrashFilter(throwable, thread)) return;
            String stack = Log.getStackTraceString(throwable);
            JSONObject report = new JSONObject()
                    .put("crash_type", CrashType.JAVA.getName())
                    .put("stack", stack)
                    .put("thread", thread.getName())
                    .put("aid", mConfig.mAppId)
                    .put("version_code", mConfig.mVersionCode)
                    .put("version_name", mConfig.mVersionName)
                    .put("channel", mConfig.mChannel)
                    .put("user_id", mConfig.mDynamicParams != null ? mConfig.mDynamicParams.getUserId() : null);
            synchronized (this) {
                report.put("tags", new JSONObject(mTags));
            }
            try {
                client().post(AppLog.collector() + "/monitor/crash",
                        report.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                Log.w(TAG, "onJavaCrash, send failed: " + t);
            }
            List<ICrashCallback> callbacks;
            synchronized (this) {
                callbacks = new ArrayList<>(mCallbacks.getOrDefault(CrashType.JAVA, List.of()));
            }
            for (ICrashCallback callback : callbacks) {
                callback.onCrash(CrashType.JAVA, stack, thread);
            }
        } catch (Throwable t) {
            Log.e(TAG, "onJavaCrash, Exception: " + t);
        }
    }

    private static synchronized INetworkClient client() {
        if (g.p == null) g.p = new h();
        return g.p;
    }

    public synchronized void registerCrashCallback(ICrashCallback callback, CrashType type) {
        mCallbacks.computeIfAbsent(type, t -> new ArrayList<>()).add(callback);
    }

    public synchronized void addTags(String key, String value) {
        mTags.put(key, value);
    }

    /** MonitorCrash's settings, built as Config.app(id).token(…)….build(). */
    public static class Config {
        String mAppId;
        String mToken;
        long mVersionCode;
        String mVersionName;
        String mChannel;
        IDynamicParams mDynamicParams;
        boolean mDebugMode;
        boolean mAutoStart;

        public interface IDynamicParams {
            String getUserId();

            String getDid();
        }

        public static Config app(String appId) {
            Config config = new Config();
            config.mAppId = appId;
            return config;
        }

        public Config token(String token) {
            mToken = token;
            return this;
        }

        public Config versionCode(long versionCode) {
            mVersionCode = versionCode;
            return this;
        }

        public Config versionName(String versionName) {
            mVersionName = versionName;
            return this;
        }

        public Config channel(String channel) {
            mChannel = channel;
            return this;
        }

        public Config dynamicParams(IDynamicParams dynamicParams) {
            mDynamicParams = dynamicParams;
            return this;
        }

        public Config debugMode(boolean debugMode) {
            mDebugMode = debugMode;
            return this;
        }

        public Config autoStart(boolean autoStart) {
            mAutoStart = autoStart;
            return this;
        }

        public Config build() {
            return this;
        }
    }
}
