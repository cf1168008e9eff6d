/*
 * Stand-in for the app's own servers, which can't be had here: the update host
 * app-updates.example and the push API at app-api.example. One HTTPS server on 127.0.0.1:443
 * serves GET requests from a folder (android/direct-version.json, downloads/*.apk, ...) and keeps
 * what the push API is sent: registrations by device, and acknowledged events. stubs/hosts maps
 * both names to 127.0.0.1; the certificate is the trust store's (stubs/appserver.p12), which
 * surefire's argLine names.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AppServer {
    private static AppServer running;

    private volatile Path root;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, JSONObject> registrations = new LinkedHashMap<>();
    private final List<JSONObject> acknowledgements = new ArrayList<>();

    private AppServer() {
    }

    /** Starts the server once per JVM, serves GET requests from root and forgets what it kept. */
    public static synchronized AppServer serve(Path root) throws Exception {
        if (running == null) {
            running = new AppServer();
            running.start();
        }
        running.root = root.toAbsolutePath().normalize();
        synchronized (running) {
            running.requests.clear();
            running.registrations.clear();
            running.acknowledgements.clear();
        }
        return running;
    }

    /** "METHOD /path" of each request answered, query left out. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Map<String, JSONObject> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    public synchronized List<JSONObject> acknowledgements() {
        return new ArrayList<>(acknowledgements);
    }

    private void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        String type = "application/json";
        try {
            if ("POST".equals(method) && path.startsWith("/push/")) {
                status = push(path.substring("/push/".length()),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            } else if ("GET".equals(method)) {
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    status = 200;
                    body = Files.readAllBytes(file);
                    if (!file.toString().endsWith(".json")) type = "application/octet-stream";
                } else {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                status = 405;
                body = new byte[0];
            }
        } catch (Exception error) {
            status = 400;
            body = new byte[0];
        }
        synchronized (this) {
            requests.add(method + " " + path);
        }
        System.out.println("appserver: " + method + " " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** The push API: register keeps a device's token, unregister drops it, ack records an event. */
    private synchronized int push(String call, String text) throws Exception {
        JSONObject message = new JSONObject(text);
        String deviceId = message.getString("deviceId");
        switch (call) {
            case "register":
                message.getString("token");
                registrations.put(deviceId, message);
                return 200;
            case "unregister":
                registrations.remove(deviceId);
                return 200;
            case "ack":
                message.getLong("eventId");
                acknowledgements.add(message);
                return 200;
            default:
                return 404;
        }
    }
}
