package oracle.cloud.mobile.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.lang.ref.WeakReference;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Notifications</b> is used to send and receive push notifications with client devices<br>
 * via the Google/Apple push notification service and Mobile Cloud Service.<br><br>
 * <b>Do this before using</b><br>
 * Configure the push notifications feature within your <b>MobileBackend</b><br><br>
 * 
 * <table align='left' ><tr><td align='left' colspan='2'><b>Initialization parameters</b></td></tr>
 * <tr><td> senderId    </td><td> Sender ID provided by Google Developer Console </td></tr>
 * </table><br><br><br>
 *
 *      To have a topic notification broadcast message.
 *      1. Edit/update the TOPIC contants in the Notification SDK. <br>
 *      2. Update the 'notificationManager' section for the topics in the<br>
 *      mobilebackend.json config in the Notification backend connector.
 *<table align='left' ><tr><td align='left'><b>To handle a notification, update the onMessageReceived() in Mcs2GcmListenerService</b><br>
 * Also Remember to add any topic you wan registration for,<br>
 * as well as handle the use case to display a notification.<br>
 *</td></tr>
 *</table>
 */
public class Notifications extends ServiceProxy {

    private static final String TAG = Notifications.class.getSimpleName();
    /**
     * Shared static config read by McsRegistrationIntentService. It must be set before that
     * service runs.
     */
    static NotificationsConfig mConfig = null;
    private WeakReference<Context> mContext;

    /**
     * Initializes the Android client for notifications and automatically registers the device
     * with Mobile Cloud Service.
     *
     * @param ctx Application context
     * @param senderId Sender ID used to register with the push notification service provider.
     *
     * @return Whether or not the registration was started
     */
    public boolean initialize(Context ctx, String senderId) {

        // basic validation
        if (ctx == null || TextUtils.isEmpty(senderId) || !TextUtils.isDigitsOnly(senderId)) {
            Logger.error(TAG, "Context or SenderID is not valid");
            return false;
        }

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (!checkPlayServices(ctx)) {
            Logger.error(TAG, "GCM is not available (Google API) for this device");
            return false;
        }

        // This can also be called externally if we need the info
        if (mConfig == null) {
            mConfig = (NotificationsConfig) initConcreteConfig();
        }

        // Start the registration service passing service data
        Intent intent = new Intent(ctx, McsRegistrationIntentService.class);
        intent.putExtra(NotificationsConfig.PROPERTY_SENDER_ID, senderId);
        // Empty credentials make the registration service choose anonymous Basic auth or the
        // client_credentials grant.
        intent.putExtra(NotificationsConfig.UNAME,"");
        intent.putExtra(NotificationsConfig.PASS,"");
        ctx.startService(intent);
        return true;
    }

    /**
     * Deregister this device from Google Cloud Messaging.
     *
     * @param ctx Current Android context (Activity)
     *
     * @return Whether or not the deregistration task was started
     */
    public boolean deregisterDevice(Context ctx) {

        try {
            if(null == ctx) {
                Logger.error(TAG, "deregisterDevice(Context), Context is NULL");
                return false;
            }

            // A weak reference so the background task does not keep an Activity alive. If the
            // Activity is collected, mContext.get() returns null and the task fails.
            mContext = new WeakReference<Context>(ctx);
            // No need to compare the oldDeviceToken with MCS
            // just delete it
            new DeregisterFromMCS().execute();
            return true;
        } catch(Exception ex){
            Logger.error(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * Initializes the Android client for notifications with the specified remote Mobile Cloud
     * Service. Provides the specified credentials while registering the device with MCS.<br>
     * Used instead of the regular initialize() call when a backend does not permit anonymous
     * access.
     *
     * @param ctx Application context
     * @param senderId Sender ID used to register with the push notification service provider.
     * @param user Username
     * @param password Password
     *
     * @return Whether or not the registration was started
     */
    public boolean initializeWithUser(Context ctx, String senderId, String user, String password) {

        // basic validation
        if (ctx == null || TextUtils.isEmpty(senderId) || !TextUtils.isDigitsOnly(senderId)) {
            Logger.error(TAG, "Context or SenderID is not valid");
            return false;
        }

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (!checkPlayServices(ctx)) {
            Logger.error(TAG, "GCM is not available (Google API) for this device");
            return false;
        }

        // Both user name and password are required
        if ((TextUtils.isEmpty(user)) || (TextUtils.isEmpty(password))) {
            Logger.error(TAG, "Missing user name or password");
            return false;
        }
        if (mConfig == null) {
            mConfig = (NotificationsConfig) initConcreteConfig();
        }

        // This can also be called externally if we need the info
        mConfig = (NotificationsConfig) initConcreteConfig();

        // Start the registration service passing service data
        Intent intent = new Intent(ctx, McsRegistrationIntentService.class);
        intent.putExtra(NotificationsConfig.PROPERTY_SENDER_ID, senderId);
        intent.putExtra(NotificationsConfig.UNAME,user);
        intent.putExtra(NotificationsConfig.PASS,password);
        ctx.startService(intent);
        return true;
    }

    // Helper to get the APP version
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Throws if the package is not found, which cannot happen for the calling app's own
            // package.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGCMPreferences(Context context) {
        // The default preferences, where the registration service stores registration_id.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices(Context ctx) {
        int resultCode = 0;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        resultCode = apiAvailability.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "This device does not have Google Play Services APK");
            return false;
        }
        return true;
    }

    private void removeRegistrationId() {
        // only remove the regId not the GCM senderId
        final SharedPreferences prefs = getGCMPreferences(mContext.get());
        // Used only for the log line below.
        int appVersion = getAppVersion(mContext.get());
        Logger.info(TAG, "Removing regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(NotificationsConfig.PROPERTY_REG_ID);
        editor.remove(NotificationsConfig.PROPERTY_APP_VERSION);
        editor.apply();
    }


    /**
     * Task used to deregister this device from GCM.
     * 1. Get Instance of GCM, and then Instance ID, 
	 * 2. Get the registration ID by passing in the Sender ID and GoogleCloudMessaging.INSTANCE_ID_SCOPE as values
     */
    private class DeregisterFromMCS extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

			// Get Instance of GCM, and then Instance ID, 
			// Get the registration ID by passing in the Sender ID and GoogleCloudMessaging.INSTANCE_ID_SCOPE as values
			String token="";
			try {
				GcmPubSub.getInstance(mContext.get());
				InstanceID instanceID = InstanceID.getInstance(mContext.get());
				String senderId = PreferenceManager.getDefaultSharedPreferences(mContext.get())
                        .getString(NotificationsConfig.PROPERTY_SENDER_ID, "");
				// An empty sender ID is only logged. getToken then fails and the catch returns "".
				if(TextUtils.isEmpty(senderId)) {
					Logger.error(TAG, "Can`t get a sender ID to unregister");
				}

				token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

				if(TextUtils.isEmpty(token)) {
					Logger.error(TAG, "Can`t get a token to unregister");
				}
				// de-register with GCM
				instanceID.deleteInstanceID();
			} catch(Exception ex){
				Logger.debug(TAG, ex.getMessage());
				// An empty result tells onPostExecute that deregistration failed, so local state
				// is kept.
				return "";
			}
			return token;
        }

        @Override
        protected void onPostExecute(String msg) {
            // A non-empty token means GCM deregistration succeeded, so the stored registration ID
            // is cleared.
            if(TextUtils.isEmpty(msg)){
                Logger.info(TAG, "Registration message is null");
            } else {
                removeRegistrationId();
                Logger.info(TAG, "unregistered" + msg);
            }
        }
    }

    /**
     * Creates the configuration for this service.
     * @return Configuration of this service
     */
    @Override
    protected IConfig initConcreteConfig() {
        return new NotificationsConfig(getMobileBackend().getConfig());
    }

    private boolean isBasicAuth() {
        return (mConfig.getAuthType().equalsIgnoreCase("Basic"));
    }


    private static boolean isJSONCompatible(String string) {
        try {
            new JSONObject(string);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }
}
