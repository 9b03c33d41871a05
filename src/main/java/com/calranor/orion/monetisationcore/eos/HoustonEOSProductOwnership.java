/*
 * Checks product ownership with Houston. When run as a Runnable, the base class posts the caller's
 * JSON unchanged to the prod or dev ownership endpoint and hands every outcome straight to the
 * callback given at construction.
 */
package com.calranor.orion.monetisationcore.eos;

import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONObject;

public class HoustonEOSProductOwnership extends HoustonEOS {
    private final String houstonProdUrl = "https://iap-prod.service.example/validate/epic/ownership";
    private final String houstonDevUrl = "https://iap-dev.service.example/validate/epic/ownership";

    // Callback interface
    public interface CheckProductOwnershipCallback {
        // Callback for when product ownership request has been processed
        void onProductOwnershipChecked(JSONObject jsonResponse, int responseCode, String message);
    }

    /**
     * On an exception the callback gets a null response and a code that stays -1 if no HTTP status
     * was read.
     */
    private final CheckProductOwnershipCallback callback;

    public HoustonEOSProductOwnership(String InJsonData, EOSMonetisationEvents InMonetisationEvents,
                                      CheckProductOwnershipCallback InCallback) {
        super(InJsonData, InMonetisationEvents);
        callback = InCallback;
    }

    // Overrides ProcessResponse abstract method
    @Override
    void ProcessResponse(JSONObject jsonResponse, int responseCode, String message) {
        // Notify callback of received response
        callback.onProductOwnershipChecked(jsonResponse, responseCode, message);
    }

    // Overrides abstract buildRequestData method
    @Override
    String buildRequestData() {
        Utils.Log("[HoustonEOSProductOwnership] requestData: " + dataJson);
        return dataJson;
    }

    // Overrides getHoustonUrl abstract method
    @Override
    String getHoustonUrl() {
        String URL = houstonProdUrl;
        // Dev is used only when Utils reports HOUSTON_DEV; any other environment value uses the
        // prod URL.
        if (Utils.getHoustonEnv() == Utils.HOUSTON_DEV) {
            URL = houstonDevUrl;
        }
        return URL;
    }
}
