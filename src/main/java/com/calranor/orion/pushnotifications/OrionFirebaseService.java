package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.fenvitix.push.INTLFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Class that handles notifications coming from Firebase Cloud Messaging service.
public class OrionFirebaseService extends FirebaseMessagingService
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.logInfo("OrionFirebaseService: onCreate");
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Cloud Messaging.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Logger.logInfo("OrionFirebaseService.onMessageReceived: Incoming Firebase push notification from " + remoteMessage.getFrom());
        // The one service the manifest declares: the INTL push plug-in gets each message too.
        new INTLFirebaseMessagingService().onMessageReceived(remoteMessage);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, OrionNotificationBroadcastReceiver.class);

        Map<String, String> map = remoteMessage.getData();
        String largeIconUrl = "";
        for (String key : map.keySet()) {
            String value = map.get(key);
            // The large icon becomes the LargeIcon field of the customisation, not an extra.
            if (key.equals(LocalPreferencesHelper.RemoteNotificationLargeIconKey)) {
                // The large icon url is kept aside and passed through the notification customisation.
                largeIconUrl = map.get(key);
            } else {
                // Packs the data into the intent.
                intent.putExtra(key, value);
                // Logs every data value verbatim.
                Logger.logInfo("OrionFirebaseService.onMessageReceived: Data: Key: " + key + " Value: " + value);
            }
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null)
        {
            // Pack the available notification object.
            String icon = notification.getIcon();
            Uri imageUrl = notification.getImageUrl();
            NotificationParcel notificationParcel = new NotificationParcel(
                notification.getTitle() != null? notification.getTitle() : "",
                notification.getBody() != null ? notification.getBody() : "",
                icon != null ? icon : "",
                largeIconUrl != null ? largeIconUrl : "",
                notification.getColor() != null ? notification.getColor() : "",
                notification.getSound() != null ? notification.getSound() : "",
                imageUrl != null ? imageUrl.toString() : "",
                notification.getChannelId() != null ? notification.getChannelId() : "",
                notification.getSticky(),
                notification.getNotificationPriority() != null ? notification.getNotificationPriority().intValue() : 1,
                notification.getVisibility() != null ? notification.getVisibility().intValue() : 1
            );

            intent.putExtra(LocalPreferencesHelper.notificationKeyCustomisation, NotificationParcel.toJson(notificationParcel));
            // Each message with a notification payload gets a new id, passed as a string extra.
            String notificationId = Integer.toString(LocalNotificationHelper.generateNotificationId());
            intent.putExtra(LocalPreferencesHelper.notificationKeyId, notificationId);
            // Add the flag indicating the notification was received as a push signal in the foreground.
            intent.putExtra(LocalPreferencesHelper.receivedPushSignalInForegroundFlag, "true");

            // Explicit broadcast to OrionNotificationBroadcastReceiver, which decides whether to
            // show it.
            context.sendBroadcast(intent);
        }
        else if (remoteMessage.getData().containsKey("origin") && remoteMessage.getData().get("origin").equals(LocalPreferencesHelper.HelpshiftNotificationKey)) {
            // Data-only branch. The title is the origin string itself and the body is the "alert"
            // value, shown on the fixed HelpshiftNotificationChannelId channel.
            intent.putExtra(LocalPreferencesHelper.HelpshiftNotificationKey, "true");

            // the notification is a Helpshift notification, so we will receive only a message without a notification object
            // so we need to add notification customization for it
            NotificationParcel notificationParcel = new NotificationParcel(
                remoteMessage.getData().get("origin") != null ? remoteMessage.getData().get("origin") : "",
                remoteMessage.getData().get("alert") != null ? remoteMessage.getData().get("alert") : "",
                LocalPreferencesHelper.HelpshiftNotificationChannelId
            );

            intent.putExtra(LocalPreferencesHelper.notificationKeyCustomisation, NotificationParcel.toJson(notificationParcel));
            // default Helpshift notification id
            String notificationId = "0";
            // Every message on this branch carries the same id "0".
            intent.putExtra(LocalPreferencesHelper.notificationKeyId, notificationId);
            // marks it as a remote notification
            intent.putExtra(LocalPreferencesHelper.RemoteNotificationRemoteFlagKey, "true");

            context.sendBroadcast(intent);
        }
        else
        {
            // Messages that reach this branch are never broadcast.
            Logger.logWarning("OrionFirebaseService.onMessageReceived: received data only notification from Firebase");
        }
    }

    /**
     * Called if the registration token is updated.
     *
     * @param token An up-to-date registration token.
     */
    @Override
    public void onNewToken(@NonNull String token)
    {
        Logger.logInfo("Refreshed token: " + token);
        OrionNotificationManager.getInstance().setToken(token);
        new INTLFirebaseMessagingService().onNewToken(token);
    }
}
