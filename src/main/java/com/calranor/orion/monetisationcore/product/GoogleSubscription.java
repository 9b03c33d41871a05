/*
 * Wraps one Play subscription offer: its base plan, offer identifiers, tags, and one GooglePricing
 * for each pricing phase. toJson serialises the whole tree. GoogleProduct creates one of these for
 * each offer and puts its toJson output in the product's subscriptions array.
 */
package com.calranor.orion.monetisationcore.product;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSubscription implements IProduct {

    @NonNull
    public final String basePlanId;

    @NonNull
    public final String offerId;

    @NonNull
    public final String offerToken;

    @NonNull
    public final List<String> offerTags;

    @NonNull
    public final List<GooglePricing> pricingPhases;

    public GoogleSubscription(final ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails) {
        this.basePlanId = subscriptionOfferDetails.getBasePlanId();
        // getOfferId can return null, so null becomes an empty string. This keeps the NonNull
        // contract and gives the JSON a string value.
        this.offerId = subscriptionOfferDetails.getOfferId() != null ? subscriptionOfferDetails.getOfferId() : "";
        this.offerToken = subscriptionOfferDetails.getOfferToken();
        this.offerTags = subscriptionOfferDetails.getOfferTags();
        this.pricingPhases = new ArrayList<>();

        final List<ProductDetails.PricingPhase> googlePricingPhases = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList();
        // Phases are appended in the library's order, so the pricingPhases JSON array keeps the
        // same sequence.
        for (final ProductDetails.PricingPhase googlePricingPhase : googlePricingPhases) {
            this.pricingPhases.add(new GooglePricing(googlePricingPhase));
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // IProduct Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("basePlanId", this.basePlanId);
            json.put("offerId", this.offerId);
            json.put("offerToken", this.offerToken);

            // Tags are copied into a JSONArray one by one. An offer with no tags gives an empty
            // array rather than a missing key.
            JSONArray offerTagsJson = new JSONArray();
            for (final String offerTag : this.offerTags) {
                offerTagsJson.put(offerTag);
            }
            json.put("offerTags", offerTagsJson);

            JSONArray pricingPhasesJson = new JSONArray();
            for (final GooglePricing pricingPhase : this.pricingPhases) {
                pricingPhasesJson.put(pricingPhase.toJson());
            }
            json.put("pricingPhases", pricingPhasesJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
