/*
 * Exercises APM through the ICrashSDK interface. initConfig stores JSON settings in the
 * __MLSDK_APM__ preferences, and init reads them back to start crash reporting. Crashes are posted
 * to a Collector on loopback, so the tests can check the report fields. The tests also cover the
 * enable flag across successive inits, fallbacks for missing settings, failures inside init, tags
 * and the device id.
 */
package com.welteren.crashlytics;

import static com.welteren.crashlytics.Collector.await;
import static com.welteren.crashlytics.Collector.crashOnThread;
import static com.welteren.crashlytics.Collector.launchLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.privotix.unityplugin.ICrashSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class APMTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ICrashSDK sdk = new APM();

    /**
     * Returns the preferences file that initConfig writes to; the tests read it directly to see
     * what was stored.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("__MLSDK_APM__", Context.MODE_PRIVATE);
    }

    @Test
    public void initStartsReportingWithTheStoredSettingsAndDisablesTheNextInit() throws Exception {
        // The Collector sets apm.collector.url, so the crash below is posted to it; close clears
        // the property again.
        try (Collector collector = new Collector()) {
            sdk.initConfig(activity, "{\"apm_appId\":\"7\",\"apm_token\":\"t\",\"userId\":\"u1\",\"reportNativeCrash\":1}");
            sdk.init(app, "pld", true, "chan", "105");
            // Returns only after the crashing thread has died. By then the handler has run, so
            // collector.crashes can be read.
            crashOnThread();

            JSONObject report = collector.crashes.get(0);
            assertEquals("7", report.getString("aid"));
            // The version string "105" is sent as the number 105.
            assertEquals(105, report.getLong("version_code"));
            assertEquals("chan", report.getString("channel"));
            assertEquals("u1", report.getString("user_id"));
            // A Java crash has no native addresses, so the addresses field is empty.
            assertEquals("stackTrace: \n{\"crashType\":\"Crash\",\"addresses\":\"\"}",
                    await(new File(app.getCacheDir(), "MLSDK/MLSDK-UncaughtException.temp")));
            assertTrue(new File(app.getCacheDir(), "mlsdk_proc_start").exists());
            assertTrue(sdk.isEnable());

            // After that first enabled game-process init, a second init comes up disabled.
            // setEnable(true) on it turns the stored setting back on, and the third init, for a
            // non-game process, is enabled.
            ICrashSDK next = new APM();
            next.init(app, "pld", true, "chan", "105");
            assertFalse(next.isEnable());
            next.setEnable(true);
            ICrashSDK third = new APM();
            third.init(app, "pld", false, "chan", "105");
            assertTrue(third.isEnable());
        }
    }

    @Test
    public void aDisabledInitStartsNothing() {
        sdk.initConfig(activity, "{\"apm_appId\":\"7\"}");
        // The setting is stored, not held per instance: disabling here makes the init of a
        // different APM start nothing, so it has no device id and no start flag.
        sdk.setEnable(false);
        ICrashSDK disabled = new APM();
        disabled.init(app, "pld", true, "chan", "105");

        assertFalse(disabled.isEnable());
        assertEquals("", disabled.getDeviceId());
        assertFalse(new File(app.getCacheDir(), "mlsdk_proc_start").exists());
    }

    @Test
    public void initFallsBackToTheResourcesAndVersionOne() throws Exception {
        try (Collector collector = new Collector()) {
            // Without apm_appId, the test expects aid 100000, taken from the resources per the
            // test name. "1.0.5" does not parse as a whole number, so version code 1 is expected.
            sdk.initConfig(activity, "{\"reportNativeCrash\":0}");
            sdk.init(app, "pld", true, "chan", "1.0.5");
            crashOnThread();

            JSONObject report = collector.crashes.get(0);
            assertEquals("100000", report.getString("aid"));
            assertEquals(1, report.getLong("version_code"));
            // initConfig stores reportNativeCrash (see initConfigStoresOnlyValidInfo), yet after
            // init the key is expected to be gone.
            assertFalse(prefs().contains(APM.KEY_REPORTNATIVECRASH));
        }
    }

    @Test
    public void aFailureInsideInitIsReported() {
        // A null Application makes init fail with a NullPointerException. The test expects init to
        // catch it and write one record to the launch log rather than throw.
        sdk.init(null, "pld", true, "chan", "105");
        assertEquals(1, launchLog().size());
        assertTrue(launchLog().get(0).contains("MLSDK-Crashlytics, init, Exception:java.lang.NullPointerException"));
    }

    @Test
    public void initConfigStoresOnlyValidInfo() {
        // An empty or unparsable config stores nothing at all.
        sdk.initConfig(activity, "");
        sdk.initConfig(activity, "{not json");
        assertTrue(prefs().getAll().isEmpty());

        // A parsable config stores every key. A missing apm_appId is stored as "", a missing
        // userId as "0", and reportNativeCrash 0 as false.
        sdk.initConfig(activity, "{\"apm_token\":\"t\",\"reportNativeCrash\":0}");
        assertEquals("", prefs().getString(APM.KEY_APPID, null));
        assertEquals("t", prefs().getString(APM.KEY_TOKEN, null));
        assertEquals("0", prefs().getString(APM.KEY_USERID, null));
        assertFalse(prefs().getBoolean(APM.KEY_REPORTNATIVECRASH, true));
    }

    @Test
    public void tagsAndTheLatestUserIdTravelWithTheNextReport() throws Exception {
        try (Collector collector = new Collector()) {
            sdk.initConfig(activity, "{\"apm_appId\":\"7\",\"userId\":\"u1\"}");
            sdk.init(app, "pld", false, "chan", "105");
            // Tags keep their insertion order. Unparsable JSON and addTag calls with an empty key
            // or an empty value add nothing, so only map and level are expected.
            sdk.addTags("{\"map\":\"arena\"}");
            sdk.addTags("{bad");
            ((APM) sdk).addTag("level", "3");
            ((APM) sdk).addTag("", "x");
            ((APM) sdk).addTag("mode", "");
            // userId "0" does not replace u1, so the first report still carries u1. "u2" does
            // replace it, and the second report, made after it, carries u2.
            sdk.initConfig(activity, "{\"apm_appId\":\"7\",\"userId\":\"0\"}");
            crashOnThread();
            sdk.initConfig(activity, "{\"apm_appId\":\"7\",\"userId\":\"u2\"}");
            crashOnThread();

            assertEquals("{\"map\":\"arena\",\"level\":\"3\"}", collector.crashes.get(0).getJSONObject("tags").toString());
            assertEquals("u1", collector.crashes.get(0).getString("user_id"));
            assertEquals("u2", collector.crashes.get(1).getString("user_id"));
        }
    }

    @Test
    public void getDeviceIdAnswersTheIdThatAppLogStored() {
        // Before init there is no device id, so the answer is "".
        assertEquals("", sdk.getDeviceId());
        sdk.initConfig(activity, "{\"apm_appId\":\"7\"}");
        sdk.init(app, "pld", false, "chan", "105");

        // The id is kept under bd_did in applog_stats_ plus the app id, here applog_stats_7.
        String stored = app.getSharedPreferences("applog_stats_7", Context.MODE_PRIVATE).getString("bd_did", null);
        assertFalse(stored.isEmpty());
        assertEquals(stored, sdk.getDeviceId());
    }
}
