/*
 * Turns each received broadcast into a notification whose text is the intent's "alert" extra. It
 * returns early when the app has no icon resource. Up to API 25 it uses a builder without a
 * channel; from API 26 it first creates channel "mcs_sdk_01", the same id Mcs2GcmListenerService
 * uses. Each notification gets its id from the "notificationNumber" counter in default shared
 * preferences, which is then incremented and saved, so successive alerts stack instead of
 * replacing each other.
 */
package oracle.cloud.mobile.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import oracle.cloud.mobile.logger.Logger;

public class McsNotificationsReceiver extends BroadcastReceiver {

    private static String TAG = McsNotificationsReceiver.class.getSimpleName();

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(TAG, "onReceive");
        Bundle bundle = intent.getExtras();
        String notify = bundle.getString("alert");
        int appIcon = context.getApplicationContext().getApplicationInfo().icon;
        // An icon id of 0 means no icon resource, and a notification cannot be posted without a
        // small icon, so the receiver returns without posting.
        if(appIcon == 0) {
            Log.e(TAG, "Can`t find icon resource");
            return;
        }
        NotificationCompat.Builder mBuilder = null;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // N_MR1 is API 25, the last level where notifications need no channel.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
            mBuilder =
                    new NotificationCompat.Builder(context)
                            .setContentTitle("MCS Notification")
                            .setContentText(notify)
                            .setSmallIcon(context.getApplicationInfo().icon);
        } else {
            String NOTIFICATION_CHANNEL_ID = "mcs_sdk_01";
            CharSequence name = "mcs_sdk_gcm";
            String description = "MCS SDK GCM Notification Channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            // This runs on every broadcast. Creating a channel whose id already exists does not
            // reset the importance or lights the user may have changed.
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder =
                    new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
                            .setContentTitle("MCS Notification")
                            .setContentText(notify)
                            .setSmallIcon(context.getApplicationInfo().icon);
        }
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The counter defaults to 0, so the first alert gets id 0, the next id 1, and so on.
        int notificationNumber = prefs.getInt("notificationNumber", 0);
        mNotificationManager.notify(notificationNumber, mBuilder.build());

        //update and save the number of notifications by 1
        SharedPreferences.Editor editor = prefs.edit();
        notificationNumber++;

        editor.putInt("notificationNumber", notificationNumber);
        // commit writes synchronously, so the next broadcast reads the incremented number rather
        // than reusing the same id.
        editor.commit();
    }
}
