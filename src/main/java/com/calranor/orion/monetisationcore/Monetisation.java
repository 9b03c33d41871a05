/*
 * Bridges native code to one billing service that is chosen when the object is built: Google by
 * default, or Amazon when the two-argument constructor asks for it. Each Native method forwards
 * its call to that service, or for debug and Houston settings to static Utils setters, and returns
 * the service's answer unchanged. Results come back later through a MonetisationEvents object.
 * When the caller passes null, an anonymous one is built that relays every callback to a matching
 * static native method. The service field is final, so switching stores means building a new
 * instance.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.GoogleBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.util.Arrays;

public class Monetisation
{
    /*
        Constants
     */
    // Houston API.
    public static final int HOUSTON_PROD = 0;
    /**
     * These are plain ints with no range check here; NativeSetHoustonEnv hands any int it receives
     * straight to Utils.
     */
    public static final int HOUSTON_DEV = 1;
    public static final int HOUSTON_UAT = 2;

    /**
     * Assigned exactly once in a constructor; every billing Native method below delegates to it,
     * so the store is fixed for the life of this object.
     */
    private final IBillingService billingService;
    private boolean eosLibraryLoaded;

    /**
     * Always builds the Google service; the two-argument constructor is the only way to get
     * Amazon.
     */
    public Monetisation(MonetisationEvents billingEvents)
    {
        // A null events object does not leave callbacks unhandled: the native-forwarding events
        // are built instead, so results reach the static native callbacks declared at the bottom
        // of the class.
        MonetisationEvents events = billingEvents != null ? billingEvents : createMonetisationEventsForNative();
        this.billingService = new GoogleBillingService(events);
    }

    /**
     * The store is picked once from isUsingAmazon: true gives AmazonBillingService, false gives
     * GoogleBillingService, both fed the same events object.
     */
    public Monetisation(MonetisationEvents billingEvents, boolean isUsingAmazon)
    {
        MonetisationEvents events = billingEvents != null ? billingEvents : createMonetisationEventsForNative();

        if(isUsingAmazon)
        {
            this.billingService = new AmazonBillingService(events);
        }
        else
        {
            this.billingService = new GoogleBillingService(events);
        }
    }

    //--------------------------------------------------------------------------------------------------------
    // The NativeXXX methods below are called by the native binding.
    //--------------------------------------------------------------------------------------------------------

    /*
        Events that forward every billing callback to the native binding
     */
    private MonetisationEvents createMonetisationEventsForNative()
    {
        // Each override calls the static native callback with the same name minus "Listener" and
        // passes its arguments through unchanged. It keeps no state and reads no instance fields,
        // so it is safe to build from the constructor before billingService is assigned.
        return new MonetisationEvents()
        {
            @Override
            public void OnFeedDynamicStoreListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnDynamicStoreFeedReceived(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnProductDynamicStoreListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnDynamicStoreProductsReceived(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnHoustonSubscriptionsListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnHoustonSubscriptionsReceived(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnInitialisedListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnInitialised(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnProductOwnershipCheckedListener(String sku, boolean owned) {
                // The sku arrives as the native callback's productId and carries no request
                // status, only the ownership flag.
                Monetisation.OnProductOwnershipChecked(sku, owned);
            }

            @Override
            public void OnTransactionFinishedListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnTransactionFinished(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnProductPurchasedListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnProductPurchased(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnPurchasesListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnPurchases(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnPendingPurchasesListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnPendingPurchases(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnPurchaseCompletedListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnPurchaseCompleted(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnProductConsumedListener(int requestStatus, String requestStatusMessage, String productId, String message)
            {
                // This is the only relayed result with a fourth argument, the consumed product or
                // purchase id, placed before the message.
                Monetisation.OnProductConsumed(requestStatus, requestStatusMessage, productId, message);
            }

            @Override
            public void OnInventoryReceivedListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnInventoryReceived(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnInAppMessageReceivedListener(boolean inAppMessageShown)
            {
                // Carries only whether a message was shown, with no status or text.
                Monetisation.OnInAppMessageReceived(inAppMessageShown);
            }

            @Override
            public void OnValidatePurchaseListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnValidatePurchase(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnValidatePurchaseV2Listener(int requestStatus, String requestStatusMessage, String message) {
                // V2 validation has its own native callback, separate from OnValidatePurchase, so
                // native code can tell the two result shapes apart.
                Monetisation.OnValidatePurchaseV2(requestStatus, requestStatusMessage, message);

            }

            // Codashop

            @Override
            public void OnCodashopTransactionsReceivedListener(int requestStatus, String requestStatusMessage, String message)
            {
                Monetisation.OnCodashopTransactionsReceived(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnCodashopTransactionConsumedListener(int requestStatus, String requestStatusMessage, String message) {
                Monetisation.OnCodashopTransactionConsumed(requestStatus, requestStatusMessage, message);
            }

            @Override
            public void OnCodashopPurchaseSimulatedListener(int requestStatus, String requestStatusMessage, String message) {
                Monetisation.OnCodashopPurchaseSimulated(requestStatus, requestStatusMessage, message);
            }
        };
    }

    /**
     * The meaning of the token depends on the service. The Amazon service treats it as a receipt
     * id and reports through OnTransactionFinished.
     */
    public void NativeAcknowledgePurchase(String purchaseToken)
    {
        this.billingService.acknowledgePurchase(purchaseToken);
    }

    /**
     * On the Amazon service this nulls the events object and both lookup tables, and initialise
     * does not rebuild the tables. Purchase and fulfilment calls on this object therefore fail
     * after finalise.
     */
    public void NativeFinalise()
    {
        this.billingService.finalise();
    }

    /**
     * Returns before the store answers; success or failure arrives later through OnInitialised.
     * The Amazon service also writes gameId into Utils as the Houston game id.
     */
    public void NativeInitialise(Activity activity, int gameId, String languageCode, boolean billingNeverFail) {
        this.billingService.initialise(activity, gameId, languageCode, billingNeverFail);
    }

    /**
     * On the Amazon service this stays false right after NativeInitialise and turns true only once
     * a successful user-data response arrives.
     */
    public boolean NativeIsInitialised()
    {
        return this.billingService.isInitialised();
    }

    /**
     * The Amazon service answers true without asking the store.
     */
    public boolean NativeIsStoreAvailable()
    {
        return this.billingService.isStoreAvailable();
    }

    public boolean NativeIsSubscriptionSupported()
    {
        return this.billingService.isSubscriptionSupported();
    }

    /**
     * No result is returned here; the outcome comes back through OnProductPurchased, including the
     * failure when the product was not queried first.
     */
    public void NativePurchaseProduct(String productId)
    {
        this.billingService.purchaseProduct(productId);
    }

    /**
     * The Amazon service ignores this call and fires no event.
     */
    public void NativePurchaseProductWithOffer(String productId, String offerToken)
    {
        this.billingService.purchaseProductWithOffer(productId, offerToken);
    }

    public void NativeConsumePurchase(String purchaseToken)
    {
        this.billingService.consumePurchase(purchaseToken);
    }

    /**
     * Goes to the static Utils flag rather than the billing service, so it touches no service
     * state.
     */
    public void NativeEnableDebug(boolean enable)
    {
        Utils.setEnableDebug(enable);
    }

    /**
     * The Amazon service does nothing here, so no OnProductOwnershipChecked follows on that store.
     */
    public void NativeCheckProductOwnership(String productId) {
        this.billingService.checkProductOwnership(productId);
    }

    public void NativeCompletePurchase(String purchaseToken, boolean isInAppPurchase)
    {
        this.billingService.completePurchase(purchaseToken, isInAppPurchase);
    }

    /**
     * prorationMode is passed on as a raw int; the Amazon service ignores the whole call.
     */
    public void NativeUpdateSubscription(String oldProductId, String newProductId, String oldPurchaseToken, int prorationMode)
    {
        this.billingService.updateSubscription(oldProductId, newProductId, oldPurchaseToken, prorationMode);
    }

    /**
     * Arrays.asList wraps the array without copying, and a null array throws NullPointerException
     * here. The Amazon service then copies the list into a HashSet, so duplicate ids are requested
     * once.
     */
    public void NativeQueryInventory(String[] productIds)
    {
        this.billingService.queryInventory(Arrays.asList(productIds));
    }

    /**
     * Both purchase queries use the same store request on Amazon; only the event that reports the
     * result differs, OnPurchases here and OnPendingPurchases for the pending query.
     */
    public void NativeQueryPurchases()
    {
        this.billingService.queryPurchases();
    }

    public void NativeQueryPendingPurchases()
    {
        this.billingService.queryPendingPurchases();
    }

    public void NativeShowSubscriptionInAppMessage()
    {
        this.billingService.showSubscriptionInAppMessage();
    }

    /**
     * The Amazon service runs validation on its background executor and reports through
     * OnValidatePurchase.
     */
    public void NativeValidatePurchase(String productId, String transactionId, String receipt, String token)
    {
        this.billingService.validatePurchase(productId, transactionId, receipt, token);
    }

    /**
     * Price micros and currency travel as strings, unparsed; the Amazon service ignores this call
     * entirely.
     */
    public void NativeValidatePurchaseV2(String productId, String transactionId, String receipt, String token, String basePriceAmountMicros, String basePriceCurrencyCode) {

        this.billingService.validatePurchaseV2(productId, transactionId, receipt, token, basePriceAmountMicros, basePriceCurrencyCode);
    }

    public void NativeSetApplicationUsername(String applicationUsername) {
        this.billingService.setApplicationUsername(applicationUsername);
    }

    public void NativeGetFeedDynamicStore()
    {
        // The feed and products requests differ only in the request type the service passes to the
        // Houston dynamic store task.
        this.billingService.getFeedDynamicStore();
    }

    public void NativeGetProductsDynamicStore()
    {
        this.billingService.getProductsDynamicStore();
    }

    public void NativeGetActiveSubscriptions()
    {
        this.billingService.getActiveSubscriptions();
    }

    // Codashop
    public void NativeCodashopGetPendingTransactions(String gameKey, String userId) {

        // On Amazon this and the other two Codashop calls are queued on one background thread.
        // They run in call order, and the game id is read from Utils when the call is made.
        this.billingService.codashopGetPendingTransactions(gameKey, userId);
    }

    public void NativeCodashopConsumeTransaction(String gameKey, String userId, String orderId) {
        this.billingService.codashopConsumeTransaction(gameKey, userId, orderId);
    }

    public void NativeCodashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency) {

        this.billingService.codashopSimulatePurchase(gameKey, userId, sku, price, currency);
    }

    // Static class for HOUSTON settings.

    public void NativeSetHoustonGameId(int houstonGameId)
    {
        // Stored in static Utils state shared by every service. On Amazon, a later
        // NativeInitialise overwrites it with its own gameId argument.
        Utils.setHoustonGameId(houstonGameId);
    }

    public void NativeSetHoustonEnv(int houstonEnv)
    {
        // The value is expected to be one of the HOUSTON_ constants above, though nothing here
        // enforces it.
        Utils.setHoustonEnv(houstonEnv);
    }

    //--------------------------------------------------------
    // Callbacks implemented by the native binding.
    //--------------------------------------------------------

    public static native void OnDynamicStoreFeedReceived(int requestStatus, String requestStatusMessage, String message);
    /**
     * These callbacks are static so the anonymous events object can call them without an instance.
     * Their bodies live in a native library, and calling one before that library is linked throws
     * UnsatisfiedLinkError.
     */
    public static native void OnDynamicStoreProductsReceived(int requestStatus, String requestStatusMessage, String message);
    public static native void OnHoustonSubscriptionsReceived(int requestStatus, String requestStatusMessage, String message);
    public static native void OnInitialised(int requestStatus, String requestStatusMessage, String message);
    public static native void OnProductOwnershipChecked(String productId, boolean owned);
    public static native void OnTransactionFinished(int requestStatus, String requestStatusMessage, String message);
    public static native void OnProductPurchased(int requestStatus, String requestStatusMessage, String message);
    public static native void OnPurchases(int requestStatus, String requestStatusMessage, String message);
    public static native void OnPendingPurchases(int requestStatus, String requestStatusMessage, String message);
    public static native void OnPurchaseCompleted(int requestStatus, String requestStatusMessage, String message);
    public static native void OnProductConsumed(int requestStatus, String requestStatusMessage, String productId, String message);
    public static native void OnInventoryReceived(int requestStatus, String requestStatusMessage, String message);
    public static native void OnInAppMessageReceived(boolean inAppMessageShown);
    public static native void OnValidatePurchase(int requestStatus, String requestStatusMessage, String message);
    public static native void OnValidatePurchaseV2(int requestStatus, String requestStatusMessage, String message);

    // Codashop
    public static native void OnCodashopTransactionsReceived(int  requestStatus, String requestStatusMessage, String message);
    /**
     * Codashop callbacks share the status, status-message and message shape of the other relayed
     * results.
     */
    public static native void OnCodashopTransactionConsumed(int  requestStatus, String requestStatusMessage, String message);
    public static native void OnCodashopPurchaseSimulated(int  requestStatus, String requestStatusMessage, String message);
}
