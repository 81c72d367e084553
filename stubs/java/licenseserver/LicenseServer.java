// Stand-in for the SDK maker's licence server: a tiny HTTP server on loopback that answers every
// licence request with a refusal, as JSON {"code":...,"message":...}. The native core stand-in
// calls it at the address set in the system property syledex.license.url.
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static final int REFUSED = 403;
    public static final String MESSAGE = "License key is not valid.";

    /** Starts the server on a free loopback port and returns its licence URL. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"code\":" + REFUSED + ",\"message\":\"" + MESSAGE + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/license";
    }
}
