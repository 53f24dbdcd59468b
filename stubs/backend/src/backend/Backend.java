// Part of the local replacement of the app's servers: settings, start-up, routing and shared helpers.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves every URL in src/main/res/values/config.xml on 127.0.0.1 at the port of
 * url_dorsalor_user_service. Run from the project root.
 */
public class Backend {
    static final String CONFIG = "src/main/res/values/config.xml";
    static final String DATA = "stubs/backend/data";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;

    /** The string resources of config.xml, by name. */
    static final Map<String, String> config = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (!startServer()) {
            log("something already listens on port " + port() + ", not starting");
            return;
        }
        Thread.currentThread().join();
    }

    /** Starts the server in this process and returns at once; does nothing if the port is taken. */
    public static void start() {
        final Exception[] failure = new Exception[1];
        // Started from a daemon thread, so the server's own threads are daemons and never keep a
        // test run alive.
        Thread starter = new Thread(new Runnable() {
            public void run() {
                try {
                    startServer();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("backend did not start: " + failure[0], failure[0]);
        }
    }

    private static synchronized boolean startServer() throws Exception {
        if (server != null) {
            return false;
        }
        readConfig();
        int port = port();
        if (portInUse(port)) {
            return false;
        }
        Settings settings = new Settings();
        UserService users = new UserService();
        users.settings = settings;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext(path("url_dorsalor_user_service"), guard(users::handle));
        s.createContext(path("url_dorsalor_user_service_file"), guard(users::handleFile));
        s.createContext(path("url_dorsalor_sponsor_service"), guard(new Program()::handle));
        s.createContext(path("url_dorsalor_6_days_uv_data"), guard(new UvForecast()::handle));
        s.createContext(path("url_sunsense_latest_version_file"), guard(settings::handleFirmware));
        s.createContext(path("url_weather_service"), guard(new Weather()::handle));
        s.createContext(path("url_places_service"), guard(new Places()::handle));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        log("listening on http://127.0.0.1:" + port);
        return true;
    }

    private static boolean portInUse(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void readConfig() throws Exception {
        if (!config.isEmpty()) {
            return;
        }
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(CONFIG)).getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            config.put(e.getAttribute("name"), e.getTextContent().trim());
        }
    }

    static String cfg(String name) {
        String value = config.get(name);
        if (value == null) {
            throw new IllegalStateException(name + " is missing from " + CONFIG);
        }
        return value;
    }

    static int port() {
        return URI.create(cfg("url_dorsalor_user_service")).getPort();
    }

    /** The path part of a url_* setting, e.g. "/UserService/". */
    static String path(String name) {
        return URI.create(cfg(name)).getPath();
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Turns an unexpected failure into HTTP 500 and logs it. */
    private static HttpHandler guard(final Handler h) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    h.handle(ex);
                } catch (Exception e) {
                    log("error on " + ex.getRequestURI() + ": " + e);
                    send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        };
    }

    // ---- HTTP helpers ----

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The app writes bodies in UTF-8, the charset of the Content-Length it sends. */
    static JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(readBody(ex), StandardCharsets.UTF_8);
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Sends JSON as ASCII, non-ASCII characters escaped, so any client charset reads it right. */
    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        String json = body instanceof String ? (String) body : GSON.toJson(body);
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        send(ex, status, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Query parameters, URL-decoded. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> raw = rawQuery(ex);
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            result.put(e.getKey(), decode(e.getValue()));
        }
        return result;
    }

    /** Query parameters exactly as sent. */
    static Map<String, String> rawQuery(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) {
            return result;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(decode(pair.substring(0, eq)), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                result.put(decode(pair), "");
            }
        }
        return result;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---- signing, ids and time ----

    /** What the app's Utils.sha256 gives: standard Base64 of the SHA-256 of the UTF-8 bytes. */
    static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean signed(String signature, String toSign) {
        return signature != null && MessageDigest.isEqual(
                sha256(toSign).getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII));
    }

    static String newId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static LocalDateTime nowUtc() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    static LocalDateTime parseDateTime(String s) {
        try {
            return LocalDateTime.parse(s, DATE_TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String format(LocalDateTime t) {
        return t.format(DATE_TIME);
    }

    static String file(String relative) {
        return DATA + "/" + relative;
    }

    static void log(String message) {
        System.out.println("[backend] " + message);
    }
}
