/*
 * Flattens either a Play ProductDetails or, through fromEosJson, an EOS JSON object into one set
 * of final fields, and serialises them with toJson. For one-time products the price comes from the
 * one-time offer. For every other product type, each subscription offer becomes a
 * GoogleSubscription, while the flat price and intro fields come only from the first offer's first
 * two pricing phases. Fields that a path does not fill are set to empty strings, zeros, false or
 * null. The subscriptions list feeds the nested subscriptions array in toJson.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattened product for the JSON layer. It is built either from Play product details (ProductDetails) or from
 * an EOS JSON object. The eos* fields are filled only by the EOS path, and the Play-specific
 * fields only by the ProductDetails path.
 */
public class GoogleProduct implements IProduct {

    /**
     * Holds one entry per subscription offer, in the order Play returns them. It stays empty for
     * one-time products and for EOS products.
     */
    public final List<GoogleSubscription> subscriptions;

    public final int eosProductType;
    public final String eosOfferId;
    public final String eosItemId;
    public final String title;
    public final String description;
    public final String price;
    public final String priceCurrencyCode;
    public final double priceDecimal;
    public final boolean eosAvailableForPurchase;

    /**
     * Null when the object is built from EOS JSON, and never written by toJson.
     */
    public final ProductDetails productDetails;

    public final String type;
    public final String sku;
    /**
     * Token of the first subscription offer only; the tokens of other offers are kept in
     * subscriptions.
     */
    public final String offerToken;
    /**
     * Tags of the first subscription offer joined with commas, for example tags intro and promo
     * give "intro,promo". It is empty when the offer has no tags.
     */
    public final String offerTags;

    public final long priceAmountMicros;

    public final String billingPeriod;

    public final int billingCycleCount;
    public final int recurrenceMode;

    public final String introPrice;
    public final long introPriceAmountMicros;
    public final String introPriceCurrencyCode;

    public final String introBillingPeriod;

    public final int introBillingCycleCount;

    public final int introRecurrenceMode;

    public GoogleProduct(ProductDetails productDetails) {

        this.subscriptions = new ArrayList<>();
        this.productDetails = productDetails;
        this.type = productDetails.getProductType();
        this.sku = productDetails.getProductId();
        this.title = productDetails.getTitle();
        this.description = productDetails.getDescription();

        // Fallback values for the intro fields, used when the first offer has only one pricing
        // phase.
        long introductoryPriceAmountMicros = 0;
        String introductoryPrice = "";
        String introductoryPriceCurrencyCode = "";
        String introBillingPeriod = "";
        int introBillingCycleCount = 0;
        int introRecurrenceMode = 0;

        // Only the exact type string "inapp" takes the one-time path; any other type, including
        // subscriptions, goes to the else branch.
        if (this.type.equals("inapp")) {

            this.price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            this.priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            this.priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            // Uses the same micros-to-units conversion as GooglePricing: 1,990,000 micros gives
            // 1.99.
            this.priceDecimal = (double) this.priceAmountMicros / 1E6;

            offerToken = "";
            offerTags = "";
            billingPeriod = "";
            billingCycleCount = 0;
            recurrenceMode = 0;

            introPrice = "";
            introPriceAmountMicros = 0;
            introPriceCurrencyCode = "";
            this.introBillingPeriod = "";
            this.introBillingCycleCount = 0;
            this.introRecurrenceMode = 0;
        } else {

            // For subscription we also store the subscriptions details
            for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetail : productDetails.getSubscriptionOfferDetails()) {

                this.subscriptions.add(new GoogleSubscription(subscriptionOfferDetail));
            }

            // Select the first subscription offer
            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetailsIndex0 = productDetails.getSubscriptionOfferDetails().get(0);

            StringBuilder offerTagsSb = new StringBuilder();
            for (String offerTag : subscriptionOfferDetailsIndex0.getOfferTags()) {
                // A comma goes before every tag after the first, so the joined string never has a
                // trailing separator.
                if (offerTagsSb.length() > 0) {
                    offerTagsSb.append(",");
                }
                offerTagsSb.append(offerTag);
            }
            offerTags = offerTagsSb.toString();
            offerToken = subscriptionOfferDetailsIndex0.getOfferToken();

            List<ProductDetails.PricingPhase> pricingPhases = subscriptionOfferDetailsIndex0.getPricingPhases().getPricingPhaseList();
            // The main pricing phase is the more expensive of the first two, the other one is the introductory phase
            ProductDetails.PricingPhase mainPricingPhase = pricingPhases.get(0);
            // Stays null when the offer has a single phase, which makes the intro fields take the
            // fallback values below.
            ProductDetails.PricingPhase introductoryPricingPhase = null;

            if (pricingPhases.size() > 1) {
                introductoryPricingPhase = pricingPhases.get(1);
                // Worked case: phases [0 micros trial, 9,990,000 micros monthly] swap, so price
                // becomes the 9.99 phase and intro becomes the trial. A tie keeps index 0 as main.
                // Phases after the second are never considered here, but they remain in
                // subscriptions.
                if (introductoryPricingPhase.getPriceAmountMicros() > mainPricingPhase.getPriceAmountMicros()) {
                    introductoryPricingPhase = mainPricingPhase;
                    mainPricingPhase = pricingPhases.get(1);
                }
            }

            this.price = mainPricingPhase.getFormattedPrice();
            this.priceAmountMicros = mainPricingPhase.getPriceAmountMicros();
            this.priceCurrencyCode = mainPricingPhase.getPriceCurrencyCode();
            this.priceDecimal = (double) this.priceAmountMicros / 1E6;
            this.billingPeriod = mainPricingPhase.getBillingPeriod();
            this.billingCycleCount = mainPricingPhase.getBillingCycleCount();
            this.recurrenceMode = mainPricingPhase.getRecurrenceMode();

            // Each intro field falls back on its own to its empty or zero default when there is no
            // second phase.
            this.introPrice = introductoryPricingPhase == null ? introductoryPrice : introductoryPricingPhase.getFormattedPrice();
            this.introPriceAmountMicros = introductoryPricingPhase == null ? introductoryPriceAmountMicros : introductoryPricingPhase.getPriceAmountMicros();
            this.introPriceCurrencyCode = introductoryPricingPhase == null ? introductoryPriceCurrencyCode : introductoryPricingPhase.getPriceCurrencyCode();
            this.introBillingPeriod = introductoryPricingPhase == null ? introBillingPeriod : introductoryPricingPhase.getBillingPeriod();
            this.introBillingCycleCount = introductoryPricingPhase == null ? introBillingCycleCount : introductoryPricingPhase.getBillingCycleCount();
            this.introRecurrenceMode = introductoryPricingPhase == null ? introRecurrenceMode : introductoryPricingPhase.getRecurrenceMode();
        }

        // The ProductDetails path has no EOS data, so these fields keep neutral defaults.
        this.eosProductType = 0;
        this.eosOfferId = "";
        this.eosItemId = "";
        this.eosAvailableForPurchase = false;
    }

    /**
     * Missing keys take the opt* defaults: 0 for ints, an empty string for strings, false for the
     * boolean, and NaN for priceDecimal.
     */
    public static GoogleProduct fromEosJson(JSONObject json) {
        return new GoogleProduct(
                json.optInt("eosProductType"),
                json.optString("eosOfferId"),
                json.optString("eosItemId"),
                json.optString("title"),
                json.optString("description"),
                json.optString("price"),
                json.optString("priceCurrencyCode"),
                json.optDouble("priceDecimal"),
                json.optBoolean("eosAvailableForPurchase")
        );
    }
    /**
     * In this path productDetails is null and subscriptions is an empty list, so toJson writes an
     * empty subscriptions array.
     */
    public GoogleProduct(int eosProductType,
                         String eosOfferId,
                         String eosItemId,
                         String title,
                         String description,
                         String price,
                         String priceCurrencyCode,
                         double priceDecimal,
                         boolean eosAvailableForPurchase) {
        this.eosProductType = eosProductType;
        this.eosOfferId = eosOfferId;
        this.eosItemId = eosItemId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceDecimal = priceDecimal;
        this.eosAvailableForPurchase = eosAvailableForPurchase;
        // Rest are set to default values
        this.sku = eosOfferId;
        this.type = "";
        this.offerToken = "";
        this.offerTags = "";

        this.priceAmountMicros = 0;

        this.billingPeriod = "";

        this.billingCycleCount = 0;
        this.recurrenceMode = 0;

        this.introPrice = "";
        this.introPriceAmountMicros = 0;
        this.introPriceCurrencyCode = "";
        this.introBillingPeriod = "";
        this.introBillingCycleCount = 0;
        this.introRecurrenceMode = 0;
        this.productDetails = null;
        this.subscriptions = new ArrayList<>();
    }

    //------------------------------------------------------------------------------------------------------------------
    // IProduct Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        // If any put throws, the remaining keys are skipped and the partial object is returned.
        // For example, org.json rejects the NaN priceDecimal that fromEosJson gives for a missing
        // key, which drops the eos keys and subscriptions that follow it.
        try {
            json.put("type", this.type);
            json.put("sku", this.sku);
            json.put("title", this.title);
            json.put("description", this.description);
            json.put("price", this.price);
            json.put("priceAmountMicros", this.priceAmountMicros);
            json.put("priceCurrencyCode", this.priceCurrencyCode);
            json.put("offerToken", this.offerToken);
            json.put("offerTags", this.offerTags);
            json.put("billingPeriod", this.billingPeriod);
            json.put("billingCycleCount", this.billingCycleCount);
            json.put("recurrenceMode", this.recurrenceMode);
            json.put("introPrice", this.introPrice);
            json.put("introPriceAmountMicros", this.introPriceAmountMicros);
            json.put("introPriceCurrencyCode", this.introPriceCurrencyCode);
            json.put("introBillingPeriod", this.introBillingPeriod);
            json.put("introBillingCycleCount", this.introBillingCycleCount);
            json.put("introRecurrenceMode", this.introRecurrenceMode);
            json.put("priceDecimal", this.priceDecimal);

            json.put("eosProductType", this.eosProductType);
            json.put("eosOfferId", this.eosOfferId);
            json.put("eosItemId", this.eosItemId);
            json.put("eosAvailableForPurchase", this.eosAvailableForPurchase);

            // Each subscription serialises itself, with its own nested pricing phases, in list
            // order.
            JSONArray subscriptionsJson = new JSONArray();
            for (GoogleSubscription subscription : this.subscriptions) {
                subscriptionsJson.put(subscription.toJson());
            }
            json.put("subscriptions", subscriptionsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
