/*
 * Checks how incoming pushes are shown, reading what was posted through Robolectric's
 * ShadowNotificationManager. A push through Mcs2GcmListenerService posts id 1 titled "MCS
 * Notification" on a created channel, and a second push replaces it. Broadcasts to the app's own
 * package stack under new ids on channel mcs_sdk_01. A broadcast posts nothing while the app's
 * icon is 0.
 */
package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushDisplayTest {

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Application app;
    private ShadowNotificationManager posted;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        posted = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void listenerServiceReplacesItsNotification() {
        push("hello");
        Notification shown = posted.getNotification(1);
        assertEquals("MCS Notification", text(shown, Notification.EXTRA_TITLE));
        assertEquals("hello", text(shown, Notification.EXTRA_TEXT));
        // The channel must exist, since Android 8 and later do not show a notification posted to
        // an unknown channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));

        push("again");
        // Still one notification: the second push reused id 1 and replaced the first.
        assertEquals(1, posted.size());
        assertEquals("again", text(posted.getNotification(1), Notification.EXTRA_TEXT));
    }

    @Test
    public void receiverStacksNotificationsOnItsChannel() {
        broadcast("one");
        broadcast("two");
        assertEquals(2, posted.size());
        // The two broadcasts were posted under ids 0 and 1, one after the other.
        assertEquals("one", text(posted.getNotification(0), Notification.EXTRA_TEXT));
        assertEquals("two", text(posted.getNotification(1), Notification.EXTRA_TEXT));
        assertEquals("mcs_sdk_01", posted.getNotification(1).getChannelId());
    }

    @Test
    public void receiverDropsMessageWhenAppHasNoIcon() {
        // An icon of 0 leaves no small icon to show, and the receiver then posts nothing.
        app.getApplicationInfo().icon = 0;
        broadcast("one");
        assertEquals(0, posted.size());
    }

    private void push(String alert) {
        Intent intent = new Intent(RECEIVE).putExtra("from", "/topics/global").putExtra("alert", alert);
        Robolectric.buildService(Mcs2GcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private void broadcast(String alert) {
        // setPackage keeps the broadcast to the app's own receivers; the idle runs them before the
        // test reads what was posted.
        app.sendBroadcast(new Intent(RECEIVE).setPackage(app.getPackageName()).putExtra("alert", alert));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so a failed check reports a value
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }
}
