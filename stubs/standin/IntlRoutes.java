/*
 * Stand-in pages of the Ubisoft Connect login host for UbisoftWebActivity (its host setting
 * UBI_CONNECT_HOST points here). Not the real service: a signed-out login page that offers no sign-in,
 * so window.ubisoftConnectLoginDataForUnity stays null, and the close page that ends the screen.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class IntlRoutes {

    public static void install(StandInServer server) {
        server.route("/ubisoft/login", exchange -> page(exchange, "Ubisoft Connect",
                "<p>Signed out: sign-in is not available here.</p>"
                        + "<script>window.ubisoftConnectLoginDataForUnity = null;</script>"
                        + "<a href=\"/mobile-close-page\">Close</a>"));
        server.route("/mobile-close-page", exchange -> page(exchange, "Closing", ""));
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
