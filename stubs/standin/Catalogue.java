/*
 * Stand-in data, not a service: the one product catalogue (stubs/catalogue.json, on the class path as
 * catalogue.json) that the store stand-ins and the Houston dynamic store route answer from. Each entry has
 * productId, type ("inapp" or "subs"), title, description, price, priceMicros, currency, and for "subs" a
 * billingPeriod. The EOS stand-in library reads the one-time products in EOS's shape through eosJson().
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Catalogue {

    public static List<JSONObject> products() {
        try (InputStream in = Catalogue.class.getClassLoader().getResourceAsStream("catalogue.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> products = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                products.add(array.getJSONObject(i));
            }
            return products;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
    }

    /** The one-time products as the EOS store lists them: offer "offer_<productId>", item "item_<productId>". */
    public static String eosJson() throws JSONException {
        JSONArray eos = new JSONArray();
        for (JSONObject product : products()) {
            if (product.getString("type").equals("inapp")) {
                eos.put(new JSONObject().put("eosProductType", 0)
                        .put("eosOfferId", "offer_" + product.getString("productId"))
                        .put("eosItemId", "item_" + product.getString("productId"))
                        .put("title", product.getString("title")).put("description", product.getString("description"))
                        .put("price", product.getString("price")).put("priceCurrencyCode", product.getString("currency"))
                        .put("priceDecimal", product.getLong("priceMicros") / 1e6).put("eosAvailableForPurchase", true));
            }
        }
        return eos.toString();
    }

    /** The entry of productId, or null. */
    public static JSONObject find(String productId) {
        for (JSONObject product : products()) {
            if (product.optString("productId").equals(productId)) {
                return product;
            }
        }
        return null;
    }
}
