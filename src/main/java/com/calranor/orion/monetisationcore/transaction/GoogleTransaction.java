package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase flattened for JSON, built from either a live Purchase or a
 * PurchaseHistoryRecord. The history path fills fields the record lacks with fixed values.
 */
public class GoogleTransaction implements ITransaction {

    public final String sku;
    public final boolean acknowledged;
    public final int purchaseState;
    public final String originalJson;
    public final String developerPayload;
    public final String orderId;
    public final String packageName;
    public final long purchaseTime;
    public final String purchaseToken;
    public final String signature;
    public final boolean autoRenewing;
    public final String obfuscatedProfileId;
    public final String obfuscatedAccountId;

    public GoogleTransaction(final Purchase purchase) {
        // Only the first product id is kept. A purchase covering several products reports just
        // that one, and an empty list gives "".
        this.sku = purchase.f().size() > 0 ? (String) purchase.f().get(0) : "";
        this.acknowledged = purchase.k();
        this.purchaseState = purchase.g();
        this.originalJson = purchase.d();
        this.developerPayload = purchase.b();
        this.orderId = purchase.c();
        this.packageName = purchase.e();
        this.purchaseTime = purchase.h();
        this.purchaseToken = purchase.i();
        this.signature = purchase.j();
        this.autoRenewing = purchase.l();
        this.obfuscatedProfileId = purchase.a() != null ? purchase.a().b() : null;
        this.obfuscatedAccountId = purchase.a() != null ? purchase.a().a() : null;
    }

    /**
     * History-built transactions always carry acknowledged false, autoRenewing true, and an empty
     * orderId and packageName. The JSON has no marker showing which constructor built it.
     */
    public GoogleTransaction(final PurchaseHistoryRecord purchaseRecord) {
        this.sku = purchaseRecord.b().size() > 0 ? (String) purchaseRecord.b().get(0) : "";
        this.acknowledged = false; // PurchaseHistoryRecord has no acknowledge field
        this.purchaseState = 1; // PurchaseHistoryRecord has no purchaseState field, treated as purchased
        this.originalJson = purchaseRecord.c();
        this.developerPayload = purchaseRecord.a();
        this.orderId = ""; // PurchaseHistoryRecord has no orderId field
        this.packageName = ""; // PurchaseHistoryRecord has no packageName field
        this.purchaseTime = purchaseRecord.e();
        this.purchaseToken = purchaseRecord.f();
        this.signature = purchaseRecord.d();
        this.autoRenewing = true; // PurchaseHistoryRecord has no autoRenewing field
        // PurchaseHistoryRecord has no obfuscatedProfileId field.
        this.obfuscatedProfileId = null;
        // PurchaseHistoryRecord has no obfuscatedAccountId field.
        this.obfuscatedAccountId = null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // ITransaction Interface
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject toJson() {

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
            // when the ids are missing, which is always the case for history records.
            json.put("obfuscatedProfileId", this.obfuscatedProfileId);
            json.put("obfuscatedAccountId", this.obfuscatedAccountId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
