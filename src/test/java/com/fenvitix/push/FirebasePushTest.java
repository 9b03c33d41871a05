/*
 * Checks the Firebase push plugin and the incoming-message service under Robolectric, with no Play
 * services and no FCM server. setUp records each (observerId, result) pair the SDK reports and
 * starts Firebase's default app. Plugin calls go through PushInterface, loaded by class name.
 * Incoming messages and new tokens are fed straight into OrionFirebaseService. Results are read
 * back in arrival order through result(i, observerId), which checks the observer id first.
 */
package com.fenvitix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.calranor.orion.pushnotifications.OrionFirebaseService;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.push.INTLLocalNotification;
import com.fenvitix.api.push.INTLPushResult;
import com.fenvitix.api.push.INTLPushType;
import com.fenvitix.core.push.PushInterface;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {

    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Every plugin call in these tests uses method id 401 and the Firebase channel.
     */
    private final INTLBaseParams params = new INTLBaseParams("seq", 401, "Firebase", "");

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity, (observerId, result, seqId) -> results.add(new Object[] {observerId, result}));
        Robolectric.setupContentProvider(FirebaseInitProvider.class); // starts Firebase's default app, as Android does from the manifest
    }

    private INTLResult result(int i, int observerId) {
        assertEquals(observerId, results.get(i)[0]);
        return (INTLResult) results.get(i)[1];
    }

    /**
     * The gcm.n.* keys form the notification part, k is a data entry, and google.sent_time is the
     * value repeats are matched on. The quotes in the body test JSON escaping.
     */
    private static RemoteMessage message(long sentTime) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Orion");
        bundle.putString("gcm.n.body", "Ready \"now\"");
        bundle.putString("k", "v");
        bundle.putLong("google.sent_time", sentTime);
        return new RemoteMessage(bundle);
    }

    @Test
    public void pluginCallsWithoutPlayServicesOrTheFcmServer() throws Exception {
        PushInterface push = (PushInterface) Class.forName("com.fenvitix.push.FirebasePush").getConstructor().newInstance();
        push.setTag(params, "news");
        push.deleteTag(params, "news");
        push.addLocalNotification(params, new INTLLocalNotification());
        push.clearLocalNotifications(params);
        push.registerPush(params, "player");
        // Waits for five answers, one per call, idling the main looper between 20 ms sleeps.
        for (int i = 0; i < 1000 && results.size() < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // setTag and deleteTag fail with 9999 and a nonzero third code. Both local-notification
        // calls answer 7, and registerPush fails with 9999.
        for (int i = 0; i < 2; i++) {
            assertEquals(9999, result(i, 401).ret_code_);
            assertEquals(401, result(i, 401).method_id_);
            assertTrue(result(i, 401).third_code_ != 0);
        }
        assertEquals(7, result(2, 401).ret_code_);
        assertEquals(7, result(3, 401).ret_code_);
        assertEquals(9999, result(4, 401).ret_code_);
        assertEquals(401, result(4, 401).method_id_);
    }

    @Test
    public void incomingPushIsHandedOnOnceForEachSentTime() {
        // Android hands messages to the one service the manifest declares, which hands them on.
        OrionFirebaseService service = Robolectric.buildService(OrionFirebaseService.class).create().get();
        // Sending the same sent time three times must be handed on only once.
        service.onMessageReceived(message(42L));
        service.onMessageReceived(message(42L));
        service.onMessageReceived(message(42L));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("k", "v");
        dataOnly.putLong("google.sent_time", 43L);
        service.onMessageReceived(new RemoteMessage(dataOnly));

        // Three callbacks in all: index 0 is the repeated notification message and index 2 is the
        // data-only one.
        assertEquals(3, results.size());
        INTLPushResult push = (INTLPushResult) result(0, 402);
        assertEquals(407, push.method_id_);
        assertEquals(INTLPushType.REMOTE_NOTIFICATION_FOREGROUND.getValue(), push.type_);
        // The quotes in the body come out escaped inside the notification JSON.
        assertEquals("{\"title\":\"Orion\", \"body\":\"Ready \\\"now\\\"\"}", push.notification_);
        assertEquals("{\"k\":\"v\"}", push.extra_json_);
        INTLPushResult data = (INTLPushResult) result(2, 402);
        // A message with no notification keys gives an empty notification string but the same
        // extra JSON.
        assertEquals("", data.notification_);
        assertEquals("{\"k\":\"v\"}", data.extra_json_);
    }

    @Test
    public void newTokenGoesToTheObserver() {
        Robolectric.buildService(OrionFirebaseService.class).create().get().onNewToken("token-1");
        // A new token reaches observer 401 wrapped as {"pushToken": ...}.
        assertEquals("{\"pushToken\":\"token-1\"}", result(0, 401).extra_json_);
    }
}
