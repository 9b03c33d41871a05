/*
 * Requests a user's transaction list for a numeric game id. It supplies the JSON that the base
 * class encrypts and posts under the transactions action, and it delivers each callback to the
 * transactions-received listener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonCodashopTransactions extends HoustonCodashop {

    private final String userId;
    private final int gameId;

    private final MonetisationEvents monetisationEvents;

    public HoustonCodashopTransactions(String gameKey, String userId, int gameId, MonetisationEvents monetisationEvents) {
        super(ACTION_TRANSACTIONS, gameKey);

        this.userId = userId;
        this.gameId = gameId;

        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws JSONException {

        // Create the JSON that needs to be encrypted
        final JSONObject request = new JSONObject();
        // gameId is sent as a string under the key product, e.g. 1234 becomes "1234".
        request.put("product", Integer.toString(gameId));
        request.put("userId", userId);
        // Milliseconds since the epoch, taken when the JSON is built just before encryption.
        request.put("timestamp", System.currentTimeMillis());

        Utils.Log("[HoustonCodashopTransactions] requestJson: " + request);
        return request.toString();
    }

    @Override
    protected void callbackEvent(int codeResponse, String messageResponse, String dataResponse) {
        monetisationEvents.OnCodashopTransactionsReceivedListener(codeResponse, messageResponse, dataResponse);
    }

    @Override
    protected boolean hasValidData() {
        // A blank userId, e.g. "  ", fails like null and leads to callback code -999.
        if ( userId == null || userId.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopTransactions] Invalid or missing 'userId'.");
            return false;
        }

        // An int field cannot be null, so zero or a negative id counts as missing.
        if ( gameId <= 0 ) {
            Utils.LogError("[HoustonCodashopTransactions] Invalid or missing 'gameId'.");
            return false;
        }

        return true;
    }
}
