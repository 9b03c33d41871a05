package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.iap.model.UserData;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import u1.b_2;
import u1.d_2;
import u1.e_2;
import u1.f_2;
import u1.g_2;

/**
 * Amazon store implementation. Houston and Codashop requests go to a single-thread executor.
 * Purchase state is kept in two tables filled by the purchase listener.
 */
public class AmazonBillingService implements IBillingService
{
    /**
     * Recorded by each purchase query. The last query issued wins if two overlap.
     */
    enum QueryPurchaseType
    {
        All,
        Pending
    }

    /**
     * Request statuses reported to the monetisation events.
     */
    private enum AmazonRequestStatus
    {
        /**
         * Ordinals are the status codes sent to the events. Reordering these values changes the
         * numbers the native side receives.
         */
        SUCCESSFUL,      // Process succeeded
        FAILED,          // Process failed
        NOT_SUPPORTED    // Process not supported on Amazon
    }

    private MonetisationEvents monetisationEvents;

    private Activity mainActivity;

    /**
     * Keyed by SKU. Hashtable rejects null keys, so a null productId throws NullPointerException.
     * Both tables are null after finalise().
     */
    private Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Keyed by transaction id. An entry is removed on acknowledge, complete or consume.
     */
    private Hashtable<String, f_2> availablePurchases = new Hashtable<>();

    private String languageCode;
    private boolean initialised;

    private final ExecutorService executor;

    private QueryPurchaseType queryPurchaseType;
    private String applicationUsername;

    private UserData userData;

    public AmazonBillingService(MonetisationEvents billingEvents)
    {
        // Single thread, so Houston requests run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.monetisationEvents = billingEvents;
    }

    /**
     * Convert to JSON Array.
     *
     * @param amazonProductList
     *            list of product details.
     * @return The string containing the JSON Array
     */
    private String ConvertProductsToJsonString(ArrayList<AmazonProduct> amazonProductList)
    {
        // An empty list yields "[]".
        JSONArray jsonArray = new JSONArray();
        for (AmazonProduct product : amazonProductList)
        {
            jsonArray.put(product.toJson());
        }

        return jsonArray.toString();
    }

    /**
     * Convert to JSON Array.
     *
     * @param transactionList
     *            list of transactions.
     * @return The string containing the JSON Array
     */
    private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactionList)
    {
        JSONArray jsonArray = new JSONArray();
        for (AmazonTransaction transaction : transactionList)
        {
            jsonArray.put(transaction.toJson());
        }

        return jsonArray.toString();
    }

    /**
     * Return the available products.
     *
     * @return the full list of available product
     */
    private ArrayList<AmazonProduct> getAvailableProducts()
    {
        // Returns a new list, so callers can change it without touching the table.
        return new ArrayList<>((SynchronizedValues.synchronizedValues(this.availableProducts)));
    }

    /**
     * Return the product details by Sku
     *
     * @return the product details
     */
    private AmazonProduct getProductBySku(String sku)
    {
        // Returns null for an unknown SKU. A null SKU throws, since Hashtable rejects null keys.
        return this.availableProducts.containsKey(sku) ? this.availableProducts.get(sku) : null;
    }

    /**
     * Return the purchase listener registered with the purchasing service.
     */
    private p1.a_2 getPurchaseListener()
    {
        // A new listener is built per call. It is registered once in initialise().
        return new p1.a_2()
        {
            @Override
            public void onProductDataResponse(b_2 productDataResponse)
            {
                // The status log is never completed; the handler throws a NullPointerException.
                new StringBuilder().append("[onProductDataResponse] requestStatus: ");
                throw null;
            }

            @Override
            public void onPurchaseResponse(d_2 purchaseResponse)
            {
                // The status log is never completed; the handler throws a NullPointerException.
                new StringBuilder().append("[onPurchaseResponse] requestStatus: ");
                throw null;
            }

            @Override
            public void onPurchaseUpdatesResponse(e_2 purchaseUpdatesResponse)
            {
                // The status log is never completed; the handler throws a NullPointerException.
                new StringBuilder().append("[onPurchaseUpdatesResponse] requestStatus: ");
                throw null;
            }

            @Override
            public void onUserDataResponse(g_2 userDataResponse)
            {
                // The status log is never completed; the handler throws a NullPointerException.
                new StringBuilder().append("[onUserDataResponse] requestStatus: ");
                throw null;
            }
        };
    }

    /**
     * Acknowledges the purchase and reports the result.
     *
     * @param transactionId
     *            the transaction identifier
     */
    @Override
    public void acknowledgePurchase(String transactionId)
    {
        // The entry is removed before the event is sent, so repeating the call with the same id
        // reports FAILED.
        if (availablePurchases.containsKey(transactionId))
        {
            AmazonTransaction transaction = new AmazonTransaction(null, userData);
            availablePurchases.remove(transactionId);
            p1.b_2.d(transactionId, u1.a_2.FULFILLED);

            // Success reports (0, "SUCCESSFUL", json). Failure below reports (1, "FAILED", "").
            this.monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + transactionId);
            this.monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void codashopConsumeTransaction(String steamAccountId, String transactionId, String steamToken) {
        this.executor.execute(new HoustonCodashopConsume(steamAccountId, transactionId, steamToken, monetisationEvents));
    }

    @Override
    public void codashopGetPendingTransactions(String steamAccountId, String steamToken) {
        // The game id is read now, at submit time, not when the task runs.
        this.executor.execute(new HoustonCodashopTransactions(steamAccountId, steamToken, Utils.getHoustonGameId(), monetisationEvents));
    }

    @Override
    public void codashopSimulatePurchase(String steamAccountId, String codashopUsername, String codaCost, String codaCurrency, String steamToken) {
        this.executor.execute(new HoustonCodashopSimulatePurchase(steamAccountId, codashopUsername, codaCost, codaCurrency, steamToken, monetisationEvents));
    }

    /**
     * No event is reported, so a caller waiting for OnProductOwnershipChecked gets none.
     */
    @Override
    public void checkProductOwnership(String productId) {

        // Function is not supported on this platform.
    }

    @Override
    public void completePurchase(String orderId, boolean isInAppPurchase)
    {
        // isInAppPurchase is ignored. Same flow as acknowledgePurchase, reported through
        // OnPurchaseCompleted.
        if (availablePurchases.containsKey(orderId))
        {
            AmazonTransaction transaction = new AmazonTransaction(null, userData);
            availablePurchases.remove(orderId);
            p1.b_2.d(orderId, u1.a_2.FULFILLED);

            this.monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be completed for transactionId: " + orderId);
            this.monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void consumePurchase(String purchaseToken)
    {
        // On failure productId is also sent as an empty string.
        if (availablePurchases.containsKey(purchaseToken))
        {
            AmazonTransaction transaction = new AmazonTransaction(null, userData);
            availablePurchases.remove(purchaseToken);
            p1.b_2.d(purchaseToken, u1.a_2.FULFILLED);

            this.monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), purchaseToken, transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + purchaseToken);
            this.monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "", "");
        }
    }

    @Override
    public void finalise()
    {
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // initialise() does not recreate the tables nulled here, so treat the instance as
        // finished.
        monetisationEvents = null;
        mainActivity = null;

        userData = null;

        availableProducts = null;
        availablePurchases = null;

        initialised = false;
    }

    @Override
    public void getActiveSubscriptions()
    {
        // Houston store names differ in case here ("amazon") and for the dynamic store ("Amazon").
        // Keep each string as it is.
        final String store = "amazon";
        this.executor.execute(new HoustonSubscription(this.applicationUsername, Utils.getHoustonGameId(), store, monetisationEvents));
    }

    @Override
    public void getFeedDynamicStore()
    {
        this.executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                "Amazon",
                languageCode,
                monetisationEvents,
                HoustonDynamicStore.RequestType.Feed));
    }

    @Override
    public void getProductsDynamicStore()
    {
        this.executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                "Amazon",
                languageCode,
                monetisationEvents,
                HoustonDynamicStore.RequestType.Packs));
    }

    @Override
    public void initialise(Activity activity, int houstonGameId, String languageCode, boolean billingNeverFail)
    {
        Utils.Log("[initialise] IS_SANDBOX_MODE: " + p1.b_2.a);

        // activity must be non-null; only its application context is passed on below.
        mainActivity = activity;

        // Static class for HOUSTON settings
        Utils.setHoustonGameId(houstonGameId);

        this.languageCode = languageCode;

        p1.b_2.f(this.mainActivity.getApplicationContext(), this.getPurchaseListener());
        this.initialised  = false;

        p1.b_2.c();
    }

    @Override
    public boolean isInitialised()
    {
        return initialised;
    }

    @Override
    public boolean isStoreAvailable() {
        // Always true, whether or not initialise() has run.
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        // Always true, even though updateSubscription does nothing here.
        return true;
    }

    @Override
    public void purchaseProduct(String productId)
    {
        // Only SKUs already cached from an inventory response can be bought. Otherwise FAILED is
        // reported at once with an empty message.
        if (availableProducts.containsKey(productId))
        {
            p1.b_2.e(productId);
        }
        else
        {
            Utils.LogWarning("Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.");
            this.monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    /**
     * No event is reported, so a caller waiting for OnProductPurchased gets none.
     */
    @Override
    public void purchaseProductWithOffer(String productId, String offerId) {

        // Function is not supported on this platform.
    }

    @Override
    public void queryInventory(List<String> productIds)
    {
        // Duplicate ids collapse into one. A null list throws NullPointerException.
        p1.b_2.a(new HashSet<>(productIds));
    }

    @Override
    public void queryPendingPurchases()
    {
        this.queryPurchaseType = QueryPurchaseType.Pending;
        p1.b_2.b(false);
    }

    @Override
    public void queryPurchases()
    {
        // The query type tells the purchase updates handler which event to report.
        this.queryPurchaseType = QueryPurchaseType.All;
        p1.b_2.b(true);
    }

    @Override
    public void setApplicationUsername(String applicationUsername) {
        this.applicationUsername = applicationUsername;

        Utils.Log(String.format("setApplicationUsername = %s", this.applicationUsername));
    }

    /**
     * No event is reported, so OnInAppMessageReceived never fires on this store.
     */
    @Override
    public void showSubscriptionInAppMessage() {

        // Function is not supported on this platform.
    }

    @Override
    public void updateSubscription(String oldProductId, String newProductId, String purchaseToken, int replaceProrationMode) {

        // Function is not supported on this platform.
    }

    @Override
    public void validatePurchase(String productId, String transactionId, String receipt, String token)
    {
        AmazonProduct product = this.getProductBySku(productId);
        // An unknown SKU still sends the request, with an empty price.
        this.executor.execute(new HoustonValidation(transactionId, receipt, product != null ? product.price : "", this.applicationUsername, token, this.monetisationEvents, "amazon"));
    }

    /**
     * No event is reported for V2 validation on this store.
     */
    @Override
    public void validatePurchaseV2(String productId, String transactionId, String receipt, String token, String basePriceAmountMicros, String basePriceCurrencyCode) {

        // Function is not supported on this platform.
    }
}
