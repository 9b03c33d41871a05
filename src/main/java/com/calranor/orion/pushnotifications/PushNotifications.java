/*
 * Exposes the notification manager to native code through one forwarding method for each
 * operation, and routes the manager's event callbacks back to static native methods. Each
 * forwarding call passes this object's event receiver to the shared OrionNotificationManager. That
 * receiver is either the one given to the constructor or, when none was given, an adapter that
 * NativeInitialize builds to call the native callback functions. NativeInitialize should run
 * first, because the manager needs the launching activity and the receiver before its other
 * operations work.
 */
package com.calranor.orion.pushnotifications;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class PushNotifications
{
    /**
     * A null sender is allowed; NativeInitialize then builds the native-forwarding adapter in its
     * place.
     */
    public PushNotifications(PushNotificationsEvents sender)
    {
        this.pushNotificationsEvents = sender;
    }

    /**
     * The receiver every forwarding method hands to the manager, so results reach the
     * constructor's sender or the native adapter.
     */
    PushNotificationsEvents pushNotificationsEvents;

    /**
     * Each callback is passed unchanged to the static native method of the same event, so native
     * code sees exactly what the manager reports.
     */
    private PushNotificationsEvents createPushNotificationsEventsForNative()
    {
        return new PushNotificationsEvents()
        {
            @Override
            public void OnRemoteRegistrationFinished(String token, String error)
            {
                NativeOnRemoteRegistrationFinished(token, error);
            }

            @Override
            public void OnHoustonRegistrationFinished(String federatedId, String status, String message)
            {
                NativeOnHoustonRegistrationFinished(federatedId, status, message);
            }

            @Override
            public void OnHoustonUserDataGet(String data, int code, String codeStr)
            {
                NativeOnHoustonUserDataGet(data, code, codeStr);
            }

            @Override
            public void OnHoustonUserDataSet(String data, int code, String codeStr)
            {
                NativeOnHoustonUserDataSet(data, code, codeStr);
            }

            @Override
            public void OnHoustonUserDataReset(String data, int code, String codeStr)
            {
                NativeOnHoustonUserDataReset(data, code, codeStr);
            }

            @Override
            public void OnHoustonUserSegmentsGet(String data, int code, String codeStr)
            {
                NativeOnHoustonUserSegmentsGet(data, code, codeStr);
            }

            @Override
            public void OnNotificationReceived(String message, Boolean isRemote, Boolean isForeground, String houstonNotificationId, String houstonTemplateId, String houstonJobId)
            {
                // The Boolean arguments are unboxed into the native method's boolean parameters.
                NativeOnNotificationReceived(message, isRemote, isForeground, houstonNotificationId, houstonTemplateId, houstonJobId);
            }
        };
    }

    //business logic

    public void NativeInitialize(Activity launchingActivity)
    {
        // A sender given to the constructor is kept; the native adapter is built only when there
        // is none.
        if (null == pushNotificationsEvents)
            pushNotificationsEvents = createPushNotificationsEventsForNative();

        // Stores the activity and receiver in the manager and then runs its check of the launch
        // intent.
        OrionNotificationManager.getInstance().initialize(launchingActivity, pushNotificationsEvents);
    }

    public boolean NativeIsInitialized()
    {
        return OrionNotificationManager.getInstance().isInitialized();
    }

    public void NativeEnableDebug(boolean debug)
    {
        OrionNotificationManager.enableDebug(debug);
    }

    public boolean NativeCheckNotificationPermission()
    {
        return OrionNotificationManager.getInstance().checkNotificationPermission();
    }

    public void NativeRequestNotificationPermission()
    {
        OrionNotificationManager.getInstance().requestNotificationPermission();
    }

    public void NativeRegisterForRemoteNotifications()
    {
        // The token result goes to the events passed here.
        OrionNotificationManager.getInstance().registerForRemoteNotifications(pushNotificationsEvents);
    }

    public void NativeRegisterForHoustonNotifications(boolean isProdEnv, int productId, String userId, String deviceToken, String deviceLang, HashMap<String, String> accounts)
    {
        // The first overload passes the accounts map to the manager; the one below registers
        // without it.
        OrionNotificationManager.getInstance().registerForHoustonNotifications(isProdEnv, productId, userId, deviceToken, deviceLang, accounts, pushNotificationsEvents);
    }

    public void NativeRegisterForHoustonNotifications(boolean isProdEnv, int productId, String userId, String deviceToken, String deviceLang)
    {
        OrionNotificationManager.getInstance().registerForHoustonNotifications(isProdEnv, productId, userId, deviceToken, deviceLang, pushNotificationsEvents);
    }

    public void NativeStartLocalActivity(String title, String body, int timerDuration, int updateInterval)
    {
        OrionNotificationManager.getInstance().startLocalActivity(title, body, timerDuration, updateInterval);
    }

    public void NativeStopLocalActivity()
    {
        OrionNotificationManager.getInstance().stopLocalActivity();
    }

    public void NativeGetUserData(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String getUserId)
    {
        // Queued on the manager's worker thread, so this returns before any result comes back.
        OrionNotificationManager.getInstance().getUserData(isProd, productId, userId, language, accounts, getUserId, pushNotificationsEvents);
    }

    public void NativeResetUserData(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String resetUserId)
    {
        OrionNotificationManager.getInstance().resetUserData(isProd, productId, userId, language, accounts, resetUserId, pushNotificationsEvents);
    }

    public void NativeSetUserData(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String data)
    {
        OrionNotificationManager.getInstance().setUserData(isProd, productId, userId, language, accounts, data, pushNotificationsEvents);
    }

    public void NativeGetUserSegments(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts)
    {
        OrionNotificationManager.getInstance().getUserSegments(isProd, productId, userId, language, accounts, pushNotificationsEvents);
    }

    public String NativeGetToken()
    {
        // May return an empty string while a fetch starts; the token then arrives through
        // OnRemoteRegistrationFinished.
        return OrionNotificationManager.getInstance().getToken();
    }

    public void NativeEnableNotificationsInForeground(boolean en)
    {
        OrionNotificationManager.getInstance().enableNotificationsInForeground(en);
    }

    public void NativeEnableForegroundNotificationsCallback (boolean en) {
        OrionNotificationManager.getInstance().enableForegroundNotificationsCallback(en);
    }

    public void NativeCheckAppWasOpenedViaNotification(@NonNull  Activity activity)
    {
        // Calling this again for the same activity intent does not report it twice, because the
        // manager marks it mx_processed.
        OrionNotificationManager.getInstance().checkAppWasOpenedViaNotification(activity);
    }

    public void NativeOpenDeviceNotificationSettings()
    {
        OrionNotificationManager.getInstance().openDeviceNotificationSettings();
    }

    public void NativeSetToken(String newToken)
    {
        // Only overwrites the manager's cached token; no callback fires.
        OrionNotificationManager.getInstance().setToken(newToken);
    }

    public void NativeSetTimeout(int timeout)
    {
        // Changes the timeout for every later Houston request, not just this object's.
        OrionNotificationManager.getInstance().setTimeout(timeout);
    }

    public int NativeScheduleLocalNotificationWithSeconds(String title, String body, long seconds, String customPayload)
    {
        // The returned int is whatever id the local notification helper gives back; it can later
        // be passed to NativeClearScheduledNotification.
        return OrionNotificationManager.getInstance().scheduleLocalNotificationWithSeconds(title, body, seconds, customPayload);
    }

    public int NativeScheduleLocalNotificationWithUnixTime(String title, String body, long unixTimeStamp, String customPayload)
    {
        return OrionNotificationManager.getInstance().scheduleLocalNotificationWithUnixTime(title, body, unixTimeStamp, customPayload);
    }

    public int NativeScheduleLocalNotificationWithSeconds(long seconds, String identifier, String customPayload)
    {
        return OrionNotificationManager.getInstance().scheduleLocalNotificationWithSeconds(seconds, identifier, customPayload);
    }

    public int NativeScheduleLocalNotificationWithUnixTime(long unixTimeStamp, String identifier, String customPayload)
    {
        return OrionNotificationManager.getInstance().scheduleLocalNotificationWithUnixTime(unixTimeStamp, identifier, customPayload);
    }

    /**
     * Has no effect when called before NativeInitialize, since the manager has no context yet.
     */
    public void NativeClearScheduledNotification(int id)
    {
        OrionNotificationManager.getInstance().clearScheduledNotification(id);
    }

    public void NativeClearAllScheduledNotifications()
    {
        OrionNotificationManager.getInstance().clearAllScheduledNotifications();
    }

    //onRemoteRegistration finish
    public static native void NativeOnRemoteRegistrationFinished(String token, String error);

    //onHoustonRegistration finish
    public static native void NativeOnHoustonRegistrationFinished(String federatedId, String status, String message);

    //onHoustonUserDataGet finish
    public static native void NativeOnHoustonUserDataGet(String data, int code, String codeStr);

    //onHoustonUserDataSet finish
    public static native void NativeOnHoustonUserDataSet(String data, int code, String codeStr);

    //onHoustonUserDataReset finish
    public static native void NativeOnHoustonUserDataReset(String data, int code, String codeStr);

    //onHoustonUserSegmentsGet finish
    public static native void NativeOnHoustonUserSegmentsGet(String data, int code, String codeStr);

    //onNotificationReceived
    public static native void NativeOnNotificationReceived(String userInfo, boolean isRemote, boolean triggeredInForeground, String houstonNotificationId, String houstonTemplateId, String houstonJobId);

}
