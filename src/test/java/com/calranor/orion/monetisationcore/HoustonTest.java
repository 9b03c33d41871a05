/*
 * Checks how Monetisation reports Houston's answers for purchase validation, active subscriptions
 * and the dynamic store, using a local server with StoreRoutes installed. setUp sets the
 * application username before initialising and queries the vip_monthly inventory, then drains both
 * events, so each test reads only the events it causes. Whether the store owns a purchase depends
 * on the static BillingClient.ownedPurchases list, which tearDown clears after every test. The
 * last test shows that failures, including an unreachable server, still report the matching
 * listener.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.StoreRoutes;

@RunWith(RobolectricTestRunner.class)
public class HoustonTest {

    /**
     * The receipt carries purchaseToken "vip" and orderId "GPA.1"; the V2 validation reports that
     * orderId back as transactionId.
     */
    private static final String RECEIPT = "{\"productId\":\"vip_monthly\",\"purchaseToken\":\"vip\",\"orderId\":\"GPA.1\"}";

    private final StoreEvents store = new StoreEvents(null);
    private final Monetisation monetisation = new Monetisation(store.events);
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        StoreRoutes.install(server);
        Utils.setHoustonUrl(server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The username set here goes with the Houston requests; setting it to null later makes
        // Houston answer 400.
        monetisation.NativeSetApplicationUsername("player-1");
        monetisation.NativeInitialise(activity, 1234, "en-US", false);
        store.next();
        monetisation.NativeQueryInventory(new String[] {"vip_monthly"});
        store.next();
    }

    @After
    public void tearDown() {
        BillingClient.ownedPurchases.clear();
        server.stop();
    }

    @Test
    public void validationReportsHoustonsAnswer() throws Exception {
        monetisation.NativeValidatePurchase("vip_monthly", RECEIPT, "sig", "");
        StoreEvents.Event unpaid = store.next();
        assertEquals("OnValidatePurchaseListener", unpaid.name);
        // Before the receipt is in the owned list, validation reports 404, with the server's
        // message in args[1].
        assertEquals(404, unpaid.status());
        assertEquals("The store has no such purchase", unpaid.args[1]);

        // Adding the receipt makes the store own the purchase, so the V2 validation below succeeds
        // with status 0.
        BillingClient.ownedPurchases.add(new Purchase(RECEIPT, "sig"));
        monetisation.NativeValidatePurchaseV2("vip_monthly", RECEIPT, "sig", "", "USA", "{}");
        StoreEvents.Event valid = store.next();
        assertEquals("OnValidatePurchaseV2Listener", valid.name);
        assertEquals(0, valid.status());
        assertEquals("GPA.1", new JSONObject(valid.message()).getString("transactionId"));

        monetisation.NativeGetActiveSubscriptions();
        StoreEvents.Event subscriptions = store.next();
        assertEquals("OnHoustonSubscriptionsListener", subscriptions.name);
        // The owned vip purchase shows up as one active subscription.
        assertEquals(1, new JSONObject(subscriptions.message()).getJSONArray("subscriptions").length());
    }

    @Test
    public void dynamicStoreReportsFeedAndPacks() throws Exception {
        monetisation.NativeGetFeedDynamicStore();
        StoreEvents.Event feed = store.next();
        assertEquals("OnFeedDynamicStoreListener", feed.name);
        // The feed answer names the store as "Google".
        assertEquals("Google", new JSONObject(feed.message()).getString("store"));
        monetisation.NativeGetProductsDynamicStore();
        StoreEvents.Event packs = store.next();
        assertEquals("OnProductDynamicStoreListener", packs.name);
        assertEquals(3, new JSONObject(packs.message()).getJSONArray("packs").length());
    }

    @Test
    public void failuresStillReportTheirEvent() throws Exception {
        // Houston refuses a request without a player.
        monetisation.NativeSetApplicationUsername(null);
        monetisation.NativeGetActiveSubscriptions();
        assertEquals(400, store.next().status());

        // An unreachable Houston still answers the initialisation that waits on it.
        server.stop();
        // A new activity with the dynamic-store flag set makes initialisation wait on Houston; the
        // stopped server turns that into status -998 on OnInitialisedListener.
        monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1234, "en-US", true);
        StoreEvents.Event event = store.next();
        assertEquals("OnInitialisedListener", event.name);
        assertEquals(-998, event.status());
    }
}
