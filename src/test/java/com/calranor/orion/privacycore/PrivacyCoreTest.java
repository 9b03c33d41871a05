/*
 * Tests PrivacyCore against a local server with PrivacyRoutes installed: region lookup, privacy
 * rules from the server or the bundle, Houston privacy rules, account requests with encrypted
 * payloads, age-range ratings and the privacy-flow store. setUp points the static ServerUrls
 * fields at the server before the core is built, and the recorder turns each PrivacyCoreEvents
 * callback into a string in a queue. Tests read the core's getters and the "PrivacyManager"
 * SharedPreferences directly. next() polls the queue and idles the main looper between polls, so
 * callbacks posted to the main thread still arrive.
 */
package com.calranor.orion.privacycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calranor.orion.privacycore.houston.EncryptionHelper;
import com.calranor.orion.privacycore.network.ServerUrls;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.PrivacyRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyCoreTest {

    /**
     * The key of app 1001, taken from PrivacyRoutes, so payloads encrypted with it can be
     * decrypted by the server.
     */
    private static final String KEY = PrivacyRoutes.HOUSTON_KEYS.get(1001);

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private StandInServer server;
    private Activity activity;
    private PrivacyCore core;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        PrivacyRoutes.install(server);
        // These fields are static; they are set again in every setUp and must be set before
        // Initialize sends requests.
        ServerUrls.GeoIp = server.url() + "/geoip";
        ServerUrls.PrivacyRules = server.url() + "/privacy-rules/";
        ServerUrls.UserPrivacy = server.url() + "/user-privacy";
        ServerUrls.KeyValue = server.url() + "/keyvalue";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        core = new PrivacyCore(activity, new PrivacyCoreEvents() {
            public void OnInitialized(String userRegion, String error) {
                events.add("initialized " + userRegion + " " + error);
            }

            public void OnUserAgeRangeReceived(int outcome, boolean priority, int ageFrom, int ageTo, String cause, int playAgeStatus, int ageRangeSource, int errorCode) {
                // Records every age argument except cause, in the order outcome, priority, range,
                // play age status, range source and error code.
                events.add("age " + outcome + " " + priority + " " + ageFrom + " " + ageTo + " " + playAgeStatus + " " + ageRangeSource + " " + errorCode);
            }

            // The four Houston callbacks record the same "status body" form, so tests tell them
            // apart only by the call that caused them.
            public void OnDeleteAccountRequested(String body, int statusCode) {
                events.add(statusCode + " " + body);
            }

            public void OnDeleteAccountCancelled(String body, int statusCode) {
                events.add(statusCode + " " + body);
            }

            public void OnAccountRegistered(String body, int statusCode) {
                events.add(statusCode + " " + body);
            }

            public void OnHoustonPrivacyRulesReceived(String body, int statusCode) {
                events.add(statusCode + " " + body);
            }
        }, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String next() throws InterruptedException {
        // Up to 500 rounds of a 20 ms poll followed by a main-looper idle (about 10 s) before
        // failing with "no event".
        for (int i = 0; i < 500; i++) {
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no event");
    }

    private SharedPreferences store() {
        return activity.getSharedPreferences("PrivacyManager", Context.MODE_PRIVATE);
    }

    @Test
    public void initializeReadsTheRegionAndTheServerRules() throws Exception {
        core.Initialize("com.calranor", "privacy-v2", 5, null, null, false);

        // The region FR comes from the geoip route, and the error part is empty.
        assertEquals("initialized FR ", next());
        assertTrue(core.ShouldUseAgeRange());
        // The server's rules, version 2, are saved to the store.
        assertTrue(store().getString("PrivacyRules", "").contains("\"Version\":2"));
        assertEquals("GDPR", core.GetUserRegulation());
        // No age yet: the youngest bracket applies.
        assertArrayEquals(new String[] {"Analytics"}, core.GetAnalyticsRules());
        assertArrayEquals(new String[0], core.GetMarketingRules());
        assertFalse(core.GetIsChangeAllowed());
        // Age 20 falls in the bracket starting at 16, which allows marketing.
        core.SetUserAge(20);
        assertEquals(16, core.GetAgeFrom());
        assertArrayEquals(new String[] {"Marketing"}, core.GetMarketingRules());
        assertTrue(core.GetIsMarketingAllowed());
        assertEquals(2, core.GetAppTrackingTransparencyTrigger());
        assertEquals("Vos choix de confidentialité", core.GetTranslation("FR", "CA", "ConsentTitle"));
        // For "de" the English title comes back.
        assertEquals("Your privacy choices", core.GetTranslation("de", "", "ConsentTitle"));
        // The server's rules have no TermsOfUse URL, so the result is an empty string; the bundled
        // rules below do have one.
        assertEquals("", core.GetLegalUrl("TermsOfUse"));
    }

    @Test
    public void offlineAndFailedRulesFallBackToTheBundledRules() throws Exception {
        // In offline mode the region "us" is used exactly as passed, and the bundled rules give
        // COPPA.
        core.Initialize("", "", 0, null, "us", true);
        assertEquals("initialized us ", next());
        assertEquals("COPPA", core.GetUserRegulation());
        assertEquals("https://legal.services.example/terms", core.GetLegalUrl("TermsOfUse"));

        core.Initialize("other-product", "privacy-v2", 5, null, null, false);
        String initialized = next();
        // The server refuses other-product; the region is still FR, and the error carries the
        // server's JSON message.
        assertTrue(initialized, initialized.startsWith("initialized FR {\"message\""));
        assertEquals("", store().getString("PrivacyRules", ""));
        // With nothing stored, translations come from the bundled rules, which have a Canadian
        // French title.
        assertEquals("Votre vie privée au Canada", core.GetTranslation("fr", "ca", "ConsentTitle"));
    }

    @Test
    public void unreachableGeoIpFallsBackToTheDeviceCountry() throws Exception {
        // Port 1 is unreachable, so the region falls back to the device country, US.
        ServerUrls.GeoIp = "http://127.0.0.1:1";
        core.Initialize("com.calranor", "no-such-key", 5, null, null, false);

        assertTrue(next().startsWith("initialized US "));
        assertFalse(core.ShouldUseAgeRange());
        // Neither the server nor the bundle has rules for this key: nothing is allowed.
        assertEquals("WW", core.GetUserRegulation());
        assertFalse(core.GetIsConsent());
        assertEquals(-1, core.GetAgeTo());
    }

    @Test
    public void houstonPrivacyRulesAreFetchedOnceThenServedFromTheStore() throws Exception {
        core.RequestHoustonPrivacyRules("KR", "", "1", "");
        // The first request is answered by the server.
        assertEquals("200 {\"countryCode\":\"KR\",\"ageMajority\":19}", next());
        server.stop();
        core.RequestHoustonPrivacyRules("FR", "", "", "");
        // With the server stopped and another country asked for, the stored KR answer is returned.
        assertEquals("200 {\"countryCode\":\"KR\",\"ageMajority\":19}", next());
    }

    @Test
    public void accountsAreRegisteredDeletedAndCancelledWithEncryptedPayloads() throws Exception {
        core.RequestRegisterAccount(1001, KEY, "orion-app", "dna-1");
        // Registration echoes the app id and DNA id.
        assertEquals("200 {\"registered\":true,\"appId\":\"orion-app\",\"dnaId\":\"dna-1\"}", next());

        HashMap<String, String> consents = new HashMap<>();
        consents.put("newsletter", "true");
        core.RequestDeleteAccount(1001, KEY, "orion-app", "profileId", "player-1", false, "game-1", consents, "3");
        String deleted = next();
        // Play services is absent, so no advertising id goes with the request.
        assertTrue(deleted, deleted.startsWith("200 ") && deleted.endsWith("\"services\":[\"bi\",\"game\",\"helpshift\"]}"));
        // Skips the "200 " prefix (four characters) to read the requestId used by the cancel
        // calls.
        String requestId = new JSONObject(deleted.substring(4)).getString("requestId");

        core.RequestCancelDeleteAccount(1001, KEY, requestId);
        assertEquals("200 {\"requestId\":\"" + requestId + "\",\"cancelled\":\"player-1\"}", next());
        core.RequestCancelDeleteAccount(1001, KEY, requestId);
        // The request is already cancelled, so a second cancel gets 404.
        assertTrue(next().startsWith("404 "));
    }

    @Test
    public void theRequestDateIsAnRfc7231Date() {
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", EncryptionHelper.ConvertToRfc7231(0L));
        // The argument is seconds since the epoch: 0 gives the epoch, and 1000000000 gives
        // 01:46:40 GMT on 9 September 2001; the method appears in two packages with the same
        // result.
        assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", com.calranor.privacycore.EncryptionHelper.ConvertToRfc7231(1000000000L));
    }

    @Test
    public void ageRangeFromTheFakeAgeSignalsIsRatedAgainstTheMajorityAge() throws Exception {
        core.GetUserAgeRangeStatus(16, 13, 15, 1, 1);
        // 2 (under the project minimum) + 8 (under majority)
        assertEquals("age 10 true 13 15 1 1 0", next());
        // The first age check saves a GoogleInstallId in the store.
        assertNotNull(store().getString("GoogleInstallId", null));

        core.GetUserAgeRangeStatus(16, 18, 20, 2, 1);
        // With a majority age of 16, the range 18 to 20 is at or above majority and gets the same
        // outcome 16 as the shared-with-no-range case below.
        assertEquals("age 16 true 18 20 1 2 0", next());
        core.GetUserAgeRangeStatus(16, 8, 12, 4, 1);
        assertEquals("age 14 true 8 12 1 4 0", next());
        // Shared with no range is rated as at or above majority.
        core.GetUserAgeRangeStatus(16, -1, -1, 0, 1);
        assertEquals("age 16 true -1 -1 1 0 0", next());
    }

    @Test
    public void ageAccessNotGrantedIsReportedWithoutARange() throws Exception {
        core.GetUserAgeRangeStatus(16, 13, 15, 1, 2);
        // With a last argument of 2, 3 or 0 no range is reported: both ends and the range source
        // are -1; only 3 gives priority false.
        assertEquals("age 65 true -1 -1 2 -1 0", next());
        core.GetUserAgeRangeStatus(16, 13, 15, 1, 3);
        assertEquals("age 32 false -1 -1 3 -1 0", next());
        core.GetUserAgeRangeStatus(16, 13, 15, 1, 0);
        assertEquals("age 128 true -1 -1 0 -1 0", next());
    }

    @Test
    public void privacyFlowKeepsTheHighestRulesVersionAndResetClearsTheStore() throws Exception {
        core.Initialize("com.calranor", "privacy-v2", 5, null, null, false);
        next();
        core.SetCheckboxStatus(0, 1);
        core.SetPrivacyFlowCompleted(true);
        // Completing the flow saves the rules version, 2, as LegalRulesVersion.
        assertEquals(2, store().getInt("LegalRulesVersion", 0));
        assertEquals(1, core.GetCheckboxStatus(0));
        // A checkbox that was never set reads -1.
        assertEquals(-1, core.GetCheckboxStatus(1));

        core.SetPrivacyFlowCompleted(false);
        assertFalse(core.GetPrivacyFlowCompleted());
        // Setting the flow back to not completed clears the store: checkbox 0 reads -1 again and
        // the region is empty.
        assertEquals(-1, core.GetCheckboxStatus(0));
        assertEquals("", core.GetUserRegion());
    }
}
