/*
 * Runs the notifications module end to end inside Robolectric and prints what happens at each
 * step, with no assertions. It starts BackendServer on the port of the app's baseUrl and builds a
 * Notifications proxy from the settings. It then starts registration, anonymously or for a user,
 * and reads back the token and flag that registration leaves in the default shared preferences.
 * Next it delivers one push through the listener service and once as a broadcast, lists the posted
 * notifications and deregisters. The server is stopped in finally even when a step throws.
 */
package oracle.cloud.mobile.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import backendstub.BackendServer;

import java.net.URL;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: an app that uses this module, on Robolectric as its Android host, against the backend
 * stand-in (started here on the port of the app's settings, example/mobilebackend.json).
 * Run by: mvn -q test -Dtest=ExampleApp [-Dsender=ID] [-Dauth=Basic|OAuth] [-Duser=joe -Dpassword=joe-password] [-Dmessage=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Action of both push intents: the one that starts the listener service and the broadcast sent
     * to the app's own package.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void run() throws Exception {
        JSONObject settings = new JSONObject(AppFixture.read("example/mobilebackend.json"));
        // The override must land before BaseConfig is built from these settings; without -Dauth
        // the file's authType is kept.
        settings.put("authType", System.getProperty("auth", settings.getString("authType")));
        BackendServer backend = BackendServer.start(new URL(settings.getString("baseUrl")).getPort(),
                new JSONObject(AppFixture.read("stubs/backend.json")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            Notifications notifications = new MobileBackend(new BaseConfig(settings.toString()))
                    .getServiceProxy(Notifications.class);
            // Without this package, initialize returns false and starts nothing, as
            // NotificationsTest shows.
            AppFixture.installPlayServices(app);

            String sender = System.getProperty("sender", "123456789");
            String user = System.getProperty("user");
            // Without -Duser the registration is anonymous; -Duser without -Dpassword passes an
            // empty password, which initializeWithUser rejects, so started is false.
            boolean started = user == null ? notifications.initialize(app, sender)
                    : notifications.initializeWithUser(app, sender, user, System.getProperty("password", ""));
            System.out.println(settings.getString("authType") + " registration started: " + started);
            if (started) {
                // Runs the queued registration service and waits up to about 20 seconds (400 polls
                // of 50 ms) for registration_complete.
                System.out.println("registration_complete received: " + AppFixture.runRegistration(app));
                System.out.println("token: " + prefs.getString("registration_id", null));
                System.out.println("sent_toke_to_server: " + prefs.getBoolean("sent_toke_to_server", false));
                // Each stored registration carries the user the backend authorized it as, such as
                // "anonymous" or the -Duser name.
                System.out.println("backend stored: " + backend.getRegistrations());
            }

            String message = System.getProperty("message", "Hello from the backend");
            Intent push = new Intent(RECEIVE).putExtra("from", "/topics/global").putExtra("alert", message);
            // The listener service posts under a fixed id, so a repeat push replaces its
            // notification rather than adding one.
            Robolectric.buildService(Mcs2GcmListenerService.class, push).create().startCommand(0, 1);
            app.sendBroadcast(new Intent(RECEIVE).setPackage(app.getPackageName()).putExtra("alert", message));
            // Delivers the broadcast queued on the main looper, so the receiver has posted before
            // the active notifications are listed.
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification shown = posted.getNotification();
                System.out.println("notification " + posted.getId() + " [" + shown.getChannelId() + "] "
                        + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }

            // Deregistration runs as an AsyncTask, so the stored id is read only after
            // finishBackgroundTask; it is cleared only when a sender_id is stored, as
            // NotificationsTest shows.
            System.out.println("deregistration started: " + notifications.deregisterDevice(app));
            AppFixture.finishBackgroundTask();
            System.out.println("stored registration_id: " + prefs.getString("registration_id", null));
        } finally {
            backend.stop();
        }
    }
}
