/*
 * Runs real registrations against a BackendServer that each test starts on a free port and stops
 * afterwards. Each test links the token in the default preferences to the registration the backend
 * stored for it, which records the user it was authorized as. The tests cover anonymous Basic,
 * OAuth with a user followed by a token refresh, and credentials the backend refuses. In every
 * case registration_complete must still arrive, and sent_toke_to_server must reflect whether the
 * backend accepted the registration.
 */
package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import backendstub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Application app;
    private BackendServer backend;
    private JSONObject settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppFixture.installPlayServices(app);
        // Port 0 lets the system choose a free port; the settings are then rewritten to point at
        // it.
        backend = BackendServer.start(0, new JSONObject(AppFixture.read("stubs/backend.json")));
        settings = AppFixture.settings(backend.getPort());
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void anonymousBasicRegistration() throws Exception {
        assertTrue(AppFixture.notifications(settings).initialize(app, "123"));
        assertTrue(AppFixture.runRegistration(app));

        String token = prefs.getString("registration_id", null);
        // A Basic header carrying the backend's anonymousKey is stored as user "anonymous".
        assertEquals("anonymous", registrationOf(token).getString("user"));
        assertEquals(app.getPackageName(), registrationOf(token).getJSONObject("mobileClient").getString("id"));
        // The token is also recorded in the GcmPubSub preferences under the /topics/global topic.
        assertEquals(token, app.getSharedPreferences("GcmPubSub", Context.MODE_PRIVATE).getString("/topics/global", null));
        assertEquals("123", prefs.getString("sender_id", null));
        assertTrue(prefs.getBoolean("sent_toke_to_server", false));
    }

    @Test
    public void oauthRegistrationWithUserThenTokenRefresh() throws Exception {
        settings.put("authType", "OAuth");
        // Turns on HTTP logging, so the check below covers the logged traffic too.
        ShadowLog.setLoggable("McsHttp", Log.VERBOSE);
        assertTrue(AppFixture.notifications(settings).initializeWithUser(app, "123", "joe", "joe-password"));
        assertTrue(AppFixture.runRegistration(app));
        // No log line may contain the password.
        assertNull(ShadowLog.getLogs().stream().filter(log -> log.msg.contains("joe-password")).findAny().orElse(null));
        String token = prefs.getString("registration_id", null);
        assertEquals("joe", registrationOf(token).getString("user"));
        assertTrue(prefs.getBoolean("sent_toke_to_server", false));

        // Cleared first, so the true value checked after the refresh proves the token was sent
        // again.
        prefs.edit().putBoolean("sent_toke_to_server", false).commit();
        Robolectric.buildService(GcmTokenRefreshListenerService.class).create().startCommand(0, 1);
        assertTrue(AppFixture.runRegistration(app));
        // After the refresh, the same token is registered under the OAuth client, the subject the
        // backend gives to a client_credentials grant. The entry is keyed by client id and token,
        // so joe's entry is replaced.
        assertEquals("example-client", registrationOf(token).getString("user"));
        assertTrue(prefs.getBoolean("sent_toke_to_server", false));
    }

    @Test
    public void refusedRegistrationStillCompletes() throws Exception {
        // An anonymousKey that differs from the backend's, so the anonymous Basic registration
        // gets a 401.
        settings.put("anonymousKey", "d3Jvbmc6a2V5");
        assertTrue(AppFixture.notifications(settings).initialize(app, "123"));
        assertTrue(AppFixture.runRegistration(app));
        // The default is true, so false shows the module wrote false after the refusal.
        assertFalse(prefs.getBoolean("sent_toke_to_server", true));

        settings.put("authType", "OAuth");
        assertTrue(AppFixture.notifications(settings).initializeWithUser(app, "123", "eve", "guess"));
        // Set back to true, so the check below shows the refused OAuth attempt resets it; eve has
        // no matching password in the backend's users.
        prefs.edit().putBoolean("sent_toke_to_server", true).commit();
        assertTrue(AppFixture.runRegistration(app));
        assertFalse(prefs.getBoolean("sent_toke_to_server", true));
        // Neither refused attempt left a stored registration.
        assertTrue(backend.getRegistrations().isEmpty());
    }

    private JSONObject registrationOf(String token) throws Exception {
        for (JSONObject registration : backend.getRegistrations()) {
            if (registration.getString("notificationToken").equals(token)) {
                return registration;
            }
        }
        // Fails the test naming the token when the backend holds no registration for it.
        throw new AssertionError("no registration for " + token);
    }
}
