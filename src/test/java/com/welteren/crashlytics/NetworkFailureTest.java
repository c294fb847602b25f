/*
 * Checks how failed posts are reported. Each failed request of AppLog or MonitorCrash leaves one
 * record in the launch log. A record is a single line, led by |, of comma-separated fields: owner,
 * operation, URL, request size, status code, time taken and reason. Collector's status and answer
 * shape the server reply for a non-200 answer and a 207 with a body; a refused connection is
 * tested with no server at all.
 */
package com.welteren.crashlytics;

import static com.welteren.crashlytics.Collector.crashOnThread;
import static com.welteren.crashlytics.Collector.launchLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.apm.applog.AppLog;
import com.apm.applog.network.INetworkClient;
import com.privotix.unityplugin.ICrashSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
public class NetworkFailureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ICrashSDK init() {
        ICrashSDK sdk = new APM();
        sdk.initConfig(Robolectric.setupActivity(Activity.class), "{\"apm_appId\":\"7\"}");
        sdk.init(app, "pld", false, "chan", "105");
        return sdk;
    }

    @Test
    public void aNon200AnswerIsReportedOnceEvenAfterASecondInit() throws Exception {
        try (Collector collector = new Collector()) {
            collector.status = 500;
            init();
            // A second init must not add a second reporter: the single crash is expected to be
            // posted once and logged once.
            init();
            crashOnThread();

            assertEquals(1, collector.crashes.size());
            assertEquals(1, launchLog().size());
            // Only the port, the request size and the elapsed time vary, so those fields are
            // matched with \d+.
            assertTrue(launchLog().get(0).matches("\\|MLSDK-APM-NETWORK-FAILURE,owner=MonitorCrash,operation=post,"
                    + "url=http://127\\.0\\.0\\.1:\\d+/monitor/crash,requestBytes=\\d+,statusCode=500,costMs=\\d+,reason=non-200 response"));
        }
    }

    @Test
    public void a207BodyIsFlattenedAndCutAt512() throws Exception {
        try (Collector collector = new Collector()) {
            collector.status = 207;
            // The body holds a | and a newline, which must not reach the one-line record. | is
            // dropped and the newline becomes -, so "a|b\nc…" turns into "ab-c…", and the detail
            // keeps the first 512 characters.
            collector.answer = "a|b\nc" + "x".repeat(2000);
            init();
            // This activity sends the launch event directly, so AppLog's client makes the post.
            Robolectric.buildActivity(LaunchTest.MobaGameUnityActivity.class).setup();

            assertEquals(1, launchLog().size());
            assertTrue(launchLog().get(0).contains(",owner=AppLog,operation=post,"));
            assertTrue(launchLog().get(0).contains(",statusCode=207,"));
            assertTrue(launchLog().get(0).endsWith(",reason=network response 207, detail=" + ("ab-c" + "x".repeat(2000)).substring(0, 512)));
        }
    }

    @Test
    public void anExceptionIsReportedAndReachesTheCaller() {
        init();
        // AppLog.j is read after init. A post through it is expected both to log the failure and
        // to rethrow the failure to the caller.
        INetworkClient client = AppLog.j;
        // No Collector runs in this test and nothing listens on port 7555, so the connection is
        // refused. The three-byte body is reported as requestBytes=3, and statusCode=0 because no
        // answer arrived.
        assertThrows(ConnectException.class, () -> client.post("http://127.0.0.1:7555/applog/launch", new byte[3]));

        assertEquals(1, launchLog().size());
        assertTrue(launchLog().get(0).contains("owner=AppLog,operation=post,url=http://127.0.0.1:7555/applog/launch,"
                + "requestBytes=3,statusCode=0,costMs="));
        assertTrue(launchLog().get(0).endsWith(",reason=java.net.ConnectException: Connection refused"));
    }
}
