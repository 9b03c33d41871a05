/*
 * Validates a purchase with Houston: buildRequestData adds a formatted priceAmount to the input
 * JSON, and the base class posts it to the prod or dev endpoint. ProcessResponse then tags the
 * reply with source eos and a redeemed flag before calling the callback.
 */
package com.calranor.orion.monetisationcore.eos;

import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonEOSValidate extends HoustonEOS {
    private final String houstonProdUrl = "https://iap-prod.service.example/validate/epic";
    private final String houstonDevUrl = "https://iap-dev.service.example/validate/epic";
    /**
     * Same value the base class sets for an ENTITLEMENT_NOT_FOUND reply; the two must stay equal
     * for the branch below to run.
     */
    private final int eosEntitlementStaleCode = 4000;

    // Callback interface
    public interface ValidationCallback {
        // Callback for when validation is complete
        void onValidationComplete(JSONObject jsonResponse, int responseCode, String message);
    }

    private final ValidationCallback callback;

    public HoustonEOSValidate(String InJsonData, EOSMonetisationEvents InMonetisationEvents, ValidationCallback InCallback) {
        super(InJsonData, InMonetisationEvents);
        callback = InCallback;
    }

    // Overrides ProcessResponse
    @Override
    void ProcessResponse(JSONObject jsonResponse, int responseCode, String message) {
        // No response body on request failure
        if (jsonResponse != null) {
            try {
                jsonResponse.put("source", "eos");
                // A stale entitlement is rebuilt from the input. With entitlementId e1 and
                // audienceItemId a1 in dataJson, the reply gains id e1, catalogItemId a1 and
                // redeemed true, and the callback gets code 0.
                if (responseCode == eosEntitlementStaleCode) {
                    // Entitlement not found by Houston, use data from input
                    JSONObject entitlement = new JSONObject(dataJson);
                    // If the input lacks a key, the exception is only printed and responseCode
                    // stays 4000.
                    jsonResponse.put("id", entitlement.getString("entitlementId"));
                    jsonResponse.put("catalogItemId", entitlement.getString("audienceItemId"));
                    jsonResponse.put("redeemed", true);
                    // Report as success
                    responseCode = 0;
                } else {
                    // Any other code, including success and HTTP errors, is marked not redeemed.
                    jsonResponse.put("redeemed", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Notify callback of received response
        callback.onValidationComplete(jsonResponse, responseCode, message);
    }

    // Overrides buildRequestData
    @Override
    String buildRequestData() {
        String requestData = dataJson;

        try {
            // Compute PriceAmount from PriceDecimal
            JSONObject payload = new JSONObject(dataJson);
            String priceString = payload.getString("price");
            double dPrice = payload.getDouble("priceDecimal");
            String requestFormatPrice = Utils.FormatPrice(dPrice, priceString);
            payload.put("priceAmount", requestFormatPrice); // Insert formatted price
            requestData = payload.toString();
        } catch (Exception e) {
            Utils.Log("[HoustonEOSValidate] Exception: " + e.getMessage());
        }

        Utils.Log("[HoustonEOSValidate] requestData: " + requestData);
        return requestData;
    }

    // Overrides getHoustonUrl
    @Override
    String getHoustonUrl() {
        String URL = houstonProdUrl;
        if (Utils.getHoustonEnv() == Utils.HOUSTON_DEV) {
            URL = houstonDevUrl;
        }
        return URL;
    }
}
