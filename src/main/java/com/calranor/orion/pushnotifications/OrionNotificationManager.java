/*
 * Connects an app to push and local notifications on Android, keeping all state in static fields
 * behind one shared instance. initialize stores the launching activity, its application context
 * and the event receiver, sets up the Houston manager, then checks whether the launch intent came
 * from a notification. FCM token fetches run asynchronously and report through
 * OnRemoteRegistrationFinished, while Houston user-data requests are queued on a single worker
 * thread. Local scheduling, cancelling and the settings and permission helpers rely on the
 * activity or context that initialize stored, so they need initialize to have run first.
 */
package com.calranor.orion.pushnotifications;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OrionNotificationManager
{
	/**
	 * Every field is static, so this one instance from getInstance and static calls such as
	 * enableDebug read and write the same state.
	 */
	private static final OrionNotificationManager shared = new OrionNotificationManager();
	private static final HoustonManagerV2 houston = new HoustonManagerV2();
	/**
	 * Serves both as the "no cached token" value and as the no-error string passed to
	 * OnRemoteRegistrationFinished on success.
	 */
	private static final String emptyToken = "";

    /**
     * Null until the first fetch; set by requestDeviceToken's callback or by setToken. Null or
     * empty makes getToken start a new fetch.
     */
    private static String deviceToken = null;

    /**
     * Both stay null until initialize runs; later calls pass them on unchecked, except the methods
     * that test for null first.
     */
    public static Activity launchingActivity = null;
    public static Context launchingContext = null;

    /**
     * Receiver stored by initialize; getToken's refetch and the notification-opened callback use
     * it instead of a per-call receiver.
     */
    private static PushNotificationsEvents pushNotificationsEvents;

    /**
     * Both flags are only stored here and read back through their getters.
     */
    private static boolean showNotificationsInForeground = false;
    private static boolean triggerForegroundNotificationsCallback = false;

    /**
     * One worker thread, so Houston user-data tasks run one at a time, in the order submitted, off
     * the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static boolean isInitialized = false;

    private OrionNotificationManager() {
    	Logger.logInfo("OrionNotificationManager()");
    }

    // debug
    public static void enableDebug(boolean debug)
    {
    	Logger.setEnableDebug(debug);
    	houston.enableDebug(debug);
		Logger.logInfo("Debug logs for " + OrionNotificationManager.class.getSimpleName() + " are enabled");
    }

    public static OrionNotificationManager getInstance() {

        return shared;
    }

    /**
     * Returns at once; the task and the receiver passed in are handed to the worker thread, so any
     * result arrives later.
     */
    public void getUserData(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String getUserId, PushNotificationsEvents pushNotificationsEvents)
    {
        Runnable r = new HoustonUserDataGet(isProd, productId, userId, language, accounts, getUserId, pushNotificationsEvents);
        executor.execute(r);
    }

    public void getUserSegments(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, PushNotificationsEvents pushNotificationsEvents)
    {
        Runnable r = new HoustonUserSegmentsGet(isProd, productId, userId, language, accounts, pushNotificationsEvents);
        executor.execute(r);
    }

    public void setUserData(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String data, PushNotificationsEvents pushNotificationsEvents)
    {
        Runnable r = new HoustonUserDataSet(isProd, productId, userId, language, accounts, data, pushNotificationsEvents);
        executor.execute(r);
    }

    public void resetUserData(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String resetUserId, PushNotificationsEvents pushNotificationsEvents)
    {
        Runnable r = new HoustonUserDataReset(isProd, productId, userId, language, accounts, resetUserId, pushNotificationsEvents);
        executor.execute(r);
    }

    /**
     * The token comes back asynchronously on the listener, not as a return value, and is reported
     * to the receiver given here.
     */
    @SuppressWarnings("deprecation")
    private void requestDeviceToken(PushNotificationsEvents pushNotificationsEvents)
    {
    	Logger.logInfo("Requesting FCM to get APN token");

    	FirebaseMessaging.getInstance().getToken()
    		.addOnCompleteListener(new OnCompleteListener<String>() {
    			@Override public void onComplete(@NonNull Task<String> task) {
    				if (task.isSuccessful())
    				{
    					// Caches the token so later getToken calls return it without another
    					// fetch.
    					deviceToken = task.getResult();
    					Logger.logInfo("FCM callback returns APN token: " + deviceToken);
    					// On success the error argument is the empty string, so receivers can
    					// treat an empty error as success.
    					pushNotificationsEvents.OnRemoteRegistrationFinished(deviceToken, emptyToken);
    				}
    				else
    				{
    					Logger.logError("Fetching FCM registration APN token failed");
    					Exception exception = task.getException();
    					if (null != exception)
    					{
    						exception.printStackTrace();
    					}
    					// Clearing the cache on failure makes the next getToken call try the fetch
    					// again.
    					deviceToken = emptyToken;
    					pushNotificationsEvents.OnRemoteRegistrationFinished(deviceToken, "Fetching FCM registration APN token failed");
    				}
    			}
		    });
    }

    // business logic

    public void initialize(@NonNull Activity activity, PushNotificationsEvents pushNotificationsEvents)
    {
    	Logger.logInfo("initialize(Activity)");
		// Activity, context and receiver are stored before anything else, because the launch check
		// at the end needs the receiver.
		launchingContext = activity.getApplicationContext();
		launchingActivity = activity;
		OrionNotificationManager.pushNotificationsEvents = pushNotificationsEvents;

        if (null == launchingContext)
        {
        	Logger.logError("Orion Notification Manager Initialization error: Context is not set!");
        }

        houston.initialize(activity);

        // Must be set before the launch check below, which returns early while the manager is not
        // initialized and would skip the launch intent.
        isInitialized = true;

        Logger.logInfo("initialize(Activity) successful!");

        checkAppWasOpenedViaNotification(activity);
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    public boolean checkNotificationPermission()
    {
        Logger.logInfo("checkNotificationPermission");
        // Reads the stored application context, so this is only meaningful after initialize.
        return LocalNotificationHelper.checkPermissions(launchingContext);
    }

    public void requestNotificationPermission()
    {
    	String releaseVersion = android.os.Build.VERSION.CODENAME;
    	int sdkLevel = android.os.Build.VERSION.SDK_INT;
    	Logger.logInfo("requestNotificationPermission: " + releaseVersion + " API " + sdkLevel);
    	// POST_NOTIFICATIONS is a runtime permission from API 33 on; on older versions this does
    	// nothing. The answer goes to the activity's onRequestPermissionsResult with request code
    	// 0, not back here.
    	if (sdkLevel >= Build.VERSION_CODES.TIRAMISU)
    	{
			launchingActivity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    	}
    }

	public void openDeviceNotificationSettings() {
    	if(launchingActivity != null)
    	{
			Intent i = new Intent();
			i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The package is added both as the app_package/app_uid pair and under the provider's
			// APP_PACKAGE extra, so a settings screen that reads either key can find the app.
			i.putExtra("app_package", launchingActivity.getPackageName());
			i.putExtra("app_uid", launchingActivity.getApplicationInfo().uid);


			i.putExtra("android.provider.extra.APP_PACKAGE", launchingActivity.getPackageName());
			launchingActivity.startActivity(i);
    	}
		else
		{
			Logger.logWarning("launchingActivity is NULL, open device notification settings failed");
		}
	}

    public void registerForRemoteNotifications(PushNotificationsEvents pushNotificationsEvents)
    {
        Logger.logInfo("registerForRemoteNotifications");
        // Turns on FCM auto-init before asking for the token.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        requestDeviceToken(pushNotificationsEvents);
    }

    public String getToken()
    {
    	// Null and empty are handled the same way: nothing cached yet, or the last fetch failed.
    	if (deviceToken == null || deviceToken.isEmpty())
    	{
            Logger.logWarning("getToken: No Cached APN Token. Requesting FCM. Try again later.");
            // The fetched token is not returned here; it goes to the receiver from initialize, so
            // callers must call getToken again later.
            requestDeviceToken(pushNotificationsEvents);
            return emptyToken;
        }

        Logger.logInfo("getToken: Token = " + deviceToken);
        return deviceToken;
    }

    public void setToken(String newToken)
    {
    	Logger.logInfo("setToken: new token = " + newToken);
    	// Replaces the cached token without notifying any receiver.
    	deviceToken = newToken;
    }

    @NonNull
    public void registerForHoustonNotifications(boolean isProdEnv, int productId, @NonNull String userId, @NonNull String deviceToken, @NonNull String deviceLang, @NonNull HashMap<String, String> accounts, PushNotificationsEvents pushNotificationsEvents)
    {
    	// Passes the call straight to the Houston manager with the receiver given here; the
    	// overload below does the same without the accounts map.
    	houston.registerDevice(isProdEnv, productId, userId, deviceToken, deviceLang, accounts, pushNotificationsEvents);
    }

    @NonNull
    public void registerForHoustonNotifications(boolean isProdEnv, int productId, @NonNull String userId, @NonNull String deviceToken, @NonNull String deviceLang, PushNotificationsEvents pushNotificationsEvents)
    {
    	houston.registerDevice(isProdEnv, productId, userId, deviceToken, deviceLang, pushNotificationsEvents);
    }

    public void enableNotificationsInForeground(boolean enabled)
    {
    	Logger.logInfo("enableNotificationsInForeground(boolean) : " + enabled);
    	showNotificationsInForeground = enabled;
    }

    public boolean getShowNotificationsInForeground()
    {
    	Logger.logInfo("getShowNotificationsInForeground()");
    	return showNotificationsInForeground;
    }
    public void enableForegroundNotificationsCallback (boolean enabled) {
		Logger.logInfo("enableForegroundNotificationsCallback(boolean) : " + enabled);
		triggerForegroundNotificationsCallback = enabled;
    }
    public boolean getTriggerForegroundNotificationsCallback() {
    	Logger.logInfo("getTriggerForegroundNotificationsCallback()");
    	return triggerForegroundNotificationsCallback;
    }

    public void setTimeout(int timeout)
    {
    	Logger.logInfo("setTimeout(int)");
    	// A static setting on HoustonManagerV2, so it applies to every later Houston request.
    	HoustonManagerV2.setTimeout(timeout);
    }

    public int scheduleLocalNotificationWithUnixTime(String title, String body, long unixTimeStamp, String customPayload)
    {
        Logger.logInfo("scheduleLocalNotificationWithUnixTime: " + unixTimeStamp);
        // The identifier argument is empty; the title/body form of scheduling uses none.
        return LocalNotificationHelper.scheduleNotificationWithUnixTime(launchingContext, title, body, unixTimeStamp, customPayload, "");
    }

    public int scheduleLocalNotificationWithSeconds(String title, String body, long seconds, String customPayload)
    {
        // The time stamp in milliseconds is now plus the seconds, e.g. 90 gives now + 90000.
        long unixTimeStamp = System.currentTimeMillis() + seconds * 1000;
        Logger.logInfo("scheduleLocalNotificationWithSeconds: " + seconds);
        return scheduleLocalNotificationWithUnixTime(title, body, unixTimeStamp, customPayload);
    }

    public int scheduleLocalNotificationWithUnixTime(long unixTimeStamp, String identifier, String customPayload)
    {
        Logger.logInfo("scheduleLocalNotificationWithUnixTimeCustom: " + unixTimeStamp);
        // Title and body are left empty; the caller's identifier and payload are passed instead.
        return LocalNotificationHelper.scheduleNotificationWithUnixTime(launchingContext, "", "", unixTimeStamp, customPayload, identifier);
    }

    public int scheduleLocalNotificationWithSeconds(long seconds, String identifier, String customPayload)
    {
        // Same conversion as the other overload: 3600 seconds gives now + 3,600,000 ms.
        long unixTimeStamp = System.currentTimeMillis() + seconds * 1000;
        Logger.logInfo("scheduleLocalNotificationWithSecondsCustom: " + seconds);
        return scheduleLocalNotificationWithUnixTime(unixTimeStamp, identifier, customPayload);
    }

    public void clearScheduledNotification(int id)
    {
        Logger.logInfo("clearScheduledNotification, nid: " + id);

        // Before initialize the context is null and nothing is cancelled, silently.
        if (null != launchingContext)
        {
            LocalNotificationHelper.cancel(launchingContext, id);
        }
    }

    public void clearAllScheduledNotifications()
    {
        Logger.logInfo("clearAllScheduledNotifications");

        if (null != launchingContext)
        {
            LocalNotificationHelper.cancelAll(launchingContext);
        }
    }

    public void startLocalActivity(String title, String body, int timerDuration, int updateInterval)
    {
        // The stored context is passed as is, even when initialize has not run.
        LocalActivityTimer.startLocalActivity(launchingContext, title, body, timerDuration, updateInterval);

    }

    public void stopLocalActivity()
    {
        LocalActivityTimer.stopLocalActivity(launchingContext);
    }

    public void checkAppWasOpenedViaNotification (@NonNull Activity activity)
    {
        Logger.logInfo("checkAppWasOpenedViaNotification(Activity)");

        // Checks the intent that started the activity; the Intent overload also handles intents
        // delivered later.
        Intent intent = activity.getIntent();
        checkAppWasOpenedViaNotification(intent);
    }

    public void checkAppWasOpenedViaNotification (@NonNull Intent intent)
    {
        Logger.logInfo("checkAppWasOpenedViaNotification(Intent)");

        Bundle extras = intent.getExtras();
        if (null == extras)
        {
            Logger.logWarning("checkAppWasOpenedViaNotification(Intent): has no extras!");
            return;
        }

        // Removed before the payload is built, so this key never reaches the JSON message.
        extras.remove("notification_customisation");

        // Only String-valued extras go into the payload. An int or boolean extra, such as
        // mx_local, is logged but left out of the JSON.
        Map<String, String> data = new HashMap<String,String>();
        for (String key : extras.keySet())
        {
            Object value = extras.get(key);
            Logger.logInfo(String.format("checkAppWasOpenedViaNotification(Intent): Data: Key: %s Value: %s", key, value));
            if (value instanceof String)
                data.put(key, (String) value);
        }

        // The processed check comes after the logging loop, so extras are still logged for an
        // intent already handled.
        String processed = extras.getString("mx_processed", "");
        if ("true".equals(processed))
        {
            Logger.logInfo("checkAppWasOpenedViaNotification(Intent): THIS INTENT WAS PROCESSED!");
            return;
        }

        // Returns without marking the intent, so a call after initialize can still deliver the
        // same notification.
        if (!isInitialized())
        {
            Logger.logInfo("checkAppWasOpenedViaNotification(Intent): OrionNotificationManager not initialized yet!");
            return;
        }

        // The "custom" extra is kept as the message only if JSON serialisation throws.
        String message = extras.getString("custom", "");
        try
        {
            JSONObject messageJSON = new JSONObject(data);
            message = messageJSON.toString();
        }
        catch (Exception e)
        {
            String error = e.getMessage();
            Logger.logError("checkAppWasOpenedViaNotification(Intent): Error serialising payload dictionary to JSON, returning the payload string as is. error:" + error);
        }

        boolean triggeredInForegroundLocal = "true".equals(extras.getString("mx_received_in_foreground_local", ""));
        boolean triggeredInForegroundPush = "true".equals(extras.getString("mx_received_in_foreground_push", ""));
        boolean triggeredFromNotificationCenter = "true".equals(extras.getString("mx_received_from_notification_center", ""));

        // The notification-center flag wins: center "true" with push "true" gives false; with no
        // center flag, local "true" gives true.
        boolean triggeredInForeground = triggeredFromNotificationCenter ? false : triggeredInForegroundPush || triggeredInForegroundLocal ? true : false;
        // mx_local is read as a real boolean, while the other flags are compared as the string
        // "true".
        boolean isLocal = extras.getBoolean("mx_local", false);
        boolean isRemote = "true".equals(extras.getString("mx_remote", ""));

        String mxId = extras.getString("mx_id", "");
        String houstonTemplate = extras.getString("mx_template", "");
        // The callback fires only for intents flagged local or remote, but any intent that gets
        // this far is still marked processed below.
        boolean fireForeground = isLocal || isRemote;
        String houstonJob = extras.getString("mx_job_execution_id", "");

        Logger.logInfo(String.format("checkAppWasOpenedViaNotification(Intent): Payload: %s, Is Local: %b, IsRemote: %b, IsForeground: %b, Houston notification id: %s, Houston template id: %s, Houston job id: %s",
                message, isLocal, isRemote, triggeredInForeground, mxId, houstonTemplate, houstonJob));
        if (fireForeground)
            pushNotificationsEvents.OnNotificationReceived(message, isRemote, triggeredInForeground, mxId, houstonTemplate, houstonJob);


        // mark this intent as processed
        extras.putString("mx_processed", "true");

        // The changed bundle is merged back into the intent, so a second check of the same intent
        // stops at the mx_processed test.
        intent.putExtras(extras);
    }

    public Intent createLaunchingIntent()
    {
        if (launchingContext != null && launchingActivity != null)
        {
            // An explicit intent for the stored activity's class; null before initialize.
            return new Intent(launchingContext, launchingActivity.getClass());
        }
        else
        {
            return null;
        }
    }
}
