/*
 * Adapts a BaseConfig to the IConfig interface for the notifications module. Each getter reads
 * either a BaseConfig field or a key from its parser. The login and logout URLs are built by
 * appending fixed platform paths to the base URL. The wrapped BaseConfig is the only state, and it
 * must be set because every getter dereferences it.
 */
package oracle.cloud.mobile.notifications;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

public class NotificationsConfig implements IConfig {

    public static final String SENT_TOKEN_TO_SERVER = "sent_toke_to_server";
    public static final String REGISTRATION_COMPLETE = "registration_complete";
    public static final String UNAME = "user name";
    public static final String PASS = "password";

    /**
     * Assigned once by the constructor and never replaced; if it is null, every getter throws
     * NullPointerException.
     */
    private BaseConfig baseConfig;

    final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    final static String EXTRA_MESSAGE = "message";
    final static String PROPERTY_REG_ID = "registration_id";
    public final static String PROPERTY_SENDER_ID = "sender_id";
    final static String PROPERTY_APP_VERSION = "appVersion";
    final static String REGISTER_DEVICE_URL = "/mobile/platform/devices/register";
    final static String DEREGISTER_DEVICE_URL = "/mobile/platform/devices/deregister";

    public static final String OAUTH_IDENTITY_DOMAIN = "identityDomain";
    public static final String AUTH_LOGIN_URL = "/mobile/platform/users/login";
    public static final String AUTH_LOGOUT_URL = "/mobile/platform/users/logout";
    public static final String AUTH_BACKEND_ID = "mobileBackendID";
    public static final String AUTH_ANONYMOUS_TOKEN = "anonymousKey";

    public NotificationsConfig(BaseConfig baseConfig) {
        this.baseConfig = baseConfig;
    }

    @Override
    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    @Override
    public String getBaseUrl() {
        return baseConfig.getUrl();
    }

    @Override
    public String getClientId() {
        // Reads the oAuthClientId key from the parser; the secret, token endpoint, anonymous key
        // and backend ID getters follow the same lookup pattern.
        return baseConfig.getParser().getString("oAuthClientId");
    }

    @Override
    public String getClientSecret() {
        return baseConfig.getParser().getString("oAuthClientSecret");

    }

    @Override
    public String getOAuthEndPoint() {

        return baseConfig.getParser().getString("oAuthTokenEndPoint");
    }

    @Override
    public String getAuthType() {

        // Taken from BaseConfig directly rather than through its parser.
        return baseConfig.getAuthType();
    }

    @Override
    public String getAnonToken() {
        return baseConfig.getParser().getString(AUTH_ANONYMOUS_TOKEN);
    }

    @Override
    public String getMobileBackendID() {
        return baseConfig.getParser().getString(AUTH_BACKEND_ID);
    }

    @Override
    public String getIdentityDomain() {
        String identityDomain = null;
        // Checks the raw property map first, so an absent identity domain returns null without
        // calling getString.
        if (baseConfig.getParser().getProperties().get(OAUTH_IDENTITY_DOMAIN) != null) {
            identityDomain = baseConfig.getParser().getString(OAUTH_IDENTITY_DOMAIN);
        }
        return identityDomain;
    }

    public String getLogoutURL() {
        // Joins by plain concatenation, so a base URL of host:8080 becomes
        // host:8080/mobile/platform/users/logout; a null base URL gives the text null followed by
        // the path.
        return this.getBaseUrl() + AUTH_LOGOUT_URL;
    }

    public String getLoginURL() {
        // Uses the same concatenation as the logout URL, with the login path.
        return this.getBaseUrl() + AUTH_LOGIN_URL;
    }
}
