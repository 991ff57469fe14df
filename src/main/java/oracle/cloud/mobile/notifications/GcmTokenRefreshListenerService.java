package oracle.cloud.mobile.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Class used to fetch a new GCM token when it is returned.
 */
public class GcmTokenRefreshListenerService extends InstanceIDListenerService {

    public GcmTokenRefreshListenerService() {
    }

    /**
     * Called if InstanceID token is updated. Launch McsRegistrationIntentService
     * to refresh the token on MCS
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, McsRegistrationIntentService.class);
        // The refresh starts the registration service with no extras, so it uses the stored sender
        // ID and null credentials, which fall back to anonymous or client credentials.
        startService(intent);
    }
}
