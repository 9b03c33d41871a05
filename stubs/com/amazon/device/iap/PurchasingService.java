/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (com.amazon.device:amazon-appstore-sdk 3), not the
 * library: an Appstore with a signed-in user that lists the products of stubs/catalogue.json, holds no
 * receipts and whose purchases end unpaid (the user cancels, reported FAILED as the Appstore does). Each
 * request answers the registered PurchasingListener on the main looper, as the Appstore does.
 * Only the members the app calls are here.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.Catalogue;

public final class PurchasingService {

    /** The receipts of the user: none, so the store answers unpaid. Only tests add to it. */
    public static final List<Receipt> receipts = new ArrayList<>();

    private static final UserData userData = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static PurchasingListener listener;
    private static int receiptsDelivered;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        post(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userData)));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> productData = new HashMap<>();
        Set<String> unavailableSkus = new HashSet<>();
        for (String sku : skus) {
            JSONObject entry = Catalogue.find(sku);
            if (entry != null) {
                productData.put(sku, new Product(entry));
            } else {
                unavailableSkus.add(sku);
            }
        }
        post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, productData, unavailableSkus)));
    }

    public static void purchase(String sku) {
        PurchaseResponse.RequestStatus status = Catalogue.find(sku) != null ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.INVALID_SKU;
        post(() -> listener.onPurchaseResponse(new PurchaseResponse(status, null)));
    }

    /** reset: every receipt; otherwise only those not delivered by an earlier call. */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> updates = new ArrayList<>(receipts.subList(reset ? 0 : Math.min(receiptsDelivered, receipts.size()), receipts.size()));
        receiptsDelivered = receipts.size();
        post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, updates, false)));
    }

    /** A fulfilled consumable is used up: its receipt goes. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (fulfillmentResult == FulfillmentResult.FULFILLED) {
            receipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId) && receipt.getProductType().name().equals("CONSUMABLE"));
        }
    }

    private static void post(Runnable response) {
        if (listener == null) {
            throw new IllegalStateException("registerListener must be called first");
        }
        new Handler(Looper.getMainLooper()).post(response);
    }
}
