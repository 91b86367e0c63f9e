// Stand-in for the over-the-air translations service that LokaliseSDK calls. It is not that
// service: it serves one translations file from this machine.
//
//   java stubs/TranslationsServer.java <port> <translations file>
//
// GET <base>/android answers {"bundle":{"version":"N","file":"<bundle URL>"}}, N computed from the
// file's content, and the bundle URL serves the file as it is when it is fetched. A request without
// the X-Lokalise-Api-Key or X-Lokalise-Project-Id header gets 401 and an error body.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

public class TranslationsServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/android", exchange -> {
            if (isBlank(exchange.getRequestHeaders().getFirst("X-Lokalise-Api-Key"))
                    || isBlank(exchange.getRequestHeaders().getFirst("X-Lokalise-Project-Id"))) {
                send(exchange, 401, "{\"error\":{\"code\":\"401\",\"message\":\"An API key and a project id are required\"}}");
                return;
            }
            CRC32 checksum = new CRC32();
            checksum.update(Files.readAllBytes(file));
            String bundleURL = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/bundle/" + checksum.getValue() + ".json";
            send(exchange, 200, "{\"bundle\":{\"version\":\"" + checksum.getValue() + "\",\"file\":\"" + bundleURL + "\"}}");
        });
        server.createContext("/bundle/", exchange -> send(exchange, 200, Files.readString(file)));
        server.start();
        System.out.println("Translations stand-in on http://127.0.0.1:" + port + ", serving " + file);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
