/*
 * Asks the server to simulate a purchase of one SKU at a given price and currency for a user. It
 * supplies the JSON that the base class encrypts and posts under the simulatePurchase action. It
 * routes every callback to the purchase-simulated listener. All four fields must be non-blank
 * before any request is sent.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonCodashopSimulatePurchase extends HoustonCodashop {

    private final String userId;
    private final String sku;
    /**
     * Price is held and sent as a string, so the JSON carries a string such as "4.99" rather than
     * a number.
     */
    private final String price;
    private final String currency;

    private final MonetisationEvents monetisationEvents;


    public HoustonCodashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency, MonetisationEvents monetisationEvents) {
        super(ACTION_SIMULATE_PURCHASE, gameKey);

        this.userId = userId;
        this.sku = sku;
        this.price = price;
        this.currency = currency;

        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected String buildRequestJson() throws JSONException {

        // Create the JSON that needs to be encrypted
        final JSONObject request = new JSONObject();
        request.put("sku", sku);
        request.put("priceAmount", price);
        request.put("priceCurrency", currency);
        request.put("userId", userId);
        // Milliseconds since the epoch, taken when the JSON is built just before encryption.
        request.put("timestamp", System.currentTimeMillis());

        Utils.Log("[HoustonCodashopSimulatePurchase] requestJson: " + request);
        return request.toString();
    }

    @Override
    protected void callbackEvent(int codeResponse, String messageResponse, String dataResponse) {
        // Receives code 0 on success, a server or HTTP code on failure, -998 on exceptions and
        // -999 when validation fails.
        monetisationEvents.OnCodashopPurchaseSimulatedListener(codeResponse, messageResponse, dataResponse);
    }

    @Override
    protected boolean hasValidData() {
        // Checks run in the order userId, sku, price, currency, so when several fields are blank
        // only the first one is logged before returning false.
        if ( userId == null || userId.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'userId'.");
            return false;
        }

        if ( sku == null || sku.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'sku'.");
            return false;
        }

        if ( price == null || price.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'price'.");
            return false;
        }

        if ( currency == null || currency.trim().isEmpty() ) {
            Utils.LogError("[HoustonCodashopSimulatePurchase] Invalid or missing 'currency'.");
            return false;
        }

        return true;
    }
}
