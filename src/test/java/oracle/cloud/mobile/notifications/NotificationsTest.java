/*
 * Checks Notifications with no backend running. The tests cover the rejection of bad input and of
 * a device without Play services, and the extras of the service intent that initialize starts.
 * They also check how deregistration treats the stored sender_id and registration_id, and the
 * values the service configuration reads from the settings. setUp gives each test a new proxy
 * built from settings for port 7777.
 */
package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private Notifications notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = AppFixture.notifications(AppFixture.settings(7777));
    }

    @Test
    public void badInputStartsNoRegistration() {
        AppFixture.installPlayServices(app);
        // Rejected cases: a sender id containing a letter, and a user with an empty password.
        assertFalse(notifications.initialize(app, "12a"));
        assertFalse(notifications.initializeWithUser(app, "123", "joe", ""));
        // No service intent was queued, so neither call reached the registration step.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deviceWithoutPlayServicesStartsNoRegistration() {
        // Play services is not installed in this test, so initialize fails before starting a
        // service.
        assertFalse(notifications.initialize(app, "123"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void initializeStartsRegistrationService() {
        AppFixture.installPlayServices(app);
        assertTrue(notifications.initialize(app, "123"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(McsRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("123", started.getStringExtra("sender_id"));
        // Anonymous initialize still sends the "user name" and password extras, as empty strings.
        assertEquals("", started.getStringExtra("user name"));
        assertEquals("", started.getStringExtra("password"));
    }

    @Test
    public void deregisterClearsRegistrationIdOnlyWithSenderId() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are in place before deregisterDevice reads
        // them.
        prefs.edit().putString("sender_id", "123").putString("registration_id", "tok").commit();
        assertTrue(notifications.deregisterDevice(app));
        assertTrue(AppFixture.finishBackgroundTask());
        // With a sender_id stored, deregistration removes registration_id and leaves sender_id
        // alone.
        assertFalse(prefs.contains("registration_id"));
        assertEquals("123", prefs.getString("sender_id", null));

        prefs.edit().remove("sender_id").putString("registration_id", "tok").commit();
        // Same call without a stored sender_id: the token "tok" survives.
        assertTrue(notifications.deregisterDevice(app));
        assertTrue(AppFixture.finishBackgroundTask());
        assertEquals("tok", prefs.getString("registration_id", null));
    }

    @Test
    public void configAnswersTheAppSettings() throws Exception {
        JSONObject settings = AppFixture.settings(7777);
        // The cast reaches getLoginURL and getLogoutURL, which IConfig lacks; the protected
        // initConcreteConfig is callable here because the test shares the package.
        NotificationsConfig config = (NotificationsConfig) AppFixture.notifications(settings).initConcreteConfig();
        assertEquals("http://127.0.0.1:7777", config.getBaseUrl());
        assertEquals("Basic", config.getAuthType());
        assertEquals("RVhBTVBMRV9BTk9OOmV4YW1wbGUta2V5", config.getAnonToken());
        assertEquals("b1c2d3e4-example-backend", config.getMobileBackendID());
        assertEquals("example-client", config.getClientId());
        assertEquals("example-secret", config.getClientSecret());
        assertEquals("http://127.0.0.1:7777/oauth2/v1/token", config.getOAuthEndPoint());
        assertEquals("http://127.0.0.1:7777/mobile/platform/users/login", config.getLoginURL());
        assertEquals("http://127.0.0.1:7777/mobile/platform/users/logout", config.getLogoutURL());
        // Null while the settings lack identityDomain, because ConfigParser returns null for a
        // missing key.
        assertNull(config.getIdentityDomain());

        settings.put("identityDomain", "example-domain");
        // Picks up the added key only because AppFixture.notifications resets mConfig before
        // building the proxy.
        config = (NotificationsConfig) AppFixture.notifications(settings).initConcreteConfig();
        assertEquals("example-domain", config.getIdentityDomain());
    }
}
