/*
 * Runs the crash plug-in end to end in Robolectric, in the order a game would. The plug-in is
 * configured from the activity and initialised for the game process. The activity is then started,
 * and the main looper is idled until the mlsdk_proc_start flag in the cache is gone, which
 * LaunchTest ties to the launch event. After that it adds tags, prints the name, state and device
 * id, lets a thread die and prints the crash record written under the cache. Last, it inserts a
 * sidekick row through the content resolver and prints what the reader returns for it.
 */
package com.welteren.crashlytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.privotix.sdk.google.SidekickExperimentInfoReader;
import com.privotix.unityplugin.ICrashSDK;
import com.welteren.crashlytics.APM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Does the Unity game's part, and no more: loads the crash plug-in as an ICrashSDK, starts the
 * game's first activity, crashes a thread and reads the sidekick experiment info. Run it with
 * mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /** The game's first activity; APM sends the launch event once it has started. */
    public static class MobaGameMainActivityWithExtractor extends Activity {
    }

    @Test
    public void run() throws Exception {
        // Sends Log output to standard output, so the SDK's log lines appear beside the printed
        // results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The activity is only created here because initConfig needs its instance. It is started
        // below, after init, so the plug-in is already set up when the start that the launch event
        // depends on happens.
        ActivityController<MobaGameMainActivityWithExtractor> game =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).create();

        ICrashSDK crash = new APM();
        // Per APMTest, apm_appId and userId become the aid and user_id of crash reports, and
        // reportNativeCrash 1 is stored as true.
        crash.initConfig(game.get(), "{\"apm_appId\":\"100001\",\"apm_token\":\"sample-token\","
                + "\"userId\":\"player-42\",\"reportNativeCrash\":1,\"debug\":1}");
        // true marks the game process, which per APMTest leaves the mlsdk_proc_start flag in the
        // cache; "105" is read as version code 105.
        crash.init(app, "pld-1", true, "googleplay", "105");

        game.start();
        File startFlag = new File(app.getCacheDir(), "mlsdk_proc_start");
        // The flag stays until the launch event has been handled. Idling the main looper in 100 ms
        // steps runs the tasks the plug-in posted there.
        while (startFlag.exists()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        crash.addTags("{\"map\":\"arena\",\"level\":\"3\"}");
        System.out.println("getName: " + crash.getName());
        System.out.println("isEnable: " + crash.isEnable());
        System.out.println("getDeviceId: " + crash.getDeviceId());

        // The exception goes uncaught, so the default uncaught-exception handler records it on the
        // dying thread. join waits for that before the file is looked at.
        Thread gameThread = new Thread(() -> {
            throw new IllegalStateException("example crash");
        }, "game-thread");
        gameThread.start();
        gameThread.join();
        File crashFile = new File(app.getCacheDir(), "MLSDK/MLSDK-UncaughtException.temp");
        // The record is written by another thread, so this waits up to 50 × 100 ms = 5 s for the
        // file to have content. A file that never appears has length 0, and readAllBytes below
        // then throws.
        for (int i = 0; i < 50 && crashFile.length() == 0; i++) Thread.sleep(100);
        System.out.println("crash file " + crashFile + ":\n" + new String(Files.readAllBytes(crashFile.toPath())));

        ContentValues flags = new ContentValues();
        flags.put("in_treatment", 1);
        flags.put("in_control", 0);
        flags.put("sidekick_rendered", 1);
        // The insert uses the same authority and path as SidekickExperimentInfoReaderTest: the
        // package name plus .gpdeku.contentprovider0, then /sidekickexperimentdata.
        app.getContentResolver().insert(Uri.parse("content://" + app.getPackageName()
                + ".gpdeku.contentprovider0/sidekickexperimentdata"), flags);
        // For the row 1, 0, 1 inserted above, the reader test expects "1|0|1".
        System.out.println("sidekick experiment info: " + SidekickExperimentInfoReader.ReadContentProvider(app, true));
    }
}
