/*
 * Copies a Play billing Purchase into final fields and serialises them to JSON. It shares keys
 * such as sku, purchaseTime and purchaseToken with the Amazon transaction. All values are read in
 * the constructor, and toJson writes them back out, including the raw originalJson and signature
 * strings of the purchase.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase flattened for JSON, built from a live Purchase.
 */
public class GoogleTransaction implements ITransaction {

    /**
     * Only the first product id of the purchase is kept. A purchase listing several products is
     * reported under its first one, and an empty list gives an empty string.
     */
    public final String sku;
    public final boolean acknowledged;
    public final int purchaseState;
    public final String originalJson;
    public final String developerPayload;
    public final String orderId;
    public final String packageName;
    /**
     * Epoch milliseconds, as returned by Purchase.getPurchaseTime.
     */
    public final long purchaseTime;
    public final String purchaseToken;
    public final String signature;
    public final boolean autoRenewing;
    public final String obfuscatedProfileId;
    public final String obfuscatedAccountId;

    public GoogleTransaction(final Purchase purchase) {
        // The size check guards get(0): with no products the sku becomes "" instead of throwing.
        this.sku = purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "";
        this.acknowledged = purchase.isAcknowledged();
        this.purchaseState = purchase.getPurchaseState();
        this.originalJson = purchase.getOriginalJson();
        this.developerPayload = purchase.getDeveloperPayload();
        this.orderId = purchase.getOrderId();
        this.packageName = purchase.getPackageName();
        this.purchaseTime = purchase.getPurchaseTime();
        this.purchaseToken = purchase.getPurchaseToken();
        this.signature = purchase.getSignature();
        this.autoRenewing = purchase.isAutoRenewing();
        // getAccountIdentifiers is checked before use because it can be null. In that case both
        // ids stay null.
        this.obfuscatedProfileId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedProfileId() : null;
        this.obfuscatedAccountId = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // ITransaction Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

        // A JSONException stops the remaining puts, the trace is printed, and the partial object
        // is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("sku", this.sku);
            json.put("acknowledged", this.acknowledged);
            json.put("purchaseState", this.purchaseState);
            json.put("originalJson", this.originalJson);
            json.put("developerPayload", this.developerPayload);
            json.put("orderId", this.orderId);
            json.put("packageName", this.packageName);
            json.put("purchaseTime", this.purchaseTime);
            json.put("purchaseToken", this.purchaseToken);
            json.put("signature", this.signature);
            json.put("autoRenewing", this.autoRenewing);
            // org.json drops a key whose value is null. So these two keys are absent, not null,
            // when the ids are missing.
            json.put("obfuscatedProfileId", this.obfuscatedProfileId);
            json.put("obfuscatedAccountId", this.obfuscatedAccountId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
