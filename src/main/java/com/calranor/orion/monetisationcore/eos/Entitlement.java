/*
 * Holds one entitlement and converts it to and from JSON under the keys catalogItemId, id and
 * redeemed, the same keys in both directions.
 */
package com.calranor.orion.monetisationcore.eos;

import org.json.JSONException;
import org.json.JSONObject;

public class Entitlement {
    public String CatalogueItemId;
    public String EntitlementId;
    public boolean Redeemed;

    public Entitlement(String InCatalogueItemId, String InEntitlementId, boolean InRedeemed) {
        CatalogueItemId = InCatalogueItemId;
        EntitlementId = InEntitlementId;
        Redeemed = InRedeemed;
    }


    public static Entitlement fromJson(String InData) {
        // Starting values stay for any field not reached, because the first missing or mistyped
        // key throws and the exception is only printed. For example, JSON without id keeps
        // CatalogueItemId set but leaves EntitlementId empty and Redeemed false.
        Entitlement data = new Entitlement("", "", false);

        try {
            JSONObject jsonObject = new JSONObject(InData);

            data.CatalogueItemId = jsonObject.getString("catalogItemId");
            data.EntitlementId = jsonObject.getString("id");
            data.Redeemed = jsonObject.getBoolean("redeemed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    public String ToJson() {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("catalogItemId", CatalogueItemId);
            jsonBody.put("id", EntitlementId);
            jsonBody.put("redeemed", Redeemed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonBody.toString();
    }
}
