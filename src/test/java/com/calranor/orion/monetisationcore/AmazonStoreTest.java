/*
 * Drives Monetisation against the Amazon PurchasingService and a local StandInServer carrying the
 * store routes, checking each native call by the next event it queues in StoreEvents. Before each
 * test, setUp starts the server, points the Houston URL at it and initialises with a built
 * activity. Events come out in order, so every test reads them in the same order the calls were
 * made.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import standin.StandInServer;
import standin.StoreRoutes;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {

    private final StoreEvents store = new StoreEvents(null);
    /**
     * Monetisation is given store.events, so whatever it emits is what store.next() returns.
     */
    private final Monetisation monetisation = new Monetisation(store.events, true);
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        StoreRoutes.install(server);
        // Validation requests go to the local server, so its installed routes decide their
        // results.
        Utils.setHoustonUrl(server.url());
        monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1234, "en-US", false);
    }

    @After
    public void tearDown() {
        // The receipt list is static, so clearing it keeps one test's receipts out of the next.
        PurchasingService.receipts.clear();
        server.stop();
    }

    @Test
    public void initialiseInventoryAndAPurchaseEndingUnpaid() throws Exception {
        // Initialisation queues the first event, so it must be read before any later event can be
        // checked.
        assertEquals("OnInitialisedListener[0, SUCCESSFUL, ]", store.next().toString());
        assertTrue(monetisation.NativeIsInitialised());

        monetisation.NativeQueryInventory(new String[] {"gems_small", "vip_monthly", "gems_unknown"});
        StoreEvents.Event inventory = store.next();
        assertEquals("OnInventoryReceivedListener", inventory.name);
        // Three SKUs are asked for but two entries come back, so the unknown SKU is left out of
        // the inventory.
        assertEquals(2, new JSONArray(inventory.message()).length());

        monetisation.NativePurchaseProduct("gems_small");
        // With no receipt on record, the purchase ends FAILED, the purchase query is empty and
        // validation gets status 404.
        assertEquals("OnProductPurchasedListener[1, FAILED, ]", store.next().toString());
        monetisation.NativeQueryPurchases();
        assertEquals("OnPurchasesListener[0, SUCCESSFUL, []]", store.next().toString());
        monetisation.NativeValidatePurchase("gems_small", "receipt-1", "receipt-1", "token");
        assertEquals(404, store.next().status());
    }

    @Test
    public void receiptsFromPurchaseUpdatesCanBeFulfilledOnce() throws Exception {
        PurchasingService.receipts.add(new Receipt("receipt-1", "gems_small", ProductType.CONSUMABLE, new Date(1000), false));
        // Discards the initialisation event queued by setUp.
        store.next();

        monetisation.NativeQueryPendingPurchases();
        StoreEvents.Event pending = store.next();
        assertEquals("OnPendingPurchasesListener", pending.name);
        JSONObject transaction = new JSONArray(pending.message()).getJSONObject(0);
        assertEquals("receipt-1", transaction.getString("purchaseToken"));
        // The receipt's Date(1000) comes through as purchaseTime 1000.
        assertEquals(1000, transaction.getLong("purchaseTime"));

        monetisation.NativeValidatePurchase("gems_small", "receipt-1", "receipt-1", "token");
        assertEquals(0, store.next().status());

        monetisation.NativeAcknowledgePurchase("receipt-1");
        StoreEvents.Event finished = store.next();
        assertEquals("OnTransactionFinishedListener", finished.name);
        assertEquals("gems_small", new JSONObject(finished.message()).getString("sku"));
        monetisation.NativeConsumePurchase("receipt-1");
        // Consuming after acknowledgement fails, so the receipt is fulfilled only once.
        assertEquals("OnProductConsumedListener[1, FAILED, , ]", store.next().toString());
    }
}
