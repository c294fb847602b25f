/*
 * Starts a JDK HttpServer on a free loopback port and points the system property apm.collector.url
 * at it, which the SDK uses as its base URL. close stops the server and clears the property, so
 * tests use the Collector in try-with-resources. Each request body is parsed as JSON and filed by
 * path: paths ending in /launch go to launches and all others to crashes. The static helpers wait
 * for a file, crash a thread and read the launch log.
 */
package com.welteren.crashlytics;

import com.privotix.unityplugin.report.unity2017_launch_log;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A collector on loopback that keeps what the crash SDK posts and answers with the given status. */
public final class Collector implements AutoCloseable {
    /**
     * Copy-on-write lists, because the server's handler thread adds to them while the test thread
     * reads them.
     */
    public final List<JSONObject> launches = new CopyOnWriteArrayList<>();
    public final List<JSONObject> crashes = new CopyOnWriteArrayList<>();
    /**
     * status and answer are volatile, so values the test sets after construction are seen by the
     * handler thread. Tests set them before anything is posted.
     */
    public volatile int status = 200;
    public volatile String answer = "{}";
    private final HttpServer mServer;

    public Collector() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            JSONObject body;
            try {
                // A body that is not JSON makes the handler throw here, so nothing is recorded and
                // no status is sent back.
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            (exchange.getRequestURI().getPath().endsWith("/launch") ? launches : crashes).add(body);
            // The body's exact byte length goes in the headers before the body is written; for
            // example, the default "{}" is sent with length 2.
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        mServer.start();
        System.setProperty("apm.collector.url", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        mServer.stop(0);
        System.clearProperty("apm.collector.url");
    }

    /** Waits up to five seconds for a file that a writer thread makes, and reads it. */
    public static String await(File file) throws Exception {
        // Waits at most 100 × 50 ms = 5 s. A file that does not exist also has length 0, and if it
        // is still missing, readAllBytes throws.
        for (int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(50);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Lets a thread of its own die of an uncaught exception. */
    public static void crashOnThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash");
        }, "crashing");
        thread.start();
        // join returns after the default uncaught-exception handler has run on the dying thread.
        thread.join();
    }

    /** The records of the host's launch log. */
    public static List<String> launchLog() {
        List<String> records = new ArrayList<>();
        // Keeps only messages logged under the launch log's tag; Robolectric resets ShadowLog
        // between tests.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(unity2017_launch_log.TAG)) records.add(item.msg);
        return records;
    }
}
