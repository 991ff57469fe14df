/*
 * Stand-in for the mobile backend server, on 127.0.0.1: its device register endpoint and its OAuth
 * token endpoint (a plain sign-in stand-in), checking the credentials in its own settings
 * (stubs/backend.json). Run by itself: BackendServer PORT SETTINGS_FILE.
 */
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    public static final String REGISTER_PATH = "/mobile/platform/devices/register";
    public static final String TOKEN_PATH = "/oauth2/v1/token";

    private final JSONObject settings;
    private final HttpServer server;
    /** Issued access token -> the user or client it was issued to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Client id and notification token -> the stored registration. */
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();

    private BackendServer(int port, JSONObject settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REGISTER_PATH, this::register);
        server.createContext(TOKEN_PATH, this::issueToken);
        server.start();
    }

    /** Starts the server on port (0: a free one) with these settings. */
    public static BackendServer start(int port, JSONObject settings) throws IOException {
        return new BackendServer(port, settings);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Collection<JSONObject> getRegistrations() {
        return registrations.values();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            user = tokens.get(auth.substring(7));
        } else if (auth != null && auth.startsWith("Basic ")
                && settings.optString("mobileBackendID").equals(
                        exchange.getRequestHeaders().getFirst("Oracle-Mobile-Backend-Id"))) {
            user = auth.substring(6).equals(settings.optString("anonymousKey", null)) ? "anonymous"
                    : authenticate(auth, this::userPassword);
        }
        if (!"POST".equals(exchange.getRequestMethod()) || user == null) {
            reply(exchange, 401, message("Unauthorized"));
            return;
        }
        JSONObject registration;
        try {
            registration = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String clientId = registration.getJSONObject("mobileClient").getString("id");
            String key = clientId + " " + registration.getString("notificationToken");
            registration.put("user", user);
            registrations.put(key, registration);
        } catch (JSONException e) {
            reply(exchange, 400, message("Bad registration: " + e.getMessage()));
            return;
        }
        System.out.println("[backend] registered " + registration);
        reply(exchange, 201, registration);
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        String client = authenticate(exchange.getRequestHeaders().getFirst("Authorization"),
                name -> name.equals(settings.optString("oAuthClientId", null)) ? settings.optString("oAuthClientSecret", null) : null);
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = params.get("grant_type");
        String subject = null;
        if (client != null && "client_credentials".equals(grant)) {
            subject = client;
        } else if (client != null && "password".equals(grant) && params.get("username") != null
                && params.get("password") != null && params.get("password").equals(userPassword(params.get("username")))) {
            subject = params.get("username");
        }
        if (!"POST".equals(exchange.getRequestMethod()) || subject == null) {
            reply(exchange, 401, message("Unauthorized"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, subject);
        try {
            reply(exchange, 200, new JSONObject().put("token_type", "Bearer").put("access_token", token));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String userPassword(String name) {
        JSONObject users = settings.optJSONObject("users");
        return users == null ? null : users.optString(name, null);
    }

    /** @return the name in a Basic Authorization whose password is the one that passwords gives, or null */
    private static String authenticate(String auth, UnaryOperator<String> passwords) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = pair.substring(0, colon);
        return pair.substring(colon + 1).equals(passwords.apply(name)) ? name : null;
    }

    /** The grant parameters of a token request: its form-encoded body. */
    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject message(String text) {
        JSONObject body = new JSONObject();
        try {
            body.put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        String file = args.length > 1 ? args[1] : "stubs/backend.json";
        BackendServer server = start(port, new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        System.out.println("[backend] listening on http://127.0.0.1:" + server.getPort());
    }
}
