/*
 * Exercises the NativeCodashop* calls of Monetisation against a local StandInServer that has
 * StoreRoutes installed, reading each reported event in order through StoreEvents. setUp points
 * Utils at the server before it constructs and initialises Monetisation, then drains the
 * initialisation event, so the first next() in a test returns that test's own event. One test
 * follows a simulated order from pending to consumed. The other checks the status codes reported
 * for a wrong key, a key of bad length, an empty price and an error body.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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
public class CodashopTest {

    /**
     * Taken from StoreRoutes, so the key the client encrypts with is the one the server decrypts
     * with.
     */
    private static final String KEY = StoreRoutes.GAME_KEY;

    /**
     * A null printer means events are only queued and not printed.
     */
    private final StoreEvents store = new StoreEvents(null);
    private Monetisation monetisation;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        StoreRoutes.install(server);
        // Must run before NativeInitialise so that every request goes to this test's server.
        Utils.setHoustonUrl(server.url());
        monetisation = new Monetisation(store.events, true);
        monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1234, "en-US", false);
        // Drains the initialisation event; without it the first next() in each test would return
        // OnInitialisedListener.
        store.next();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void simulatedPurchaseIsPendingUntilConsumed() throws Exception {
        // The game key comes first: the server can read only what it encrypts.
        monetisation.NativeCodashopSimulatePurchase(KEY, "player-1", "gems_small", "0.99", "USD");
        StoreEvents.Event simulated = store.next();
        assertEquals("OnCodashopPurchaseSimulatedListener", simulated.name);
        // message() is the last listener argument, here the order as JSON; its orderId is reused
        // below to consume the order.
        JSONObject order = new JSONObject(simulated.message());
        assertEquals("player-1", order.getString("userId"));
        assertEquals("gems_small", order.getString("sku"));

        monetisation.NativeCodashopGetPendingTransactions(KEY, "player-1");
        StoreEvents.Event pending = store.next();
        assertEquals("OnCodashopTransactionsReceivedListener", pending.name);
        // The server is created fresh in setUp, so the one simulated order is the only pending
        // transaction.
        assertEquals(1, new JSONObject(pending.message()).getJSONArray("transactions").length());

        monetisation.NativeCodashopConsumeTransaction(KEY, "player-1", order.getString("orderId"));
        StoreEvents.Event consumed = store.next();
        assertEquals("OnCodashopTransactionConsumedListener", consumed.name);
        // Status 0 marks a successful consume.
        assertEquals(0, consumed.status());
    }

    @Test
    public void errorsAreReportedByCode() throws Exception {
        // Another key of the same length encrypts what the server can't read.
        monetisation.NativeCodashopGetPendingTransactions("other-game-key-0", "player-1");
        assertEquals(401, store.next().status());
        // A key of no AES length fails before sending.
        monetisation.NativeCodashopGetPendingTransactions("player-1", KEY);
        assertEquals(-998, store.next().status());
        monetisation.NativeCodashopSimulatePurchase(KEY, "player-1", "gems_small", "", "USD");
        // An empty price is reported as -999, a different code from the -998 of the key-length
        // failure above.
        assertEquals(-999, store.next().status());
        // An error body reports its code and code_str.
        monetisation.NativeCodashopConsumeTransaction(KEY, "player-1", "order-unknown");
        StoreEvents.Event event = store.next();
        assertEquals(404, event.status());
        // args[0] carries the numeric code and args[1] the code_str from the error body.
        assertEquals("ORDER_NOT_FOUND", event.args[1]);
    }
}
