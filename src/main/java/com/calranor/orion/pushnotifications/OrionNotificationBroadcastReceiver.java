package com.calranor.orion.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Receives the broadcasts from OrionFirebaseService and from pending intents of local
 * notifications. All logic sits in the static HandleBroadcast, so it can also be called directly.
 */
public class OrionNotificationBroadcastReceiver extends BroadcastReceiver
{
    // the receiver is received by Android system by interacting with pending intents associated with local and push notifications

    // shared instance of the receiver, for now the logic is the same of handling intents on runtime and resuming from background
    // so we will create the same receiver for receiving notification tap-related intents
    private static final OrionNotificationBroadcastReceiver shared = new OrionNotificationBroadcastReceiver();

    /**
     * Returns after a log line when there are no extras or no manager. A tap, marked by
     * notificationCenterFlag, goes straight to the manager and is not shown again. Otherwise the
     * launch intent gets the extras, and foreground state plus the manager's settings decide
     * whether to fire the callback, show the notification, or both.
     */
    public static void HandleBroadcast(Context context, Intent intent)
    {
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive");

        // Get the notification data.
        Bundle bundle = (intent != null) ? intent.getExtras() : null;
        if (bundle != null)
        {
            // Log the notification data if already presented.
            for (String key : bundle.keySet())
            {
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Data: Key: " + key + " Value: " + bundle.get(key));
            }

            OrionNotificationManager manager = OrionNotificationManager.getInstance();
            if (manager == null)
            {
                Logger.logError("OrionNotificationBroadcastReceiver.onReceive: Can't obtain OrionNotificationManager instance");
                return;
            }

            // Get the status of the app.
            boolean isAppInForeground = OrionApplicationHelper.isApplicationRunningInForeground(context);

            // Get the behaviour settings.
            boolean showInForeground = manager.getShowNotificationsInForeground();
            final boolean triggerCallback = manager.getTriggerForegroundNotificationsCallback();

            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: foreground: " + isAppInForeground + ", show: " + showInForeground + ", trigger: " + triggerCallback);

            // If the notification was pressed, the intent resumes the app.
            String wasReceivedFromNotificationCenter = bundle.getString(LocalPreferencesHelper.notificationCenterFlag, "");
            // Flags are stored as the string "true", so only that exact string counts.
            if (wasReceivedFromNotificationCenter.equals("true"))
            {
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: the app is started via notification");
                manager.checkAppWasOpenedViaNotification(intent);
                return;
            }

            // Generate the default app intent.
            PackageManager packageManager = context.getPackageManager();
            // Null when the package has no launch activity. In that case nothing is shown and no
            // callback fires.
            Intent tapIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Adding tap intent from context for package:" +
                context.getPackageName());
            // Pack the extras.
            if (tapIntent != null)
                tapIntent.putExtras(bundle);
            if (tapIntent == null)
            {
                Logger.logError("OrionNotificationBroadcastReceiver.onReceive: tapIntent is null");
                return;
            }

            // If the app is in the foreground trigger the callback.
            if (isAppInForeground)
            {
                // Modify the received notification object.
                String wasReceivedFromPushSignalInForeground = bundle.getString(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "");
                // Only OrionFirebaseService sets this flag. Anything else is treated as an alarm.
                if (wasReceivedFromPushSignalInForeground.equals("true"))
                {
                    // The broadcast was triggered by a push signal.
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: push signal received (foreground)");
                }
                else
                {
                    // The broadcast was an alarm signal, so marking it as received locally in the foreground.
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: alarm signal received (foreground)");
                    // Putting the bundle on tapIntent again makes both the callback and the shown
                    // notification carry the new flag.
                    bundle.putString(LocalPreferencesHelper.receivedLocalSignalInForegroundFlag, "true");
                    tapIntent.putExtras(bundle);
                }

                // The callback and showing are decided independently, so both, either or neither
                // may happen.
                if (triggerCallback)
                {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Callback (foreground) - raise");
                    // The local action requires triggering the notification handling. A copy is
                    // marked processed, so a later tap on the shown notification still reports.
                    manager.checkAppWasOpenedViaNotification(new Intent(tapIntent));

                }
                else
                {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Callback (foreground) - skip");
                }

                // Set the appropriate handler.
                if (showInForeground)
                {
                    // Add the notification via the local handler.
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (foreground) - show");
                    LocalNotificationHelper.showLocalNotification(context, tapIntent, bundle);
                }
                else
                {
                    Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (foreground) - skip");
                }
            }
            else
            {
                // In the background the notification is always shown, whatever showInForeground
                // says.
                Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: Local notification (background) - show)");
                // Add the notification via the local handler.
                bundle.putString(LocalPreferencesHelper.receivedLocalSignalInBackgroundFlag, "true");
                tapIntent.putExtras(bundle);
                LocalNotificationHelper.showLocalNotification(context, tapIntent, bundle);
            }
        }
        else
        {
            Logger.logWarning("OrionNotificationBroadcastReceiver.onReceive: Received an intent without extras data");
        }
    }

    // returns shared instance of notification broadcast receiver
    public static OrionNotificationBroadcastReceiver getInstance() {
        // Always the same single instance, created with the class.
        return shared;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        HandleBroadcast(context, intent);
    }
}
