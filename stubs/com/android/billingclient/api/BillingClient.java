/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 8), not the library: a
 * Play Store that connects, lists the products of stubs/catalogue.json, owns nothing and whose purchase flow
 * ends unpaid (the user cancels). It calls the app's listeners on the main looper, as the library does.
 * Only the members the app calls are here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.Catalogue;

public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** The purchases the account owns: none, so the store answers unpaid. Only tests add to it. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds even if enablePendingPurchases was never called, unlike Play Billing, whose build
         * throws in that case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called, whereas Play Billing
     * calls it when the connection to the store is lost.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        if (!ready) {
            return disconnected();
        }
        // Nothing is owned, so no subscription needs a message.
        mainHandler.post(() -> listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            JSONObject entry = Catalogue.find(product.productId);
            if (entry != null && entry.optString("type").equals(product.productType)) {
                found.add(new ProductDetails(entry));
            }
        }
        BillingResult status = status();
        mainHandler.post(() -> listener.onProductDetailsResponse(status, new QueryProductDetailsResult(ready ? found : new ArrayList<>())));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            if (ProductType.SUBS.equals(product.productDetails.getProductType()) && product.offerToken == null) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "An offer token is required to buy a subscription.");
            }
        }
        if (params.subscriptionUpdateParams != null && find(params.subscriptionUpdateParams.oldPurchaseToken) == null) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "The subscription to replace is not owned.");
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user cancelled the purchase flow."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            JSONObject entry = Catalogue.find(purchase.getProducts().get(0));
            if (ready && entry != null && entry.optString("type").equals(params.productType)) {
                purchases.add(purchase);
            }
        }
        BillingResult status = status();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(status, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        // An unknown token gives ITEM_NOT_OWNED even while disconnected, where Play Billing,
        // unable to reach the store, answers SERVICE_DISCONNECTED.
        BillingResult status = purchase == null ? notOwned() : status();
        if (purchase != null && ready) {
            try {
                ownedPurchases.set(ownedPurchases.indexOf(purchase), new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(status));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        // As in acknowledgePurchase, an unknown token gives ITEM_NOT_OWNED even while
        // disconnected, not SERVICE_DISCONNECTED as in Play Billing.
        BillingResult status = purchase == null ? notOwned() : status();
        if (purchase != null && ready) {
            ownedPurchases.remove(purchase);
        }
        mainHandler.post(() -> listener.onConsumeResponse(status, params.purchaseToken));
    }

    private Purchase find(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private BillingResult status() {
        return ready ? result(BillingResponseCode.OK, "") : disconnected();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected.");
    }

    private static BillingResult notOwned() {
        return result(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
