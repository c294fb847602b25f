/*
 * Checks when the launch event goes out once APM is initialised. In the game process, starting
 * MobaGameMainActivityWithExtractor leads, after the main looper has run a while, to one launch
 * event and the removal of the mlsdk_proc_start flag. MobaGameUnityActivity sends at once, and
 * other activities send nothing. Posted main-looper work and the flag file in the cache connect
 * these steps, so the tests advance the looper with idle.
 */
package com.welteren.crashlytics;

import static com.welteren.crashlytics.Collector.launchLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.privotix.unityplugin.ICrashSDK;
import com.welteren.crashlytics.example.GameExample.MobaGameMainActivityWithExtractor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Both activity classes are empty, so only their classes tell them apart from each other and
     * from MobaGameMainActivityWithExtractor.
     */
    public static class MobaGameUnityActivity extends Activity {
    }

    public static class OtherActivity extends Activity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The process-start flag that a game-process init creates.
     */
    private final File startFlag = new File(app.getCacheDir(), "mlsdk_proc_start");
    private final ICrashSDK sdk = new APM();

    private void init(boolean gameProcess) {
        sdk.initConfig(Robolectric.setupActivity(Activity.class), "{\"apm_appId\":\"7\"}");
        sdk.init(app, "pld", gameProcess, "chan", "105");
    }

    /**
     * Advances the paused main looper's clock by ms and runs every posted task that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theExtractorActivitySendsOneLaunchEvent() throws Exception {
        try (Collector collector = new Collector()) {
            init(true);
            Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
            idle(1000);

            // Expects one event carrying the "105" from init as update_version_code and the same
            // device id that getDeviceId answers. The flag must be gone and no failure logged.
            assertEquals(1, collector.launches.size());
            JSONObject event = collector.launches.get(0);
            assertEquals("7", event.getString("aid"));
            assertEquals("chan", event.getString("channel"));
            assertEquals(105, event.getLong("update_version_code"));
            assertEquals(sdk.getDeviceId(), event.getString("device_id"));
            assertFalse(startFlag.exists());
            assertTrue(launchLog().isEmpty());
        }
    }

    @Test
    public void theUnityActivitySendsDirectlyAndOthersAreIgnored() throws Exception {
        try (Collector collector = new Collector()) {
            init(true);
            // An unrelated activity sends nothing, even after a second of idling.
            Robolectric.buildActivity(OtherActivity.class).setup();
            idle(1000);
            assertEquals(0, collector.launches.size());
            // Checks that the flag survived the unrelated activity, and removes it before the next
            // activity is started.
            assertTrue(startFlag.delete());

            // There is no idle before the assertion, so this launch is expected to be sent during
            // setup, before setup returns.
            Robolectric.buildActivity(MobaGameUnityActivity.class).setup();
            assertEquals(1, collector.launches.size());
        }
    }

    @Test
    public void pollingStopsAfterSixChecksOnceTheExtractorStops() throws Exception {
        try (Collector collector = new Collector()) {
            // false means this is not the game process, so init creates no flag here.
            init(false);
            ActivityController<MobaGameMainActivityWithExtractor> extractor =
                    Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
            idle(1000);
            // Per the test name, polling ends after six checks once the extractor stops, and 700
            // ms of idling is taken to cover them. A flag created after that is never seen, so no
            // launch is sent and the flag remains.
            extractor.pause().stop();
            idle(700);
            assertTrue(startFlag.createNewFile());
            idle(1000);

            assertEquals(0, collector.launches.size());
            assertTrue(startFlag.exists());
        }
    }
}
