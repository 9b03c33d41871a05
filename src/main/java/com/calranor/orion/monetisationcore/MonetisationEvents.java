/*
 * Declares the callbacks the store services use to report results. Most carry a status code, a
 * status message and a payload string. For the Houston requests shown, the status is 0 with the
 * response JSON as payload on success. Otherwise it is the HTTP code with the server's "message",
 * or -998 with an empty payload when the request threw.
 */
package com.calranor.orion.monetisationcore;

/**
 * Callbacks of the store services. Monetisation forwards them to the native binding unless the caller
 * hands in its own implementation.
 */
public interface MonetisationEvents {

    /**
     * Reached from HoustonDynamicStore built with RequestType.Feed.
     */
    void OnFeedDynamicStoreListener(int requestStatus, String requestStatusMessage, String message);

    void OnProductDynamicStoreListener(int requestStatus, String requestStatusMessage, String message);

    /**
     * HoustonSubscription delivers its result here.
     */
    void OnHoustonSubscriptionsListener(int requestStatus, String requestStatusMessage, String message);

    /**
     * HoustonDynamicStore with RequestType.Initialisation also ends here, so its packs response
     * arrives as the initialisation result.
     */
    void OnInitialisedListener(int requestStatus, String requestStatusMessage, String message);

    /**
     * Carries only the SKU and the ownership flag, with no status code.
     */
    void OnProductOwnershipCheckedListener(String sku, boolean owned);

    void OnTransactionFinishedListener(int requestStatus, String requestStatusMessage, String message);

    void OnProductPurchasedListener(int requestStatus, String requestStatusMessage, String message);

    void OnPurchasesListener(int requestStatus, String requestStatusMessage, String message);

    void OnPendingPurchasesListener(int requestStatus, String requestStatusMessage, String message);

    void OnPurchaseCompletedListener(int requestStatus, String requestStatusMessage, String message);

    void OnProductConsumedListener(int requestStatus, String requestStatusMessage, String productId, String message);

    void OnInventoryReceivedListener(int requestStatus, String requestStatusMessage, String message);

    void OnInAppMessageReceivedListener(boolean inAppMessageShown);

    /**
     * HoustonValidation reports here, while HoustonValidationV2 uses OnValidatePurchaseV2Listener.
     */
    void OnValidatePurchaseListener(int requestStatus, String requestStatusMessage, String message);

    void OnValidatePurchaseV2Listener(int requestStatus, String requestStatusMessage, String message);

    void OnCodashopTransactionsReceivedListener(int requestStatus, String requestStatusMessage, String message);

    void OnCodashopTransactionConsumedListener(int requestStatus, String requestStatusMessage, String message);

    void OnCodashopPurchaseSimulatedListener(int requestStatus, String requestStatusMessage, String message);
}
