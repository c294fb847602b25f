/*
 * Checks that an initialised APM turns an ANR trace and a native stack into records in the cache.
 * The test calls the ANR callback and the crash filter that APM registered, as the SDK would. It
 * lives in com.apm.insight so that it can read MonitorCrash's package-private sCurrent and
 * mCallbacks.
 */
package com.apm.insight;

import static com.welteren.crashlytics.Collector.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.privotix.unityplugin.ICrashSDK;
import com.welteren.crashlytics.APM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Hands APM's registered callback and filter a native stack and an ANR trace, as the SDK would. */
@RunWith(RobolectricTestRunner.class)
public class CrashFilesTest {
    @Test
    public void anANRAndANativeCrashAreRecordedWithUpToTwentyAddresses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ICrashSDK sdk = new APM();
        // reportNativeCrash 0 is given here, yet the test still expects an ANR callback and a
        // native filter to be in place.
        sdk.initConfig(Robolectric.setupActivity(android.app.Activity.class), "{\"apm_appId\":\"7\",\"reportNativeCrash\":0}");
        sdk.init(app, "pld", false, "chan", "105");

        StringBuilder trace = new StringBuilder("\"main\" prio=5 tid=1 Native\n");
        StringBuilder addresses = new StringBuilder();
        // Builds 25 native frames with pcs 0xa0 to 0xb8. Only the first 20 are expected in the
        // record, as eight hex digits joined by commas: 000000a0 to 000000b3.
        for (int i = 0; i < 25; i++) {
            trace.append(String.format("  native: #%02d pc %08x  /system/lib64/libc.so\n", i, 0xa0 + i));
            if (i < 20) addresses.append(i > 0 ? "," : "").append(String.format("%08x", 0xa0 + i));
        }
        ICrashCallback callback = MonitorCrash.sCurrent.mCallbacks.get(CrashType.ANR).get(0);
        // The record is written by another thread, so await polls for it instead of reading at
        // once.
        callback.onCrash(CrashType.ANR, trace.toString(), Thread.currentThread());
        assertEquals("anrTrace: \n{\"crashType\":\"ANR\",\"addresses\":\"" + addresses + "\"}",
                await(new File(app.getCacheDir(), "MLSDK/MLSDK-ANR.temp")));

        // The filter is expected to return false and still record the single frame. Its address is
        // written as 1a2b, without 0x, under crashType Crash.
        assertFalse(Npth.sCrashFilter.onNativeCrashFilter("#00 pc 0x1a2b  /data/app/libgame.so\n", "GameThread"));
        assertEquals("stackTrace: \n{\"crashType\":\"Crash\",\"addresses\":\"1a2b\"}",
                await(new File(app.getCacheDir(), "MLSDK/MLSDK-UncaughtException.temp")));
    }
}
