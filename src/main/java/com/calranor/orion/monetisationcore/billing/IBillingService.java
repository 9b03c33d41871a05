/*
 * Declares what each store backend offers behind the Monetisation facade: setup and teardown,
 * inventory and purchase flows, acknowledgement and consumption, receipt validation, Houston
 * dynamic store and subscription lookups, and Codashop transactions. Apart from the three boolean
 * state queries every method returns void, so outcomes cannot come back as return values.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

/** One store behind the Monetisation facade (Google Play, Amazon Appstore or EOS). */
public interface IBillingService {

    void initialise(Activity activity, int houstonGameId, String languageCode, boolean requestDynamicStore);

    boolean isInitialised();

    boolean isStoreAvailable();

    boolean isSubscriptionSupported();

    void finalise();

    void queryInventory(List<String> productIds);

    /**
     * The default body does nothing, so a store only has to override this when it can list
     * existing purchases.
     */
    default void queryPurchases() {
    }

    /**
     * Also a no-op by default, so a store without a pending-purchase query keeps this version.
     */
    default void queryPendingPurchases() {
    }

    void purchaseProduct(String productId);

    void purchaseProductWithOffer(String productId, String offerToken);

    void updateSubscription(String productId, String offerToken, String oldPurchaseToken, int replacementMode);

    void acknowledgePurchase(String purchaseToken);

    void consumePurchase(String purchaseToken);

    void completePurchase(String purchaseToken, boolean consume);

    void checkProductOwnership(String productId);

    void showSubscriptionInAppMessage();

    void setApplicationUsername(String applicationUsername);

    void validatePurchase(String productId, String transactionId, String receipt, String token);

    void validatePurchaseV2(String productId, String transactionId, String receipt, String token, String region, String extra);

    void getFeedDynamicStore();

    void getProductsDynamicStore();

    void getActiveSubscriptions();

    void codashopGetPendingTransactions(String gameKey, String userId);

    void codashopConsumeTransaction(String gameKey, String userId, String orderId);

    void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency);
}
