/*
 * Stand-in for the servers the SDK talks to: the Obterex config, log, passport and payment
 * servers and the 37 servers. One small server on loopback, plain HTTP and HTTPS on two ports,
 * keeping its state in memory. Each server's part is a handler in this folder, routed by path.
 * The HTTPS key is made at build time (keytool, see pom.xml); only the host side trusts it,
 * through trustFromHost().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {
    private static final char[] KEY_PASSWORD = "backend".toCharArray();

    private final SSLContext ssl;
    private final HttpsServer https;
    private final HttpServer http;

    public BackendServer() throws Exception {
        ssl = loadSslContext(System.getProperty("backend.keystore", "target/backend.p12"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Each server's routes:
        route("/api/config", new ConfigServer());
        route("/log/", new LogServer());
        route("/sqcore/", new SqCoreServer());
        route("/client_api.php", new PassportHandler());
        new PaymentServer(this);
        route("/msdk/", new MsdkServer());
    }

    /** Serves path on both ports. */
    public void route(String path, HttpHandler handler) {
        https.createContext(path, handler);
        http.createContext(path, handler);
    }

    /** host:port of the HTTPS side, as the setSDK*ServerEndpoint calls take it. */
    public String domain() {
        return "localhost:" + https.getAddress().getPort();
    }

    /** Base URL of the plain HTTP side, such as http://localhost:1234 */
    public String httpBase() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void start() {
        https.start();
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Makes this process (the host: the example, a test) trust the server's key. */
    public void trustFromHost() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static SSLContext loadSslContext(String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** The request body as text. */
    public static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Parses a query string or a form body (a=1&b=2). */
    public static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Sends a text answer. */
    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
