package oracle.cloud.mobile.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app's backend settings, a flat JSON document, into a map of every key it holds.
 */
public class ConfigParser {

    private final Map<String, String> properties = new HashMap<String, String>();

    public ConfigParser(String json) throws JSONException {
        JSONObject settings = new JSONObject(json);
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every top-level key is kept, so settings the SDK does not name stay readable through
            // getProperties.
            properties.put(key, settings.getString(key));
        }
    }

    /**
     * @return the value stored under key, or null when the settings lack it
     */
    public String getString(String key) {
        return properties.get(key);
    }

    /**
     * Returns the live map, not a copy: changes made through it are seen by getString.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
