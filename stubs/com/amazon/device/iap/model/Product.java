/* Stand-in for the Amazon Appstore SDK (see iap/PurchasingService.java), not the library: only the members the app calls. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

/** Built from one catalogue entry: "inapp" products are consumables, "subs" subscriptions. */
public final class Product {
    private final JSONObject entry;

    public Product(JSONObject entry) {
        this.entry = entry;
    }

    public String getSku() {
        return entry.optString("productId");
    }

    public ProductType getProductType() {
        return entry.optString("type").equals("subs") ? ProductType.SUBSCRIPTION : ProductType.CONSUMABLE;
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    public String getPrice() {
        return entry.optString("price");
    }

    public String getSmallIconUrl() {
        return entry.optString("iconUrl");
    }
}
