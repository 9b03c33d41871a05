/*
 * Stand-in for an image host the MSDK share plug-ins download from: serves one small PNG, made in
 * code, at /msdk/image.png on the shared stand-in server.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public final class MsdkRoutes {

    public static final String IMAGE_PATH = "/msdk/image.png";

    public static void install(StandInServer server) {
        server.route(IMAGE_PATH, exchange -> {
            BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            image.setRGB(1, 1, 0xff8800);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
    }
}
