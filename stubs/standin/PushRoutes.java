/*
 * Stand-in for the Houston auth, devices and user-data services that the push notifications code calls.
 * It is not the real service: it authenticates any device id it is given (an empty one is refused),
 * keeps registered devices and each user's data in memory, and answers with JSON of the shape the code
 * reads. All paths sit under BASE, the server URL the example and the tests set for the three hosts.
 */
package standin;

import static standin.StandInServer.json;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PushRoutes {

    public static final String BASE = "/push";

    private final Map<String, String> users = new ConcurrentHashMap<>();      // AToken -> userId
    private final Map<String, JSONObject> data = new ConcurrentHashMap<>();   // userId -> user data

    public static void install(StandInServer server) {
        PushRoutes routes = new PushRoutes();
        server.route(BASE + "/auth", json(routes::auth));
        server.route(BASE + "/devices", json(routes::devices));
        for (String action : new String[] {"get", "set", "reset", "segments"}) {
            server.route(BASE + "/" + action, json(exchange -> routes.userData(exchange, action)));
        }
    }

    // POST {id, lang, externalAccounts} -> {AToken, userId, country, code, externalAccounts}
    private void auth(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = parse(StandInServer.body(exchange));
        String id = request.optString("id");
        if (id.isEmpty()) {
            StandInServer.reply(exchange, 200, new JSONObject().put("message", "no device id").toString());
            return;
        }
        String token = UUID.randomUUID().toString();
        users.put(token, id);
        String lang = request.optString("lang");
        JSONObject reply = new JSONObject()
                .put("AToken", token)
                .put("userId", id)
                .put("country", lang.contains("-") ? lang.substring(lang.indexOf('-') + 1) : "")
                .put("code", 0)
                .put("externalAccounts", request.optJSONObject("externalAccounts"));
        StandInServer.reply(exchange, 200, reply.toString());
    }

    // POST {AToken, platform, device, locale} -> the registered device
    private void devices(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = parse(StandInServer.body(exchange));
        String userId = users.get(request.optString("AToken"));
        if (userId == null) {
            StandInServer.reply(exchange, 401, new JSONObject().put("message", "unknown AToken").toString());
            return;
        }
        JSONObject reply = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("federatedId", userId)
                .put("platform", request.optString("platform"))
                .put("device", request.optString("device"))
                .put("timezone", TimeZone.getDefault().getID())
                .put("locale", request.optString("locale"))
                .put("status", request.optString("device").isEmpty() ? "invalid" : "registered");
        StandInServer.reply(exchange, 200, reply.toString());
    }

    // GET ?AToken=..[&userId=..] or POST {AToken, data}; an unknown token gets code and code_str.
    private void userData(HttpExchange exchange, String action) throws IOException, JSONException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        JSONObject request = post ? parse(StandInServer.body(exchange)) : query(exchange.getRequestURI().getRawQuery());
        String userId = users.get(request.optString("AToken"));
        if (userId == null) {
            StandInServer.reply(exchange, 200, new JSONObject().put("code", 401).put("code_str", "INVALID_TOKEN").toString());
            return;
        }
        JSONObject fields = post ? request.optJSONObject("data") : request;
        // get and reset may name another user; set always writes the authenticated one.
        String target = !"set".equals(action) && fields != null && !fields.optString("userId").isEmpty() ? fields.optString("userId") : userId;
        if ("reset".equals(action)) {
            data.remove(target);
        }
        JSONObject stored = data.computeIfAbsent(target, key -> new JSONObject());
        if ("set".equals(action) && fields != null) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                stored.put(key, fields.get(key));
            }
        }
        JSONObject reply = new JSONObject().put("userId", target);
        if ("segments".equals(action)) {
            // A user's segments are the names of the data keys it holds.
            reply.put("segments", stored.names() == null ? new JSONArray() : stored.names());
        } else {
            reply.put("data", stored);
        }
        StandInServer.reply(exchange, 200, reply.toString());
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(params);
    }
}
