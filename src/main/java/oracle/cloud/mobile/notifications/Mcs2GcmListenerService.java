/*
 * Receives GCM push messages and shows each one as a system notification. onMessageReceived reads
 * the "alert" string from the message bundle, logs the sender and the text, and hands the text to
 * sendNotification. sendNotification builds an auto-cancelling notification with the app's icon
 * and default sound on channel "mcs_sdk_01", then posts it. Every post uses id 1, so a new message
 * replaces one still on screen.
 */
package oracle.cloud.mobile.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class Mcs2GcmListenerService extends GcmListenerService {

    private static final String TAG = "Mcs2GcmListenerService";
    private static final String NOTIFICATION_CHANNEL_ID = "mcs_sdk_01";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // getString returns null when the bundle has no "alert" key, and that null is passed on as
        // the notification text.
        String message = data.getString("alert");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // The topic branch is empty, so topic messages and direct messages both reach
        // sendNotification.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } 
        sendNotification(message, this);
    }
    
    private void sendNotification(String notify, Context ctx) {
        try {
            Log.d(TAG, "sendNotification");
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle("MCS Notification")
                            .setContentText(notify)
                            .setSmallIcon(ctx.getApplicationInfo().icon);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 (O) a notification shows only on an existing channel: the receiver's.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                mNotificationManager.createNotificationChannel(new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, "mcs_sdk_gcm", NotificationManager.IMPORTANCE_HIGH));
            }
            mNotificationManager.notify(1, mBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
