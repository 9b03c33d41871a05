/*
 * Redeems an entitlement through Houston. When run, the base class posts the input JSON as is to
 * the prod or dev redeem endpoint and passes the parsed reply, code and message to the redemption
 * callback.
 */
package com.calranor.orion.monetisationcore.eos;

import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonEOSRedeem extends HoustonEOS {
    private final String houstonProdUrl = "https://iap-prod.service.example/redeem/epic";
    private final String houstonDevUrl = "https://iap-dev.service.example/redeem/epic";

    // Callback interface
    public interface RedemptionCallback {
        // Callback for when redemption event has been processed
        void onRedemptionCompleted(JSONObject jsonResponse, int responseCode, String message);
    }

    /**
     * Receives code 0 with the reply on HTTP 200. Otherwise it receives the HTTP code, or 4000 for
     * ENTITLEMENT_NOT_FOUND, with the error body, or null after an exception.
     */
    private final RedemptionCallback callback;

    public HoustonEOSRedeem(String InJsonData, EOSMonetisationEvents InMonetisationEvents, RedemptionCallback InCallback) {
        super(InJsonData, InMonetisationEvents);
        callback = InCallback;
    }

    // Overrides ProcessResponse
    @Override
    void ProcessResponse(JSONObject jsonResponse, int responseCode, String message) {
        // Notify callback of received response
        callback.onRedemptionCompleted(jsonResponse, responseCode, message);
    }

    // Overrides buildRequestData
    @Override
    String buildRequestData() {
        // Leave dataJson as is for entitlements
        Utils.Log("[HoustonEOSRedeem] requestData: " + dataJson);
        return dataJson;
    }

    // Overrides getHoustonUrl
    @Override
    String getHoustonUrl() {
        String URL = houstonProdUrl;
        // Only HOUSTON_DEV selects the dev URL.
        if (Utils.getHoustonEnv() == Utils.HOUSTON_DEV) {
            URL = houstonDevUrl;
        }
        return URL;
    }
}
