/*
 * Combines an Amazon receipt with the buying user's data and writes both into one flat JSON
 * object. The receipt details and the user's marketplace and id are read once in the constructor,
 * and toJson only emits those stored values.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonTransaction implements ITransaction {

    private Receipt receipt;

    private String sku;
    private long purchaseTime;
    private String purchaseToken;
    private boolean isCanceled;
    private long cancelTime;
    private String productType;
    private String userMarketplace;
    private String userId;

    public AmazonTransaction(final Receipt receipt, final UserData userData) {
        this.sku = receipt.getSku();
        // The purchase date is stored as epoch milliseconds from Date.getTime, so the JSON carries
        // a number rather than a formatted date.
        this.purchaseTime = receipt.getPurchaseDate().getTime();
        // The receipt id is written under the purchaseToken key, the same key name the Play
        // transaction uses.
        this.purchaseToken = receipt.getReceiptId();

        this.isCanceled = receipt.isCanceled();
        this.cancelTime = 0;

        // productType holds the string form of the product type, not the object itself.
        this.productType = receipt.getProductType().toString();

        this.userMarketplace = userData.getMarketplace();
        this.userId = userData.getUserId();
    }

    //------------------------------------------------------------------------------------------------------------------
    // ITransaction Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

        // On a JSONException the trace is printed and the object built so far is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("sku", this.sku);
            json.put("purchaseTime", this.purchaseTime);
            json.put("purchaseToken", this.purchaseToken);

            json.put("isCanceled", this.isCanceled);
            json.put("cancelTime", this.cancelTime);

            json.put("productType", this.productType);

            json.put("userMarketplace", this.userMarketplace);
            json.put("userId", this.userId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
