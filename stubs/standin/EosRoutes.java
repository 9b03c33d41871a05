/*
 * Stand-in for Houston's EOS purchase paths (validate, redeem, ownership) on the StandInServer. It is
 * not the real service: it validates an entitlement token by its own fields, keeps the entitlements
 * redeemed since it started, and owns nothing for anyone (an unpaid store).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EosRoutes {

    private interface Answer {
        void answer(HttpExchange exchange, JSONObject request) throws IOException, JSONException;
    }

    private EosRoutes() {
    }

    public static void install(StandInServer server) {
        Set<String> redeemed = ConcurrentHashMap.newKeySet();

        // An entitlement not yet redeemed validates as a consumable; a redeemed one is not found.
        server.route("/validate/epic", json((exchange, token) -> {
            String entitlementId = token.getString("entitlementId");
            if (redeemed.contains(entitlementId)) {
                StandInServer.reply(exchange, 404, "{\"status\":\"ENTITLEMENT_NOT_FOUND\",\"message\":\"Entitlement already redeemed\"}");
                return;
            }
            JSONObject entitlement = new JSONObject()
                    .put("id", entitlementId)
                    .put("catalogItemId", token.getString("audienceItemId"))
                    .put("priceAmount", token.getString("priceAmount"))
                    .put("consumable", true);
            exchange.getResponseHeaders().add("ubisoft-transaction-id", UUID.randomUUID().toString());
            StandInServer.reply(exchange, 200, entitlement.toString());
        }));

        server.route("/redeem/epic", json((exchange, token) -> {
            String entitlementId = token.getString("entitlementId");
            boolean first = redeemed.add(entitlementId);
            StandInServer.reply(exchange, first ? 200 : 409, new JSONObject().put("id", entitlementId).put("redeemed", first).toString());
        }));

        // The stand-in ownership token is "standin.<catalogItemId>"; nothing is owned.
        server.route("/validate/epic/ownership", json((exchange, request) -> {
            String jwt = request.getString("jwt");
            JSONArray entitlements = new JSONArray();
            for (String item : jwt.substring(jwt.indexOf('.') + 1).split(",")) {
                entitlements.put(new JSONObject().put("catalogItemId", item).put("owned", false));
            }
            StandInServer.reply(exchange, 200, new JSONObject().put("entitlements", entitlements).toString());
        }));
    }

    private static HttpHandler json(Answer answer) {
        return StandInServer.json(exchange -> answer.answer(exchange, new JSONObject(StandInServer.body(exchange))));
    }
}
