/*
 * Helpers shared by the tests and the example app. They read files relative to the working
 * directory, build settings aimed at a chosen port, and make Notifications proxies that start from
 * fresh configuration. They install the Play services package the module checks for. They also run
 * what the module leaves for the host, the started registration service and queued background
 * tasks, until those finish.
 */
package oracle.cloud.mobile.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The app's side of the tests: its settings, its Notifications, and the host's running of services. */
final class AppFixture {

    private AppFixture() {
    }

    /**
     * Paths are relative to the process working directory, the project root under mvn.
     */
    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /** The example app's settings, pointed at a backend on this port. */
    static JSONObject settings(int port) throws Exception {
        return new JSONObject(read("example/mobilebackend.json").replace(":7777", ":" + port));
    }

    static Notifications notifications(JSONObject settings) throws Exception {
        // Clears the static mConfig so the new proxy's configuration reflects these settings, not
        // those of an earlier test in the same JVM.
        Notifications.mConfig = null;
        return new MobileBackend(new BaseConfig(settings.toString())).getServiceProxy(Notifications.class);
    }

    static void installPlayServices(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** Runs the next service that the app started, as Android would; true once registration_complete arrives. */
    static boolean runRegistration(Application app) throws InterruptedException {
        AtomicBoolean complete = new AtomicBoolean();
        // Registered before the service runs, so a completion broadcast sent early is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete.set(true);
            }
        }, new IntentFilter("registration_complete"), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(McsRegistrationIntentService.class, intent).create().startCommand(0, 1);
        // Polls up to 400 times, sleeping 50 ms and idling the main looper each time, so a
        // broadcast posted from a background thread is delivered; about 20 seconds in all.
        for (int i = 0; i < 400 && !complete.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return complete.get();
    }

    /** Waits for the app's background task, such as deregistration, then runs its onPostExecute. */
    static boolean finishBackgroundTask() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the countDown runs only after
        // every task queued before it; the idle then runs the onPostExecute they posted, and a
        // 10-second timeout returns false.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        boolean finished = done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return finished;
    }
}
