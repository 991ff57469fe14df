/*
 * Stand-in for the support library's LocalBroadcastManager: hands each broadcast on to the host,
 * kept to the app's own package.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class LocalBroadcastManager {
    private final Context context;

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void sendBroadcast(Intent intent) {
        // Sends a system broadcast to the app, unlike the library's in-process delivery to its own
        // receivers.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
