package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's outside servers: one HTTP server on port 80 and one HTTPS
 * server on 443 (key store stubs/server/keystore.p12), reached through stubs/hosts. Requests are
 * routed by path alone, whatever the host; each area registers its endpoints in an *Endpoints class
 * that computes the replies from data files in stubs/server/data/.
 * Adding an endpoint: write XyzEndpoints.register() with route(path, handler) calls, list it in
 * start() below, put its data file in stubs/server/data/.
 */
public final class StandInServer {

    public static final String PASSWORD = "standin";
    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();

    /** Starts both servers once per JVM; later calls (also from other Robolectric class loaders) do nothing. */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty("standin.started") != null) return;
            DicEndpoints.register();
            FilesEndpoints.register();
            QuizEndpoints.register();
            // other areas: add their XyzEndpoints.register() here
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(new File(dir(), "keystore.p12"))) {
                    ks.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", StandInServer::serve);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stand-in server");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.setProperty("standin.started", "true");
        }
    }

    /** Adds an endpoint: requests whose path equals {@code path} go to {@code handler}. */
    public static void route(String path, Handler handler) {
        ROUTES.put(path, handler);
    }

    public interface Handler {
        Reply handle(Req req) throws IOException;
    }

    /** A request: method, path, headers, body, and the parameters of query and form body together. */
    public static final class Req {
        public String method, path;
        public Headers headers;
        public byte[] body;
        public final Map<String, String> params = new HashMap<>();

        public String param(String name) {
            return params.get(name);
        }
    }

    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** 200 with {@code value} as JSON (maps and lists nest). */
        public static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String type, String text) {
            return new Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The folder of the stand-in: stubs/server under the working directory, or -Dstandin.dir. */
    public static File dir() {
        return new File(System.getProperty("standin.dir", "stubs/server"));
    }

    /** Rows of a tab-separated file in stubs/server/data; blank lines and lines starting with # are skipped. */
    public static List<String[]> tsv(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir(), "data/" + file).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            req.headers = ex.getRequestHeaders();
            req.body = readAll(ex.getRequestBody());
            parse(ex.getRequestURI().getRawQuery(), req.params);
            String type = req.headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            Handler handler = ROUTES.get(req.path);
            reply = handler == null ? Reply.notFound() : handler.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private StandInServer() {
    }
}
