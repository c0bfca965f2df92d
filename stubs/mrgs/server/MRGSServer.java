/*
 * Stand-in for the MRGS game-services server (the back end behind the SDK's host setting): a small
 * HTTP and HTTPS server on 127.0.0.1 at a free port. It answers pub/api.php per query `action` with
 * {"action":..,"response":..} or {"action":..,"errorText":..}, computed from what earlier requests
 * sent (sessions, users, metrics, receipts, ...) and kept in memory per app (`appId`) and device
 * (`openUDID`); it also answers pub/gdpr.php and country. Every request is printed and recorded so
 * runs and tests can read what arrived.
 *
 * One public port serves both schemes: a front listener peeks the first byte of each connection and
 * pipes a TLS handshake (0x16) to an internal HttpsServer, anything else to an internal HttpServer.
 * The certificate (for IP 127.0.0.1) is the keystore the build makes with keytool, read from system
 * property mrgs.server.keystore; clients trust it through javax.net.ssl.trustStore.
 */
package mrgs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MRGSServer {
    /** The password of the keystore the build writes (pom.xml uses the same one). */
    private static final String KEYSTORE_PASSWORD = "mrgs-stand-in";

    /** One request as it arrived, with the body it answered. */
    public static final class Request {
        public final String method, path;
        public final boolean secure;
        public final Map<String, String> query, form;
        public final String answer;

        Request(String method, String path, boolean secure, Map<String, String> query, Map<String, String> form, String answer) {
            this.method = method;
            this.path = path;
            this.secure = secure;
            this.query = Collections.unmodifiableMap(query);
            this.form = Collections.unmodifiableMap(form);
            this.answer = answer;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + form + " -> " + answer;
        }
    }

    /** Thrown by an action for a request that earlier requests make invalid; becomes errorText. */
    private static final class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    /** What an action sees: the request's fields, its app and device state, and the answer to add to. */
    private record Call(Map<String, String> query, Map<String, String> form, App app, Device device, Map<String, Object> answer) {
        String form(String key) {
            return form.getOrDefault(key, "");
        }
    }

    private interface Action {
        Map<String, Object> respond(Call call) throws Refused;
    }

    private static final class App {
        final Set<String> transactions = new HashSet<>();
        final Set<String> payers = new HashSet<>();
        final Map<String, Device> devices = new HashMap<>();
        final Map<String, Map<String, String>> acceptances = new LinkedHashMap<>();   // GDPR: hash -> query
        long agreementVersion, agreementTime;
        final Map<String, Integer> pushClicks = new HashMap<>();   // pushArtikulId -> clicks
    }

    private static final class Device {
        int sessions, exits, exceptions, logs;
        String deviceToken;
        Map<String, String> referrer;
        final Map<String, String> users = new LinkedHashMap<>();     // userId -> slot
        final Map<String, String> userJson = new HashMap<>();
        final Map<String, Long> metrics = new HashMap<>();
        final List<Map<String, Object>> promoCodes = new ArrayList<>();
        final Map<String, Long> socialStats = new HashMap<>();          // "social event" -> count
        final List<Map<String, String>> feedback = new ArrayList<>();
    }

    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, App> apps = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final ServerSocket front;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mrgs-server");
        t.setDaemon(true);
        return t;
    });

    private MRGSServer() throws IOException {
        addActions();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", exchange -> handle(exchange, false));
        https.createContext("/", exchange -> handle(exchange, true));
        http.setExecutor(executor);
        https.setExecutor(executor);
        http.start();
        https.start();
        front = new ServerSocket(0, 50, loopback);
        executor.execute(this::acceptLoop);
    }

    /** Binds 127.0.0.1 on a free port and serves http and https on it. */
    public static MRGSServer start() throws IOException {
        return new MRGSServer();
    }

    public int port() {
        return front.getLocalPort();
    }

    /** The app's HOST setting value: "127.0.0.1:&lt;port&gt;/". */
    public String host() {
        return "127.0.0.1:" + port() + "/";
    }

    /** Every request so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose query `action` equals the given one. */
    public List<Request> requests(String action) {
        return requests().stream().filter(r -> action.equals(r.query.get("action"))).collect(Collectors.toList());
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    // ---- the actions of pub/api.php: one entry each ----

    private void addActions() {
        actions.put("applicationRun", c -> response("sessions", ++c.device().sessions));
        actions.put("applicationExit", c -> response("sessions", c.device().sessions, "exits", ++c.device().exits));
        actions.put("userRegister", c -> {
            String id = c.form("user[userId]");
            if (c.device().users.containsKey(id)) {
                throw new Refused("user " + id + " is already registered");
            }
            c.device().users.put(id, c.form("user[slot]"));
            return user(c, id);
        });
        actions.put("userLogin", c -> user(c, registered(c, c.form("user[userId]"))));
        actions.put("userLogout", c -> user(c, registered(c, c.form("user[userId]"))));
        actions.put("userDelete", c -> {
            Map<String, Object> r = user(c, registered(c, c.form("user[userId]")));
            c.device().users.remove(c.form("user[userId]"));
            c.device().userJson.remove(c.form("user[userId]"));
            return r;
        });
        actions.put("userJsonData", c -> {
            c.device().userJson.put(c.form("userId"), c.form("jsonDada"));
            return response("userId", c.form("userId"), "length", c.form("jsonDada").length());
        });
        actions.put("addMetric", c -> {
            String id = c.query().getOrDefault("metricId", "");
            long total = c.device().metrics.merge(id, number(c.query().get("metricValue")), Long::sum);
            return response("metricId", number(id), "total", total);
        });
        actions.put("HandleException", c -> response("count", ++c.device().exceptions));
        actions.put("LogToServer", c -> response("count", ++c.device().logs));
        actions.put("BankCheckReceipt", c -> {
            c.answer().put("sq", c.query().getOrDefault("sq", ""));
            String transaction = c.form("transactionId");
            if (!c.app().transactions.add(transaction)) {
                throw new Refused("receipt " + transaction + " was already checked");
            }
            c.answer().put("firstPaymentUser", c.app().payers.add(c.form("userId")) ? 1 : 0);
            return response("transactionId", transaction);
        });
        // Notifications: the push token, push clicks, the install referrer (one per device).
        actions.put("deviceToken", c -> {
            boolean changed = !c.form("deviceToken").equals(c.device().deviceToken);
            c.device().deviceToken = c.form("deviceToken");
            return response("deviceToken", c.device().deviceToken, "changed", changed ? 1 : 0);
        });
        actions.put("clickPushNotification", c -> {
            String id = c.form("pushArtikulId");
            return response("pushArtikulId", number(id), "clicks", c.app().pushClicks.merge(id, 1, Integer::sum));
        });
        actions.put("installReferrer", c -> {
            if (c.device().referrer != null) {
                throw new Refused("the install referrer of this device was already sent");
            }
            c.device().referrer = new LinkedHashMap<>();
            c.form().forEach((key, value) -> {
                if (key.startsWith("referrer[") && key.endsWith("]")) {
                    c.device().referrer.put(key.substring(9, key.length() - 1), value);
                }
            });
            return new LinkedHashMap<>(c.device().referrer);
        });
        // Ads: the slider's reports; shows counted per device, a campaign shown only in a roller shown before.
        Map<Device, Map<String, Long>> adShows = new HashMap<>();
        actions.put("iuas_show_roller", c -> response("roller_id", c.form("roller_id"),
                "shows", adShows.computeIfAbsent(c.device(), d -> new HashMap<>()).merge("roller " + c.form("roller_id"), 1L, Long::sum)));
        actions.put("iuas_complete_campaign", c -> {
            Map<String, Long> shows = adShows.computeIfAbsent(c.device(), d -> new HashMap<>());
            if (!c.form("roller_id").isEmpty() && !shows.containsKey("roller " + c.form("roller_id"))) {
                throw new Refused("roller " + c.form("roller_id") + " was not shown");
            }
            return response("campaign_id", c.form("campaign_id"), "shows", shows.merge("campaign " + c.form("campaign_id"), 1L, Long::sum));
        });
        actions.put("iuas_roller_campaign_failed", c -> response("campaign_id", c.form("campaign_id"), "error", c.form("error"),
                "failures", adShows.computeIfAbsent(c.device(), d -> new HashMap<>()).merge("failed " + c.form("campaign_id"), 1L, Long::sum)));
        addServiceActions();
    }

    /** Services: server data, promo banners, promo codes, social stats, feedback. */
    private void addServiceActions() {
        actions.put("ServerData", c -> response("sessions", c.device().sessions,
                "users", new ArrayList<>(c.device().users.keySet()), "promoCodes", c.device().promoCodes.size()));
        actions.put("PromoBanners", c -> response("sessions", c.device().sessions, "banners", c.device().promoCodes.stream()
                .map(code -> response("level", code.get("level"), "code", code.get("code"))).collect(Collectors.toList())));
        actions.put("createPromoCode", c -> {
            long level = number(c.form("level"));
            if (level < 1) {
                throw new Refused("no promo code for level " + c.form("level"));
            }
            String code = String.format("L%d-%08X-%d", level, (c.query().get("appId") + c.query().get("openUDID")).hashCode(),
                    c.device().promoCodes.size() + 1);
            Map<String, Object> promo = response("code", code, "level", level);
            c.device().promoCodes.add(promo);
            return promo;
        });
        actions.put("getPromoCodes", c -> response("codes", c.device().promoCodes));
        actions.put("socialStat", c -> {
            long count = c.device().socialStats.merge(c.form("social") + " " + c.form("event"), 1L, Long::sum);
            return response("social", c.form("social"), "event", c.form("event"), "count", count);
        });
        actions.put("feedback", c -> {
            c.device().feedback.add(Map.copyOf(c.form()));
            return response("count", c.device().feedback.size());
        });
    }

    private static String registered(Call c, String id) throws Refused {
        if (!c.device().users.containsKey(id)) {
            throw new Refused("user " + id + " is not registered");
        }
        return id;
    }

    private static Map<String, Object> user(Call c, String id) {
        return response("userId", id, "slot", number(c.device().users.get(id)));
    }

    private static Map<String, Object> response(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A whole number as a long (0 when it is none). */
    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange, boolean secure) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = query.get("action");
            System.out.println("[mrgs-server] " + exchange.getRequestMethod() + " " + path
                    + (action != null ? " action=" + action : ""));
            String answer;
            synchronized (apps) {
                answer = answer(path, query, form);
            }
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), path, secure, query, form, answer));
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** The body answered for a request, or null for an unknown path (404). */
    private String answer(String path, Map<String, String> query, Map<String, String> form) {
        switch (path) {
            case "/pub/api.php":
                break;
            case "/pub/gdpr.php":
                return json(acceptance(query, form));
            case "/country":
                return json(country(query));
            default:
                return null;
        }
        String action = query.getOrDefault("action", "");
        App app = apps.computeIfAbsent(query.getOrDefault("appId", ""), k -> new App());
        Device device = app.devices.computeIfAbsent(query.getOrDefault("openUDID", ""), k -> new Device());
        Map<String, Object> answer = response("action", action);
        Action handler = actions.get(action);
        try {
            answer.put("response", handler == null ? response() : handler.respond(new Call(query, form, app, device, answer)));
        } catch (Refused e) {
            answer.remove("response");
            answer.put("errorText", e.getMessage());
        }
        agreement(app, answer);
        return json(answer);
    }

    // ---- GDPR and CCPA: pub/gdpr.php, country, the agreement version in api.php answers ----

    private String geoCountry = "", geoRegion = "";

    /** Where the geo lookup places this machine's clients (127.0.0.1 has no country of its own). */
    public void setGeo(String country, String region) {
        synchronized (apps) {
            geoCountry = country;
            geoRegion = region;
        }
    }

    /** The country the request names, else the configured one, else DE. */
    private Map<String, Object> country(Map<String, String> query) {
        String country = query.getOrDefault("country", geoCountry);
        return response("country", country.isEmpty() ? "DE" : country, "region", query.getOrDefault("region", geoRegion));
    }

    /** Records one acceptance per hash; the newest accepted version becomes the app's agreement version. */
    private Map<String, Object> acceptance(Map<String, String> query, Map<String, String> form) {
        App app = apps.computeIfAbsent(query.getOrDefault("appId", ""), k -> new App());
        Map<String, String> record = new LinkedHashMap<>(query);
        record.putAll(form);
        app.acceptances.put(query.getOrDefault("hash", ""), record);
        long version = number(query.get("agreementVersion"));
        if (version > app.agreementVersion) {
            app.agreementVersion = version;
            app.agreementTime = number(query.get("time"));
        }
        return response("accepted", app.acceptances.size(), "agreementVersion", version);
    }

    /** Every answer of an app that has an accepted agreement carries "gdpr": {"version", "time"}. */
    private static void agreement(App app, Map<String, Object> answer) {
        if (app.agreementVersion > 0) {
            answer.put("gdpr", response("version", app.agreementVersion, "time", app.agreementTime));
        }
    }

    /** "a=1&user%5BuserId%5D=x" to {a=1, user[userId]=x}, keys kept flat. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(MRGSServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : String.valueOf(value).toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    // ---- the front port: TLS to the HTTPS server, the rest to the HTTP one ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                executor.execute(() -> route(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void route(Socket client) {
        try (client; Socket inner = new Socket()) {
            int first = client.getInputStream().read();
            if (first >= 0) {
                inner.connect((first == 0x16 ? https : http).getAddress());
                inner.getOutputStream().write(first);
                executor.execute(() -> pipe(client, inner));
                pipe(inner, client);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the peer went away
        }
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("mrgs.server.keystore", "target/mrgs-server.p12");
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            // The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS, first
            // used after Conscrypt is installed, fails in its EC set-up.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load the MRGS server keystore " + path, e);
        }
    }
}
