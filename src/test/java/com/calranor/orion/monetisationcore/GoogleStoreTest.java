/*
 * Drives the Google billing path of Monetisation under Robolectric: initialisation, the inventory
 * query, purchase and offer flows, purchase queries, ownership checks and acknowledgement.
 * Purchases the store owns come from the static BillingClient.ownedPurchases list, which a test
 * fills before initialising and tearDown clears. Each call's result arrives as a
 * MonetisationEvents call recorded by StoreEvents, whose next() idles the main looper so that
 * callbacks posted there can run. Purchases and offers look up products from a prior
 * NativeQueryInventory, so most tests initialise and query first.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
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
public class GoogleStoreTest {

    private final StoreEvents store = new StoreEvents(null);
    /**
     * Uses the one-argument constructor, unlike the second instance built with an explicit false
     * in the first test.
     */
    private final Monetisation monetisation = new Monetisation(store.events);
    private Activity activity;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        StoreRoutes.install(server);
        Utils.setHoustonUrl(server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The list is static and shared by every test, so it is emptied here to keep one test's
        // purchases out of the next.
        BillingClient.ownedPurchases.clear();
        server.stop();
    }

    /**
     * Initialises, then queries gems_small and vip_monthly, and drains both events so that callers
     * read only their own.
     */
    private void initialiseWithInventory() throws Exception {
        monetisation.NativeInitialise(activity, 1234, "en-US", false);
        store.next();
        monetisation.NativeQueryInventory(new String[] {"gems_small", "vip_monthly"});
        store.next();
    }

    @Test
    public void initialiseReportsTheStoreSetupOrWithTheDynamicStoreItsPacks() throws Exception {
        monetisation.NativeInitialise(activity, 1234, "en-US", false);
        StoreEvents.Event event = store.next();
        assertEquals("OnInitialisedListener", event.name);
        assertEquals(0, event.status());
        // A successful initialise sets all three flags.
        assertTrue(monetisation.NativeIsInitialised() && monetisation.NativeIsStoreAvailable() && monetisation.NativeIsSubscriptionSupported());

        // A second Monetisation reports to the same StoreEvents queue, so its event is the next
        // one read; passing true to NativeInitialise makes the event carry the dynamic store's
        // packs (three from StoreRoutes).
        Monetisation withPacks = new Monetisation(store.events, false);
        withPacks.NativeInitialise(activity, 1234, "en-US", true);
        event = store.next();
        assertEquals("OnInitialisedListener", event.name);
        assertEquals(3, new JSONObject(event.message()).getJSONArray("packs").length());

        // NativeFinalise clears the initialised flag of the first instance.
        monetisation.NativeFinalise();
        assertFalse(monetisation.NativeIsInitialised());
    }

    @Test
    public void inventoryListsTheProductsAndAPurchaseEndsUnpaid() throws Exception {
        monetisation.NativeInitialise(activity, 1234, "en-US", false);
        store.next();
        monetisation.NativeQueryInventory(new String[] {"gems_small", "vip_monthly", "gems_unknown"});
        StoreEvents.Event inventory = store.next();
        assertEquals("OnInventoryReceivedListener", inventory.name);
        JSONArray products = new JSONArray(inventory.message());
        // gems_unknown is not returned, so 3 requested ids give 2 products.
        assertEquals(2, products.length());

        monetisation.NativePurchaseProduct("gems_small");
        StoreEvents.Event purchase = store.next();
        assertEquals("OnProductPurchasedListener", purchase.name);
        // The purchase flow ends USER_CANCELED with an empty JSON array, so nothing is paid.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, purchase.status());
        assertEquals("[]", purchase.message());

        monetisation.NativePurchaseProduct("gems_unknown");
        // A product missing from the queried inventory is refused with ERROR.
        assertEquals(BillingClient.BillingResponseCode.ERROR, store.next().status());
    }

    @Test
    public void subscriptionOffersAreMatchedByOfferToken() throws Exception {
        initialiseWithInventory();
        // An empty token takes the first offer and the flow starts; a token of no offer leaves the
        // offer unset, which the store refuses.
        monetisation.NativePurchaseProductWithOffer("vip_monthly", "");
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, store.next().status());
        monetisation.NativePurchaseProductWithOffer("vip_monthly", "base-plan-id");
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, store.next().status());
    }

    @Test
    public void purchasesQueriesFindNothingOwned() throws Exception {
        initialiseWithInventory();
        monetisation.NativeQueryPurchases();
        // toString() prints the listener name followed by its arguments: status 0, an empty second
        // argument and an empty array.
        assertEquals("OnPurchasesListener[0, , []]", store.next().toString());
        monetisation.NativeQueryPendingPurchases();
        assertEquals("OnPendingPurchasesListener[0, , []]", store.next().toString());
        monetisation.NativeCheckProductOwnership("gems_small");
        assertEquals("OnProductOwnershipCheckedListener[gems_small, false]", store.next().toString());
        monetisation.NativeShowSubscriptionInAppMessage();
        assertEquals("OnInAppMessageReceivedListener[false]", store.next().toString());
        monetisation.NativeAcknowledgePurchase("token-1");
        // No owned purchase has this token, and the acknowledgement reports 404.
        assertEquals(404, store.next().status());
    }

    @Test
    public void ownedPurchasesAreSplitByAcknowledgementAndOnlyPurchasedOnesAcknowledged() throws Exception {
        // purchaseState follows the billing library's values: 1 is purchased and 2 is pending.
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"gems_small\",\"purchaseToken\":\"paid\",\"purchaseState\":1}", "sig"));
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"gems_large\",\"purchaseToken\":\"waiting\",\"purchaseState\":2}", "sig"));
        // This purchase has no purchaseState but is already acknowledged.
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"vip_monthly\",\"purchaseToken\":\"vip\",\"acknowledged\":true}", "sig"));
        initialiseWithInventory();

        monetisation.NativeQueryPendingPurchases();
        // The pending query returns the two unacknowledged purchases: the paid one and the one at
        // state 2.
        assertEquals(2, new JSONArray(store.next().message()).length());
        monetisation.NativeQueryPurchases();
        JSONArray acknowledged = new JSONArray(store.next().message());
        // The purchases query returns only the acknowledged vip purchase.
        assertEquals(1, acknowledged.length());
        assertEquals("vip", acknowledged.getJSONObject(0).getString("purchaseToken"));

        monetisation.NativeAcknowledgePurchase("waiting");
        StoreEvents.Event refused = store.next();
        assertEquals(BillingClient.BillingResponseCode.ERROR, refused.status());
        // A purchase at state 2 is refused, and the message in args[1] ends with its state.
        assertTrue(refused.args[1].toString().endsWith("is at state 2"));

        monetisation.NativeCompletePurchase("paid", true);
        StoreEvents.Event completed = store.next();
        assertEquals("OnPurchaseCompletedListener", completed.name);
        assertEquals(0, completed.status());
        monetisation.NativeCheckProductOwnership("vip_monthly");
        // Ownership of vip_monthly is true because its acknowledged purchase is in the owned list.
        assertEquals("OnProductOwnershipCheckedListener[vip_monthly, true]", store.next().toString());
    }
}
