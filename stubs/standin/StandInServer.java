/*
 * Stand-in for the game's servers (Houston and the other backends the code calls). It is not the real
 * service: one JDK HTTP server on 127.0.0.1 that each part's routes class fills with the paths its code
 * calls, answering plain JSON of the shape the code reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandInServer {

    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Base URL of the server, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "{\"message\":\"" + e + "\"}");
            }
        });
    }

    /** A route that reads JSON. */
    public interface JsonRoute {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    /** A request whose JSON can't be read gets a 400 with the parser's message. */
    public static HttpHandler json(JsonRoute route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (JSONException e) {
                reply(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
            }
        };
    }

    public void stop() {
        server.stop(0);
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
