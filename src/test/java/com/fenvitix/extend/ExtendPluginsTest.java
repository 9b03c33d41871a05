/*
 * Calls the Ubisoft, AppsFlyer and Firebase extend methods by reflection, finding the Extend class
 * and a (json, seqId) method by name as the framework does. The observer installed in setUp
 * requires observer 1301 and seq "seq" on every callback and collects each INTLExtendResult. Some
 * methods answer synchronously and others only after main-looper work or another thread. For
 * those, awaitResults idles the main looper between sleeps until the expected count is reached.
 */
package com.fenvitix.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.extend.INTLExtendResult;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExtendPluginsTest {

    /**
     * A copy-on-write list, because some results are added off the test thread while awaitResults
     * reads the size.
     */
    private final List<INTLExtendResult> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity, (observerId, result, seqId) -> {
            // Every extend answer must go to observer 1301 and carry the seq id that call passed
            // in.
            assertEquals(1301, observerId);
            assertEquals("seq", seqId);
            results.add((INTLExtendResult) result);
        });
    }

    /** As the framework calls an extend method: class and method found by name. */
    private String call(String channel, String method, String json) throws Exception {
        Object extend = Class.forName("com.fenvitix.extend." + channel + "Extend").getConstructor(String.class).newInstance("seq");
        // The return value is the method's synchronous answer. Later answers come only through the
        // observer.
        return (String) extend.getClass().getMethod(method, String.class, String.class).invoke(extend, json, "seq");
    }

    private void awaitResults(int count) throws InterruptedException {
        // Allows up to 1000 rounds of 20 ms. Idling the main looper runs the callbacks posted to
        // it, which sleeping alone would not.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // An exact count, so an extra unexpected result also fails the test.
        assertEquals(count, results.size());
    }

    @Test
    public void ubisoftCallsOnASignedOutService() throws Exception {
        // Both calls return "" at once and report through the observer afterwards.
        assertEquals("", call("Ubisoft", "setUbDnaEvents", "[{\"event\":\"start\"}]"));
        assertEquals("", call("Ubisoft", "createGuestFacadeAndSessionForUbiDna", "[]"));
        awaitResults(2);
        assertEquals("", call("Ubisoft", "getUbDnaFacade", ""));
        assertEquals("", call("Ubisoft", "getUbUserId", ""));
        assertEquals("", call("Ubisoft", "deleteUbiUserAccount", ""));
        assertEquals("", call("Ubisoft", "setUbLastSessionEvents", "[]"));
        awaitResults(5);
        // deleteUbiUserAccount is left out: on a signed-out service it sends no callback, so six
        // calls give these five results in order.
        String[] methods = {"setUbDnaEvents", "createGuestFacadeAndSessionForUbiDna", "getUbDnaFacade", "getUbUserId", "setUbLastSessionEvents"};
        for (int i = 0; i < methods.length; i++) {
            assertEquals(methods[i], results.get(i).extend_method_name_);
            assertEquals("Ubisoft", results.get(i).channel_);
            assertEquals(0, results.get(i).ret_code_);
        }
        // Creating the guest facade reports an empty message.
        assertEquals("", results.get(1).ret_msg_);
    }

    @Test
    public void appsFlyerCalls() throws Exception {
        // The uid is returned directly and also reported as the first result's message.
        String uid = call("AppsFlyer", "getAppsFlyerUID", "");
        assertFalse(uid.isEmpty());
        call("AppsFlyer", "logEvent", "{\"price\":0.99}");
        // Input that is not JSON is still answered with ret code 0.
        call("AppsFlyer", "logInvite", "not json");
        // the link itself waits for the OneLink server
        assertEquals("", call("AppsFlyer", "generateInviteLinkUrl", "{\"campaign\":\"spring\",\"channel\":\"mail\"}"));

        // Only three results at this point, because the invite link's answer is still pending.
        assertEquals(3, results.size());
        assertEquals(uid, results.get(0).ret_msg_);
        assertEquals("{\"price\":0.99}", results.get(1).ret_msg_);
        assertEquals("logInvite", results.get(2).extend_method_name_);
        assertEquals(0, results.get(2).ret_code_);
    }

    @Test
    public void appsFlyerCallsWithoutAnActivityAnswerWithAnError() throws Exception {
        // Re-initializing with a null activity but the same observer keeps the results coming into
        // this list.
        INTLSDK.initialize(null, INTLSDK.getObserver());
        assertEquals("", call("AppsFlyer", "generateInviteLinkUrl", "{\"campaign\":\"spring\"}"));
        call("AppsFlyer", "logEvent", "{}");
        call("AppsFlyer", "logInvite", "{}");
        // With no activity, each of the three calls answers at once with 9999, in call order.
        assertEquals(3, results.size());
        for (INTLExtendResult result : results) {
            assertEquals(9999, result.ret_code_);
        }
        assertEquals("generateInviteLinkUrl", results.get(0).extend_method_name_);
    }

    @Test
    public void firebaseInstanceIdWithoutTheMeasurementService() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class); // starts Firebase's default app, as Android does from the manifest
        // Returns null directly; the instance id comes later through the observer.
        assertNull(call("Firebase", "getInstanceIDAsync", ""));
        call("Firebase", "setAnalyticsCollectionDisabled", "");
        call("Firebase", "setAnalyticsCollectionEnabled", "");
        // Only one result is expected, because the two analytics toggles report nothing.
        awaitResults(1);
        assertEquals("getInstanceIDAsync", results.get(0).extend_method_name_);
        // Without the measurement service, the reported instance id is null.
        assertNull(results.get(0).ret_msg_);
    }
}
