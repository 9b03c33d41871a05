/*
 * Implements the billing service on the Amazon Appstore purchasing API. initialise registers a
 * PurchasingListener and asks for user data; the listener's callbacks fill two Hashtables,
 * products by sku and receipts by receipt id, and report each outcome to the events object as a
 * status ordinal, its name and a JSON string. Purchases require the product to be in the table
 * from an earlier queryInventory, and acknowledge, complete and consume all look up a stored
 * receipt, remove it and notify the store it is fulfilled. Houston and Codashop requests run one
 * at a time on a single background thread. Calls for features Amazon lacks return without firing
 * any event.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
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

public class AmazonBillingService implements IBillingService
{
    /**
     * Set by the two purchase queries and read only when the last page of purchase updates
     * arrives, to pick which event reports it.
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
         * The ordinal is sent as the numeric status, so SUCCESSFUL is 0, FAILED 1 and
         * NOT_SUPPORTED 2; reordering these constants changes what native code receives.
         */
        SUCCESSFUL,      // Process succeeded
        FAILED,          // Process failed
        NOT_SUPPORTED    // Process not supported on Amazon
    }

    private MonetisationEvents monetisationEvents;

    private Activity mainActivity;

    /**
     * Keyed by sku and filled only by product data responses; purchaseProduct refuses any sku not
     * present here.
     */
    private Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Keyed by receipt id. Receipts are added by purchase and purchase-update responses and
     * removed when fulfilled, so between those points it holds the receipts not yet fulfilled.
     */
    private Hashtable<String, Receipt> availablePurchases = new Hashtable<>();

    private String languageCode;
    /**
     * Reset to false by initialise and set true only by a successful user-data response.
     */
    private boolean initialised;

    /**
     * One thread means queued Houston and Codashop tasks never overlap and finish in submission
     * order.
     */
    private final ExecutorService executor;

    /**
     * Null until the first query; null is not Pending, so an update arriving before any query is
     * reported as a full purchase list.
     */
    private QueryPurchaseType queryPurchaseType;
    private String applicationUsername;

    /**
     * Null until user data arrives, so transactions built earlier carry no user data.
     */
    private UserData userData;

    public AmazonBillingService(MonetisationEvents billingEvents)
    {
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
        // An empty list yields "[]", not an empty string.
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
        // Built fresh from the table's values on each call, so its order is the Hashtable's
        // iteration order, not the order products were requested.
        return new ArrayList<>(SynchronizedValues.synchronizedValues(this.availableProducts));
    }

    /**
     * Return the product details by Sku
     *
     * @return the product details
     */
    private AmazonProduct getProductBySku(String sku)
    {
        // Unknown skus give null; a null sku makes containsKey throw NullPointerException, since
        // Hashtable rejects null keys.
        return this.availableProducts.containsKey(sku) ? this.availableProducts.get(sku) : null;
    }

    /**
     * Maps a store request status to the status reported to the events. INVALID_SKU and
     * ALREADY_PURCHASED report FAILED.
     */
    private static AmazonRequestStatus getRequestStatus(Enum<?> requestStatus)
    {
        // Matching on the constant name lets one method take the request status enum of every
        // Amazon response type. For example, INVALID_SKU or ALREADY_PURCHASED matches no case and
        // becomes FAILED (ordinal 1); a null status throws here.
        switch (requestStatus.name())
        {
            case "SUCCESSFUL":
                return AmazonRequestStatus.SUCCESSFUL;
            case "NOT_SUPPORTED":
                return AmazonRequestStatus.NOT_SUPPORTED;
            default:
                return AmazonRequestStatus.FAILED;
        }
    }

    /**
     * Return the purchase listener registered with the purchasing service.
     */
    private PurchasingListener getPurchaseListener()
    {
        return new PurchasingListener()
        {
            @Override
            public void onProductDataResponse(ProductDataResponse productDataResponse)
            {
                Utils.Log("[onProductDataResponse] requestStatus: " + productDataResponse.getRequestStatus());
                AmazonRequestStatus status = getRequestStatus(productDataResponse.getRequestStatus());
                if (status == AmazonRequestStatus.SUCCESSFUL)
                {
                    // A sku already in the table is replaced by the newer product data.
                    for (Product product : productDataResponse.getProductData().values())
                    {
                        availableProducts.put(product.getSku(), new AmazonProduct(product));
                    }
                    // Unavailable skus are only logged and never enter the table, so
                    // purchaseProduct later rejects them.
                    for (String sku : productDataResponse.getUnavailableSkus())
                    {
                        Utils.LogWarning("[onProductDataResponse] Unavailable sku: " + sku);
                    }
                }

                // The report always lists the whole table, not just this response. For example,
                // querying A and B and then C reports A, B and C the second time. On failure,
                // whatever earlier queries stored is reported.
                monetisationEvents.OnInventoryReceivedListener(status.ordinal(), status.name(), ConvertProductsToJsonString(getAvailableProducts()));
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse)
            {
                Utils.Log("[onPurchaseResponse] requestStatus: " + purchaseResponse.getRequestStatus());
                AmazonRequestStatus status = getRequestStatus(purchaseResponse.getRequestStatus());
                if (status == AmazonRequestStatus.SUCCESSFUL)
                {
                    Receipt receipt = purchaseResponse.getReceipt();
                    // Stored so that acknowledge, complete or consume can later find the receipt
                    // by its id.
                    availablePurchases.put(receipt.getReceiptId(), receipt);

                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    transactions.add(new AmazonTransaction(receipt, userData));
                    // The success message is a one-element JSON array, while the fulfilment events
                    // report a single JSON object.
                    monetisationEvents.OnProductPurchasedListener(status.ordinal(), status.name(), ConvertTransactionsToJsonString(transactions));
                }
                else
                {
                    // A failed purchase reports an empty string, not an empty array.
                    monetisationEvents.OnProductPurchasedListener(status.ordinal(), status.name(), "");
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
            {
                Utils.Log("[onPurchaseUpdatesResponse] requestStatus: " + purchaseUpdatesResponse.getRequestStatus());
                AmazonRequestStatus status = getRequestStatus(purchaseUpdatesResponse.getRequestStatus());
                String message = "";
                if (status == AmazonRequestStatus.SUCCESSFUL)
                {
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts())
                    {
                        availablePurchases.put(receipt.getReceiptId(), receipt);
                    }
                    // The updates come in pages: ask for the next one and report once all arrived.
                    if (purchaseUpdatesResponse.hasMore())
                    {
                        PurchasingService.getPurchaseUpdates(false);
                        // Returning here means a multi-page result fires no event until the last
                        // page reaches this same handler.
                        return;
                    }

                    // The report lists every receipt the table holds, that is every one not yet fulfilled.
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    for (Receipt receipt : SynchronizedValues.synchronizedValues(availablePurchases))
                    {
                        transactions.add(new AmazonTransaction(receipt, userData));
                    }
                    message = ConvertTransactionsToJsonString(transactions);
                }

                // On failure the message stays empty, and the table is left as it was.
                if (queryPurchaseType == QueryPurchaseType.Pending)
                {
                    monetisationEvents.OnPendingPurchasesListener(status.ordinal(), status.name(), message);
                }
                else
                {
                    monetisationEvents.OnPurchasesListener(status.ordinal(), status.name(), message);
                }
            }

            @Override
            public void onUserDataResponse(UserDataResponse userDataResponse)
            {
                Utils.Log("[onUserDataResponse] requestStatus: " + userDataResponse.getRequestStatus());
                AmazonRequestStatus status = getRequestStatus(userDataResponse.getRequestStatus());
                if (status == AmazonRequestStatus.SUCCESSFUL)
                {
                    userData = userDataResponse.getUserData();
                    // User data and the initialised flag change only on success; OnInitialised
                    // fires either way with an empty message.
                    initialised = true;
                }

                monetisationEvents.OnInitialisedListener(status.ordinal(), status.name(), "");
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
        // transactionId must be a receipt id held in the table; a purchase reported earlier by the
        // events is found here only if it has not yet been fulfilled.
        if (availablePurchases.containsKey(transactionId))
        {
            // The transaction is built before removal because removing the entry drops the only
            // reference to its receipt.
            AmazonTransaction transaction = new AmazonTransaction(availablePurchases.get(transactionId), userData);
            availablePurchases.remove(transactionId);
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            // The message is a single JSON object for the fulfilled receipt.
            this.monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + transactionId);
            this.monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String orderId) {
        // Queued rather than run here, so the call returns at once and the result arrives later
        // through the events object.
        this.executor.execute(new HoustonCodashopConsume(gameKey, userId, orderId, monetisationEvents));
    }

    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId) {
        // Unlike the other two Codashop tasks, this one also takes the Houston game id, read from
        // Utils at call time.
        this.executor.execute(new HoustonCodashopTransactions(gameKey, userId, Utils.getHoustonGameId(), monetisationEvents));
    }

    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {
        this.executor.execute(new HoustonCodashopSimulatePurchase(gameKey, userId, sku, price, currency, monetisationEvents));
    }

    /**
     * No OnProductOwnershipChecked event fires, so a caller waiting for one gets nothing on this
     * store.
     */
    @Override
    public void checkProductOwnership(String productId) {

        // Function is not supported on this platform.
    }

    /**
     * Runs the same steps as acknowledgePurchase and differs only in the event it reports;
     * isInAppPurchase does not change the outcome.
     */
    @Override
    public void completePurchase(String purchaseToken, boolean isInAppPurchase)
    {
        if (availablePurchases.containsKey(purchaseToken))
        {
            AmazonTransaction transaction = new AmazonTransaction(availablePurchases.get(purchaseToken), userData);
            availablePurchases.remove(purchaseToken);
            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);

            this.monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be completed for transactionId: " + purchaseToken);
            this.monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void consumePurchase(String purchaseToken)
    {
        if (availablePurchases.containsKey(purchaseToken))
        {
            AmazonTransaction transaction = new AmazonTransaction(availablePurchases.get(purchaseToken), userData);
            availablePurchases.remove(purchaseToken);
            PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);

            // The fourth argument is the receipt id that was passed in, placed before the
            // transaction JSON.
            this.monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), purchaseToken, transaction.toJson().toString());
        }
        else
        {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + purchaseToken);
            // On failure both the id and the message are empty strings.
            this.monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "", "");
        }
    }

    @Override
    public void finalise()
    {
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // Once events and tables are null, a listener response or purchase call arriving later
        // would hit them, and initialise resets only the flag, not the tables.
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
        final String store = "amazon";
        // The store name sent here is lower-case, while the dynamic store requests below send
        // "Amazon".
        this.executor.execute(new HoustonSubscription(this.applicationUsername, Utils.getHoustonGameId(), store, monetisationEvents));
    }

    @Override
    public void getFeedDynamicStore()
    {
        // languageCode is null until initialise has run.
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
        Utils.Log("[initialise] IS_SANDBOX_MODE: " + LicensingService.getAppstoreSDKMode());

        mainActivity = activity;

        // Static class for HOUSTON settings
        Utils.setHoustonGameId(houstonGameId);

        this.languageCode = languageCode;

        // The listener is registered before user data is requested so the response has a handler.
        // The application context is used rather than the activity itself.
        PurchasingService.registerListener(this.mainActivity.getApplicationContext(), this.getPurchaseListener());
        // Cleared before the user-data request so isInitialised stays false until the response
        // arrives.
        this.initialised  = false;

        PurchasingService.getUserData();
    }

    @Override
    public boolean isInitialised()
    {
        return initialised;
    }

    @Override
    public boolean isStoreAvailable() {
        // Always true, without consulting the store.
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        return true;
    }

    @Override
    public void purchaseProduct(String productId)
    {
        // This is a precondition: a successful queryInventory must have stored the sku, otherwise
        // a FAILED purchase event is reported at once.
        if (availableProducts.containsKey(productId))
        {
            PurchasingService.purchase(productId);
        }
        else
        {
            Utils.LogWarning("Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.");
            this.monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void purchaseProductWithOffer(String productId, String offerToken) {

        // Function is not supported on this platform.
    }

    @Override
    public void queryInventory(List<String> productIds)
    {
        // The HashSet drops duplicate ids; results arrive through onProductDataResponse, not as a
        // return value.
        PurchasingService.getProductData(new HashSet<>(productIds));
    }

    @Override
    public void queryPendingPurchases()
    {
        // The query type is set before the request so the updates handler reads it when the final
        // page arrives.
        this.queryPurchaseType = QueryPurchaseType.Pending;
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void queryPurchases()
    {
        // The query type tells the purchase updates handler which event to report.
        this.queryPurchaseType = QueryPurchaseType.All;
        // All-purchases asks with true and the pending query with false, yet both reports list the
        // same receipt table.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void setApplicationUsername(String applicationUsername) {
        // Stored for the later subscription and validation requests, which pass it to Houston.
        this.applicationUsername = applicationUsername;

        Utils.Log(String.format("setApplicationUsername = %s", this.applicationUsername));
    }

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
        // When the sku is not in the product table, validation is sent with an empty price string.
        this.executor.execute(new HoustonValidation(transactionId, receipt, product != null ? product.price : "", this.applicationUsername, token, this.monetisationEvents, "amazon"));
    }

    @Override
    public void validatePurchaseV2(String productId, String transactionId, String receipt, String token, String basePriceAmountMicros, String basePriceCurrencyCode) {

        // Function is not supported on this platform.
    }
}
