/*
 * Posts a Google purchase to Houston's /v2/validate/google endpoint with the player, receipt,
 * signature, numeric price, currency, region and extra data, and reports to
 * OnValidatePurchaseV2Listener. Every value, including the game id, is fixed at construction.
 * HoustonRequest.run performs the POST and maps the HTTP result to a status code.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Houston to validate a Google purchase with its price, currency and region.
 */
public class HoustonValidationV2 extends HoustonRequest {
    private final int gameId;
    private final String applicationUsername;
    private final String receipt;
    private final String signature;
    private final String joapCleanServerErrorMsg;
    /**
     * Kept as a double and sent as a JSON number, unlike the price string HoustonValidation sends.
     */
    private final double priceDecimal;
    private final String priceCurrencyCode;
    private final String region;
    private final String extra;

    public HoustonValidationV2(int gameId, String applicationUsername, String receipt, String signature, String joapCleanServerErrorMsg, double priceDecimal, String priceCurrencyCode, String region, String extra, MonetisationEvents monetisationEvents) {
        super(monetisationEvents);
        this.gameId = gameId;
        this.applicationUsername = applicationUsername;
        this.receipt = receipt;
        this.signature = signature;
        this.joapCleanServerErrorMsg = joapCleanServerErrorMsg;
        this.priceDecimal = priceDecimal;
        this.priceCurrencyCode = priceCurrencyCode;
        this.region = region;
        this.extra = extra;
    }

    @Override
    JSONObject buildRequestJson() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("gameId", gameId);
        request.put("userId", applicationUsername);
        request.put("receipt", receipt);
        request.put("signature", signature);
        // joapCleanServerErrorMsg is passed through unchanged under its own name.
        request.put("joapCleanServerErrorMsg", joapCleanServerErrorMsg);
        // JSONObject.put rejects NaN or infinite doubles with a JSONException, which
        // HoustonRequest.run catches and reports as status -998.
        request.put("priceAmount", priceDecimal);
        request.put("priceCurrency", priceCurrencyCode);
        // A null region or extra is omitted from the body, because JSONObject.put removes keys
        // given null.
        request.put("region", region);
        request.put("extra", extra);
        return request;
    }

    @Override
    String getHoustonPath() {
        // The path is fixed, so this request always targets the Google validator.
        return "/v2/validate/google";
    }

    @Override
    void callbackEvent(int requestStatus, String requestStatusMessage, String message) {
        monetisationEvents.OnValidatePurchaseV2Listener(requestStatus, requestStatusMessage, message);
    }
}
