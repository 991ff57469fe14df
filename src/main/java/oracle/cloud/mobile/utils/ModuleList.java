package oracle.cloud.mobile.utils;

/**
 * Names the SDK module that sends a request to the mobile backend, in a request header.
 */
public final class ModuleList {

    private static final String KEY = "Mobile-Client-Sdk-Module";

    private ModuleList() {
    }

    public static String getKey() {
        return KEY;
    }

    public static String getTrackHeaderValue(String module) {
        // For example, "Notifications" gives "Android/Notifications".
        return "Android/" + module;
    }
}
