/*
 * Stand-in for the privacy backends: geo-IP, Houston privacy rules, the key-value store that holds
 * the privacy rules (data file keyvalue.json beside this file) and the user-privacy account service,
 * which decrypts each payload (AES/CTR, key = the game's Houston key XOR the RFC 7231 request date)
 * and answers from what it reads. Not the real services.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacyRoutes {

    /** Zone of each client address, and the zones that use the first-party age gate. */
    static final Map<String, String> ZONES = Map.of("127.0.0.1", "FR");
    static final Set<String> FIRST_PARTY_AGE_GATE = Set.of("FR", "US");
    static final Map<String, Integer> AGE_MAJORITY = Map.of("KR", 19, "DZ", 19);
    /** Houston key of each game id. */
    public static final Map<Integer, String> HOUSTON_KEYS = Map.of(1001, "orion-houston-k1");

    private static final DateTimeFormatter IMF_FIXDATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final Map<String, String> pendingDeletions = new ConcurrentHashMap<>();

    public static void install(StandInServer server) {
        server.route("/geoip", exchange -> {
            String zone = ZONES.getOrDefault(exchange.getRemoteAddress().getAddress().getHostAddress(), "");
            exchange.getResponseHeaders().add("ubisoft-zone", zone);
            exchange.getResponseHeaders().add("use-1stparty-agegate", FIRST_PARTY_AGE_GATE.contains(zone) ? "1" : "0");
            StandInServer.reply(exchange, 200, "{}");
        });
        server.route("/privacy-rules/", exchange -> {
            String country = query(exchange).getOrDefault("countryCode", "");
            StandInServer.reply(exchange, 200, "{\"countryCode\":\"" + country + "\",\"ageMajority\":"
                    + AGE_MAJORITY.getOrDefault(country, 18) + "}");
        });
        server.route("/keyvalue/public/get", exchange -> {
            Map<String, String> query = query(exchange);
            JSONObject product = json(new String(Files.readAllBytes(Paths.get("stubs/standin/keyvalue.json")),
                    StandardCharsets.UTF_8)).optJSONObject(query.get("product"));
            Object value = product != null ? product.opt(query.get("key")) : null;
            StandInServer.reply(exchange, value != null ? 200 : 404,
                    value != null ? value.toString() : "{\"message\":\"no such product and key\"}");
        });
        server.route("/user-privacy/register", exchange -> answer(exchange, data ->
                new JSONObject().put("registered", true).put("appId", data.getString("appId"))
                        .put("dnaId", data.getString("dnaId"))));
        server.route("/user-privacy/accounts/delete", exchange -> answer(exchange, data -> {
            JSONObject services = data.getJSONObject("services");
            String requestId = UUID.randomUUID().toString();
            pendingDeletions.put(requestId, services.getJSONObject("bi").getString("id"));
            return new JSONObject().put("requestId", requestId).put("services", services.names());
        }));
        server.route("/user-privacy/accounts/delete/cancel", exchange -> answer(exchange, data -> {
            String id = pendingDeletions.remove(data.getString("requestId"));
            return id == null ? null : new JSONObject().put("requestId", data.getString("requestId")).put("cancelled", id);
        }));
    }

    interface Answer {
        /** The answer to the decrypted data, or null when there is nothing to act on. */
        JSONObject to(JSONObject data) throws JSONException;
    }

    /** Decrypts the request payload and replies with the answer to it. */
    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        JSONObject data;
        try {
            JSONObject body = json(StandInServer.body(exchange));
            String key = HOUSTON_KEYS.get(body.getInt("gameId"));
            if (key == null) {
                StandInServer.reply(exchange, 403, "{\"message\":\"unknown game\"}");
                return;
            }
            // The key is derived from the request date written as an RFC 7231 IMF-fixdate.
            ZonedDateTime date = ZonedDateTime.parse(exchange.getRequestHeaders().getFirst("date"),
                    DateTimeFormatter.RFC_1123_DATE_TIME);
            String dateString = IMF_FIXDATE.format(date.withZoneSameInstant(ZoneOffset.UTC));
            char[] derived = new char[key.length()];
            for (int i = 0; i < derived.length; i++) {
                derived[i] = (char) (key.charAt(i) ^ dateString.charAt(i % dateString.length()));
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(new String(derived).getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(Base64.getDecoder().decode(body.getString("iv"))));
            data = json(new String(cipher.doFinal(Base64.getDecoder().decode(body.getString("data"))),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            StandInServer.reply(exchange, 400, "{\"message\":" + JSONObject.quote("cannot read the request: " + e) + "}");
            return;
        }
        try {
            JSONObject reply = answer.to(data);
            StandInServer.reply(exchange, reply != null ? 200 : 404,
                    reply != null ? reply.toString() : "{\"message\":\"nothing to cancel\"}");
        } catch (JSONException e) {
            StandInServer.reply(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private static JSONObject json(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
