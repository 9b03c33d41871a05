/*
 * Tests EOSMonetisation and EOSBillingService against a local server with EosRoutes installed,
 * turning each EOSMonetisationEvents callback into a string in a blocking queue. setUp installs
 * AndroidKeyStoreStandIn before anything that needs a key, points Utils at the server and builds
 * the game activity. The login tests act as the browser: they register an https handler, take the
 * page URL the game starts, feed a redirect to EOSAuthHandlerActivity, then pause and resume the
 * game so the login finishes. The billing tests call EOSBillingService directly and read
 * completion or validation events. Another test checks that shutdown stops the platform and leaves
 * the calling thread alone.
 */
package com.calranor.orion.monetisationcore.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.calranor.orion.monetisationcore.Utils;
import com.evrivel.mobile.eossdk.EOSAuthHandlerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreStandIn;
import standin.EosRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EOSMonetisationTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each listener records "<kind> <code> <detail>"; the msg argument of the purchase, validation
     * and inventory listeners is dropped, so assertions compare only the code and the detail.
     */
    private final EOSMonetisationEvents recorder = new EOSMonetisationEvents() {
        public void OnEOSInitialisedListener(int code, String result) { events.add("initialised " + code + " " + result); }
        public void OnEOSLoginListener(int code, String result) { events.add("login " + code + " " + result); }
        public void OnEOSLogoutListener(int code, String result) { events.add("logout " + code + " " + result); }
        public void OnProductOwnershipCheckedListener(String id, boolean owned) { events.add("owned " + id + " " + owned); }
        public void OnProductPurchasedListener(int code, String msg, String detail) { events.add("purchased " + code + " " + detail); }
        public void OnValidatePurchaseListener(int code, String msg, String detail) { events.add("validated " + code + " " + detail); }
        public void OnValidatePurchaseV2Listener(int code, String msg, String detail) { events.add("validated V2 " + code + " " + detail); }
        public void OnPurchaseCompletedListener(int code, String msg, String detail) { events.add("completed " + code + " " + detail); }
        public void OnInventoryReceivedListener(int code, String msg, String detail) { events.add("inventory " + code + " " + detail); }
    };
    /**
     * An entitlement as the billing service receives it; its entitlementId and audienceItemId
     * reappear in the validated and completed events.
     */
    private final String token = "{\"entitlementId\":\"entitlement-1\",\"audienceItemId\":\"item_gems_small\",\"price\":\"$0.99\",\"priceDecimal\":0.99}";
    private StandInServer server;
    private ActivityController<Activity> game;
    private EOSMonetisation eos;

    @Before
    public void setUp() throws Exception {
        // Installed before EOSMonetisation is created, so a keystore provider is present when keys
        // are needed.
        AndroidKeyStoreStandIn.install();
        server = new StandInServer();
        EosRoutes.install(server);
        Utils.setHoustonUrl(server.url());
        game = Robolectric.buildActivity(Activity.class).setup();
        eos = new EOSMonetisation(recorder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to 5 s for the next recorded callback and fails with "no event" otherwise.
     */
    private String next() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    // The login scheme resource is "eos." plus the product id in lower case
    private void initialise() throws InterruptedException {
        eos.NativeEOSInitialise(game.get(), "jwt", "game", "deployment", "OrionExample", "sandbox");
        // A successful initialise reports code 0 with an empty result.
        assertEquals("initialised 0 ", next());
    }

    // Plays the browser: it shows the login page, then the user ends up on the redirect
    private String loginPage() throws InterruptedException {
        // Gives the package manager an activity that handles https VIEW intents, so the login page
        // the game opens has somewhere to go.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        Shadows.shadowOf(game.get().getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(game.get().getPackageManager()).addIntentFilterForActivity(browser, pages);
        initialise();
        eos.NativeEOSLogin();
        // Up to 50 checks 100 ms apart (about 5 s); the loop's update step sleeps after each miss.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Intent page = Shadows.shadowOf(game.get()).getNextStartedActivity();
            if (page != null) {
                // The started intent's URL is the login page; callers check its redirect_uri.
                return page.getDataString();
            }
        }
        throw new AssertionError("no login page");
    }

    @Test
    public void initialiseStartsTheSignedOutPlatform() throws Exception {
        initialise();
        assertTrue(eos.NativeEOSIsInitialised());
        assertFalse(eos.NativeEOSIsLoggedIn());
    }

    @Test
    public void keychainThatCannotBeCreatedIsResetOnceAndInitialiseGoesOn() throws Exception {
        // With the provider removed no master key can be had; the finally block reinstalls it so
        // later tests have a keystore again.
        Security.removeProvider("AndroidKeyStore"); // no master key can be had
        try {
            initialise();
            // Pausing and resuming runs the game's resume handling after the reset; the platform
            // must stay initialised.
            game.pause().resume();
            assertTrue(eos.NativeEOSIsInitialised());
        } finally {
            AndroidKeyStoreStandIn.install();
        }
    }

    @Test
    public void loginRedirectReachesTheSignInService() throws Exception {
        // The product id "OrionExample" gives the lower-case scheme eos.orionexample in the
        // redirect.
        assertTrue(loginPage().endsWith("redirect_uri=eos.orionexample://auth"));
        EOSAuthHandlerActivity handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("eos.orionexample://auth?code=1234"))).create().get();
        // The handler finishes itself and starts the game activity again.
        assertTrue(handler.isFinishing());
        assertEquals(Activity.class.getName(), Shadows.shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        game.pause().resume();
        // The stored redirect is handled on resume, and the server refuses code 1234, so the login
        // ends with code 1.
        assertEquals("login 1 Signed out: the login code was not accepted", next());
    }

    @Test
    public void loginIsCancelledWhenTheGameResumesWithoutAFreshRedirect() throws Exception {
        loginPage();
        // Resuming with no redirect recorded cancels the pending login.
        game.pause().resume();
        assertEquals("login 1 Login cancelled", next());

        // A redirect older than a minute is no longer taken
        loginPage();
        Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("eos.orionexample://auth?code=1234"))).create();
        // Moves the redirect's recorded time back 61,000 ms, just past the one-minute window,
        // without waiting.
        EOSAuthHandlerActivity.LoginDataTimestamp -= 61_000;
        game.pause().resume();
        assertEquals("login 1 Login cancelled", next());
    }

    @Test
    public void logoutAndPersistentLoginFindNobodySignedIn() throws Exception {
        initialise();
        eos.NativeEOSLogout();
        // With nobody signed in, both logout and persistent login report code 1.
        assertEquals("logout 1 Not logged in", next());
        eos.NativeEOSPersistentLogin();
        assertEquals("login 1 No persistent login", next());
    }

    @Test
    public void inventoryComesInTheGoogleProductShape() throws Exception {
        initialise();
        eos.NativeEOSQueryInventory(true);
        String event = next();
        assertTrue(event, event.startsWith("inventory 0 "));
        // Strips the prefix to get the JSON array of products; the first is offer_gems_small, with
        // priceDecimal compared exactly (delta 0).
        JSONArray products = new JSONArray(event.substring("inventory 0 ".length()));
        assertEquals(2, products.length());
        assertEquals("offer_gems_small", products.getJSONObject(0).getString("sku"));
        assertEquals(0.99, products.getJSONObject(0).getDouble("priceDecimal"), 0);
    }

    @Test
    public void ownershipIsCheckedWithHouston() throws Exception {
        initialise();
        eos.NativeEOSCheckProductOwnership("item_gems_small");
        // Houston reports item_gems_small as not owned.
        assertEquals("owned item_gems_small false", next());
    }

    @Test
    public void purchaseEndsUnpaid() throws Exception {
        initialise();
        eos.NativeEOSPurchaseProduct("offer_gems_small", "offer_gems_small", "namespace", 0.99, "USD");
        String event = next();
        // The purchase ends with code 1, and the detail is an array whose first purchase has an
        // empty transaction id and source "eos".
        assertTrue(event, event.startsWith("purchased 1 "));
        JSONObject purchase = new JSONArray(event.substring("purchased 1 ".length())).getJSONObject(0);
        assertEquals("", purchase.getString("ubisoftTransactionId"));
        assertEquals("eos", purchase.getString("source"));
    }

    @Test
    public void validatedConsumableEntitlementIsRedeemed() throws Exception {
        // Called on a new EOSBillingService with no EOSMonetisation initialised; the consumable
        // entitlement is redeemed and completion reports code 0.
        new EOSBillingService(recorder).OnValidateEntitlementForPurchase(token);
        assertEquals("completed 0 {\"id\":\"entitlement-1\",\"redeemed\":true}", next());
    }

    @Test
    public void redeemedEntitlementValidatesAsAlreadyRedeemed() throws Exception {
        EOSBillingService service = new EOSBillingService(recorder);
        service.OnValidateEntitlementForPurchase(token);
        // Discards the completed event of the redemption so the next read is the inventory
        // validation.
        next();
        service.OnValidateEntitlementForInventory(token);
        JSONObject entitlement = new JSONObject(next().substring("validated 0 ".length()));
        assertEquals("entitlement-1", entitlement.getString("id"));
        assertEquals("item_gems_small", entitlement.getString("catalogItemId"));
        assertTrue(entitlement.getBoolean("redeemed"));
        // The inventory validation produces two events: the plain validation, then a V2 one.
        assertTrue(next().startsWith("validated V2 0 "));
    }

    @Test
    public void validationSendsTheTokenInUtf8AndCompletesANonConsumable() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // A second server takes /validate/epic and captures each request body, then answers that
        // the item is not consumable.
        StandInServer houston = new StandInServer();
        houston.route("/validate/epic", exchange -> {
            bodies.add(StandInServer.body(exchange));
            StandInServer.reply(exchange, 200, "{\"consumable\":false}");
        });
        Utils.setHoustonUrl(houston.url());
        new EOSBillingService(recorder).OnValidateEntitlementForPurchase(
                "{\"entitlementId\":\"e\",\"audienceItemId\":\"i\",\"price\":\"4,99 €\",\"priceDecimal\":4.99}");
        assertTrue(next().startsWith("completed 0 "));
        JSONObject body = new JSONObject(bodies.take());
        // The non-ASCII price arrives unchanged in the body, and priceAmount is built from
        // priceDecimal as "4.99".
        assertEquals("4,99 €", body.getString("price"));
        assertEquals("4.99", body.getString("priceAmount"));
        houston.stop();
    }

    @Test
    public void unreachableHoustonCompletesThePurchaseWithAnError() throws Exception {
        server.stop();
        new EOSBillingService(recorder).OnValidateEntitlementForPurchase(token);
        // With the server stopped, the purchase completes with code -1 and an empty detail.
        assertEquals("completed -1 ", next());
    }

    @Test
    public void initialiseRefusesAnotherProductAndNothingRunsUninitialised() throws Exception {
        eos.NativeEOSInitialise(game.get(), "jwt", "game", "deployment", "otherid", "sandbox");
        // A product id other than OrionExample is refused with code 1.
        assertEquals("initialised 1 Unexpected or missing EpicStoreClientID.", next());
        eos.NativeEOSLogin();
        eos.NativeEOSQueryInventory(true);
        // After the refused initialise, login and inventory produce no event within 500 ms.
        assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shutdownStopsThePlatformWithoutTouchingTheCaller() throws Exception {
        initialise();
        eos.NativeEOSStartGameLoop(10);
        // Shutdown must not leave the calling thread interrupted, although the game loop was
        // started just before.
        eos.NativeEOSShutdown();
        assertFalse(Thread.currentThread().isInterrupted());
        // The initialised flag clears asynchronously, so it is polled for up to 5 s.
        for (int i = 0; i < 50 && eos.NativeEOSIsInitialised(); i++) {
            Thread.sleep(100);
        }
        assertFalse(eos.NativeEOSIsInitialised());
    }
}
