/*
 * Holds purchase data (game, receipt, offer and price details, device id, and EOS account,
 * deployment, sandbox and entitlement ids) and maps it to and from a JSON string.
 */
package com.calranor.orion.monetisationcore.eos;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonData {
    public int GameId;
    public String Receipt;
    public String OfferId;
    public String AudienceItemId;
    public String Price;
    /**
     * Numeric form of the price; Price holds it as text.
     */
    public double PriceDecimal;
    public String PriceCurrency;

    // Hardware
    public String DeviceId;

    // EOS specific
    public String EpicUserId;
    public String DeploymentId;
    public String SandboxId;
    public String EntitlementId;

    public static HoustonData fromJson(String jsonString) {
        HoustonData data = new HoustonData();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // Keys are read in this order and the first missing or mistyped one throws, so it and
            // every later field keep their defaults (0, 0.0 or null); the exception is only
            // printed. Without offerId, for example, GameId and Receipt are set and OfferId onward
            // stay null.
            data.GameId = jsonObject.getInt("gameId");
            data.Receipt = jsonObject.getString("receipt");
            data.OfferId = jsonObject.getString("offerId");
            data.AudienceItemId = jsonObject.getString("audienceItemId");
            data.Price = jsonObject.getString("price");
            data.PriceDecimal = jsonObject.getDouble("priceDecimal");
            data.PriceCurrency = jsonObject.getString("priceCurrency");

            data.DeviceId = jsonObject.getString("deviceId");
            data.EpicUserId = jsonObject.getString("epicUserId");
            data.DeploymentId = jsonObject.getString("deploymentId");
            data.SandboxId = jsonObject.getString("sandboxId");
            data.EntitlementId = jsonObject.getString("entitlementId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    public String toJsonString() {
        JSONObject jsonBody = new JSONObject();

        try {
            // org.json put drops a key whose value is null, so unset fields are left out of the
            // string.
            jsonBody.put("gameID", GameId);
            jsonBody.put("receipt", Receipt);
            jsonBody.put("offerId", OfferId);
            jsonBody.put("audienceItemId", AudienceItemId);
            jsonBody.put("price", Price);
            // put throws for a NaN or infinite PriceDecimal, which skips the keys after it; the
            // partial JSON is still returned.
            jsonBody.put("priceDecimal", PriceDecimal);
            jsonBody.put("priceCurrency", PriceCurrency);
            jsonBody.put("deviceId", DeviceId);
            jsonBody.put("epicUserId", EpicUserId);
            jsonBody.put("deploymentId", DeploymentId);
            jsonBody.put("sandboxId", SandboxId);
            jsonBody.put("entitlementId", EntitlementId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonBody.toString();
    }
}
