package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's back-end services (rewards, loyalty, wallet, payment, OpenPoints, the
 * WiFi portals), which can't be reached here: an HTTP server on a free local port of this machine
 * (the JDK's com.sun.net.httpserver), keeping its state in memory.
 *
 * While it runs, the system property loyalty.server holds its address, and QueryHandler sends
 * every base URL here with the original host kept as the first path segment:
 * https://redeem.api.example/apiv1/activation becomes http://127.0.0.1:PORT/redeem.api.example/apiv1/activation.
 * Each service area registers its calls in a class of its own, listed in {@link #AREAS}.
 */
public final class StandInServer {

    public static final String PROPERTY = "loyalty.server";

    // The hosts QueryHandler names, as the first segments of a route.
    public static final String REWARDS = "redeem.api.example/";
    public static final String LOYALTY = "api.service.example/loyalty-api/";
    public static final String WALLET = "wallet.api.example/";
    public static final String PAYMENT = "pay.store.example/v1/";
    public static final String ECMS = "gateway.api.example/";
    public static final String OPENPOINTS = "link.api.example/";
    public static final String RUIJI = "203.0.113.10:8080/";
    public static final String CDN = "storage.googleapis.com/";

    /** The service areas: one class each, registering its calls. A new area is added here. */
    private static List<Area> areas() {
        return Arrays.asList(new Accounts(), new AppVersion(), new Wifi(), new WifiPortal(), new Connectivity(), new DailyDeals(), new News(),
                new Payments(), new LoyaltyHistory(), new OpenPoints(),
                new Rewards(), new Shop(), new PushTokens(), new Profile(), new Wallets());
    }

    public interface Area {
        void register(StandInServer server);
    }

    /**
     * Answers one call: a JsonElement, a String (sent as text), an Integer (an empty reply with
     * that HTTP status), or an object Gson writes.
     */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public final State state = new State();
    private final Map<Class<?>, Area> areaByType = new HashMap<>();
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    /** Starts a server on a free port and points the app's base URLs at it. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        for (Area area : areas()) {
            server.areaByType.put(area.getClass(), area);
            area.register(server);
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::serve);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        System.setProperty(PROPERTY, server.url());
        return server;
    }

    public void stop() {
        System.clearProperty(PROPERTY);
        http.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    public <T extends Area> T area(Class<T> type) {
        return (T) areaByType.get(type);
    }

    /** Registers a call: path is host + path as the app sends it; {name} matches one segment. */
    public void on(String method, String path, Handler handler) {
        routes.add(new Object[]{method, path.split("/"), handler});
    }

    /** A JSON object from keys and values: json("status", 0, "message", "OK"). */
    public static JsonObject json(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.add((String) keyValues[i], Call.GSON.toJsonTree(keyValues[i + 1]));
        }
        return object;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        Object result;
        try {
            Map<String, String> params = new HashMap<>();
            Handler handler = find(method, path.split("/"), params);
            if (handler == null) {
                System.err.println("stand-in server: no route for " + method + " " + path);
                throw new Call.Failure(404, "Not found: " + method + " " + path);
            }
            result = handler.handle(new Call(exchange, params, state));
            if (result instanceof Integer) {
                status = (Integer) result;
                result = "";
            }
        } catch (Call.Failure failure) {
            status = failure.status;
            result = failure.body != null ? failure.body : json("status", failure.status, "message", failure.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = json("status", 500, "message", String.valueOf(e));
        }
        String type = result instanceof String ? "text/html" : "application/json";
        String text = result instanceof String ? (String) result
                : result instanceof JsonElement ? result.toString() : Call.GSON.toJson(result);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Handler find(String method, String[] segments, Map<String, String> params) {
        for (Object[] route : routes) {
            String[] pattern = (String[]) route[1];
            if (!route[0].equals(method) || pattern.length != segments.length) {
                continue;
            }
            params.clear();
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++) {
                if (pattern[i].startsWith("{")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                } else {
                    match = pattern[i].equals(segments[i]);
                }
            }
            if (match) {
                return (Handler) route[2];
            }
        }
        return null;
    }
}
