/*
 * Runs the Facebook and Ubisoft login channels under Robolectric. Each channel class is loaded by
 * name and driven the way the framework would drive it. setUp opens a fresh activity and
 * initializes INTLSDK with an observer that appends every (observerId, result, seqId) triple to
 * results, which the tests then read back. Facebook tests return the login screen's outcome
 * through FacebookLifeCycleObserver.onActivityResult. Ubisoft tests poll, because those answers
 * arrive from another thread. The queue test swaps in an observer that blocks that thread.
 */
package com.fenvitix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthPluginsTest {

    /**
     * A copy-on-write list, because Ubisoft answers are added from a background thread while the
     * test thread reads the size in its polling loops.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // JUnit creates a new instance for each test, so results starts empty, and the observer
        // installed here points at this instance's list.
        INTLSDK.initialize(activity, (observerId, result, seqId) -> results.add(new Object[] {observerId, result, seqId}));
        // Configures the Facebook app id before any Facebook channel is loaded.
        INTLConfig.setConfig("FACEBOOK_APP_ID", "1234567890");
    }

    /** As the framework loads a channel: by class name, with the seq id constructor. */
    private AuthInterface load(String channel) throws Exception {
        // For example, "Facebook" resolves to com.fenvitix.auth.FacebookAuth, built with "seq" as
        // its only constructor argument.
        return (AuthInterface) Class.forName("com.fenvitix.auth." + channel + "Auth").getConstructor(String.class).newInstance("seq");
    }

    /**
     * Fails on zero answers or on several, and checks the observer id, before returning the single
     * result for further assertions.
     */
    private INTLResult only(int observerId) {
        assertEquals(1, results.size());
        assertEquals(observerId, results.get(0)[0]);
        return (INTLResult) results.get(0)[1];
    }

    @Test
    public void facebookLoginCancelledInTheLoginScreen() throws Exception {
        load("Facebook").login(new INTLBaseParams("seq", 102, "Facebook", ""), "email");
        // The login must have started FacebookActivity for a result. Its request code is passed
        // back below so the cancel reaches this login.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());

        // RESULT_CANCELED with null data is what the login screen returns when the user backs out.
        FacebookLifeCycleObserver.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);

        INTLResult result = only(101);
        assertEquals(102, result.method_id_);
        assertEquals(2, result.ret_code_);
        assertEquals(2, result.third_code_);
        // Handling the result must leave the observer's activity message queue empty.
        assertEquals(0, FacebookLifeCycleObserver.mActivityMessageQueue.size());
    }

    @Test
    public void facebookErrorHandledInternallyGoesOutAsChannelResult() throws Exception {
        // The handleErrorInternally flag in the extra JSON moves the error report from observer
        // 101 to observer 106 as an INTLAuthPluginResult that names the channel.
        load("Facebook").login(new INTLBaseParams("seq", 102, "Facebook", "{\"handleErrorInternally\":true}"), "");
        // The result comes back with RESULT_OK but no data, which the plugin is expected to report
        // as an error.
        FacebookLifeCycleObserver.onActivityResult(64206, Activity.RESULT_OK, null);

        INTLAuthPluginResult result = (INTLAuthPluginResult) only(106);
        assertEquals("Facebook", result.channel_);
        assertEquals(4, result.channelid_);
        assertEquals(9999, result.ret_code_);
        assertEquals(-1, result.third_code_);
    }

    @Test
    public void facebookLogout() throws Exception {
        load("Facebook").logout(new INTLBaseParams("seq", 107, "Facebook", ""));
        assertEquals(107, only(105).method_id_);
    }

    @Test
    public void ubisoftLoginOnASignedOutService() throws Exception {
        load("Ubisoft").login(new INTLBaseParams("seq", 102, "Ubisoft", "{\"ubiLoginType\":\"ubiLoginTypeFormal\"}"), "");
        // Polls for up to 1000 × 20 ms, that is 20 seconds, and stops as soon as the background
        // login reports.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(20);
        }
        INTLAuthPluginResult result = (INTLAuthPluginResult) only(106);
        assertEquals(102, result.method_id_);
        assertEquals(1001, result.ret_code_);
        assertEquals(37, result.channelid_);
    }

    @Test
    public void queuedUbisoftLoginSendsItsOwnIdsThoughAnotherCallCameFirst() throws Exception {
        // firstAnswered signals that the first login reached the observer. release keeps that
        // callback blocked until the second and third calls have been made.
        CountDownLatch firstAnswered = new CountDownLatch(1), release = new CountDownLatch(1);
        INTLSDK.initialize(activity, (observerId, result, seqId) -> {
            results.add(new Object[] {observerId, result, seqId});
            if ("first".equals(seqId)) {
                firstAnswered.countDown();
                try {
                    release.await(); // keeps the login thread busy, so the next login waits in the queue
                } catch (InterruptedException ignored) {
                }
            }
        });
        AuthInterface auth = load("Ubisoft");
        auth.login(new INTLBaseParams("first", 102, "Ubisoft", ""), "");
        // Waiting here ensures the first login is still running when the next two calls arrive.
        assertTrue(firstAnswered.await(10, TimeUnit.SECONDS));
        auth.login(new INTLBaseParams("second", 102, "Ubisoft", ""), "");
        ((AutoLoginInterface) auth).autoLogin(new INTLBaseParams("third", 101, "Ubisoft", ""), "");
        release.countDown();
        for (int i = 0; i < 500 && results.size() < 3; i++) {
            Thread.sleep(20);
        }
        // Index 0 is "first" and index 2 is "second", so the autoLogin answer lands between them.
        // The queued login still carries its own seq id and method id, not those of the call that
        // came after it.
        assertEquals(3, results.size());
        assertEquals("second", results.get(2)[2]);
        assertEquals(102, ((INTLResult) results.get(2)[1]).method_id_);
    }

    @Test
    public void ubisoftAutoLoginAndLogoutWithoutAStoredPlayerAnswerAtOnce() throws Exception {
        AuthInterface auth = load("Ubisoft");
        ((AutoLoginInterface) auth).autoLogin(new INTLBaseParams("seq", 101, "Ubisoft", ""), "");
        auth.logout(new INTLBaseParams("seq", 107, "Ubisoft", ""));

        // Both answers arrive at once with no polling, in call order, on observer 106 with ret
        // code 1001.
        assertEquals(2, results.size());
        for (Object[] ret : results) {
            assertEquals(106, ret[0]);
            assertEquals(1001, ((INTLResult) ret[1]).ret_code_);
            assertEquals("Ubisoft", ((INTLAuthPluginResult) ret[1]).channel_);
        }
        assertEquals(101, ((INTLResult) results.get(0)[1]).method_id_);
        assertEquals(107, ((INTLResult) results.get(1)[1]).method_id_);
    }

    /**
     * Reads the permission set from the LoginClient.Request that the Facebook SDK packed into the
     * started intent's bundle.
     */
    private Set<String> requestedPermissions(ShadowActivity.IntentForResult login) {
        Bundle request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
        return ((LoginClient.Request) request.getParcelable(LoginFragment.EXTRA_REQUEST)).getPermissions();
    }

    @Test
    public void facebookPermissionsAreSplitOnCommasOrDefault() throws Exception {
        AuthInterface auth = load("Facebook");
        // The spaces around each comma-separated name are trimmed, so " email , user_friends "
        // asks for email and user_friends.
        auth.login(new INTLBaseParams("seq", 102, "Facebook", ""), " email , user_friends ");
        assertTrue(requestedPermissions(shadowOf(activity).getNextStartedActivityForResult()).containsAll(Arrays.asList("email", "user_friends")));
        // An empty permission string falls back to a set that includes email and public_profile.
        auth.login(new INTLBaseParams("seq", 102, "Facebook", ""), "");
        assertTrue(requestedPermissions(shadowOf(activity).getNextStartedActivityForResult()).containsAll(Arrays.asList("email", "public_profile")));
    }
}
