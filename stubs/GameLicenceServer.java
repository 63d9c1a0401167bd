// Stand-in for the game's licence server (a licence and billing service, which is not rebuilt here).
// It answers a price-advice post with the price given on its command line, and refuses every
// licence or purchase request: it hands out no licence key, whatever it is asked or started with.
// Start it with: java stubs/GameLicenceServer.java [price]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GameLicenceServer {

    public static final int PORT = 18070;   // as in the suite's licenceFilePath

    public static void main(String[] args) throws Exception {
        String price = args.length > 0 ? args[0] : "3.00";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String params = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String message;
            if (params.contains("getpriceadvice=true")) {
                // The game keeps the text before the first space
                message = price + " for the game";
            } else {
                // A refusal: HTTP 200, with the licence server's own response code in the header that the game reads
                exchange.getResponseHeaders().set("X-H3G-PROD-RESPONSE-CODE", "403");
                message = "Licence refused";
            }
            byte[] body = ("<response><message>" + message + "</message></response>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence server stand-in listening on http://localhost:" + PORT);
    }
}
