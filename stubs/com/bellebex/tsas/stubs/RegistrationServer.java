/*
 * Stand-in for the app's registration (sign-in) service. It is not the real service: it answers
 * tsas_registration.php and tsas_authentication.php on this machine, in memory, the way TSASAsync
 * reads the answers. Registration answers "success" for an imei_no it does not know yet and
 * issues the password 12345, "102" for one it knows. Authentication reads the form that the app
 * posts and answers "102" for an unknown imei_no, "success" for the password issued at
 * registration, else "fail". Point the app at it
 * with the system property tsas.server (see url()).
 */
package com.bellebex.tsas.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer {

    /** The password that a registration issues, the one Registration stores */
    public static final String ISSUED_PASSWORD = "12345";

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final HttpServer server;

    public RegistrationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apps_service/TSAS/tsas_registration.php", exchange -> {
            String imei = form(exchange.getRequestURI().getRawQuery()).get("imei_no");
            answer(exchange, passwords.putIfAbsent(imei, ISSUED_PASSWORD) == null ? "success" : "102");
        });
        server.createContext("/apps_service/TSAS/tsas_authentication.php", exchange -> {
            Map<String, String> query = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String issued = passwords.get(query.get("imei_no"));
            answer(exchange, issued == null ? "102" : issued.equals(query.get("password")) ? "success" : "fail");
        });
        server.start();
    }

    /** The value for the system property tsas.server */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
