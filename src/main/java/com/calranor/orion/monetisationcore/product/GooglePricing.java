/*
 * Captures one Play billing pricing phase as final fields and turns it into JSON.
 * GoogleSubscription builds one of these for each phase of an offer, in list order, and nests
 * their toJson output in its pricingPhases array.
 */
package com.calranor.orion.monetisationcore.product;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePricing implements IProduct {

    @NonNull
    public final String price;

    public final long priceAmountMicros;

    @NonNull
    public final String priceCurrencyCode;

    public final double priceDecimal;

    @NonNull
    public final String billingPeriod;

    public final int billingCycleCount;

    public final int recurrenceMode;

    public GooglePricing(final ProductDetails.PricingPhase googlePhase) {
        this.price = googlePhase.getFormattedPrice();
        this.priceAmountMicros = googlePhase.getPriceAmountMicros();
        this.priceCurrencyCode = googlePhase.getPriceCurrencyCode();
        // Micros are millionths of the currency unit, so 4,990,000 micros becomes 4.99. The cast
        // makes the division floating point, and the result is a double approximation suited to
        // display rather than exact arithmetic.
        this.priceDecimal = (double) this.priceAmountMicros / 1E6;
        this.billingPeriod = googlePhase.getBillingPeriod();
        this.billingCycleCount = googlePhase.getBillingCycleCount();
        this.recurrenceMode = googlePhase.getRecurrenceMode();
    }

    //------------------------------------------------------------------------------------------------------------------
    // IProduct Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

        // If a put throws, the catch prints the trace and the partly filled object is still
        // returned.
        JSONObject json = new JSONObject();
        try {
            json.put("price", this.price);
            json.put("priceAmountMicros", this.priceAmountMicros);
            json.put("priceCurrencyCode", this.priceCurrencyCode);
            json.put("priceDecimal", this.priceDecimal);
            json.put("billingPeriod", this.billingPeriod);
            json.put("billingCycleCount", this.billingCycleCount);
            json.put("recurrenceMode", this.recurrenceMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
