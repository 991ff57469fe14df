package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. A null message is logged as "null".
 */
public final class Logger {

    /** HTTP traffic is logged when this tag is loggable at VERBOSE: adb shell setprop log.tag.McsHttp VERBOSE */
    public static final String HTTP_TAG = "McsHttp";

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into "null", which Log accepts.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Tests switch this on with ShadowLog.setLoggable.
     */
    public static boolean isHTTTPLogEnabled() {
        return Log.isLoggable(HTTP_TAG, Log.VERBOSE);
    }
}
