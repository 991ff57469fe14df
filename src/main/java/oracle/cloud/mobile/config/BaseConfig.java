package oracle.cloud.mobile.config;

import org.json.JSONException;

/**
 * The app's mobile backend settings: its base URL, its auth type ("Basic" or "OAuth") and every
 * other key, through the parser.
 */
public class BaseConfig {

    public static final String BASE_URL = "baseUrl";
    public static final String AUTH_TYPE = "authType";

    private final ConfigParser parser;

    /**
     * @param json the app's backend settings, a JSON document
     */
    public BaseConfig(String json) throws JSONException {
        // Throws JSONException when json is not a JSON object.
        parser = new ConfigParser(json);
    }

    /**
     * Null when the settings lack baseUrl, as with any missing key.
     */
    public String getUrl() {
        return parser.getString(BASE_URL);
    }

    public String getAuthType() {
        return parser.getString(AUTH_TYPE);
    }

    public ConfigParser getParser() {
        return parser;
    }
}
