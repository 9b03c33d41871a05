/*
 * Receives Firebase messages and tokens and forwards them to the plugin layer: messages go out on
 * channel 402 with method id 407 after a duplicate check on sent time, and new tokens go to
 * PushTokenManager. onPushHandled lets other code send an already handled notification down the
 * same channel with a fresh sequence id.
 */
package com.fenvitix.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvitix.api.push.INTLPushResult;
import com.fenvitix.api.push.INTLPushType;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.NDKHelper;
import com.fenvitix.tools.IT;

import java.util.ArrayList;

import org.json.JSONObject;

public class INTLFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so shared by every service instance and kept for the process lifetime; it holds sent
     * times seen once and not yet seen twice.
     */
    private static ArrayList<Long> alreadyNotifiedTimestamps = new ArrayList<>();

    /**
     * Toggles per sent time: 1000 first arrives, is added, returns false; arrives again, is
     * removed, returns true; a third arrival counts as new. The long argument boxes to Long, so
     * remove takes the object form, not an index.
     */
    private boolean isDuplicate(long sentTime) {
        if(alreadyNotifiedTimestamps.contains(sentTime)) {
            alreadyNotifiedTimestamps.remove(sentTime);
            return true;
        }
        alreadyNotifiedTimestamps.add(sentTime);
        return false;
    }

    public static void onPushHandled(String content, int type, String extrajson) {
        INTLLog.d("FirebasePushReceiver onPushHandled,  content : "+ content);
        final INTLPushResult ret = new INTLPushResult(0);
        ret.type_ = type;
        ret.method_id_ = 407;
        ret.notification_ = content;
        ret.extra_json_ = extrajson;

        IT.onPluginRetCallback(402, ret, IT.createSequenceId());
    }
    
    @Override
    public void handleIntent(Intent intent) {
        // The extra is set before the base class handles the intent, so the base class and
        // whatever it passes the intent to receive it with the flag set.
        intent.putExtra("form_intl_push", true); 
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        long remoteMessageSentTime = remoteMessage.getSentTime();
        if(isDuplicate(remoteMessageSentTime)){
            INTLLog.w("INTLFirebaseMessagingService onMessageReceived duplicate sentTime = " + remoteMessageSentTime);
            return;
        }
        super.onMessageReceived(remoteMessage);
        try {
            // If the native library is not loaded the message is dropped without a log, though its
            // sent time is already recorded.
            if(!NDKHelper.checkSOLoaded()) {
                return;
            }
            INTLPushResult messageNotify = new INTLPushResult( 0 );
            messageNotify.method_id_ = 407;
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A data-only push has no notification part and is handed on with an empty one.
            if (notification != null) {
                messageNotify.notification_ = "{\"title\":" + JSONObject.quote(notification.getTitle()) + ", \"body\":" + JSONObject.quote(notification.getBody()) + "}";
            }
            messageNotify.type_ = INTLPushType.REMOTE_NOTIFICATION_FOREGROUND.getValue();

            if(remoteMessage.getData().size() > 0) {
                // The data map as a JSON object, for example {"k":"v"}. It stays unset when the data
                // map is empty.
                messageNotify.extra_json_ = new JSONObject(remoteMessage.getData()).toString();
            }
            INTLLog.i("INTLFirebaseMessagingService onMessageReceived success sentTime = " + remoteMessageSentTime + "; " + messageNotify);
            // Unlike onPushHandled, this sends an empty sequence id.
            IT.onPluginRetCallback(402, messageNotify, "");
        } catch (Exception e)  {
            INTLLog.e("INTLFirebaseMessagingService onMessageReceived Exception:" + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        INTLLog.i("INTLFirebaseMessagingService onNewToken " + token);
        PushTokenManager.getInstance().refreshToken(token);
    }
}
