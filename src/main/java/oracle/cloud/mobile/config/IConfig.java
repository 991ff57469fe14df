package oracle.cloud.mobile.config;

/**
 * The settings that a service proxy reads from the app's mobile backend configuration.
 */
public interface IConfig {

    BaseConfig getBaseConfig();

    String getBaseUrl();

    String getClientId();

    String getClientSecret();

    String getOAuthEndPoint();

    String getAuthType();

    String getAnonToken();

    String getMobileBackendID();

    /**
     * May be null when the settings lack the key, as NotificationsConfig gives for identityDomain.
     */
    String getIdentityDomain();
}
