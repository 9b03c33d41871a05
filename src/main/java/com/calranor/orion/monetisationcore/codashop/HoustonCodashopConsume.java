/*
 * Consumes one order for a user. It supplies the orderId, userId and timestamp JSON that the base
 * class encrypts and posts under the consume action, and it forwards every callback to the
 * transaction-consumed listener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonCodashopConsume extends HoustonCodashop {

    private final String userId;
    private final String orderId;

    /**
     * Must be non-null, since each callback, including the -999 validation failure, is delivered
     * to it.
     */
    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopConsume(String gameKey, String userId, String orderId, MonetisationEvents monetisationEvents) {
        super(ACTION_CONSUME, gameKey);

        this.userId = userId;
        this.orderId = orderId;

        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws JSONException {

        // Create the JSON that needs to be encrypted
        final JSONObject request = new JSONObject();
        request.put("orderId", orderId);
        request.put("userId", userId);
        // Milliseconds since the epoch, taken when the JSON is built just before encryption.
        request.put("timestamp", System.currentTimeMillis());

        Utils.Log("[HoustonCodashopConsume] requestJson: " + request);
        return request.toString();
    }

    @Override
    protected void callbackEvent(int codeResponse, String messageResponse, String dataResponse) {
        monetisationEvents.OnCodashopTransactionConsumedListener(codeResponse, messageResponse, dataResponse);
    }

    @Override
    protected boolean hasValidData() {
        // Blank values such as "  " fail like null. The first failing field is logged, and
        // returning false causes callback code -999.
        if ( userId == null || userId.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopConsume] Invalid or missing 'userId'.");
            return false;
        }

        if ( orderId == null || orderId.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopConsume] Invalid or missing 'orderId'.");
            return false;
        }

        return true;
    }
}
