/* Stand-in for Google Play Billing (see BillingClient.java), not the library: only the members the app calls. */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Built from one catalogue entry. A subscription has one base plan, renewed every billingPeriod. */
public final class ProductDetails {
    private final JSONObject entry;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject entry) {
        this.entry = entry;
        PricingPhase price = new PricingPhase(entry);
        if (BillingClient.ProductType.SUBS.equals(getProductType())) {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = new ArrayList<>();
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(getProductId(), price));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(price);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return entry.optString("productId");
    }

    public String getProductType() {
        return entry.optString("type");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + entry + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, PricingPhase price) {
            // The base plan id is the billing period in lower case, so a P1M entry gets base plan
            // p1m and offer token productId:p1m, while in Play Billing both come from the store.
            this.basePlanId = price.getBillingPeriod().toLowerCase();
            this.offerToken = productId + ":" + basePlanId;
            this.pricingPhases = new PricingPhases(Collections.singletonList(price));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** A base plan has no offer id. */
        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return new ArrayList<>();
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** The catalogue price; for a subscription it recurs without end. */
    public static final class PricingPhase {
        private final JSONObject entry;

        PricingPhase(JSONObject entry) {
            this.entry = entry;
        }

        public String getFormattedPrice() {
            return entry.optString("price");
        }

        public long getPriceAmountMicros() {
            return entry.optLong("priceMicros");
        }

        public String getPriceCurrencyCode() {
            return entry.optString("currency");
        }

        public String getBillingPeriod() {
            return entry.optString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return 0;
        }

        /** 1: infinite recurring. */
        public int getRecurrenceMode() {
            return 1;
        }
    }
}
