// Stand-in for the app's backend API and its CloudKit config query, which can't be had here: one
// small HTTP server on 127.0.0.1 that answers the calls ApiClient makes, from data.json beside it.
// E-mail is not rebuilt: a link code is written to its log. Start it alone with
// mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    public static final int PORT = 8787;
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    private static BackendServer running;

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final String configText;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> clientsByToken = new HashMap<>();
    private final Map<String, String> emailsByClient = new HashMap<>();
    private final Map<String, String[]> pendingLinks = new HashMap<>();
    private final Map<String, Long> expirations = new HashMap<>();
    private final Set<String> validatedTokens = new HashSet<>();

    private BackendServer(JsonObject data) {
        this.data = data;
        this.configText = gson.toJson(data.get("config"));
    }

    /**
     * Starts the server once for this process; later calls return the running one.
     */
    public static synchronized BackendServer start() throws IOException {
        if (running != null) {
            return running;
        }
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        BackendServer backend = new BackendServer(new Gson().fromJson(json, JsonObject.class));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", backend::handle);
        server.start();
        log("listening on 127.0.0.1:" + PORT);
        running = backend;
        return backend;
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private static void log(String line) {
        LOG.add(line);
        System.out.println("[backend] " + line);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + path + " " + body);
        Map<String, Object> params = body.isEmpty() ? new HashMap<>()
                : gson.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        try {
            synchronized (this) {
                route(exchange, path, params);
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(exchange, 500, "{}");
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, Object> params) throws IOException {
        // Every CloudKit records query gets this same single record, whatever record type or
        // filters its body names, unlike CloudKit, which answers with the records that match the
        // query.
        if (path.startsWith("/database/1/") && path.endsWith("/records/query")) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("config", Collections.singletonMap("value", configText));
            fields.put("secured", Collections.singletonMap("value", "0"));
            Map<String, Object> record = Collections.singletonMap("fields", fields);
            send(exchange, 200, gson.toJson(Collections.singletonMap("records", Collections.singletonList(record))));
            return;
        }
        if (path.equals("/api/dns/resolve")) {
            List<Map<String, String>> answer = new ArrayList<>();
            try {
                for (InetAddress address : InetAddress.getAllByName(String.valueOf(params.get("name")))) {
                    answer.add(Collections.singletonMap("data", address.getHostAddress()));
                }
            } catch (IOException e) {
                log("resolve failed: " + e);
            }
            send(exchange, 200, gson.toJson(Collections.singletonMap("answer", answer)));
            return;
        }
        if (path.equals("/api/clients/auth")) {
            String token = UUID.randomUUID().toString();
            clientsByToken.put(token, String.valueOf(params.get("client_hash")));
            send(exchange, 200, gson.toJson(Collections.singletonMap("token", token)));
            return;
        }
        if (!path.startsWith("/api/clients/") && !path.startsWith("/api/purchases/")) {
            send(exchange, 404, "{}");
            return;
        }
        String client = authorizedClient(exchange);
        if (client == null) {
            send(exchange, 401, "{}");
            return;
        }
        switch (path) {
            case "/api/clients/config":
                Map<String, Object> container = new HashMap<>();
                container.put("config", configText);
                container.put("secure", false);
                send(exchange, 200, gson.toJson(container));
                break;
            case "/api/clients/info":
                send(exchange, 200, gson.toJson(clientInfo(client)));
                break;
            case "/api/clients/location":
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                JsonObject locations = data.getAsJsonObject("locations");
                send(exchange, locations.has(address) ? 200 : 404,
                        locations.has(address) ? gson.toJson(locations.get(address)) : "{}");
                break;
            case "/api/clients/link":
                String code = String.valueOf(100000 + random.nextInt(900000));
                String email = String.valueOf(params.get("email"));
                pendingLinks.put(client, new String[]{email, code});
                log("mail to " + email + ": your code is " + code);
                send(exchange, 200, "{}");
                break;
            case "/api/clients/confirm":
                String[] pending = pendingLinks.get(client);
                if (pending == null || !pending[1].equals(params.get("code"))) {
                    send(exchange, 403, "{}");
                    break;
                }
                pendingLinks.remove(client);
                long own = expirations.getOrDefault(client, 0L);
                emailsByClient.put(client, pending[0]);
                expirations.put(account(client), Math.max(own, expirations.getOrDefault(account(client), 0L)));
                send(exchange, 200, "{}");
                break;
            case "/api/clients/unlink":
                emailsByClient.remove(client);
                send(exchange, 200, "{}");
                break;
            case "/api/purchases/validate":
                send(exchange, 200, gson.toJson(validate(client, params.get("purchases"))));
                break;
            default:
                send(exchange, 404, "{}");
        }
    }

    // The Authorization header is the Base64 of a token that /api/clients/auth handed out.
    private String authorizedClient(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        try {
            return clientsByToken.get(new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Clients linked to one e-mail share its subscription.
    private String account(String client) {
        String email = emailsByClient.get(client);
        return email != null ? "email:" + email : "client:" + client;
    }

    private Map<String, Object> clientInfo(String client) {
        Map<String, Object> info = new HashMap<>();
        info.put("email", emailsByClient.get(client));
        info.put("linked", emailsByClient.containsKey(client) ? 1 : 0);
        info.put("expiration_time", expirations.getOrDefault(account(client), 0L));
        info.put("request_time", System.currentTimeMillis() / 1000);
        return info;
    }

    // Each new purchase of a product that the config names extends the subscription by its days.
    private Map<String, Object> validate(String client, Object purchases) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject products = data.getAsJsonObject("config").getAsJsonObject("purchases");
        JsonObject days = data.getAsJsonObject("subscriptionDays");
        if (purchases instanceof List) {
            for (Object item : (List<?>) purchases) {
                Map<?, ?> purchase = (Map<?, ?>) item;
                for (String kind : products.keySet()) {
                    String id = products.getAsJsonObject(kind).get("id").getAsString();
                    if (id.equals(purchase.get("id")) && validatedTokens.add(String.valueOf(purchase.get("token")))) {
                        long from = Math.max(now, expirations.getOrDefault(account(client), 0L));
                        expirations.put(account(client), from + days.get(kind).getAsLong() * 86400);
                    }
                }
            }
        }
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("code", 0);
        subscription.put("expiration_time", expirations.getOrDefault(account(client), 0L));
        subscription.put("request_time", now);
        return subscription;
    }
}
