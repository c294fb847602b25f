/*
 * Connects the app to the APM crash and AppLog libraries. init reads settings from a private
 * SharedPreferences file, which initConfig fills, then starts AppLog and MonitorCrash and
 * registers a callback and a filter that write a short crash summary to a cache file. Before
 * either library starts, the static network clients they hold are replaced by reflection with
 * dynamic proxies that time each get and post call and send a one-line failure report. Values
 * saved by initConfig are read only by loadLocalConfig inside init, so a later initConfig call
 * only affects a later init. In the game process init creates a flag file, and
 * AppLifecycleCallbacks turns its deletion into an AppLog launch event.
 */
package com.welteren.crashlytics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.apm.applog.AppLog;
import com.apm.applog.InitConfig;
import com.apm.applog.network.INetworkClient;
import com.apm.applog.network.NetworkResponse;
import com.apm.insight.CrashType;
import com.apm.insight.ICrashCallback;
import com.apm.insight.ICrashFilter;
import com.apm.insight.MonitorCrash;
import com.apm.insight.Npth;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.ICrashSDK;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.report.unity2017_launch_log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class APM implements ICrashSDK, ICrash {
    private static final String TAG = "MLSDK-APM";
    /**
     * Set only after an install succeeds, under NETWORK_PROXY_LOCK, so a failed install is tried
     * again on the next init while a successful one is never repeated in the process.
     */
    private static boolean sAppLogNetworkProxyInstalled;
    private static boolean sMonitorCrashNetworkProxyInstalled;
    private static final Object NETWORK_PROXY_LOCK = new Object();
    /**
     * Per-thread guard: while sendErrorReport is running for a network failure, any further
     * failure reported on the same thread is dropped instead of starting a nested report.
     */
    private static final ThreadLocal<Boolean> REPORTING_NETWORK_FAILURE = new ThreadLocal<Boolean>();
    private boolean mEnable; //是否启用APM，缺省true
    private boolean mDebug;
    private boolean mReportNativeCrash;
    /**
     * Set by init or initConfig; while it is null, setEnable, addTags and addTag do nothing and
     * getDeviceId returns an empty string.
     */
    private Context mContext;
    /**
     * Stays null when init returns early because APM is disabled or fails before
     * MonitorCrash.init, which makes both tag methods no-ops.
     */
    private MonitorCrash mMonitorCrash;

    private String mAppId;
    private String mToken;
    /**
     * Read live by the dynamicParams getUserId callback, so a value set later by initConfig is
     * seen on the next call.
     */
    private String mUserId;
    /**
     * Cached lazily by getDeviceId from the prefs file that getApmDeviceId reads.
     */
    private String mDeviceId;

    /**
     * Class and static-field names looked up by reflection; if a lookup fails, the exception is
     * caught in installNetworkFailureProxies and that proxy is not installed.
     */
    private static final String MONITOR_CRASH_NETWORK_CLASS = "com.apm.insight.g";
    private static final String MONITOR_CRASH_NETWORK_FIELD = "p";
    private static final String MONITOR_CRASH_NETWORK_CLIENT_CLASS = "com.apm.insight.n.h";
    private static final String APPLOG_CUSTOM_CLIENT_FIELD = "k";
    private static final String APPLOG_DEFAULT_CLIENT_FIELD = "j";
    private static final String APPLOG_DEFAULT_CLIENT_CLASS = "ca.da.ca.ia.c";

    /**
     * Keys in the SP_APM prefs file: initConfig and setEnable write them, loadLocalConfig reads
     * them.
     */
    public static final String KEY_APPID = "appid";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USERID = "userid";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_REPORTNATIVECRASH = "reportNativeCrash";
    private static final String SP_APM = "__MLSDK_APM__";
    /**
     * Name of the empty flag file in the app cache dir: init creates it in the game process and
     * checkOnLaunchEvent deletes it.
     */
    private static final String GameStartFlag = "mlsdk_proc_start";

    @Override
    public void init(Application app, String pldId, boolean bGameProcess, String packageId, String updateCode) {
        try {
            Context context = app.getApplicationContext();
            mDebug = AppInfo.isDebugMode();
            if (mDebug) Log.d(TAG, "init, channel:" + packageId + " version:" + updateCode + " gameProcess:" + bGameProcess);
            mContext = context;

            // 读取本地配置
            loadLocalConfig(context, bGameProcess);

            // Runs before the enable check, so CrashMgr holds this instance even when nothing else
            // starts.
            CrashMgr.SetCrashInstance(this);
            if (!mEnable) return;

            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            String verName = packageInfo.versionName;
            // A null or empty versionName is reported as "1.0".
            if (TextUtils.isEmpty(verName)) verName = "1.0";

            // updateCode becomes the numeric version: "125" gives 125, while "1.2.5" throws
            // NumberFormatException and the default of 1 is kept.
            long apmVersion = 1;
            try {
                apmVersion = Long.parseLong(updateCode);
            } catch (Throwable ex) {
                if (mDebug) Log.e(TAG, "init, invalid clientVersion: " + updateCode);
            }

            // Runs before AppLog.init and MonitorCrash.init, so the static client fields already
            // hold the logging proxies when those inits run.
            installNetworkFailureProxies();

            InitConfig config = new InitConfig(mAppId, mToken, packageId);
            // Custom launch is switched on here; the launch event itself is sent by
            // AppLifecycleCallbacks through onLaunchEvent.
            config.setCustomLaunch(true);
            try {
                // Called by reflection so an InitConfig without this method does not stop init;
                // any exception is ignored and the update version code is then left unset.
                InitConfig.class.getDeclaredMethod("setUpdateVersionCode", long.class).invoke(config, apmVersion);
                if (mDebug) Log.d(TAG, "init, setUpdateVersionCode:" + apmVersion);
            } catch (Throwable ex) {
                // 忽略
            }
            AppLog log = AppLog.init(mContext, config);

            // Init monitor crash
            mMonitorCrash = MonitorCrash.init(context,
                    MonitorCrash.Config.app(mAppId).token(mToken)
                            .versionCode(apmVersion).versionName(verName)
                            .channel(packageId)
                            .dynamicParams(new MonitorCrash.Config.IDynamicParams() {
                                @Override
                                public String getUserId() {
                                    return APM.this.mUserId;
                                }

                                @Override
                                public String getDid() {
                                    return null;
                                }
                            })
                            .debugMode(mDebug)
                            .autoStart(true)
                            .build());

            // 注册回调，监听NATIVE和ANR
            mMonitorCrash.registerCrashCallback(mCrashCallback, CrashType.NATIVE);
            // Only NATIVE and ANR callbacks are registered; Java crashes reach writeCrashInfo
            // through mCrashFilter instead.
            mMonitorCrash.registerCrashCallback(mCrashCallback, CrashType.ANR);

            // The filter is set through the static Npth entry point rather than on mMonitorCrash.
            Npth.setCrashFilter(mCrashFilter);

            if (bGameProcess) {// 如果当前是游戏进程，创建游戏启动标志文件
                File cacheDir = app.getCacheDir();
                // Up to six attempts; the loop stops at the first success. If all six fail there
                // is no flag file, so checkOnLaunchEvent never sends a launch event.
                for (int i = 0; i < 6; ++i) {
                    try {
                        cacheDir.mkdirs();
                        File file = new File(cacheDir, GameStartFlag);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        if (mDebug) Log.d(TAG, "init, Create GameStartFlag");
                        break;
                    } catch (Throwable t) {
                        if (mDebug) Log.e(TAG, "init, Exception:" + t);
                        continue;
                    }
                }
            }
            // Registered in every process that reaches this line; the callbacks unregister
            // themselves at the first matching activity outside the default process.
            app.registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(app, log));
        }
        catch (Throwable e){
            if (mDebug) Log.e(TAG, "init, Exception:" + e);
            sendErrorReport("MLSDK-Crashlytics, init, Exception:" + e);
        }
    }

    /**
     * The two installs are independent, so a failure in one does not stop the other.
     */
    private static void installNetworkFailureProxies() {
        synchronized (NETWORK_PROXY_LOCK) {
            if (!sAppLogNetworkProxyInstalled) {
                try {
                    installAppLogNetworkProxy();
                    sAppLogNetworkProxyInstalled = true;
                } catch (Throwable t) {
                    if (AppInfo.isDebugMode()) Log.e(TAG, "installAppLogNetworkProxy failed", t);
                }
            }
            if (!sMonitorCrashNetworkProxyInstalled) {
                try {
                    installMonitorCrashNetworkProxy();
                    sMonitorCrashNetworkProxyInstalled = true;
                } catch (Throwable t) {
                    if (AppInfo.isDebugMode()) Log.e(TAG, "installMonitorCrashNetworkProxy failed", t);
                }
            }
        }
    }

    private static void installAppLogNetworkProxy() throws Exception {
        Field customField = AppLog.class.getDeclaredField(APPLOG_CUSTOM_CLIENT_FIELD);
        Field defaultField = AppLog.class.getDeclaredField(APPLOG_DEFAULT_CLIENT_FIELD);
        customField.setAccessible(true);
        defaultField.setAccessible(true);

        // The custom client field is used when it holds a value, otherwise the default field. If
        // both are null, a new APPLOG_DEFAULT_CLIENT_CLASS instance is built, wrapped and stored
        // in the default field.
        Field targetField = customField.get(null) != null ? customField : defaultField;
        Object current = targetField.get(null);
        if (current == null) {
            current = newReflectiveInstance(APPLOG_DEFAULT_CLIENT_CLASS);
        }
        // Skipping an existing logging proxy avoids wrapping it twice, which would time each
        // request twice and send duplicate reports. A value that is not an INetworkClient throws
        // ClassCastException, which the caller catches.
        if (!isNetworkLoggingProxy(current)) {
            targetField.set(null, createNetworkLoggingProxy((INetworkClient) current, "AppLog"));
        }
    }

    private static void installMonitorCrashNetworkProxy() throws Exception {
        Field field = Class.forName(MONITOR_CRASH_NETWORK_CLASS).getDeclaredField(MONITOR_CRASH_NETWORK_FIELD);
        field.setAccessible(true);

        Object current = field.get(null);
        if (current == null) {
            current = newReflectiveInstance(MONITOR_CRASH_NETWORK_CLIENT_CLASS);
        }
        if (!isNetworkLoggingProxy(current)) {
            field.set(null, createNetworkLoggingProxy((INetworkClient) current, "MonitorCrash"));
        }
    }

    /**
     * Needs an accessible no-argument constructor; no setAccessible call is made here.
     */
    private static Object newReflectiveInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * True only for a proxy whose handler is a NetworkLoggingHandler; any other proxy or plain
     * object gets wrapped.
     */
    private static boolean isNetworkLoggingProxy(Object object) {
        if (object == null || !Proxy.isProxyClass(object.getClass())) {
            return false;
        }
        try {
            return Proxy.getInvocationHandler(object) instanceof NetworkLoggingHandler;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The proxy implements INetworkClient only, so callers expecting another interface on the
     * client would see a ClassCastException.
     */
    private static INetworkClient createNetworkLoggingProxy(INetworkClient delegate, String owner) {
        return (INetworkClient) Proxy.newProxyInstance(
                INetworkClient.class.getClassLoader(),
                new Class[] { INetworkClient.class },
                new NetworkLoggingHandler(delegate, owner)
        );
    }

    /**
     * The URL is taken from the first argument when it is a String; otherwise "" is reported.
     */
    private static String getRequestUrl(Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            return (String) args[0];
        }
        return "";
    }

    /**
     * Uses the length of the first byte[] argument: (url, byte[300], headers) gives 300; no byte[]
     * gives 0.
     */
    private static int getRequestBytes(Object[] args) {
        if (args == null) {
            return 0;
        }
        for (Object arg : args) {
            if (arg instanceof byte[]) {
                return ((byte[]) arg).length;
            }
        }
        return 0;
    }

    /**
     * The body is decoded as UTF-8, "|" is removed, CR and LF become "-" and tabs become spaces,
     * then the result is cut to 512 chars. For example "a|b\nc" becomes "ab-c"; an empty body or
     * any error gives "".
     */
    private static String getResponseDetail(NetworkResponse response) {
        try {
            byte[] data = response.getResponseBytes();
            if (data == null || data.length == 0) {
                return "";
            }
            String detail = new String(data, StandardCharsets.UTF_8)
                    .replace("|", "")
                    .replace("\n", "-")
                    .replace("\r", "-")
                    .replace("\t", " ");
            return detail.length() > 512 ? detail.substring(0, 512) : detail;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void reportNetworkFailure(String owner,
                                             String operation,
                                             String url,
                                             int requestBytes,
                                             int statusCode,
                                             long costMs,
                                             String reason) {
        // Guards against recursion when the report itself fails while being sent on this thread.
        if (Boolean.TRUE.equals(REPORTING_NETWORK_FAILURE.get())) {
            return;
        }

        REPORTING_NETWORK_FAILURE.set(true);
        try {
            sendErrorReport("MLSDK-APM-NETWORK-FAILURE"
                    + ",owner=" + owner
                    + ",operation=" + operation
                    + ",url=" + url
                    + ",requestBytes=" + requestBytes
                    + ",statusCode=" + statusCode
                    + ",costMs=" + costMs
                    + ",reason=" + reason);
        } finally {
            // Cleared in finally so later failures on this thread are reported again.
            REPORTING_NETWORK_FAILURE.remove();
        }
    }

    @Override
    public void setDebug(boolean bDebug) {
        // Only a change to true is logged, because mDebug is updated after the log check.
        if (bDebug) Log.d(TAG, "setDebug, " + bDebug);
        mDebug = bDebug;
    }

    @Override
    public boolean isEnable(){
        if (mDebug) Log.d(TAG, "isEnable, " + mEnable);
        return mEnable;
    }
    @Override
    public void setEnable(boolean bEnable){
        if (mDebug) Log.d(TAG, "setEnable, " + bEnable);
        if (mContext == null) return;
        SharedPreferences sp = mContext.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ENABLE, bEnable).apply();
    }

    @Override
    public void addTags(String info) {
        if (mDebug) Log.d(TAG, "addTags, " + info);
        if (!mEnable) return;
        if (mContext == null) return;
        if (TextUtils.isEmpty(info)) return;
        if (mMonitorCrash == null) return;

        try {
            JSONObject jsonObject = new JSONObject(info);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.optString(key);
                mMonitorCrash.addTags(key, value);
            }
        } catch (Throwable t) {
            if (mDebug) Log.e(TAG, "AddTags, Exception:" + t.toString());
        }
    }

    /**
     * Both key and value must be non-empty, and init must have created mMonitorCrash.
     */
    public void addTag(String key, String value) {
        if (mDebug) Log.d(TAG, "addTag, " + key + "-" + value);
        if (!mEnable) return;
        if (mContext == null) return;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        if (mMonitorCrash == null) return;

        try {
            mMonitorCrash.addTags(key, value);
        } catch (Throwable t) {
            if (mDebug) Log.e(TAG, "AddTag, Exception:" + t.toString());
        }
    }

    @Override
    public String getDeviceId() {
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = getApmDeviceId();
        }
        if (mDebug) Log.d(TAG, "getDeviceId, " + mDeviceId);
        return mDeviceId == null ? "" : mDeviceId;
    }

    /**
     * Reads "bd_did" from the prefs file named after the app id, so app id "123" reads
     * "applog_stats_123". Returns null without a context or app id, or on any error.
     */
    private String getApmDeviceId() {
        if (mContext == null || TextUtils.isEmpty(mAppId)) {
            return null;
        }
        try {
            String spName = "applog_stats_" + mAppId;
            SharedPreferences sp = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
            String deviceId = sp.getString("bd_did", null);
            if (mDebug) Log.d(TAG, "getApmDeviceId, SP[" + spName + "] bd_did=" + deviceId);
            return deviceId;
        } catch (Throwable t) {
            if (mDebug) Log.e(TAG, "getApmDeviceId, " + t.getMessage());
            return null;
        }
    }

    @Override
    public String getName() {
        return "APM_Oversea";
    }

    @Override
    public void initConfig(Activity activity, String info) {
        if (TextUtils.isEmpty(info)) return;
        if (mDebug) {
            try {
                // Masks the token value before logging, so "apm_token":"abc" is logged as
                // "apm_token":"***"; the group also matches escaped quotes inside the value.
                String logInfo = info.replaceAll("(?i)(\"apm_token\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")", "$1***$3");
                Log.d(TAG, "InitConfig, parameter:" + logInfo);
            } catch (Exception e) {
                Log.e(TAG, "InitConfig, log parameter Exception:" + e.toString());
            }
        }
        mContext = activity.getApplicationContext();
        try {
            JSONObject jsonObject = new JSONObject(info);
            mDebug = jsonObject.optInt("debug", 0) == 1;
            // A missing apm_appId is stored as empty, so loadLocalConfig falls back to the resource.
            String appId = jsonObject.optString("apm_appId", "");
            String userId = jsonObject.optString("userId", "0");
            // An empty or "0" userId leaves mUserId as it is in memory, yet the value is still
            // stored below, so the next loadLocalConfig reads it.
            if (!TextUtils.isEmpty(userId) && !"0".equals(userId)) mUserId = userId;
            SharedPreferences sp = mContext.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_APPID, appId);
            editor.putString(KEY_TOKEN, jsonObject.optString("apm_token", ""));
            editor.putString(KEY_USERID, userId);
            // A missing reportNativeCrash counts as 1, which stores true.
            editor.putBoolean(KEY_REPORTNATIVECRASH, jsonObject.optInt("reportNativeCrash", 1) == 1);
            editor.apply();
        } catch (Exception e) {
            if (mDebug) Log.e(TAG, "InitConfig, Exception: " + e.toString());
        }
    }

    //region event Callback
    private final ICrashCallback mCrashCallback = new ICrashCallback() {

        // Runs for the NATIVE and ANR types registered in init.
        @Override
        public void onCrash(CrashType crashType, String stack, Thread thread) {
            if (mDebug) {
                String threadName = "unknown";
                long threadId = 0;
                if (thread != null) {
                    threadName = thread.getName();
                    threadId = thread.getId();
                }
                Log.e(TAG, "ICrashCallback, onCrash, type:" + crashType.getName() + " s:" + stack + " thread:" + threadName + " tid:" + threadId);
            }
            // Native crashes are skipped here because onNativeCrashFilter writes them; only ANR
            // goes on to writeCrashInfo, which picks the ANR file by comparing ordinals.
            if (crashType == CrashType.NATIVE) return;
            if (stack == null) stack = "";
            writeCrashInfo(mContext, crashType.ordinal(), stack);
        }
    };

    private final ICrashFilter mCrashFilter = new ICrashFilter() {
        // Passes the NATIVE ordinal, which writeCrashInfo treats like every non-ANR type and
        // writes to the UncaughtException file. throwable.toString() holds only the class and
        // message, so the addresses come out empty unless the message has "#N pc ..." lines.
        @Override
        public boolean onJavaCrashFilter(Throwable throwable, Thread thread) {
            if (mDebug) {
                String threadName = "unknown";
                long threadId = 0;
                if (thread != null) {
                    threadName = thread.getName();
                    threadId = thread.getId();
                }
                Log.e(TAG, "ICrashFilter, onJavaCrashFilter, type: JavaCrash, thread:" + threadName + " tid:" + threadId + ", Throwable:" + throwable);
            }
            String stack = (throwable != null) ? throwable.toString() : "";
            writeCrashInfo(mContext, CrashType.NATIVE.ordinal(), stack);
            return true;
        }

        @Override
        public boolean onNativeCrashFilter(String nativeStack, String threadName) {
            if (mDebug) Log.e(TAG, "ICrashFilter, onNativeCrashFilter, type: NativeCrash, nativeStack:" + nativeStack + ", threadName:" + threadName + " reportNativeCrash:" + mReportNativeCrash);
            if (nativeStack == null) nativeStack = "";
            writeCrashInfo(mContext, CrashType.NATIVE.ordinal(), nativeStack);
            // The value from loadLocalConfig decides what is returned to Npth for each native
            // crash.
            return mReportNativeCrash;
        }
    };
    //endregion

    private static class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private static final String TAG = "MLSDK-APM-AppLC";
        /**
         * Number of polls allowed after the launcher activity stops. Tracing resumeCheckReport(6):
         * each run that does not find the flag lowers the count 6→5…→1 and reposts, then the sixth
         * run reaches 0 and pauses, giving about 600 ms of checks.
         */
        private static final int BACKGROUND_CHECK_COUNT = 6;
        private static final long CHECK_REPORT_INTERVAL_MS = 100L;
        /**
         * Posts to the main looper, the same thread that delivers lifecycle callbacks, so these
         * fields are only touched on that thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());
        private Application mApp;
        private AppLog mAppLog;
        private boolean mCheckRunning;
        /**
         * Computed only in onActivityStarted; it stays false until a matching activity has started
         * and the process was found.
         */
        private boolean defaultProc = false;
        private int mRemainingCheckCount;
        private final Runnable mCheckReport = new Runnable() {
            @Override
            public void run() {
                // A run that executes after pauseCheckReport stops here without rescheduling.
                if (!mCheckRunning) {
                    return;
                }

                if (checkOnLaunchEvent()) {
                    pauseCheckReport();
                    return;
                }

                // A count of 0 means no limit: the run keeps reposting every 100 ms until the flag
                // is handled or a pause comes.
                if (mRemainingCheckCount > 0) {
                    --mRemainingCheckCount;
                    if (mRemainingCheckCount == 0) {
                        pauseCheckReport();
                        return;
                    }
                }

                mHandler.postDelayed(this, CHECK_REPORT_INTERVAL_MS);
                if (AppInfo.isDebugMode()) Log.d(TAG, "checkOnLaunchEvent, next check");
            }
        };

        public AppLifecycleCallbacks(Application app, AppLog log) {
            mApp = app;
            mAppLog = log;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        /**
         * Only the two named activity classes are handled; the simple class name is compared
         * exactly.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            try {
                String activityName = activity.getClass().getSimpleName();
                if (!"MobaGameMainActivityWithExtractor".equals(activityName) && !"MobaGameUnityActivity".equals(activityName))
                    return;
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                // With no process list the method returns without deciding, so defaultProc keeps
                // its previous value.
                if (null == procInfos || procInfos.isEmpty()) return;

                int pid = Process.myPid();
                String pkg = activity.getPackageName();
                for (int i = 0; i < procInfos.size(); i++) {
                    ActivityManager.RunningAppProcessInfo info = procInfos.get(i);
                    if (pid == info.pid) {
                        // The default process is the one whose name equals the package name; for
                        // example "com.x:game" against package "com.x" gives false.
                        defaultProc = pkg.equals(info.processName);
                        break;
                    }
                }

                if (!defaultProc) {
                    mApp.unregisterActivityLifecycleCallbacks(this);
                    return;
                }

                // In the default process the Unity activity sends the launch event directly and
                // stops listening, without touching the flag file.
                if ("MobaGameUnityActivity".equals(activityName)) {
                    pauseCheckReport();
                    mAppLog.onLaunchEvent();
                    if (AppInfo.isDebugMode()) Log.d(TAG, "checkOnLaunchEvent, report, multiprocess:false");
                    mApp.unregisterActivityLifecycleCallbacks(this);
                } else if ("MobaGameMainActivityWithExtractor".equals(activityName)) {
                    // The launcher activity starts polling with no limit while it is visible.
                    resumeCheckReport(0);
                }
            } catch (Throwable ex) {
                if (AppInfo.isDebugMode()) Log.d(TAG, "onActivityStarted, Exception:" + ex);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        /**
         * When the launcher activity stops, polling continues for at most BACKGROUND_CHECK_COUNT
         * more runs.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            try {
                String activityName = activity.getClass().getSimpleName();
                if (!"MobaGameMainActivityWithExtractor".equals(activityName) && !"MobaGameUnityActivity".equals(activityName))
                    return;

                // A defaultProc that was never computed also leads to unregistering here.
                if (!defaultProc) {
                    mApp.unregisterActivityLifecycleCallbacks(this);
                } else if ("MobaGameUnityActivity".equals(activityName)) {
                    pauseCheckReport();
                    mApp.unregisterActivityLifecycleCallbacks(this);
                } else if ("MobaGameMainActivityWithExtractor".equals(activityName)) {
                    resumeCheckReport(BACKGROUND_CHECK_COUNT);
                }
            } catch (Throwable ex) {
                if (AppInfo.isDebugMode()) Log.d(TAG, "onActivityStopped, Exception:" + ex);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        /**
         * The launch event is sent only when this call deletes the file, so each flag file created
         * gives at most one event; if deletion fails, false is returned and polling goes on.
         */
        private boolean checkOnLaunchEvent() {
            File cacheDir = mApp.getCacheDir();
            if (!cacheDir.exists()) return false;

            File file = new File(cacheDir, GameStartFlag);
            if (!file.exists()) return false;

            try {
                if (file.delete()) {
                    mAppLog.onLaunchEvent();
                    if (AppInfo.isDebugMode()) Log.d(TAG, "checkOnLaunchEvent, report");
                    return true;
                }
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) Log.e(TAG, "checkOnLaunchEvent, delete GameStartFlag , Exception:" + t);
            }

            return false;
        }

        /**
         * Removing queued runs before posting keeps at most one mCheckReport in the queue.
         */
        private void resumeCheckReport(int remainingCheckCount) {
            mRemainingCheckCount = remainingCheckCount;
            mCheckRunning = true;
            mHandler.removeCallbacks(mCheckReport);
            mHandler.postDelayed(mCheckReport, CHECK_REPORT_INTERVAL_MS);
        }

        /**
         * Does nothing when polling is not running.
         */
        private void pauseCheckReport() {
            if (mCheckRunning) {
                if (AppInfo.isDebugMode()) Log.d(TAG, "pauseCheckReport, GameStartFlag check paused");
                mCheckRunning = false;
                mRemainingCheckCount = 0;
                mHandler.removeCallbacks(mCheckReport);
            }
        }
    }

    /**
     * Wraps a library network client: get and post calls are timed and any failure is reported;
     * every other method passes straight to the delegate.
     */
    private static final class NetworkLoggingHandler implements InvocationHandler {
        private static final String TAG = "MLSDK-APM-Network";

        private final INetworkClient mDelegate;
        private final String mOwner;

        private NetworkLoggingHandler(INetworkClient delegate, String owner) {
            mDelegate = delegate;
            mOwner = owner;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (!"get".equals(method.getName()) && !"post".equals(method.getName())) {
                return method.invoke(mDelegate, args);
            }

            // Wall-clock start time; every costMs below is measured from it.
            long start = System.currentTimeMillis();
            String url = getRequestUrl(args);
            int requestBytes = getRequestBytes(args);
            try {
                Object result = method.invoke(mDelegate, args);
                // Any result that is not a NetworkResponse, null included, is reported with status
                // 0 and still returned to the caller.
                if (!(result instanceof NetworkResponse)) {
                    reportNetworkFailure(mOwner, method.getName(), url, requestBytes, 0,
                            System.currentTimeMillis() - start, "null response");
                    return result;
                }

                NetworkResponse response = (NetworkResponse) result;
                int statusCode = response.getStatusCode();
                long costMs = System.currentTimeMillis() - start;
                // Only 200 counts as success; 204 or 500, for example, is reported as "non-200
                // response".
                if (statusCode == 200) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "invoke, network success, owner=" + mOwner
                                + ", operation=" + method.getName()
                                + ", url=" + url
                                + ", requestBytes=" + requestBytes
                                + ", costMs=" + costMs);
                    }
                } else {
                    String reason = "non-200 response";
                    // For 207 the cleaned response body, when there is one, is added to the
                    // reason.
                    if (statusCode == 207) {
                        String detail = getResponseDetail(response);
                        reason = TextUtils.isEmpty(detail)
                                ? "network response 207"
                                : "network response 207, detail=" + detail;
                    }
                    reportNetworkFailure(mOwner, method.getName(), url, requestBytes, statusCode, costMs, reason);
                }
                return result;
            } catch (InvocationTargetException wrapped) {
                // The delegate's own exception is unwrapped and rethrown, so callers see what they
                // would have seen without the proxy.
                Throwable cause = wrapped.getCause() != null ? wrapped.getCause() : wrapped;
                reportNetworkFailure(mOwner, method.getName(), url, requestBytes, 0,
                        System.currentTimeMillis() - start, cause.toString());
                throw cause;
            } catch (Throwable throwable) {
                reportNetworkFailure(mOwner, method.getName(), url, requestBytes, 0,
                        System.currentTimeMillis() - start, throwable.toString());
                throw throwable;
            }
        }
    }

    /**
     * Runs on each init. When the stored flag is false it returns before reading the app id or
     * token, which leaves them null.
     */
    private void loadLocalConfig(Context context, boolean bGameProcess) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(SP_APM, Context.MODE_PRIVATE);
            mEnable = preferences.getBoolean(KEY_ENABLE, true);
            if (!mEnable) {
                Log.d(TAG, "loadLocalConfig, APM disabled");
                return;
            }
            mAppId = preferences.getString(KEY_APPID, "");
            if (TextUtils.isEmpty(mAppId))
                mAppId = context.getString(R.string.mlsdk_crash_apm_appid);
            mToken = preferences.getString(KEY_TOKEN, "");
            if (TextUtils.isEmpty(mToken))
                mToken = context.getString(R.string.mlsdk_crash_apm_token);
            mUserId = preferences.getString(KEY_USERID, "0");
            mReportNativeCrash = preferences.getBoolean(KEY_REPORTNATIVECRASH, true);
            if (bGameProcess) {// 如果当前是游戏进程，清除reportNativeCrash并将本地启用标志置为false
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(KEY_REPORTNATIVECRASH);
                // After a game-process init the stored enable flag is false, so the next
                // loadLocalConfig disables APM unless setEnable(true) rewrites the flag first;
                // reportNativeCrash is removed so it defaults to true again.
                editor.putBoolean(KEY_ENABLE, false);
                editor.apply();
            }
            if (mDebug) Log.d(TAG, "loadLocalConfig, enable:" + mEnable + "\tappId:" + mAppId + "\tuserId:" + mUserId + " reportNativeCrash:" + mReportNativeCrash);
        } catch (Throwable ex) {
            if (mDebug) Log.e(TAG, "loadLocalConfig, Exception:" + ex.toString());
        }
    }

    /**
     * Collects at most 20 frame addresses, with any "0x" prefix dropped, joined by commas. For
     * example "#00 pc 0001a2b4 /x.so" and "#01 pc 0x00ff12 /y.so" give "0001a2b4,00ff12"; empty
     * input gives "".
     */
    private static String extractStackAddresses(String nativeStack) {
        if (TextUtils.isEmpty(nativeStack)) return "";
        try {
            Pattern pattern = Pattern.compile("#\\d+\\s+pc\\s+(?:0x)?([0-9a-fA-F]+)");
            Matcher matcher = pattern.matcher(nativeStack);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            while (matcher.find() && count < 20) {
                if (sb.length() > 0) sb.append(",");
                sb.append(matcher.group(1));
                count++;
            }
            return sb.toString();
        } catch (Throwable t) {
            Log.e(TAG, "extractStackAddresses, Exception:" + t.toString());
            return "";
        }
    }

    /**
     * The file name prefix is "ML" when the string resource equals "ML-Logcats", otherwise
     * "MLSDK". So an ANR gives "ML-ANR.temp" or "MLSDK-ANR.temp", and every other type gives the
     * UncaughtException file.
     */
    private void writeCrashInfo(Context context, int crashType, String stack) {
        String fileName;
        String fileData;

        String cacheFolderType = "MLSDK";
        try {
            int cfnId = context.getResources().getIdentifier("mlsdk_crash_apm_cachefoldername", "string", context.getPackageName());
            if (cfnId > 0 && "ML-Logcats".equals(context.getString(cfnId))) {
                cacheFolderType = "ML";
            }
        } catch (Throwable ignored) {
        }

        if (crashType == CrashType.ANR.ordinal()) {
            fileName = cacheFolderType.concat("-ANR.temp");
            fileData = "anrTrace: " + "\n"
                    + "{\"crashType\":" + JSONObject.quote("ANR")
                    + ",\"addresses\":" + JSONObject.quote(extractStackAddresses(stack))
                    + "}";
        } else {
            fileName = cacheFolderType.concat("-UncaughtException.temp");
            fileData = "stackTrace: " + "\n"
                    + "{\"crashType\":" + JSONObject.quote("Crash")
                    + ",\"addresses\":" + JSONObject.quote(extractStackAddresses(stack))
                    + "}";
        }

        // The write runs on a new thread with mContext rather than the context argument; each
        // crash of a type overwrites that type's file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveToCacheFile(mContext, fileData, fileName);
                } catch (Throwable t) {
                    if (mDebug) Log.e(TAG, "writeCrashInfo, Exception: " + t.toString());
                }
            }
        }).start();
    }

    /**
     * The folder name passed to Utile.GetCacheDir is "ML-Logcats" or "MLSDK", chosen from the same
     * resource writeCrashInfo checks. FileOutputStream without append replaces any earlier file
     * content.
     */
    public void saveToCacheFile(Context context, String info, String fileName) {
        FileOutputStream fos = null;
        try {
            String cacheFolderType = "MLSDK";
            try {
                int cfnId = context.getResources().getIdentifier("mlsdk_crash_apm_cachefoldername", "string", context.getPackageName());
                if (cfnId > 0 && "ML-Logcats".equals(context.getString(cfnId))) {
                    cacheFolderType = "ML-Logcats";
                }
            } catch (Throwable ignored) {
            }

            File cacheDir = new File(Utile.GetCacheDir(context, cacheFolderType));
            try {
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
            } catch (Throwable t) {
                if (mDebug) Log.d(TAG, "saveToCacheFile, mkdir Throwable: " + t.toString());
            }
            File cacheFile = new File(cacheDir, fileName);
            fos = new FileOutputStream(cacheFile);
            fos.write(info.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (Throwable t) {
            if (mDebug) Log.d(TAG, "saveToCacheFile, write Throwable: " + t.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                    if (mDebug) Log.d(TAG, "saveToCacheFile, close Throwable: " + t.toString());
                }
            }
        }
    }

    /**
     * Static so the proxy handler can call it. "|" and tabs are removed, LF becomes "-" and CR is
     * dropped before the text goes to unity2017_launch_log with an empty first argument.
     */
    private static void sendErrorReport(String error) {
        try {
            if (AppInfo.isDebugMode()) Log.d(TAG, "sendErrorReport: " + error);
            error = error.replace("|", "").replace("\n", "-").replace("\r", "").replace("\t", "");
            unity2017_launch_log.report("", error);
        } catch (Throwable ex) {
            if (AppInfo.isDebugMode()) Log.e(TAG, "sendErrorReport, Exception:" + ex);
        }
    }

}
