/*
 * Sends a receipt to Houston's /validate/<store> endpoint for checking and reports the outcome
 * through OnValidatePurchaseListener. Unlike the other Houston requests here, the game id is not
 * captured in the constructor.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Houston to validate a store receipt. Google sends the purchase JSON and its signature,
 * Amazon the receipt id and the receipt.
 */
public class HoustonValidation extends HoustonRequest {
    private final String receipt;
    private final String signature;
    private final String price;
    private final String applicationUsername;
    private final String token;
    private final String store;

    /**
     * monetisationEvents comes before store in this parameter list, unlike the order in the other
     * Houston requests.
     */
    public HoustonValidation(String receipt, String signature, String price, String applicationUsername, String token, MonetisationEvents monetisationEvents, String store) {
        super(monetisationEvents);
        this.receipt = receipt;
        this.signature = signature;
        this.price = price;
        this.applicationUsername = applicationUsername;
        this.token = token;
        this.store = store;
    }

    @Override
    JSONObject buildRequestJson() throws JSONException {
        JSONObject request = new JSONObject();
        // The game id is read from Utils only when run builds the body, so a setHoustonGameId call
        // made after construction but before run still takes effect.
        request.put("gameId", Utils.getHoustonGameId());
        // Any null among these values is left out of the body, since JSONObject.put removes a key
        // given null; e.g. a null signature sends no "signature" key.
        request.put("receipt", receipt);
        request.put("signature", signature);
        request.put("price", price);
        request.put("userId", applicationUsername);
        request.put("token", token);
        return request;
    }

    @Override
    String getHoustonPath() {
        return "/validate/" + store;
    }

    @Override
    void callbackEvent(int requestStatus, String requestStatusMessage, String message) {
        monetisationEvents.OnValidatePurchaseListener(requestStatus, requestStatusMessage, message);
    }
}
