package oracle.cloud.mobile.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.utils.ModuleList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class McsRegistrationIntentService extends IntentService {
    private static final String TAG = "McsRegistrationIntentService";
	private static final String AUTH_HEADER = "Authorization";
	private static final String BACKEND_ID = "Oracle-Mobile-Backend-Id";
	private static final String ENCODING = "utf-8";

	// 'global' is the only topic.  If you have more than one topic, modify the code
	// to go through all topics.  Message broadcast must be sent to all topics
	// to reach this client.
	private static final String[] TOPICS = {"global"};

	public McsRegistrationIntentService() {
        super(TAG);
    }

	/**
	 * Do work in separate thread for registration
	 * @param intent values are senderID, username and password
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
		// Fetches a GCM token, registers it with MCS, subscribes to topics and records whether
		// this succeeded. The completion broadcast is always sent, even after a failure.
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// The sender ID is null when the token-refresh listener started this service: the one
			// saved by the last registration is used then.
			String senderId = intent.getStringExtra(NotificationsConfig.PROPERTY_SENDER_ID);
			if (senderId == null) {
				senderId = sharedPreferences.getString(NotificationsConfig.PROPERTY_SENDER_ID, null);
			}
			String token = instanceID.getToken(senderId,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Logger.info(TAG, "GCM Registration Token: " + token);

			// Save SenderID for UnRegistration and TokenFresh
			sharedPreferences.edit().putString(NotificationsConfig.PROPERTY_SENDER_ID, senderId).apply();
			sharedPreferences.edit().putString(NotificationsConfig.PROPERTY_REG_ID, token).apply();

			// The extras are empty strings from initialize() or real values from
			// initializeWithUser(). Either way an empty value chooses the anonymous or
			// client-credential path.
			sendRegistrationToServer(this, token, intent.getStringExtra(NotificationsConfig.UNAME),intent.getStringExtra(NotificationsConfig.PASS));

			// You should store a boolean that indicates whether the generated token has been
			// sent to your server. If the boolean is false, send the token to your server,
			// otherwise your server should have already received the token.
			subscribeTopics(token);
			// The flag is set only after both the MCS registration and the topic subscription
			// succeed. Either failure jumps to the catch block, which clears it.
			sharedPreferences.edit().putBoolean(NotificationsConfig.SENT_TOKEN_TO_SERVER,true).apply();

		} catch (Exception e) {
			Logger.debug(TAG, "Failed to complete token refresh, exeption is:" + e.getMessage());
			// If an exception happens while fetching the new token or updating our registration data
			// on a third-party server, this ensures that we'll attempt the update at a later time.
			sharedPreferences.edit().putBoolean(NotificationsConfig.SENT_TOKEN_TO_SERVER,false).apply();
		}
		// Notify UI that registration has completed, so the progress indicator can be hidden.
		Intent registrationComplete = new Intent(NotificationsConfig.REGISTRATION_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

	/**
	 * Persist registration to third-party servers.
	 * I am using the Backend name to create the remote endpoint URL and send it to MCS
	 * with anon or user specific token. You can use any remote endpoint or whatever logic you
	 * whish to persist the notification token.
	 *
	 * Modify this method to associate the registration token with a user account on your
	 * remote server as needed.
	 *
	 * @param token The new token.
	 * @param uname The user name or null to use Basic Auth Anon Key
	 * @param password the password or null to use Basic Auth Anon Key
	 * @throws ServiceProxyException if no auth headers could be built or the registration failed
	 */
    private void sendRegistrationToServer(Context ctx, String token, String uname, String password) throws ServiceProxyException {

		Header[] tokenHeaders = null;
		// The auth type from the config picks the header set. Any value other than "Basic",
		// case-insensitive, takes the OAuth path.
		if (Notifications.mConfig.getAuthType().equalsIgnoreCase("Basic")) {
			tokenHeaders = getBasicHeaders(uname, password);
		} else {
			tokenHeaders = getOAuthHeaders(uname, password);
		}

		// A null or empty header array means neither path produced credentials, so the request is
		// never sent.
		if (tokenHeaders != null && tokenHeaders.length > 0) {
			postToMcs(tokenHeaders, ctx, token);
		} else{
			Logger.error(TAG, "Auth problem while registering to MCS");
			throw new ServiceProxyException("Notification auth error");
        }
}


	/**
	 * Register the token with MCS
	 * @param tokenHeaders headers used to authenticate the request
	 * @param ctx context used to describe the client
	 * @param token the notification token
	 */
	private void postToMcs(Header[] tokenHeaders, Context ctx, String token) throws ServiceProxyException {
		HttpResponse response =null;
		HttpEntity entity = null;
		String data = null;

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// mConfig must already be set by Notifications.initialize; if it is not, this throws
			// and registration fails.
			HttpPost httppost = new HttpPost(Notifications.mConfig.getBaseUrl() + NotificationsConfig.REGISTER_DEVICE_URL);
			Logger.debug(TAG,Notifications.mConfig.getBaseUrl() + NotificationsConfig.REGISTER_DEVICE_URL);
			// Request parameters
			boolean getVersion = true;
			JSONObject jReqObject = new JSONObject();
			jReqObject.put("notificationToken", token);
			// The body looks like {"notificationToken": token, "mobileClient": {"id": package,
			// "version": "1.0", "platform": "ANDROID"}}.
			jReqObject.put("mobileClient", getClientDetails(ctx, getVersion));

			StringEntity reqentity = new StringEntity(jReqObject.toString());
			httppost.setEntity(reqentity);
			httppost.setHeaders(tokenHeaders);
			httppost.addHeader(ModuleList.getKey(), ModuleList.getTrackHeaderValue(Notifications.class.getSimpleName()));
			if (Logger.isHTTTPLogEnabled()) {
				Logger.info(TAG, httppost.getURI().toString());
				Logger.info(TAG, httppost.getMethod().toString());
				for (Header head : httppost.getAllHeaders())
					Logger.info(TAG, head.getName() + " -> "
							+ (AUTH_HEADER.equalsIgnoreCase(head.getName()) ? "****" : head.getValue()));
				Logger.info(TAG, httppost.getParams().toString());
				if (reqentity != null) {
					Logger.info(TAG, jReqObject.toString());
				}
			}
			//Execute the request and return the response
			response = client.execute(httppost);
			//Get the response and status code from the response
			entity = response.getEntity();

			if (entity != null) {
				data = EntityUtils.toString(entity);
			}
			if (Logger.isHTTTPLogEnabled()) {
				Logger.info(TAG, response.getStatusLine().toString());
				if (entity != null) {
					Logger.info(TAG, data);
				}
			}
			// A response without an entity leaves data null, and the JSON parse then throws. This
			// is caught below and reported as a send failure.
			JSONObject jResponse = new JSONObject(data);
			// The presence of notificationToken in the reply is taken as proof that the
			// registration worked, whatever the HTTP status.
			if (!jResponse.has("notificationToken")) {
				Logger.error(TAG, jResponse.toString());
				throw new ServiceProxyException("Can`t complete registration to MCS");
			}
		} catch (Exception ex) {
			// Every failure here, including the throw above, becomes the same generic
			// ServiceProxyException.
			Logger.error(TAG, ex.getMessage());
			throw new ServiceProxyException("Can`t send token to MCS");
		}
	}

	/**
	 * Helper method that generates Headers to talk with MCS using
	 * Basic Auth.
	 * If userName or password are not provided, use the Anon Key from
	 * the application configuration
	 *
	 * @param uname
	 * @param password
	 */
	private Header[] getBasicHeaders(String uname, String password){
		// Fixed layout: backend ID, Authorization, Content-Type.
		Header[] tokenHeaders = new Header[3];
		// Add Anon Header
		tokenHeaders[0] = new BasicHeader(BACKEND_ID, Notifications.mConfig.getMobileBackendID());
		// Both values must be present to use user credentials; otherwise the configured anonymous
		// token is used.
		if ((!TextUtils.isEmpty(uname)) && (!TextUtils.isEmpty(password))) {
			String textToEncode = uname + ":" + password;
			try {
				// NO_WRAP keeps the Base64 output on one line. A line break would corrupt the
				// header value. For example, "a:b" encodes to "YTpi".
				tokenHeaders[1] = new BasicHeader(AUTH_HEADER, "Basic " +  new String(Base64.encode(textToEncode.getBytes(ENCODING), Base64.NO_WRAP)));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Logger.error(TAG, "Problem with Username or password");
				return null;
			}
		} else {
			// The anonymous token is used as given, already encoded.
			tokenHeaders[1] = new BasicHeader(AUTH_HEADER, "Basic " + Notifications.mConfig.getAnonToken());
		}
		tokenHeaders[2] = new BasicHeader("Content-Type", "application/json");
		return tokenHeaders;
	}

	/**
	 * Helper method that generates Headers to talk with MCS using OAuth.
	 * Basic Auth returned is added to the returned Headers.
	 * If userName or password are not provided, use the Client ID and Secret from
	 * the application configuration
	 * @param userName
	 * @param userPassword
	 */
	private Header[] getOAuthHeaders(String userName, String userPassword) throws ServiceProxyException {
		Header[] tokenHeaders = null;

		String oAuthEndPoint = Notifications.mConfig.getOAuthEndPoint();
		String textToEncode = Notifications.mConfig.getClientId() + ":" + Notifications.mConfig.getClientSecret();

		String defaultToken = null;
		try {
			defaultToken = new String(Base64.encode(textToEncode.getBytes(ENCODING), Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			Logger.error(TAG, e.getMessage());
		}

		HttpResponse response =null;
		HttpEntity entity = null;
		String data = null;
		DefaultHttpClient client = new DefaultHttpClient();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		try {
			// A missing user name or password switches to the client_credentials grant.
			if ((TextUtils.isEmpty(userName)) || (TextUtils.isEmpty(userPassword))) {
				Logger.debug(TAG, "Using Client Credentials to initialize.");
				nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
			} else {
				Logger.debug(TAG, "Using username and password to initialize.");
				nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
				nameValuePairs.add(new BasicNameValuePair("username", userName));
				nameValuePairs.add(new BasicNameValuePair("password", userPassword));
			}

			// The grant parameters go into the form body, not the URL, because in the password
			// grant they hold the user's password.
			Logger.debug(TAG, "Web: " + Notifications.mConfig.getOAuthEndPoint());
			HttpPost httppost = new HttpPost(oAuthEndPoint);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, ENCODING));
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			// The client ID and secret are sent as Basic auth. If encoding failed above, the
			// header reads "Basic null".
			httppost.setHeader(AUTH_HEADER, "Basic " + defaultToken);
			httppost.setHeader("X-USER-IDENTITY-DOMAIN-NAME", Notifications.mConfig.getIdentityDomain());
			if (Logger.isHTTTPLogEnabled()) {
				Logger.info(TAG, httppost.getURI().toString());
				Logger.info(TAG, httppost.getMethod().toString());
				for (Header head : httppost.getAllHeaders())
					Logger.info(TAG, head.getName() + " -> "
							+ (AUTH_HEADER.equalsIgnoreCase(head.getName()) ? "****" : head.getValue()));
				Logger.info(TAG, httppost.getParams().toString());
			}
			//Execute the request and return the response
			response = client.execute(httppost);
			//Get the response and status code from the response
			entity = response.getEntity();

			if (entity != null) {
				data = EntityUtils.toString(entity);
			}
			// execute never returns null, so in practice this block always runs once a response
			// arrives.
			if ( response != null ) {
				if (Logger.isHTTTPLogEnabled()) {
					Logger.info(TAG, response.getStatusLine().toString());
					if (entity != null) {
						Logger.info(TAG, data);
					}
				}
				tokenHeaders = new Header[2];
				JSONObject jResponse = new JSONObject(data);
				// The header becomes "<token_type> <access_token>", for example "Bearer abc". A
				// missing field throws a JSONException, which is rethrown as
				// ServiceProxyException.
				String oAuthToken = jResponse.getString("token_type") + " " + jResponse.getString("access_token");
				tokenHeaders[0] = new BasicHeader(AUTH_HEADER, oAuthToken);
				tokenHeaders[1] = new BasicHeader("Content-Type", "application/json");
			}
		} catch (ClientProtocolException e) {
				Logger.error(TAG, e.getMessage());
				throw new ServiceProxyException("Notification outh " + e.getMessage());
		} catch (IOException e) {
				Logger.error(TAG, e.getMessage());
				throw new ServiceProxyException("Notification outh " + e.getMessage());
		} catch (JSONException e) {
				e.printStackTrace();
				throw new ServiceProxyException("Notification outh " + e.getMessage());
		} return tokenHeaders;
	}


	/**
	 * create a JSON for the Backend connector to generate the platformConfig
	 * configuration properly for the specific gcm/apns credentials
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getClientDetails(Context ctx, boolean getVersion) throws JSONException {
		JSONObject jPayload = new JSONObject();

		// for example, we use package name as id, placeholder for real id
		jPayload.put("id", ctx.getPackageName());
		// Only "version" is optional; id and platform are always sent.
		if (getVersion) {
			jPayload.put("version", "1.0");
		}
		jPayload.put("platform", "ANDROID");

		return jPayload;
	}


	/**
	 * Subscribe to any GCM topics of interest.
	 *
	 * @param token GCM token
	 * @throws IOException if unable to reach the GCM PubSub service
	 */
	// [START subscribe_topics]
	private void subscribeTopics(String token) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		// MCS topic broadcasts reach this device only for topics listed in TOPICS.
		for (String topic : TOPICS) {
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}
	// [END subscribe_topics]
}
