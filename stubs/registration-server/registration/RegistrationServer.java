/*
 * Stand-in for the maker's registration and licence server, which can't be had.
 *
 * Listens over HTTP on this machine. POST /register records the form values it receives and
 * answers success. POST /activate refuses every activation, whatever the key (403): the licence
 * check stays in force and no key exists. Start it alone with
 *     java stubs/registration-server/registration/RegistrationServer.java [port]
 * (port 8765, as Constants.REGISTRATION_SERVER_URL says, by default); tests start it in-process.
 */
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RegistrationServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());

    private RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", exchange -> {
            Map<String, String> values = form(exchange);
            registrations.add(values);
            System.out.println("registration received: " + values);
            answer(exchange, 200, "registered");
        });
        server.createContext("/activate", exchange -> {
            Map<String, String> values = form(exchange);
            System.out.println("activation refused: " + values);
            answer(exchange, 403, "activation refused");
        });
    }

    public static RegistrationServer start(int port) throws IOException {
        RegistrationServer stub = new RegistrationServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The registrations received so far, each with its form values. */
    public List<Map<String, String>> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("registration server stand-in on port " + port);
    }
}
