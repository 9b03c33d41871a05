/*
 * Stand-in routes of the game's Houston IAP backend (receipt validation V1/V2, dynamic store, active
 * subscriptions) and of its Codashop partner endpoint, not the real services. Validation asks the store
 * stand-ins for the purchase (they own nothing unless a test says so) and remembers validated
 * subscriptions; the dynamic store answers from stubs/catalogue.json; Codashop decrypts each form the way
 * the app encrypts it (AES/CTR, key = game key XOR the Date header) and keeps the orders it simulated.
 */
package standin;

import static standin.StandInServer.json;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StoreRoutes {

    /** The Codashop game key the server knows the game by (16 characters, an AES-128 key once mixed with the date). */
    public static final String GAME_KEY = "standin-game-key";

    public static void install(StandInServer server) {
        Map<String, JSONArray> subscriptions = new HashMap<>();
        for (String path : new String[] {"/validate/google", "/validate/amazon", "/v2/validate/google"}) {
            server.route(path, json(exchange -> validate(exchange, path.endsWith("google"), subscriptions)));
        }
        for (String path : new String[] {"/subscriptions/google", "/subscriptions/amazon"}) {
            server.route(path, json(exchange -> {
                String userId = new JSONObject(StandInServer.body(exchange)).optString("userId");
                if (userId.isEmpty()) {
                    StandInServer.reply(exchange, 400, "{\"status\":\"INVALID_USER\",\"message\":\"userId is required\"}");
                    return;
                }
                JSONArray active = subscriptions.getOrDefault(userId, new JSONArray());
                StandInServer.reply(exchange, 200, new JSONObject().put("userId", userId).put("subscriptions", active).toString());
            }));
        }
        for (String path : new String[] {"/dynamicstore/feed", "/dynamicstore/packs"}) {
            server.route(path, json(exchange -> {
                JSONObject request = new JSONObject(StandInServer.body(exchange));
                if (request.optInt("gameId") <= 0) {
                    StandInServer.reply(exchange, 400, "{\"status\":\"UNKNOWN_GAME\",\"message\":\"gameId is required\"}");
                    return;
                }
                boolean feed = path.endsWith("feed");
                JSONArray items = new JSONArray();
                for (JSONObject product : Catalogue.products()) {
                    items.put(feed ? new JSONObject().put("productId", product.get("productId")).put("title", product.get("title")) : product);
                }
                StandInServer.reply(exchange, 200, request.put(feed ? "feed" : "packs", items).toString());
            }));
        }
        Map<String, List<JSONObject>> orders = new HashMap<>();
        server.route("/partners/codashop/", json(exchange -> codashop(exchange, orders)));
    }

    private static void validate(HttpExchange exchange, boolean google, Map<String, JSONArray> subscriptions) throws IOException, JSONException {
        JSONObject request = new JSONObject(StandInServer.body(exchange));
        String receipt = request.optString("receipt");
        String productId = null;
        String transactionId = null;
        try {
            // Google sends the purchase JSON, Amazon the receipt id.
            String token = google ? new JSONObject(receipt).getString("purchaseToken") : receipt;
            if (google) {
                for (Purchase purchase : BillingClient.ownedPurchases) {
                    if (purchase.getPurchaseToken().equals(token)) {
                        productId = purchase.getProducts().get(0);
                        transactionId = purchase.getOrderId();
                    }
                }
            } else {
                for (Receipt owned : PurchasingService.receipts) {
                    if (owned.getReceiptId().equals(token)) {
                        productId = owned.getSku();
                        transactionId = token;
                    }
                }
            }
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "{\"status\":\"INVALID_RECEIPT\",\"message\":\"The receipt is not a store purchase\"}");
            return;
        }
        if (productId == null) {
            StandInServer.reply(exchange, 404, "{\"status\":\"PURCHASE_NOT_FOUND\",\"message\":\"The store has no such purchase\"}");
            return;
        }
        JSONObject validated = new JSONObject().put("status", "VALID").put("productId", productId).put("transactionId", transactionId);
        JSONObject product = Catalogue.find(productId);
        if (product != null && product.optString("type").equals("subs")) {
            subscriptions.computeIfAbsent(request.optString("userId"), user -> new JSONArray()).put(validated);
        }
        StandInServer.reply(exchange, 200, validated.toString());
    }

    private static void codashop(HttpExchange exchange, Map<String, List<JSONObject>> orders) throws IOException, JSONException {
        JSONObject request;
        try {
            request = decrypt(exchange);
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            StandInServer.reply(exchange, 401, "{\"message\":\"The request is not encrypted with the game key\"}");
            return;
        }
        List<JSONObject> userOrders = orders.computeIfAbsent(request.optString("userId"), user -> new ArrayList<>());
        switch (exchange.getRequestURI().getQuery()) {
            case "action=simulatePurchase":
                JSONObject order = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("sku", request.optString("sku"))
                        .put("priceAmount", request.optString("priceAmount")).put("priceCurrency", request.optString("priceCurrency"))
                        .put("userId", request.optString("userId"));
                userOrders.add(order);
                StandInServer.reply(exchange, 200, order.toString());
                break;
            case "action=transactions":
                StandInServer.reply(exchange, 200, new JSONObject().put("transactions", new JSONArray(userOrders)).toString());
                break;
            case "action=consume":
                String orderId = request.optString("orderId");
                if (userOrders.removeIf(pending -> pending.optString("orderId").equals(orderId))) {
                    StandInServer.reply(exchange, 200, new JSONObject().put("orderId", orderId).put("status", "CONSUMED").toString());
                } else {
                    StandInServer.reply(exchange, 200, "{\"code\":404,\"code_str\":\"ORDER_NOT_FOUND\"}");
                }
                break;
            default:
                StandInServer.reply(exchange, 404, "{\"message\":\"Unknown action\"}");
        }
    }

    private static JSONObject decrypt(HttpExchange exchange) throws IOException, GeneralSecurityException, JSONException {
        Map<String, byte[]> form = new HashMap<>();
        for (String field : StandInServer.body(exchange).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], Base64.getMimeDecoder().decode(URLDecoder.decode(pair[1], StandardCharsets.UTF_8)));
        }
        String date = exchange.getRequestHeaders().getFirst("Date");
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < GAME_KEY.length(); i++) {
            key.append((char) (GAME_KEY.charAt(i) ^ date.charAt(i % date.length())));
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toString().getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(form.get("iv")));
        return new JSONObject(new String(cipher.doFinal(form.get("data")), StandardCharsets.UTF_8));
    }
}
