package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.houston.HoustonValidationV2;
import com.calranor.orion.monetisationcore.product.GoogleProduct;
import com.calranor.orion.monetisationcore.transaction.GoogleTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an implementation of the billing service using the Google Play Store
 */
public class GoogleBillingService implements IBillingService {
    private MonetisationEvents monetisationEvents;
    private Activity mainActivity;
    private String applicationUsername;
    private String languageCode;
    private boolean requestDynamicStoreProducts;
    private Handler handler;
    private BillingClient billingClient;
    private boolean initialised;
    private Hashtable<String, GoogleProduct> availableProducts = new Hashtable<>();
    private ArrayList<GoogleTransaction> transactionPurchases = new ArrayList<>();
    /**
     * Holds every purchase the store reports as not yet acknowledged, whatever its purchase state.
     * Purchased items still awaiting acknowledgement or consumption sit here too, not only
     * store-pending ones.
     */
    private ArrayList<GoogleTransaction> pendingPurchases = new ArrayList<>();
    /**
     * A single thread runs the Houston requests one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * This is the code sent with events when a transaction id matches no stored purchase.
     */
    private static final int CUSTOM_ERROR_CORE_NOT_FOUND = 404;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * The reconnect delay doubles from 1000 ms and is capped here at 900000 ms, that is 15
     * minutes.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Constructor of the billing service using the Google Play Store
     * @param monetisationEvents The event manager used to send back the response
     */
    public GoogleBillingService(MonetisationEvents monetisationEvents) {
        this.monetisationEvents = monetisationEvents;
    }

    /**
     * Initialise the billing service for the Google Play Store
     * @param activity Activity used to instantiate the Google Play Billing Client
     * @param houstonGameId Houston game identifier
     * @param localeIdentifier Local identifier of the player (example: en-US)
     * @param requestDynamicStore True if requesting products from Houston will be needed
     */
    @Override
    public void initialise(Activity activity, int houstonGameId, String localeIdentifier, boolean requestDynamicStore) {
        mainActivity = activity;
        Utils.setHoustonGameId(houstonGameId);
        languageCode = localeIdentifier;
        requestDynamicStoreProducts = requestDynamicStore;
        // This stays false until onBillingSetupFinished reports OK for the new client.
        initialised = false;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Handler() binds to the looper of the thread that creates it, so it is built on the UI
        // thread. Reconnect retries are posted to it. The creation itself runs asynchronously.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler = new Handler();
            }
        });
        // The result arrives in billingClientStateListener, where a disconnect triggers the
        // backoff retry.
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Check if the billing service is initialised
     * @return True if it is initialise
     */
    @Override
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Query the list of available products
     * @param skuList List of product identifiers
     */
    @Override
    public void queryInventory(List<String> skuList) {
        // The table is cleared first because updateAvailableProducts keeps the first entry per id
        // and never replaces it.
        availableProducts.clear();
        queryInventory(skuList, productDetailsResponseListener);
    }

    /**
     * Query the player existing purchases on the Google Play Store
     */
    @Override
    public void queryPurchases() {
        // Both lists are cleared before the INAPP query and refilled by the INAPP results, then
        // the SUBS results, so the final report covers both product types.
        transactionPurchases.clear();
        pendingPurchases.clear();
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                updatePurchases(purchaseList);
                // The SUBS query starts only after the INAPP results are stored.
                // purchasesResponseListener then reports the acknowledged list for both types.
                queryPurchases(BillingClient.ProductType.SUBS, purchasesResponseListener);
            }
        });
    }

    /**
     * Query the player existing purchases on the Google Play Store that are currently pending
     */
    @Override
    public void queryPendingPurchases() {
        // This follows the same collection sequence as queryPurchases. Only the final report
        // differs: it sends the unacknowledged list.
        transactionPurchases.clear();
        pendingPurchases.clear();
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                Utils.Log("[onQueryPendingPurchasesResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + purchaseList);
                updatePurchases(purchaseList);
                queryPurchases(BillingClient.ProductType.SUBS, pendingPurchasesResponseListener);
            }
        });
    }

    /**
     * Launch the purchase of the product with the given identifier.
     * @param productId Identifier of the product to be purchased
     */
    @Override
    public void purchaseProduct(String productId) {
        Utils.Log("Purchasing product: " + productId);
        if (availableProducts.containsKey(productId)) {
            // The id was checked just above; requireNonNull fails fast if the entry is gone by
            // now.
            ProductDetails productDetails = Objects.requireNonNull(getProductBySku(productId)).productDetails;
            // With an empty offer token, a subscription uses its first offer; one-time products
            // ignore the token.
            purchaseProduct(productDetails, "");
        } else {
            String debugMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(debugMessage);
            // Only the lookup failure is reported here. A launched flow reports through
            // purchasesUpdatedListener.
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, debugMessage, "");
        }
    }

    /**
     * Launch the purchase of the subscription with the selected offer
     * @param productId Identifier of the product to be purchased
     * @param offerToken Selected offerToken
     */
    @Override
    public void purchaseProductWithOffer(String productId, String offerToken) {
        Utils.Log("Purchasing product: " + productId + " with offerToken: " + offerToken);
        if (availableProducts.containsKey(productId)) {
            ProductDetails productDetails = Objects.requireNonNull(getProductBySku(productId)).productDetails;
            purchaseProduct(productDetails, offerToken);
        } else {
            String debugMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(debugMessage);
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, debugMessage, "");
        }
    }

    /**
     * Launch the upgrade of the subscription with the selected offer
     * @param productId Identifier of the product to be purchased
     * @param offerToken Selected offerToken
     * @param oldPurchaseToken Old purchase token of the existing subscription
     * @param replacementMode New replacement mode of the upgrade
     */
    @Override
    public void updateSubscription(String productId, String offerToken, String oldPurchaseToken, int replacementMode) {
        Utils.Log("Updating subscription product: " + productId + " with offerToken: " + offerToken + " for the old purchase token: " + oldPurchaseToken + " and mode: " + replacementMode);
        if (availableProducts.containsKey(productId)) {
            ProductDetails productDetails = Objects.requireNonNull(getProductBySku(productId)).productDetails;
            // The old purchase token and replacement mode are passed on as given.
            purchaseProduct(productDetails, offerToken, oldPurchaseToken, replacementMode);
        } else {
            String debugMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(debugMessage);
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, debugMessage, "");
        }
    }

    /**
     * Acknowledge a purchase that has been made by the player
     * @param transactionId Identifier of the transaction to be acknowledge
     */
    @Override
    public void acknowledgePurchase(String transactionId) {
        // Acknowledgement looks only in pendingPurchases and skips entries already acknowledged.
        GoogleTransaction transaction = findPendingPurchase(transactionId, true);
        if (transaction != null) {
            // A purchase that is not PURCHASED, or is already acknowledged, makes the private
            // method send an error event itself; this listener then never runs.
            acknowledgePurchase(transaction, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Utils.Log("[onAcknowledgePurchaseResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());
                    monetisationEvents.OnTransactionFinishedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), transaction.toJson().toString());
                }
            });
        } else {
            String debugMessage = "Purchase not found to be acknowledge for transactionId: " + transactionId;
            Utils.LogWarning(debugMessage);
            // The not-found event still carries the id, wrapped as a purchaseToken JSON object.
            monetisationEvents.OnTransactionFinishedListener(CUSTOM_ERROR_CORE_NOT_FOUND, debugMessage, getTransactionIdAsJson(transactionId));
        }
    }

    /**
     * Consume a purchase that has been made by the player
     * @param transactionId Identifier of the transaction to be consume
     */
    @Override
    public void consumePurchase(final String transactionId) {
        // Consumption also searches the acknowledged list, so an already acknowledged purchase can
        // still be consumed.
        GoogleTransaction transaction = findPendingPurchase(transactionId, false);
        if (transaction != null) {
            consumePurchase(transaction, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Utils.Log("[onConsumeResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " PurchaseToken: " + purchaseToken);
                    monetisationEvents.OnProductConsumedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchaseToken, transaction.toJson().toString());
                }
            });
        } else {
            String debugMessage = "Purchase not found to be consumed for transactionId: " + transactionId;
            Utils.LogWarning(debugMessage);
            monetisationEvents.OnProductConsumedListener(CUSTOM_ERROR_CORE_NOT_FOUND, debugMessage, "", getTransactionIdAsJson(transactionId));
        }
    }

    /**
     * Complete a purchase by an acknowledgement or a consumation
     * @param transactionId Identifier of the transaction to be complete
     * @param consume True if the product is consumable
     */
    @Override
    public void completePurchase(final String transactionId, final boolean consume) {
        // Consuming searches both lists. Acknowledging searches only unacknowledged entries of
        // pendingPurchases.
        GoogleTransaction transaction = findPendingPurchase(transactionId, !consume);
        // When no transaction matches, no completion event is sent.
        if (transaction != null) {
            if (consume) {
                consumePurchase(transaction, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), transaction.toJson().toString());
                    }
                });
            }
            else {
                // If the private method refuses the acknowledgement, it reports through
                // OnTransactionFinishedListener, not OnPurchaseCompletedListener, and this
                // listener is not called.
                acknowledgePurchase(transaction, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), transaction.toJson().toString());
                    }
                });
            }
        }
    }

    /**
     * Request the validation of a purchase on Houston
     * @param productId Identifier of the Google product
     * @param receiptAsJson Serialized receipt
     * @param signature Purchase signature present from the receipt
     * @param joapCleanServerErrorMsg ErrorMessage of the server related to Joap operation
     */
    @Override
    public void validatePurchase(String productId, String receiptAsJson, String signature, String joapCleanServerErrorMsg) {
        // The price comes from the queried product details, so queryInventory must have stored
        // this id first.
        GoogleProduct product = getProductBySku(productId);
        executor.execute(new HoustonValidation(receiptAsJson, signature, product.price, applicationUsername, joapCleanServerErrorMsg, monetisationEvents, "google"));
    }

    /**
     * Check if the player owns a product
     * @param productId Identifier of the product to be check
     */
    @Override
    public void checkProductOwnership(String productId) {
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                // One-time products are checked first, and a match there ends the check without
                // querying subscriptions.
                for (Purchase purchase : purchaseList) {
                    for (String sku : purchase.getProducts()) {
                        if (sku.equals(productId)) {
                            monetisationEvents.OnProductOwnershipCheckedListener(productId, true);
                            return;
                        }
                    }
                }
                // Check among the subscription
                queryPurchases(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                        for (Purchase purchase : purchaseList) {
                            for (String sku : purchase.getProducts()) {
                                if (sku.equals(productId)) {
                                    monetisationEvents.OnProductOwnershipCheckedListener(productId, true);
                                    return;
                                }
                            }
                        }
                        // Each call sends exactly one ownership event, false only when neither
                        // product type matched.
                        monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
                    }
                });
            }
        });
    }

    /**
     * End the connection between the application and the Google Play Store
     */
    @Override
    public void finalise() {
        Utils.Log("[finalise] Ending the connection with the billing client API");
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // Cleared so that a later connection reports its setup result again instead of being
        // ignored.
        initialised = false;
    }

    /**
     * Check if the Google Play Store is available
     * @return True if it is available
     */
    @Override
    public boolean isStoreAvailable() {
        return billingClient.isReady();
    }

    /**
     * Check if the subscription are available on the Google Play Store
     * @return True if it is available
     */
    @Override
    public boolean isSubscriptionSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        // Any code other than OK reads as unsupported.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Set player identification to the service, so it can be sent along the purchase
     * @param userName Identifier of the player
     */
    @Override
    public void setApplicationUsername(String userName) {
        applicationUsername = userName;
        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    /**
     * Show the transactional in-app messages related to the subscriptions
     */
    @Override
    public void showSubscriptionInAppMessage() {
        InAppMessageParams inAppMessageParams =
                InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
        billingClient.showInAppMessages(mainActivity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult) {
                // Other response codes send no event.
                switch (inAppMessageResult.getResponseCode()) {
                    case InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED:
                        Utils.Log("[onInAppMessageResponse] NO_ACTION_NEEDED");
                        monetisationEvents.OnInAppMessageReceivedListener(false);
                        break;
                    case InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED:
                        Utils.Log("[onInAppMessageResponse] SUBSCRIPTION_STATUS_UPDATED");
                        monetisationEvents.OnInAppMessageReceivedListener(true);
                        break;
                }
            }
        });
    }

    /**
     * Check on Houston the subscriptions of the player are registered as active
     */
    @Override
    public void getActiveSubscriptions() {
        executor.execute(new HoustonSubscription(applicationUsername, Utils.getHoustonGameId(), "google", monetisationEvents));
    }

    /**
     * Get the products available from the Dynamic store
     */
    @Override
    public void getProductsDynamicStore() {
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs));
    }

    /**
     * Get the feed available from the Dynamic store
     */
    @Override
    public void getFeedDynamicStore() {
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed));
    }

    /**
     * Request the validation of a purchase on Houston
     * @param productId Identifier of the Google product
     * @param receipt Serialized receipt
     * @param signature Purchase signature present from the receipt
     * @param joapCleanServerErrorMsg ErrorMessage of the server related to Joap operation
     * @param region Enum represents a geographic entity (IDR,CHN,JPN,NLD,TWN,KOR...)
     * @param extra JSON extra information
     */
    @Override
    public void validatePurchaseV2(String productId, String receipt, String signature, String joapCleanServerErrorMsg, String region, String extra) {
        // The price and currency come from the queried product details, so queryInventory must
        // have stored this id first.
        GoogleProduct product = getProductBySku(productId);
        executor.execute(new HoustonValidationV2(Utils.getHoustonGameId(), applicationUsername, receipt, signature, joapCleanServerErrorMsg, product.priceDecimal, product.priceCurrencyCode, region, extra, monetisationEvents));
    }

    /**
     * Consume a purchase made in codashop Pack
     * @param gameKey Codashop game key, the secret the request is encrypted with
     * @param userId Identifier of the player on codashop
     * @param orderId Order generated when simulating a purchase
     */
    @Override
    public void codashopConsumeTransaction(String gameKey, String userId, String orderId) {
        executor.execute(new HoustonCodashopConsume(gameKey, userId, orderId, monetisationEvents));
    }

    /**
     * Retrieve all the pending transactions from codashop pack
     * @param gameKey Codashop game key, the secret the request is encrypted with
     * @param userId Identifier of the player on codashop
     */
    @Override
    public void codashopGetPendingTransactions(String gameKey, String userId) {
        executor.execute(new HoustonCodashopTransactions(gameKey, userId, Utils.getHoustonGameId(), monetisationEvents));
    }

    /**
     * Simulate a purchase made in codashop Pack
     * @param gameKey Codashop game key, the secret the request is encrypted with
     * @param userId Identifier of the player on codashop
     * @param sku Name of the pack
     * @param price Price of the pack
     * @param currency Currency of the pack
     */
    @Override
    public void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {
        executor.execute(new HoustonCodashopSimulatePurchase(gameKey, userId, sku, price, currency, monetisationEvents));
    }

    /**
     * Update the subscriptions with the new offer that was selected and launch the purchase
     * @param productDetails Google product object
     * @param offerToken Google offer token
     * @param oldPurchaseToken Google purchase token of the previous offer
     * @param replacementMode Google replacement mode
     */
    private void purchaseProduct(ProductDetails productDetails, String offerToken, String oldPurchaseToken, int replacementMode) {
        ArrayList<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        // Each flow carries one product; its offer token is resolved in
        // CreateProductDetailsParams.
        products.add(CreateProductDetailsParams(productDetails, offerToken));

        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(replacementMode)
                .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(products)
                .setObfuscatedAccountId(applicationUsername)
                .setSubscriptionUpdateParams(subscriptionUpdateParams)
                .build();

        purchaseProduct(productDetails, billingFlowParams);
    }

    /**
     * Launch the purchase of the product with the optional offerToken
     * @param productDetails Google product object
     * @param offerToken Google offer token
     */
    private void purchaseProduct(ProductDetails productDetails, String offerToken) {
        ArrayList<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        products.add(CreateProductDetailsParams(productDetails, offerToken));

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(products)
                .setObfuscatedAccountId(applicationUsername)
                .build();

        purchaseProduct(productDetails, billingFlowParams);
    }

    /**
     * Launch the product purchase flow from Google
     * @param productDetails Google product object
     * @param billingFlowParams Google billing params of the product
     */
    private void purchaseProduct(ProductDetails productDetails, BillingFlowParams billingFlowParams) {
        BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, billingFlowParams);

        // OK means only that the flow started. The outcome arrives later in
        // purchasesUpdatedListener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String debugMessage = "Failed to launch billing flow for productId/Sku: " + productDetails.getProductId() + " Error:" + billingResult.getDebugMessage();
            Utils.LogWarning(debugMessage);
            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
        }
    }

    /**
     * Query the player purchases
     * @param typeQuery ProductType of the inAppProduct (inApp, subscription...)
     * @param purchasesResponseListener Callback receiving the queried purchases
     */
    private void queryPurchases(String typeQuery, PurchasesResponseListener purchasesResponseListener) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(typeQuery)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    private void acknowledgePurchase(GoogleTransaction transaction, AcknowledgePurchaseResponseListener listener) {
        String debugMessage = null;
        // Only a PURCHASED, not yet acknowledged purchase is sent to the store. Every other case
        // sends an ERROR event with an empty payload, and the listener is never called.
        if (transaction.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!transaction.acknowledged) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(transaction.purchaseToken)
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            } else {
                debugMessage = "Purchase of the transactionId: " + transaction.purchaseToken + " was already acknowledge";
            }
        } else {
            debugMessage = "Purchase of the transactionId: " + transaction.purchaseToken + " is at state " + transaction.purchaseState;
        }
        if (debugMessage != null) {
            Utils.LogWarning(debugMessage);
            monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR, debugMessage, "");
        }
    }

    private void consumePurchase(GoogleTransaction transaction, ConsumeResponseListener listener) {
        // Unlike acknowledgement, consumption checks no state here. The store result is passed to
        // the listener as it is.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(transaction.purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, listener);
    }

    private BillingFlowParams.ProductDetailsParams CreateProductDetailsParams(ProductDetails productDetails, String offerToken) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder();
        productDetailsParams.setProductDetails(productDetails);
        // Offer tokens apply only to subscriptions; one-time products are built without one.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            if (offerToken.isEmpty() == false) {
                for (ProductDetails.SubscriptionOfferDetails offerDetails: productDetails.getSubscriptionOfferDetails()) {
                    // A token that matches none of the offers leaves the offer token unset.
                    if (offerDetails.getOfferToken().equals(offerToken)) {
                        Utils.Log("OfferToken found in SubscriptionOfferDetails: " + offerToken);
                        productDetailsParams.setOfferToken(offerToken);
                        break;
                    }
                }
            } else {
                // An empty offer token selects the first listed offer.
                productDetailsParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
        }
        return productDetailsParams.build();
    }

    private void queryInventory(List<String> skuList, ProductDetailsResponseListener productDetailsResponseListener) {
        // The INAPP and SUBS queries use the same id list, and each id resolves only under its own
        // type. Both results are merged into availableProducts before the caller's listener runs.
        queryInventory(skuList, BillingClient.ProductType.INAPP, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult productDetailsResult) {
                updateAvailableProducts(productDetailsResult.getProductDetailsList());
                queryInventory(skuList, BillingClient.ProductType.SUBS, productDetailsResponseListener);
            }
        });
    }

    private void queryInventory(List<String> skuList, String typeQuery, ProductDetailsResponseListener productDetailsResponseListener) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId: skuList) {
            // Every id is sent with this one product type.
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(typeQuery).build());
        }

        // query product details
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // Each call schedules one attempt and then doubles the delay for the next one. The delays
        // run 1, 2, 4 ... 512 s, then 900 s for every later attempt.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (billingClient != null) {
                    // A new disconnect calls the retry method again, which uses the next, longer
                    // delay.
                    billingClient.startConnection(billingClientStateListener);
                } else {
                    Utils.LogError("[retryBillingServiceConnectionWithExponentialBackoff] BillingClient is null");
                }
            }
        }, reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2L, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Utils.Log("[onBillingSetupFinished] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());
            // The delay resets on any setup result, OK or not, so the next disconnect starts again
            // at 1000 ms.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

            // Ignore the event, since we are already initialised
            if (initialised) {
                return;
            }

            // The service is initialised only if the billing setup succeeded
            initialised = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

            // Request the dynamic store products only once the service is initialised
            if (initialised && requestDynamicStoreProducts) {
                // The Initialisation request sends OnInitialisedListener once Houston answers.
                executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Initialisation));
            } else {
                // Otherwise report the setup result directly
                monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Utils.Log("[onBillingServiceDisconnected] ResponseCode: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED + " DebugMessage: Billing Service Disconnected");
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    };

    private final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult productDetailsResult) {
            // This runs after the SUBS query. The report lists every stored product, including the
            // INAPP results stored earlier.
            updateAvailableProducts(productDetailsResult.getProductDetailsList());

            monetisationEvents.OnInventoryReceivedListener(
                billingResult.getResponseCode(),
                billingResult.getDebugMessage(),
                convertProductsToJsonString(getAvailableProducts())
            );
        }
    };

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
            Utils.Log("[onPurchasesUpdated] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + purchaseList);
            ArrayList<GoogleTransaction> transactionList = new ArrayList<>();
            // A null list still sends the response code, with an empty JSON array.
            if (purchaseList != null) {
                // This appends to the stored lists without clearing them, so completePurchase and
                // related calls can find new purchases by token.
                updatePurchases(purchaseList);
                for (Purchase purchase : purchaseList) {
                    Utils.Log( "[onPurchasesUpdated] JSON: " + purchase.getOriginalJson());
                    GoogleTransaction transaction = new GoogleTransaction(purchase);
                    transactionList.add(transaction);
                }
            }
            // The payload holds only this update's purchases, not the stored lists.
            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), convertTransactionsToJsonString(transactionList));
        }
    };

    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
            // This reports the whole acknowledged list, which by now holds both INAPP and SUBS
            // results.
            updatePurchases(purchaseList);

            monetisationEvents.OnPurchasesListener(
                billingResult.getResponseCode(),
                billingResult.getDebugMessage(),
                convertTransactionsToJsonString(transactionPurchases)
            );
        }
    };

    private final PurchasesResponseListener pendingPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
            // This reports the whole unacknowledged list, which by now holds both INAPP and SUBS
            // results.
            updatePurchases(purchaseList);

            monetisationEvents.OnPendingPurchasesListener(
                billingResult.getResponseCode(),
                billingResult.getDebugMessage(),
                convertTransactionsToJsonString(pendingPurchases)
            );
        }
    };

    private void updateAvailableProducts(@Nullable List<ProductDetails> productDetailsList) {
        if (productDetailsList == null) {
            return;
        }
        for (ProductDetails productDetails : productDetailsList) {
            Utils.Log("[Product] JSON: " + productDetails.toString());
            // The first entry for an id is kept, and later ones are ignored until queryInventory
            // clears the table.
            if (!availableProducts.containsKey(productDetails.getProductId())) {
                availableProducts.put(productDetails.getProductId(), new GoogleProduct(productDetails));
            }
        }
    }
    private void updatePurchases(@Nullable List<Purchase> purchaseList) {
        if (purchaseList == null) {
            return;
        }
        for (Purchase purchase : purchaseList) {
            Utils.Log( "[Purchase] JSON: " + purchase.getOriginalJson());
            GoogleTransaction transaction = new GoogleTransaction(purchase);
            // Purchases are split by acknowledgement only, not by purchase state. A store-pending
            // purchase and a purchased one awaiting acknowledgement both land in pendingPurchases.
            if (purchase.isAcknowledged()) {
                transactionPurchases.add(transaction);
            }
            else {
                pendingPurchases.add(transaction);
            }
        }
    }

    private ArrayList<GoogleProduct> getAvailableProducts() {
        // The view locks on the table itself, the monitor Hashtable uses, so the copy below is
        // taken under that same lock.
        Collection<GoogleProduct> availableProductsValues = SynchronizedValues.synchronizedValues(availableProducts);
        // This returns a copy whose order follows Hashtable iteration and is unspecified.
        return new ArrayList<>(availableProductsValues);
    }

    private GoogleProduct getProductBySku(String productId) {
        if (availableProducts.containsKey(productId)) {
            // Unknown ids return null.
            return availableProducts.get(productId);
        }
        return null;
    }

    private String convertProductsToJsonString(ArrayList<GoogleProduct> products) {
        JSONArray jsonArray = new JSONArray();
        for (GoogleProduct product : products) {
            jsonArray.put(product.toJson());
        }
        return jsonArray.toString();
    }

    private String convertTransactionsToJsonString(ArrayList<GoogleTransaction> transactions) {
        JSONArray jsonArray = new JSONArray();
        for (GoogleTransaction transaction : transactions) {
            jsonArray.put(transaction.toJson());
        }
        return jsonArray.toString();
    }

    /**
     * With acknowledgeOnly, only unacknowledged entries of pendingPurchases can match. Otherwise
     * any pendingPurchases entry matches, then transactionPurchases is searched. The first match
     * by purchase token wins.
     */
    private GoogleTransaction findPendingPurchase(String transactionId, boolean acknowledgeOnly) {
        for (GoogleTransaction transaction : pendingPurchases) {
            if (transaction.purchaseToken.equals(transactionId) && (acknowledgeOnly == false || transaction.acknowledged == false) ) {
                return transaction;
            }
        }
        if (acknowledgeOnly) {
            return null;
        } else {
            for (GoogleTransaction transaction : transactionPurchases) {
                if (transaction.purchaseToken.equals(transactionId) ) {
                    return transaction;
                }
            }
        }

        return null;
    }

    private String getTransactionIdAsJson(String transactionId) {
        JSONObject json = new JSONObject();
        try {
            // For example, "abc" becomes {"purchaseToken":"abc"}.
            json.put("purchaseToken", transactionId);
        }
        catch (JSONException e) {

        }
        return json.toString();
    }
}
