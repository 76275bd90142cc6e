// STAND-IN for the Bookeo booking API (api.bookeo.com), which cannot be reached here. Not Bookeo's code.
// A small HTTPS server on 127.0.0.1:443 with the self-signed keystore bookeo.p12 (password changeit):
//   GET /v2/?apiKey=K                 answers whether K is one of the keys in apikeys.txt (401 when not)
//   GET /v2/bookings/{number}?apiKey=K the booking from bookings/{number}.json, a JSON error with 404 when there is none
// Run from the project's root: java stubs/BookeoStub.java [folder of its files, default stubs]
// The desk reaches it through the JVM settings of pom.xml (hosts file stubs/hosts, trust store bookeo.p12).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookeoStub {

    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args.length > 0 ? args[0] : "stubs");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("bookeo.p12").toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/", BookeoStub::handle);
        server.start();
        System.out.println("Bookeo stand-in listening on https://127.0.0.1:443/v2/");
    }

    static void handle(HttpExchange ex) {
        try {
            String apiKey = "";
            String query = ex.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("apiKey=")) {
                    apiKey = pair.substring(7);
                }
            }
            List<String> keys = Files.readAllLines(dir.resolve("apikeys.txt"));
            String path = ex.getRequestURI().getPath();
            if (apiKey.isEmpty() || !keys.contains(apiKey)) {
                answer(ex, 401, "{\"httpStatus\": 401, \"errorId\": \"invalid_api_key\", \"message\": \"API key not valid\"}");
            } else if (path.equals("/v2/")) {
                answer(ex, 200, "{\"accepted\": true, \"message\": \"API key accepted\"}");
            } else if (path.matches("/v2/bookings/[A-Za-z0-9]+") && Files.exists(dir.resolve("bookings/" + path.substring(13) + ".json"))) {
                answer(ex, 200, Files.readString(dir.resolve("bookings/" + path.substring(13) + ".json")));
            } else {
                answer(ex, 404, "{\"httpStatus\": 404, \"errorId\": \"not_found\", \"message\": \"Booking not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void answer(HttpExchange ex, int status, String body) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
